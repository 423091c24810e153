/*
 * Checks that PngConverter re-encodes WebP and JPEG 2000 blobs as PNG and wraps decode failures in
 * ScrApiException.
 */
package com.pv.scrapi.mpbsereaderapi.html;

import static com.pv.scrapi.TestData.assertPixels;
import static com.pv.scrapi.TestData.bytes;
import static com.pv.scrapi.TestData.image;
import static org.junit.Assert.assertThrows;

import com.pv.scrapi.api.ScrApiException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PngConverterTest {

    @Test
    public void toPngWritesEachFormatAsPng() throws Exception {
        PngConverter converter = new PngConverter();
        // The flag is false for WebP and true for JPEG 2000. WebP may differ by 2 per channel,
        // while JPEG 2000 must match exactly.
        assertPixels(image(bytes("photo.png")), image(converter.toPng(bytes("photo.webp"), false)), 2);
        assertPixels(image(bytes("small.png")), image(converter.toPng(bytes("small.jp2"), true)), 0);
    }

    @Test
    public void damagedBlobThrowsScrApiException() throws Exception {
        PngConverter converter = new PngConverter();
        byte[] truncated = Arrays.copyOf(bytes("photo.webp"), 100);
        assertThrows(ScrApiException.class, () -> converter.toPng(truncated, false));
        byte[] damaged = bytes("small.jp2");
        // Overwriting the first 40 bytes destroys the JPEG 2000 header. bytes() returns a fresh
        // array, so the shared resource stays untouched.
        Arrays.fill(damaged, 0, 40, (byte) 0x55);
        assertThrows(ScrApiException.class, () -> converter.toPng(damaged, true));
    }
}
