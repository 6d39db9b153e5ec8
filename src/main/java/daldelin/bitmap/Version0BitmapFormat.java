/*
 * A one-bit gray format that reports both its version and its depth as 0. It accepts only pure
 * black, stored as 1, or pure white, stored as 0.
 */
package daldelin.bitmap;

import java.awt.Color;

public class Version0BitmapFormat extends GrayBitmapFormat {

    public Version0BitmapFormat() {
        // Row sizing and bit packing still use the depth of 1 passed here, not the 0 that
        // getBitDepth returns.
        super((byte)1);
    }

    @Override
    public byte getVersion() {
        return 0;
    }

    @Override
    public byte getBitDepth() {
        return 0;
    }

    @Override
    protected byte getPixelFromColor(Color color) {
        if (!color.equals(Color.WHITE) && !color.equals(Color.BLACK)) {
            throw new RuntimeException("Invalid color: " + color);
        }
        return (byte)(color.equals(Color.BLACK) ? 0x01 : 0x00);
    }
}
