package parserutil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * Simple CSV reader. The only supported language feature is to escape values
 * surrounded by quotation marks ("), by doubling them ("")
 * 
 */
public class CSVReader {
    private final BufferedReader br;
    /**
     * Zero means the separator is not yet chosen; it is guessed from the first non-comment line
     * and then kept for every later line.
     */
    private char separator = 0;

    public CSVReader(BufferedReader br) {
        this.br = br;
    }

    public CSVReader(Reader r) {
        this(new BufferedReader(r));
    }

    public CSVReader(InputStream is, String encoding) throws UnsupportedEncodingException {
        this(new InputStreamReader(is, encoding));
    }

    public void close() throws IOException {
        br.close();
    }

    /**
     * Gets the next line of the underlying Reader, split into fields.
     * 
     * @return the fields, or null for EOF
     * @throws IOException
     *             if the underlying Reader throws one, or if the input is
     *             garbage
     */
    public String[] read() throws IOException {
        String line = br.readLine();
        if (line == null)
            return null;
        // Lines starting with # and empty lines are skipped, so a file holding only these gives
        // null, as at EOF.
        while (line.startsWith("#") || line.length() == 0) {
            line = br.readLine();
            if (line == null)
                return null;
        }
        // A semicolon wins when both characters occur; a line with neither falls back to ';'.
        if (separator == 0) {
            // Try to guess whether sep is , or ;
            if (line.indexOf(';') != -1)
                separator = ';';
            else if (line.indexOf(',') != -1)
                separator = ',';
            else
                separator = ';';
        }
        String line0 = line;

        List<String> result = new ArrayList<String>();
        // A trailing separator yields one more, empty, field: "a;" gives ["a", ""].
        while (line != null) {
            if (line.startsWith("\"")) {
                String field = "";
                while (true) {
                    // A doubled quote continues the field: "a""b" first takes a, sees the next
                    // quote, adds it and then takes b, giving a"b.
                    int quote = line.indexOf("\"", 1); // search begins after
                                                        // first char
                    if (quote == -1) {
                        throw new IOException("Unparsable CSV line: " + line0);
                    }
                    field = field + line.substring(1, quote);
                    line = line.substring(quote + 1);
                    if (line.length() == 0) {
                        line = null; // We are at EOL
                        break;
                    } else if (line.charAt(0) == separator) {
                        line = line.substring(1);
                        break; // the quoted string is finished and not
                               // trivially the final element
                    } else if (line.charAt(0) == '"') {
                        // Escaped quote: add quote and continue
                        field = field + "\"";
                    } else {
                        throw new IOException("Unparsable CSV line: " + line0 + "\nat: " + line);
                    }
                }
                result.add(field);
            } else {
                // Unquoted fields keep any quotes literally, and no field can span lines because
                // input is read one line at a time.
                int sep = line.indexOf(separator);
                if (sep == -1) {
                    result.add(line);
                    line = null;
                } else {
                    result.add(line.substring(0, sep));
                    line = line.substring(sep + 1);
                }
            }
        }
        return result.toArray(new String[result.size()]);
    }
}
