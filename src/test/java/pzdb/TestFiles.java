/*
 * Helpers that write text files and single-colour PNG inputs into a folder, and read files back,
 * for the tests.
 */
package pzdb;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/**
 * Writes and reads the small input files that the tests make for themselves.
 */
class TestFiles {

    static File write(File dir, String name, String text) throws IOException {
        File f = new File(dir, name);
        // FileWriter uses the platform charset, so non-ASCII text is stored in that encoding.
        FileWriter w = new FileWriter(f);
        w.write(text);
        w.close();
        return f;
    }

    static String read(File f) throws IOException {
        // ISO-8859-1 maps each byte to one char, so string offsets equal byte offsets in the file.
        return new String(Files.readAllBytes(f.toPath()), "ISO-8859-1");
    }

    /**
     * A PNG of one colour.
     */
    static void png(File dir, String name, int width, int height, int rgb) throws IOException {
        // Every pixel is set to the same rgb value, so a decoded image can be checked at any
        // single point.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ImageIO.write(image, "png", new File(dir, name));
    }
}
