/*
 * Builds the compressed database from a CSV file whose first row holds "width:name" columns
 * followed by extras such as map references, and whose other rows become one PZDBRecord each.
 * Extra cells are parsed into their record and can add image records to the output stream. All
 * records are finished and measured before any is written, because long memos follow the zero
 * terminator and each record needs its memo's absolute offset in the uncompressed stream. The
 * stream is then packed into a PDBFile with the image records appended.
 */
package pzdb;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import parserutil.CSVReader;

public class PZDBEncoder {
    public final File csvFile;
    public static final byte[] CREATOR = new byte[] { 'd', 'a', 't', 'a', 'p', 'z', 'D', 'B' };

    public PZDBEncoder(File csvFile) {
        this.csvFile = csvFile;
    }

    /**
     * Drops a trailing .csv and uses the remaining path as both database name and output base;
     * e.g. /d/x.csv gives name /d/x and file /d/x.pdb.
     */
    public void encode() throws IOException {
        String s = csvFile.getAbsolutePath();
        if (s.endsWith(".csv"))
            s = s.substring(0, s.length() - ".csv".length());
        // s is already absolute, so the output lands next to the CSV file
        encode(s, new File(s + ".pdb"));
    }

    public void encode(String dbname, File file) throws IOException {
        encode(dbname, file, new Date());
    }

