/*
 * Dispatches on argument count: a single .pdb path is decoded to path.csv, any other single path
 * is encoded, and two or three arguments supply the database name and an optional output file.
 */
package pzdb;

import java.io.File;
import java.io.IOException;

public class Main {
    public static void main(String[] args) throws IOException {
        if (args.length == 1) {
            if (args[0].endsWith(".pdb")) {
                new PZDBDecoder(new File(args[0])).decode(new File(args[0] + ".csv"));
            } else {
                new PZDBEncoder(new File(args[0])).encode();
            }
        } else if (args.length == 2) {
            new PZDBEncoder(new File(args[0])).encode(args[1], new File(args[1] + ".pdb"));
        } else if (args.length == 3) {
            new PZDBEncoder(new File(args[0])).encode(args[1], new File(args[2]));
        } else {
            System.out.println("Usage: pzdbCreate filename [databasename [outfile]]");
        }
    }
}
