package parserutil;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * Simple CSV writer, the counterpart of CSVReader: every field is surrounded by quotation marks
 * (") with inner ones doubled (""), and fields are separated by ';'.
 */
public class CSVWriter {
    private final BufferedWriter bw;

    public CSVWriter(Writer w) {
        bw = new BufferedWriter(w);
    }

    /**
     * Writes the fields as one line.
     */
    public void write(String[] fields) throws IOException {
        for (int i = 0; i < fields.length; i++) {
            if (i != 0)
                bw.write(';');
            bw.write("\"" + fields[i].replace("\"", "\"\"") + "\"");
        }
        bw.newLine();
    }

    public void flush() throws IOException {
        bw.flush();
    }

    public void close() throws IOException {
        bw.close();
    }
}