    public void encode(String dbName, File out, Date d) throws IOException {
        PZDBOutputStream pzdbOut = new PZDBOutputStream();
        final File workingDirectory = csvFile.getParentFile();

        List<PZDBRecord> records = new ArrayList<PZDBRecord>();
        CSVReader reader = new CSVReader(new FileReader(csvFile));
        boolean hasMap = false;
        String[] keys = reader.read();

        String[] extras = new String[0];
        // The header splits at the first entry not starting with a digit: earlier entries are
        // columns, the rest extras; e.g. 8:Name;0:Notes;M=map.png gives two columns and one extra.
        for (int i = 0; i < keys.length; i++) {
            if (keys[i].charAt(0) > '9' || keys[i].charAt(0) < '0') {
                extras = new String[keys.length - i];
                String[] keysTemp = new String[i];
                System.arraycopy(keys, 0, keysTemp, 0, keysTemp.length);
                System.arraycopy(keys, keysTemp.length, extras, 0, extras.length);
                keys = keysTemp;
                break;
            }
        }

        byte[] lengths = new byte[keys.length];
        byte[] maxfield = new byte[keys.length];
        for (int i = 0; i < keys.length; i++) {
            String key = keys[i];
            int ind = key.indexOf(":");
            if (ind == -1) {
                throw new RuntimeException();
            }
            // Widths run from 0 to 150; nonzero means visible, which is allowed only in the first
            // eight columns, and a visible column right of a hidden one only warns.
            int l = Integer.parseInt(key.substring(0, ind));
            if (l < 0)
                throw new RuntimeException("Column width must be positive");
            if (l > 150)
                throw new RuntimeException("Column width too high");
            if (l > 0 && i >= 8)
                throw new RuntimeException("Only 8 visible columns supported");
            lengths[i] = (byte) l;
            if (i > 0 && lengths[i] != 0 && lengths[i - 1] == 0) {
                System.out.println("*** WARNING: All visible columns should be left of all invisible columns! ***");
            }
            keys[i] = key.substring(ind + 1);
        }
        PZDBRecord header = new PZDBRecord(workingDirectory, keys);
        for (String s : extras) {
            // Requiring no earlier image makes the map the first image added, which
            // addImageRecord's insertion at the front turns into the last PDBFile record, where
            // the decoder reads image 1.
            if (s.startsWith("M=")) {
                if (pzdbOut.getImageRecordCount() != 0)
                    throw new IOException("Map must be the first image");
                hasMap = true;
                pzdbOut.addImageRecord(workingDirectory, s.substring(2), false);
            } else if (s.startsWith("CM=")) {
                if (pzdbOut.getImageRecordCount() != 0)
                    throw new IOException("Map must be the first image");
                hasMap = true;
                pzdbOut.addImageRecord(workingDirectory, s.substring(3), true);
            } else {
                header.parseExtra(s, pzdbOut, false);
            }
        }
        header.updateMaxLengths(maxfield);
        records.add(header);
        String[] line;
        while ((line = reader.read()) != null) {
            // Cells beyond the header's column count are extras for this record; fewer cells than
            // columns is an error.
            if (line.length < lengths.length)
                throw new IOException("Too few columns: " + makeErrorString(line));
            String[] columns = new String[lengths.length];
            System.arraycopy(line, 0, columns, 0, columns.length);
            PZDBRecord r = new PZDBRecord(workingDirectory, columns);
            for (int i = columns.length; i < line.length; i++) {
                r.parseExtra(line[i], pzdbOut, hasMap);
            }
            r.updateMaxLengths(maxfield);
            records.add(r);
        }
        reader.close();
        if (records.size() > 65535)
            throw new RuntimeException("Too many records!");
        boolean recordsTooLong = false;
        for (PZDBRecord r : records) {
            // The |= operator does not short-circuit, so every record is finished even after one
            // reports being too long.
            recordsTooLong |= r.finish();
        }
        
        if (recordsTooLong) {
            // A too-long record is handled by moving every column after the last visible one into
            // extras, named from the header; e.g. widths 10,5,0,0 keep two columns. With no hidden
            // trailing column nothing can be moved and encoding stops.
            int newFieldCount = 0;
            for (int i = 0; i < lengths.length; i++) {
                if (lengths[i] != 0)
                    newFieldCount = i + 1;
            }
            if (newFieldCount == lengths.length)
                throw new IOException("Records too long");
            byte[] lengths2 = new byte[newFieldCount];
            byte[] maxfield2 = new byte[newFieldCount];
            String[] newExtras = new String[lengths.length - newFieldCount];
            System.arraycopy(lengths, 0, lengths2, 0, lengths2.length);
            System.arraycopy(maxfield, 0, maxfield2, 0, maxfield2.length);
            maxfield = maxfield2;
            lengths = lengths2;
            System.arraycopy(records.get(0).getColumns(), newFieldCount, newExtras, 0, newExtras.length);
            boolean isHeader = true;
            for (PZDBRecord r : records) {
                r.shiftColumns(newExtras, isHeader);
                isHeader = false;
            }
        }
        // Expected stream size before memos: count byte, two bytes per field, each record with its
        // length byte, and the terminator; e.g. 2 fields and records of 20 and 30 bytes give 1 + 4
        // + 21 + 31 + 1 = 58.
        int length = 1 + lengths.length * 2 + 1;
        for (PZDBRecord r : records) {
            int rLength = r.getRecordLength();
            if (rLength > 255)
                throw new IOException("Record too long: " + r);
            length += rLength + 1;
        }
        int totalLength = length;
        System.out.println("Encoding " + records.size() + " records...");

        pzdbOut.write(lengths.length);
        for (int i = 0; i < lengths.length; i++) {
            System.out.println("Column " + (i + 1) + " max length: " + (maxfield[i] & 0xFF));
            pzdbOut.write(new byte[] { lengths[i], maxfield[i] });
        }

        boolean hasLongMemo = false;
        ByteArrayOutputStream baosLongMemos = new ByteArrayOutputStream();
        for (PZDBRecord r : records) {
            // totalLength is where this record's memo will start, since memos follow the
            // terminator in record order, and it grows by each memo so the next one lands after
            // it.
            byte[] longMemo = r.getLongMemo(totalLength);
            if (longMemo != null) {
                hasLongMemo = true;
                if (longMemo.length > 32767)
                    throw new IOException("LongMemo too long: " + longMemo.length);
                baosLongMemos.write(longMemo);
                totalLength += longMemo.length;
            }
            r.writeRecord(pzdbOut);
        }

        String flags = "";
        if (hasLongMemo)
            flags += "CONFIG_LONG_MEMO ";
        if (hasMap)
            flags += "CONFIG_MAPMARK ";
        if (pzdbOut.getImageRecordCount() > 1 || (!hasMap && pzdbOut.getImageRecordCount() > 0))
            flags += "CONFIG_IMAGE ";
        if (flags.length() == 0)
            flags = "None";

        pzdbOut.write(0);

        baosLongMemos.close();
        // Both length checks confirm that the computed memo offsets match the bytes actually
        // written.
        if (pzdbOut.getUncompressedLength() != length)
            throw new IOException("Error in length calculation: " + pzdbOut.getUncompressedLength() + " != " + length);
        pzdbOut.write(baosLongMemos.toByteArray());
        if (pzdbOut.getUncompressedLength() != totalLength)
            throw new IOException("Error in length calculation: " + pzdbOut.getUncompressedLength() + " != " + totalLength);
        pzdbOut.close();

        pzdbOut.toPDBFile(out, "pzDB" + dbName, CREATOR, d);

        System.out.println("================================================\n" + " Finished writing " + out.getName() + "\n" + "   Compressed size:    " + out.length() + "\n" + "   Uncompressed size:  " + totalLength + "\n" + "   Required DB format extensions: " + flags + "\n" + "================================================");
    }

    /**
     * Formats fields as a semicolon-separated line with each field quoted and embedded quotes
     * doubled, the form CSVReader reads back.
     */
    public static String makeErrorString(String[] fields) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < fields.length; i++) {
            if (i != 0)
                sb.append(";");
            sb.append("\"" + fields[i].replaceAll("\"", "\"\"") + "\"");
        }
        return sb.toString();
    }
}
