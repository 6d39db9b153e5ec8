/*
 * Checks CSVReader: how it picks the field separator, how it reads quoted fields, empty fields and
 * comment lines, and that it rejects a quote left open.
 */
package parserutil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.StringReader;

import org.junit.Test;

public class CSVReaderTest {

    private static CSVReader reader(String text) {
        return new CSVReader(new StringReader(text));
    }

    @Test
    public void guessesSeparatorFromFirstLineAndKeepsIt() throws IOException {
        // Here ';' is chosen, so the ',' stays inside the second field; on the next reader ',' is
        // chosen from the first line and kept, so the later ';' does not split.
        assertArrayEquals(new String[] { "a", "b,c" }, reader("a;b,c\n").read());
        CSVReader r = reader("a,b\nc;d\n");
        assertArrayEquals(new String[] { "a", "b" }, r.read());
        assertArrayEquals(new String[] { "c;d" }, r.read());
        // A first line with neither separator is read as one field, and the next line then splits
        // on ';' only.
        r = reader("abc\nx,y;z\n");
        assertArrayEquals(new String[] { "abc" }, r.read());
        assertArrayEquals(new String[] { "x,y", "z" }, r.read());
    }

    @Test
    public void readsQuotedAndEmptyFieldsAndSkipsComments() throws IOException {
        // Lines starting with '#' and blank lines are skipped, a doubled quote reads as one, a
        // quoted ';' stays in its field, and a trailing ';' gives an empty last field; after the
        // last line, read returns null.
        CSVReader r = reader("# comment\n\n\"a\"\"b\";\"c;d\";e;\n#\n");
        assertArrayEquals(new String[] { "a\"b", "c;d", "e", "" }, r.read());
        assertNull(r.read());
    }

    @Test
    public void refusesUnterminatedQuote() throws IOException {
        try {
            reader("\"abc;d\n").read();
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage().startsWith("Unparsable CSV line"));
        }
    }
}
