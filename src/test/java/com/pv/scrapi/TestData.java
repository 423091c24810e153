package com.pv.scrapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/** Test images under src/test/resources/images and pixel comparisons. */
public class TestData {

    public static byte[] bytes(String name) throws IOException {
        try (InputStream in = TestData.class.getResourceAsStream("/images/" + name)) {
            return in.readAllBytes();
        }
    }

    public static BufferedImage image(byte[] encoded) throws IOException {
        return ImageIO.read(new ByteArrayInputStream(encoded));
    }

    public static void assertPixels(BufferedImage expected, Bitmap actual, int tolerance) {
        assertEquals(expected.getWidth(), actual.getWidth());
        assertEquals(expected.getHeight(), actual.getHeight());
        for (int y = 0; y < expected.getHeight(); y++) {
            for (int x = 0; x < expected.getWidth(); x++) {
                assertClose(expected.getRGB(x, y), actual.getPixel(x, y), tolerance);
            }
        }
    }

    public static void assertPixels(BufferedImage expected, BufferedImage actual, int tolerance) {
        assertEquals(expected.getWidth(), actual.getWidth());
        assertEquals(expected.getHeight(), actual.getHeight());
        for (int y = 0; y < expected.getHeight(); y++) {
            for (int x = 0; x < expected.getWidth(); x++) {
                assertClose(expected.getRGB(x, y), actual.getRGB(x, y), tolerance);
            }
        }
    }

    private static void assertClose(int expected, int actual, int tolerance) {
        for (int shift = 0; shift < 24; shift += 8) {
            int difference = Math.abs((expected >> shift & 0xff) - (actual >> shift & 0xff));
            assertTrue(Integer.toHexString(expected) + " vs " + Integer.toHexString(actual), difference <= tolerance);
        }
    }
}
