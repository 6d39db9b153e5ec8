/*
 * Deflates the main database stream into memory while counting uncompressed bytes, and keeps
 * converted images as separate records. toPDBFile finishes the deflater, hands the compressed
 * bytes to addRecords with a 32768-byte chunk size and appends the image records, so it must
 * follow all writes.
 */
package pzdb;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

import javax.imageio.ImageIO;

import daldelin.PDBFile;
import daldelin.bitmap.AbstractBitmapFormat;
import daldelin.bitmap.BitmapEncoder;
import daldelin.bitmap.ColorBitmapFormat;
import daldelin.bitmap.GrayBitmapFormat;
import daldelin.bitmap.Version0BitmapFormat;

public class PZDBOutputStream extends OutputStream {
    private final static int CHUNKSIZE = 32768;

    private final DeflaterOutputStream dfos;
    private final ByteArrayOutputStream baos;

    private int len = 0;
    private final List<byte[]> imageRecords = new ArrayList<byte[]>();

    public PZDBOutputStream() {
        dfos = new DeflaterOutputStream(baos = new ByteArrayOutputStream());
    }

    /**
     * Images may be at most 150 by 130 pixels; black and white format is chosen only when every
     * pixel is exactly white or black, otherwise color if isColor is set, else 4-bit gray.
     */
    public void addImageRecord(File workingDirectory, String imageName, boolean isColor) throws IOException {

        System.out.println("Converting image: " + imageName);
        BufferedImage bi = ImageIO.read(new File(workingDirectory, imageName));
        if (bi.getWidth() > 150 || bi.getHeight() > 130)
            throw new IOException("Image too large");
        boolean blackWhite = true;
        for (int y = 0; y < bi.getHeight(); y++) {
            for (int x = 0; x < bi.getWidth(); x++) {
                Color c = new Color(bi.getRGB(x, y));
                if (!c.equals(Color.WHITE) && !c.equals(Color.BLACK))
                    blackWhite = false;
            }
        }
        AbstractBitmapFormat format;
        if (blackWhite) {
            format = new Version0BitmapFormat();
            System.out.println("Format: Black&White");
        } else if (isColor) {
            format = new ColorBitmapFormat();
            System.out.println("Format: Color");
        } else {
            format = new GrayBitmapFormat((byte) 4);
            System.out.println("Format: 4-bit Gray");
        }
        BitmapEncoder be = new BitmapEncoder(format);
        byte[] b = be.encode(bi);
        // Conversion stops unless the encoding survives a decode and re-encode unchanged.
        if (!Arrays.equals(b, be.encode(be.decode(b))))
            throw new RuntimeException();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(new DeflaterOutputStream(baos));
        System.out.println("Uncompressed image size: " + b.length);
        // Each image record is a deflated 16-bit length plus bitmap, the layout the decoder reads,
        // and must fit within 32768 compressed bytes.
        dos.writeShort(b.length);
        dos.write(b);
        dos.close();
        b = baos.toByteArray();
        System.out.println("Compressed image size: " + b.length);
        if (b.length > CHUNKSIZE)
            throw new IllegalArgumentException();
        // Inserting at the front reverses the order, so the first image added ends up as the last
        // record.
        imageRecords.add(0, b);
    }

    /**
     * len counts uncompressed bytes, which the encoder checks against its computed lengths.
     */
    public void write(int i) throws IOException {
        dfos.write(i);
        len++;
    }

    public void write(byte[] b) throws IOException {
        dfos.write(b);
        len += b.length;
    }

    public void write(byte[] b, int off, int len) throws IOException {
        dfos.write(b, off, len);
        this.len += len;
    }

    public void toPDBFile(File f, String dbname, byte[] creator, Date date) throws IOException {
        // finish flushes the remaining deflate output so baos holds the complete compressed
        // stream.
        dfos.finish();
        byte[] compressed = baos.toByteArray();
        PDBFile p = new PDBFile(dbname, creator, (short) 0x0001, date, date, date);
        p.addRecords(compressed, CHUNKSIZE);
        if (imageRecords != null) {
            for (byte[] b : imageRecords) {
                p.addRecord(b);
            }
        }
        FileOutputStream fos = new FileOutputStream(f);
        p.generate(fos);
        fos.close();
    }

    public int getUncompressedLength() {
        return len;
    }

    public int getImageRecordCount() {
        return imageRecords.size();
    }
}
