/*
 * Writes a one-record PDB whose type and creator differ from the ones pzDB uses, and checks that
 * PZDBInputStream refuses to open it with the message Unsupported format.
 */
package pzdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import daldelin.PDBFile;

public class PZDBInputStreamTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void refusesOtherDatabases() throws IOException {
        Date date = new Date();
        // TEXtREAd fills the 8-byte type and creator field, where databases written by the encoder
        // hold datapzDB.
        PDBFile p = new PDBFile("Memo", "TEXtREAd".getBytes("ISO-8859-1"), (short) 0, date, date, date);
        p.addRecord(new byte[] { 1, 2 });
        File f = tmp.newFile("memo.pdb");
        FileOutputStream out = new FileOutputStream(f);
        p.generate(out);
        out.close();
        try {
            new PZDBInputStream(f);
            fail();
        } catch (IOException e) {
            assertEquals("Unsupported format", e.getMessage());
        }
    }
}
