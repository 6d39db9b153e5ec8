/*
 * Runs the command-line entry points on files made in a temporary folder. A CSV with a map,
 * coordinates, text, a memo file and three images is encoded in each of the three argument forms,
 * decoded back to CSV and PNG files, and passed through the round-trip program. writeInput runs
 * before each test, so every test starts from the same fresh inputs.
 */
package pzdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import daldelin.PDBFile;

/**
 * The jobs, run through pzdb.Main and pzdb.Test as a user starts them.
 */
public class MainTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File dir;
    private File csv;

    @Before
    public void writeInput() throws IOException {
        dir = tmp.getRoot();
        // Long enough to be stored as a long memo.
        TestFiles.write(dir, "memo.txt", "memo line one\n" + "x".repeat(300) + "\ncaf\u00e9\n");
        TestFiles.png(dir, "map.png", 40, 30, 0xFFFFFF);
        TestFiles.png(dir, "gray.png", 20, 10, 0x808080);
        // At the largest size a colour bitmap is over 32767 bytes.
        TestFiles.png(dir, "color.png", 150, 130, 0xF80000);
        // The first line gives widths and names of the columns plus a map image; the data lines
        // add extra fields after their columns, and the last line quotes a field that contains
        // quotation marks.
        csv = TestFiles.write(dir, "places.csv", "30:Name;20:City;0:Notes;M=map.png\n"
                + "Alice;Berlin;tea;C=10,5;T=first line;F=memo.txt\n"
                + "Bob;Paris;;I=gray.png\n"
                + "Carol;Rome;x;P=color.png;\"T=say \"\"hi\"\"\"\n");
    }

    @Test
    public void encodesInEachForm() throws IOException {
        Main.main(new String[] { csv.getPath() });
        // With only the CSV given, the output sits beside it as places.pdb, and the database name
        // is pzDB followed by the absolute path without its extension.
        assertDatabase(new File(dir, "places.pdb"), "pzDB" + new File(dir, "places").getAbsolutePath());
        // The tests run in target/, where this form puts its output.
        File named = new File("Places.pdb");
        Main.main(new String[] { csv.getPath(), "Places" });
        assertDatabase(named, "pzDBPlaces");
        named.delete();
        File out = new File(dir, "out.pdb");
        Main.main(new String[] { csv.getPath(), "Places", out.getPath() });
        assertDatabase(out, "pzDBPlaces");
    }

    private void assertDatabase(File pdb, String name) throws IOException {
        PDBFile f = new PDBFile(pdb);
        assertEquals("datapzDB", f.getTypeAndCreator());
        // The name field keeps at most 31 bytes followed by NUL, so a long path is cut to 31
        // characters; reading the file as ISO-8859-1 keeps one character per byte.
        String expected = name.length() > 31 ? name.substring(0, 31) : name;
        assertEquals(expected + "\0", TestFiles.read(pdb).substring(0, expected.length() + 1));
        // One record of compressed data, then the map and two images.
        assertEquals(4, f.getRecordCount());
        PZDBInputStream in = new PZDBInputStream(pdb);
        // The first value read from the decoded record stream must be 3.
        assertEquals(3, in.read());
        in.close();
    }

    @Test
    public void decodesToCsvAndImages() throws IOException {
        Main.main(new String[] { csv.getPath() });
        Main.main(new String[] { new File(dir, "places.pdb").getPath() });
        // Read as ISO-8859-1, so the accented line is checked separately below.
        String out = TestFiles.read(new File(dir, "places.pdb.csv"));
        // Images are named after the output CSV and numbered in the order they appear, the header
        // gains a T= column, and the memo file comes back as one T= field per line.
        assertTrue(out, out.startsWith("\"30:Name\";\"20:City\";\"0:Notes\";\"M=places.pdb.csv.image1.png\";\"T=\"\n"));
        assertTrue(out, out.contains("\n\"Alice\";\"Berlin\";\"tea\";\"C=10,5\";\"T=first line\";\"T=memo line one\";\"T=xxx"));
        // Decoded with the platform charset, which FileWriter also used for memo.txt, so the
        // accented character must survive both ways.
        String platformText = new String(Files.readAllBytes(new File(dir, "places.pdb.csv").toPath()));
        assertTrue(platformText, platformText.contains("x\";\"T=caf\u00e9\"\n"));
        assertTrue(out, out.contains("\n\"Bob\";\"Paris\";\"\";\"I=places.pdb.csv.image2.png\";\"T=\"\n"));
        assertTrue(out, out.contains("\n\"Carol\";\"Rome\";\"x\";\"P=places.pdb.csv.image3.png\";\"T=say \"\"hi\"\"\"\n"));
        assertEquals(0xFFFFFF, ImageIO.read(new File(dir, "places.pdb.csv.image1.png")).getRGB(0, 0) & 0xFFFFFF);
        // The 0x808080 gray comes back as 0x888888, a multiple of 0x11, while the colour 0xF80000
        // returns unchanged.
        assertEquals(0x888888, ImageIO.read(new File(dir, "places.pdb.csv.image2.png")).getRGB(0, 0) & 0xFFFFFF);
        assertEquals(0xF80000, ImageIO.read(new File(dir, "places.pdb.csv.image3.png")).getRGB(0, 0) & 0xFFFFFF);
    }

    @Test
    public void roundTripPasses() throws IOException {
        pzdb.Test.main(new String[] { dir.getPath() });
        assertTrue(new File(dir, "places.csv.dir/TestDatabase2.pdb").exists());
    }

    @Test
    public void printsUsageWithoutArguments() throws IOException {
        // System.out is restored in finally, so a main that throws does not leave later tests
        // printing into the buffer.
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out));
        try {
            Main.main(new String[0]);
        } finally {
            System.setOut(old);
        }
        assertEquals("Usage: pzdbCreate filename [databasename [outfile]]", out.toString().trim());
    }
}
