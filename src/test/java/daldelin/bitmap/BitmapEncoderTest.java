/*
 * Checks BitmapEncoder with each bitmap format. Encoding a small image and decoding it back must
 * give the same pixels, and the header fields read here must agree with the data length. A
 * black-and-white format must refuse other colours, and a decoder for one format must refuse data
 * written in another.
 */
package daldelin.bitmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.IOException;

import org.junit.Test;

public class BitmapEncoderTest {

    /**
     * A 3x2 image: an odd width, so every depth pads its rows.
     */
    private static BufferedImage image(int[] rgb) {
        // Pixels not set from rgb stay black, because a new TYPE_INT_RGB image starts at 0; the
        // one-value images in the later tests rely on that.
        BufferedImage image = new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < rgb.length; i++) {
            image.setRGB(i % 3, i / 3, rgb[i]);
        }
        return image;
    }

    private static void assertRoundTrip(BitmapFormat format, int depthByte, int[] rgb) throws IOException {
        BitmapEncoder be = new BitmapEncoder(format);
        byte[] data = be.encode(image(rgb));
        // Row width in bytes, read big-endian from offsets 4 and 5; the data must be a 16-byte
        // header plus two rows, so with rowBytes 6 it must be 28 bytes long.
        int rowBytes = ((data[4] & 0xFF) << 8) | (data[5] & 0xFF);
        assertEquals(0, rowBytes % 2);
        assertEquals(16 + 2 * rowBytes, data.length);
        assertEquals(depthByte, data[8]);
        BufferedImage decoded = be.decode(data);
        for (int i = 0; i < rgb.length; i++) {
            // The mask drops the alpha byte that getRGB adds, so only the colour is compared.
            assertEquals(format + " pixel " + i, rgb[i], decoded.getRGB(i % 3, i / 3) & 0xFFFFFF);
        }
    }

    @Test
    public void eachFormatDecodesThePixelsItHolds() throws IOException {
        // Each value can be held exactly at its depth: four evenly spaced grays at 2 bits,
        // multiples of 0x11 at 4 bits, and for 16-bit colour, red and blue with their low three
        // bits clear and green with its low two bits clear.
        int[] blackWhite = { 0x000000, 0xFFFFFF, 0x000000, 0xFFFFFF, 0xFFFFFF, 0x000000 };
        assertRoundTrip(new Version0BitmapFormat(), 0, blackWhite);
        assertRoundTrip(new GrayBitmapFormat((byte) 1), 1, blackWhite);
        assertRoundTrip(new GrayBitmapFormat((byte) 2), 2, new int[] { 0xFFFFFF, 0xAAAAAA, 0x555555, 0x000000, 0x555555, 0xAAAAAA });
        assertRoundTrip(new GrayBitmapFormat((byte) 4), 4, new int[] { 0xFFFFFF, 0xEEEEEE, 0x888888, 0x111111, 0x000000, 0x777777 });
        assertRoundTrip(new ColorBitmapFormat(), 16, new int[] { 0xF80000, 0x00FC00, 0x0000F8, 0x081C28, 0xF8FCF8, 0x000000 });
    }

    @Test
    public void blackAndWhiteRefusesOtherColours() throws IOException {
        try {
            new BitmapEncoder(new Version0BitmapFormat()).encode(image(new int[] { 0xFF0000 }));
            fail();
        } catch (RuntimeException e) {
            assertEquals("Invalid color: java.awt.Color[r=255,g=0,b=0]", e.getMessage());
        }
    }

    @Test
    public void refusesDataOfAnotherFormat() throws IOException {
        // A 4-bit gray image; the colour decoder must reject it rather than read it as colour.
        byte[] gray = new BitmapEncoder(new GrayBitmapFormat((byte) 4)).encode(image(new int[] { 0x888888 }));
        try {
            new BitmapEncoder(new ColorBitmapFormat()).decode(gray);
            fail();
        } catch (IOException e) {
            assertEquals("Unsupported format", e.getMessage());
        }
    }
}
