/*
 * Loads test images from the classpath and checks that decoded pixels match a reference within a
 * per-channel tolerance. Both public assertPixels overloads reduce the actual image to its size
 * and a pixel reader. That way, Bitmaps and BufferedImages go through the same comparison loop.
 */
package com.pv.scrapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.function.IntBinaryOperator;

import javax.imageio.ImageIO;

/** Test images under src/test/resources/images and pixel comparisons. */
public class TestData {

    /**
     * If the resource is missing, getResourceAsStream returns null and the read throws
     * NullPointerException. Each call returns a fresh array, so callers may change it.
     */
    public static byte[] bytes(String name) throws IOException {
        try (InputStream in = TestData.class.getResourceAsStream("/images/" + name)) {
            return in.readAllBytes();
        }
    }

    /**
     * Returns null when no Image I/O reader recognizes the bytes.
     */
    public static BufferedImage image(byte[] encoded) throws IOException {
        return ImageIO.read(new ByteArrayInputStream(encoded));
    }

    public static void assertPixels(BufferedImage expected, Bitmap actual, int tolerance) {
        assertPixels(expected, actual.getWidth(), actual.getHeight(), actual::getPixel, tolerance);
    }

    public static void assertPixels(BufferedImage expected, BufferedImage actual, int tolerance) {
        assertPixels(expected, actual.getWidth(), actual.getHeight(), actual::getRGB, tolerance);
    }

    private static void assertPixels(BufferedImage expected, int width, int height, IntBinaryOperator actual,
                                     int tolerance) {
        // Sizes are checked first, so the pixel loop never reads outside either image.
        assertEquals(expected.getWidth(), width);
        assertEquals(expected.getHeight(), height);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                assertClose(expected.getRGB(x, y), actual.applyAsInt(x, y), tolerance);
            }
        }
    }

    /**
     * Compares blue, green and red only; alpha in the top byte is ignored. Example: ff102030
     * against ff112030 differs by 1 in red and passes at tolerance 2.
     */
    private static void assertClose(int expected, int actual, int tolerance) {
        for (int shift = 0; shift < 24; shift += 8) {
            int difference = Math.abs((expected >> shift & 0xff) - (actual >> shift & 0xff));
            assertTrue(Integer.toHexString(expected) + " vs " + Integer.toHexString(actual), difference <= tolerance);
        }
    }
}
