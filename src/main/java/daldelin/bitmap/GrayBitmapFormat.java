/*
 * Packs gray levels of depth bits per pixel into rows, most significant bits first, with each row
 * padded to an even number of bytes. Higher stored values are darker.
 */
package daldelin.bitmap;

import java.awt.Color;

public class GrayBitmapFormat extends AbstractBitmapFormat {

    private static final float RED_FACTOR = 0.30f;
    private static final float GREEN_FACTOR = 0.59f;
    private static final float BLUE_FACTOR = 0.11f;
    
    public GrayBitmapFormat(byte bitDepth) {
        super((byte)1, bitDepth);
    }

    public short getRowBytes(short width) {
        // Rounds the bit count up to whole bytes and then to an even count; for example, width 10
        // at depth 2 needs 20 bits, which is 3 bytes, padded to 4.
        short result = (short)(width * depth / 8);
        if (((width * depth) % 8) != 0) {
            result += 1;
        }
        if ((result % 2) == 1) {
            result += 1;
        }
        return result;
    }

    public void addPixel(Color color) {
        if (offset < rowwidth) {
            int s = offset * depth / 8;
            // Gives the pixel's place within its byte; at depth 2, pixel 1 occupies bits 5-4
            // (shift 4).
            int shift = 8 - (offset * depth) % 8 - depth;
            byte pixel = getPixelFromColor(color);
            // Uses OR, so it needs the zeroed array from resetRow.
            row[s] |= pixel << shift;
        } else {
            throw new IllegalStateException();
        }
        offset += 1;
    }

    public Color getPixel() {
        int s = offset * depth / 8;
        int shift = 8 - (offset * depth) % 8 - depth;
        // Scales the stored level back to 0..255 and inverts it; at depth 2, level 3 gives 0
        // (black).
        int value = 255 - ((row[s] >> shift) & ((1  << depth) - 1)) * 255 / ((1 << depth) - 1);
        offset += 1;
        return new Color(value, value, value);
    }

    protected byte getPixelFromColor(Color color) {
        // Weighted brightness is inverted and scaled to the highest level for this depth, so white
        // maps to 0 and black to the maximum.
        int value = Math.round(((255f - (color.getRed() * RED_FACTOR + color.getGreen() * GREEN_FACTOR + color.getBlue() * BLUE_FACTOR)) * ((1 << depth) - 1)) / 255f);
        if (value < (1 << depth) && value >= 0) {
            return (byte)value;
        }
        throw new RuntimeException();
    }
}
