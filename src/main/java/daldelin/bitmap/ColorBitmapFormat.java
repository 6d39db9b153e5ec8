/*
 * Stores each pixel as a 16-bit big-endian RGB 5-6-5 value, two bytes per pixel.
 */
package daldelin.bitmap;

import java.awt.Color;

public class ColorBitmapFormat extends AbstractBitmapFormat {

    public ColorBitmapFormat() {
        super((byte)1, (byte)16);
    }

    public short getRowBytes(short width) {
        return (short)(2 * width);
    }

    public void addPixel(Color color) {
        if (offset < rowwidth) {
            int s = 2 * offset;
            // Keeps the top 5, 6 and 5 bits of the channels; for example, pure red (255,0,0) gives
            // 31 << 11 = 0xF800, stored as bytes 0xF8 then 0x00.
            int value = ((color.getRed() >> 3) << 11) |
                        ((color.getGreen() >> 2) << 5) |
                        ((color.getBlue() >> 3) << 0);
            row[s    ] =  (byte)(value / 256);
            row[s + 1] =  (byte)(value % 256);
            offset += 1;
        } else {
            throw new IllegalStateException();
        }
    }

    public Color getPixel() {
        int s = 2 * offset;
        int value = 256 * (row[s] & 0xFF)  + (row[s + 1] & 0xFF);
        offset += 1;
        // Shifts the fields back up, so the dropped low bits come back as zero: 0xF800 decodes as
        // red 248, not 255.
        return new Color(((value >> 11) & 0x1F) << 3,
                         ((value >>  5) & 0x3F) << 2,
                         ((value >>  0) & 0x1F) << 3);
    }
}
