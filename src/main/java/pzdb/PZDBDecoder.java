/*
 * Turns a compressed database back into a CSV file and PNG images. The inflated stream holds a
 * field count, a width and max-length byte pair per field, length-prefixed records ended by a zero
 * length, then long memos addressed by absolute offsets in that stream. Images come from the tail
 * records of the PDBFile, and the first CSV row gets the column widths as "width:" prefixes plus
 * the map reference.
 */
package pzdb;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.InflaterInputStream;

import javax.imageio.ImageIO;

import daldelin.bitmap.AbstractBitmapFormat;
import daldelin.bitmap.BitmapEncoder;
import daldelin.bitmap.ColorBitmapFormat;
import daldelin.bitmap.GrayBitmapFormat;
import daldelin.bitmap.Version0BitmapFormat;

import parserutil.CSVWriter;

public class PZDBDecoder {
    private final File pzdbFile;

    public PZDBDecoder(File pzdbFile) {
        this.pzdbFile = pzdbFile;
    }

    public void dump(File out) throws IOException {
        PZDBInputStream pzDB = new PZDBInputStream(pzdbFile);

        FileOutputStream fos = new FileOutputStream(out);
        byte[] b = new byte[4096];
        int a;
        while ((a = pzDB.read(b)) != -1) {
            fos.write(b, 0, a);
        }
        fos.close();
        pzDB.close();
    }

    public void decode(File out) throws IOException {
        PZDBInputStream pzDB = new PZDBInputStream(pzdbFile);

        DataInputStream in = new DataInputStream(pzDB);
        // Only the first byte of each field pair, the width, is kept; the second is read and
        // dropped.
        int fieldCount = in.readByte() & 0xFF;
        byte[] lengths = new byte[fieldCount];
        for (int i = 0; i < fieldCount; i++) {
            lengths[i] = in.readByte();
            in.readByte();
        }

        // offset tracks the position in the inflated stream so it can be compared with memo
        // offsets; e.g. 3 fields give 1 + 3*2 = 7 bytes before the first record.
        int offset = 1 + fieldCount * 2;

        List<PZDBRecord> records = new ArrayList<PZDBRecord>();
        while (true) {
            int recLen = in.readByte() & 0xFF;
            offset += 1;
            if (recLen == 0)
                break;
            PZDBRecord r = new PZDBRecord(in, recLen, fieldCount);
            offset += recLen;
            records.add(r);
        }
        for (PZDBRecord r : records) {
            int[] memo = r.getLongMemoOffsetAndLength();
            if (memo == null)
                continue;
            // Memos are read forward in record order, skipping bytes before each memo's start; one
            // starting behind the current offset can no longer be read.
            while (memo[0] > offset) {
                System.out.println("Ignored a byte");
                in.read();
                offset++;
            }
            if (memo[0] < offset)
                throw new IOException("Overlapping long memos");
            byte[] bb = new byte[memo[1]];
            in.readFully(bb);
            offset += memo[1];
            r.setLongMemo(bb);
        }
        if (in.read() != -1)
            throw new IOException("Not at EOF");
        in.close();

        boolean hasMap = false;
        int nImages = 0;
        for (PZDBRecord r : records) {
            // parseMap gives -1 for a map reference, which counts as image 1; the highest image
            // number seen sets how many images are decoded.
            int iNo = r.parseMap();
            if (iNo == -1) {
                hasMap = true;
                iNo = 1;
            }
            if (iNo > nImages)
                nImages = iNo;
        }
        boolean[] isColor = new boolean[nImages];
        for (int i = 1; i <= nImages; i++) {
            // Image i is the i-th record from the end, so image 1 is the last; its inflated body
            // is an unsigned 16-bit length followed by exactly that many bitmap bytes.
            DataInputStream imageInput = new DataInputStream(new InflaterInputStream(new ByteArrayInputStream(pzDB
                    .getPDBFile().getRecord(pzDB.getPDBFile().getRecordCount() - i).getData())));
            byte[] imageData = new byte[imageInput.readUnsignedShort()];
            imageInput.readFully(imageData);
            if (imageInput.read() != -1)
                throw new IOException();
            imageInput.close();

            AbstractBitmapFormat format;
            // Byte 8 of the bitmap picks the format: 0x10 color, 0 black and white, and 1, 2 or 4
            // gray with that value passed on.
            if (imageData[8] == 0x10) {
                isColor[i - 1] = true;
                format = new ColorBitmapFormat();
            } else if (imageData[8] == 0) {
                format = new Version0BitmapFormat();
            } else if (imageData[8] == 1 || imageData[8] == 2 || imageData[8] == 4) {
                format = new GrayBitmapFormat(imageData[8]);
            } else {
                throw new IOException("Unknown bitmap format");
            }
            BitmapEncoder be = new BitmapEncoder(format);
            ImageIO.write(be.decode(imageData), "png", new File(out.getAbsolutePath() + ".image" + i + ".png"));
            System.out.println("Saved image " + i);
        }

        CSVWriter csv = new CSVWriter(new FileWriter(out));
        for (PZDBRecord r : records) {
            List<String> temp = new ArrayList<String>();
            String[] f = r.getColumns();
            // lengths is non-null only while writing the first row, so only that header row gets
            // width prefixes and the map entry.
            if (lengths != null) {
                if (f.length != lengths.length)
                    throw new IOException(f.length + " != " + lengths.length);
                for (int k = 0; k < f.length; k++) {
                    f[k] = (lengths[k] & 0xFF) + ":" + f[k];
                }
            }
            temp.addAll(Arrays.asList(f));
            if (lengths != null) {
                if (hasMap)
                    temp.add((isColor[0] ? "CM=" : "M=") + out.getName() + ".image1.png");
                lengths = null;
            }
            temp.addAll(r.getExtras(isColor, out.getName() + ".image"));
            csv.write(temp.toArray(new String[temp.size()]));
        }
        csv.flush();
        csv.close();
    }
}
