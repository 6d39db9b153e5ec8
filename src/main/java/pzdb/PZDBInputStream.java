/*
 * Presents the data of every PDBFile record, concatenated from record 0 on, as one inflated
 * stream, forwarding all reads to the InflaterInputStream; getPDBFile exposes the file so image
 * records can be read directly.
 */
package pzdb;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.zip.InflaterInputStream;

import daldelin.PDBFile;

public class PZDBInputStream extends InputStream {
    private InputStream in;
    private PDBFile pf;

    public PZDBInputStream(File f) throws IOException {
        pf = new PDBFile(f);
        if (pf.getVersion() != 1 && !pf.getTypeAndCreator().equals("datapzDB"))
            throw new IOException("Unsupported format");

        in = new ByteArrayInputStream(pf.getRecord(0).getData());
        // Chaining the records with SequenceInputStream lets the compressed data run across record
        // boundaries.
        for (int i = 1; i < pf.getRecordCount(); i++) {
            in = new SequenceInputStream(in, new ByteArrayInputStream(pf.getRecord(i).getData()));
        }
        in = new InflaterInputStream(in);
    }

    public PDBFile getPDBFile() {
        return pf;
    }

    public int read() throws IOException {
        return in.read();
    }

    public int read(byte[] b) throws IOException {
        return in.read(b);
    }

    public int read(byte[] b, int off, int len) throws IOException {
        return in.read(b, off, len);
    }

    public void close() throws IOException {
        in.close();
    }

}
