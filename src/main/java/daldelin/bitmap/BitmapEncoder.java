/*
 * Converts a BufferedImage to and from a bitmap byte layout chosen by a BitmapFormat. Encoding
 * writes a 16-byte big-endian header (width, height, row bytes, flags, depth, version and three
 * zero shorts). It then writes each row, built pixel by pixel through resetRow, addPixel and
 * getRow. Decoding reads the same header and rejects any field that differs from what the format
 * gives. It then hands each row to setRow and reads the pixels back with getPixel. The format
 * object holds the row state, so calls on one encoder must not overlap.
 */
package daldelin.bitmap;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BitmapEncoder {
    
    private final BitmapFormat format;

    public BitmapEncoder(BitmapFormat format) {
        this.format = format;
    }

    public byte[] encode(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        encode(image, out);
        
        return out.toByteArray();
    }

    public void encode(BufferedImage image, OutputStream out) throws IOException {
        DataOutputStream dout = new DataOutputStream(out);
        dout.writeShort(image.getWidth());
        dout.writeShort(image.getHeight());
        dout.writeShort(format.getRowBytes((short)image.getWidth()));
        dout.writeShort(format.getBitmapFlags());
        dout.writeByte(format.getBitDepth());
        dout.writeByte(format.getVersion());
        dout.writeShort(0);
        dout.writeShort(0);
        dout.writeShort(0);

        for (int y = 0; y < image.getHeight(); ++y) {
            format.resetRow((short)image.getWidth());
            for (int x = 0; x < image.getWidth(); ++x) {
                format.addPixel(new Color(image.getRGB(x, y)));
            }
            byte[] row = format.getRow();
            // Keeps the row-byte count written in the header true, since a row of any other length
            // would shift every following row.
            if (row.length !=  format.getRowBytes((short)image.getWidth())) {
                throw new RuntimeException();
            }
            dout.write(row);
        }
        // Closing the DataOutputStream also closes the stream passed in.
        dout.close();
    }

    public BufferedImage decode(byte[] data) throws IOException {
        return decode(new ByteArrayInputStream(data));
    }

    private BufferedImage decode(InputStream stream) throws IOException {
        DataInputStream din = new DataInputStream(stream);
        
        short width, height, rowwidth;
        
        width = din.readShort();
        height = din.readShort();
        rowwidth = din.readShort();
        // The row-byte count is recomputed from the width, so a header whose width and row size
        // disagree for this format is refused.
        if (rowwidth != format.getRowBytes(width)) {
            throw new IOException("Unsupported format");
        }
        if (din.readShort() != format.getBitmapFlags()) {
            throw new IOException("Unsupported format");
        }
        if (din.readByte() != format.getBitDepth()) {
            throw new IOException("Unsupported format");
        }
        if (din.readByte() != format.getVersion()) {
            throw new IOException("Unsupported format");
        }
        if (din.readShort() != 0) {
            throw new IOException("Unsupported format");
        }
        if (din.readShort() != 0) {
            throw new IOException("Unsupported format");
        }
        if (din.readShort() != 0) {
            throw new IOException("Unsupported format");
        }

        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        // One buffer is reused for every row, and setRow keeps a reference to it, so the format
        // reads whichever row was filled last.
        byte[] row = new byte[rowwidth];

        for (int y = 0; y < height; ++y) {
            din.readFully(row);
            format.setRow(row, width);
            for (int x = 0; x < width; ++x) {
                image.setRGB(x, y, format.getPixel().getRGB());
            }
        }
        
        // Trailing bytes after the last row mean the data is not in this format.
        if (din.read() != -1) {
            throw new IOException("Unsupported format");
        }
        
        din.close();
        return image;
    }
}
