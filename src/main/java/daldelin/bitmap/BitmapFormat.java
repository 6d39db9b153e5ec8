package daldelin.bitmap;

import java.awt.Color;

/**
 * Encode with resetRow, one addPixel per column, then getRow; decode with setRow, then one
 * getPixel per column.
 */
public interface BitmapFormat {

    short getRowBytes(short width);

    short getBitmapFlags();

    byte getVersion();

    byte getBitDepth();

    void resetRow(short width);
    
    void addPixel(Color color);
    
    byte[] getRow();
    
    Color getPixel();

    /**
     * 
     * Byte length of row must be equal to value
     * returned by getRowBytes method.
     * 
     * @param row Byte row
     * @param width Bitmap width
     */
    void setRow(byte[] row, short width);

}
