/*
 * Checks that PZDBEncoder rejects bad headers, bad data lines and records it cannot fit, each with
 * a message that starts with known text. It also checks that when a line is too long, a width-0
 * column is moved into a text field.
 */
package pzdb;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PZDBEncoderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File encode(String csv) throws IOException {
        File pdb = new File(tmp.getRoot(), "t.pdb");
        // Each call overwrites t.csv and t.pdb in the same folder and names the database t.
        new PZDBEncoder(TestFiles.write(tmp.getRoot(), "t.csv", csv)).encode("t", pdb);
        return pdb;
    }

    private void assertRefused(String csv, String message) throws IOException {
        // fail throws AssertionError, which is not an Exception, so an accepted input still fails
        // the test instead of being caught below.
        try {
            encode(csv);
            fail("accepted: " + csv);
        } catch (Exception e) {
            assertTrue(e.toString(), e.getMessage() != null && e.getMessage().startsWith(message));
        }
    }

    @Test
    public void refusesBadHeaders() throws IOException {
        TestFiles.png(tmp.getRoot(), "map.png", 10, 10, 0xFFFFFF);
        // A width of 150 is accepted later in this class, so 151 is refused; nine visible columns
        // are one more than allowed.
        assertRefused("151:Name\n", "Column width too high");
        assertRefused("1:a;1:b;1:c;1:d;1:e;1:f;1:g;1:h;1:i\n", "Only 8 visible columns supported");
        assertRefused("10:Name;I=map.png;M=map.png\n", "Map must be the first image");
    }

    @Test
    public void refusesBadLines() throws IOException {
        TestFiles.png(tmp.getRoot(), "map.png", 10, 10, 0xFFFFFF);
        TestFiles.png(tmp.getRoot(), "big.png", 151, 10, 0xFFFFFF);
        assertRefused("10:A;10:B\nx\n", "Too few columns");
        assertRefused("10:A\nx;X=1\n", "Unknown Extra field");
        assertRefused("10:A\nx;C=1,1\n", "No map present for coordinates");
        // The map is 10 pixels wide, so an X of 254 lies outside it.
        assertRefused("10:A;M=map.png\nx;C=254,1\n", "X coordinate out of range");
        assertRefused("10:A\nx;I=big.png\n", "Image too large");
    }

    @Test
    public void refusesRecordsTooLongWithNothingToShift() throws IOException {
        // Two full 150-wide columns leave no width-0 column whose text could be moved out.
        assertRefused("150:A;150:B\n" + "a".repeat(150) + ";" + "b".repeat(150) + "\n", "Records too long");
    }

    @Test
    public void shiftKeepsVisibleColumnWiderThan127() throws IOException {
        File pdb = encode("150:Name;0:Notes\n" + "n".repeat(100) + ";" + "x".repeat(200) + "\n");
        File csv = new File(tmp.getRoot(), "back.csv");
        new PZDBDecoder(pdb).decode(csv);
        String out = TestFiles.read(csv);
        // The width-0 Notes column comes back as a T= field prefixed with its name, while the
        // 150-wide name column keeps all 100 characters.
        assertTrue(out, out.startsWith("\"150:Name\";\"T=\"\n\"" + "n".repeat(100) + "\";\"T=Notes: " + "x".repeat(200) + "\""));
    }
}
