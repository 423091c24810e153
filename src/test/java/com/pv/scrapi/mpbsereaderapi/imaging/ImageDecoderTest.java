package com.pv.scrapi.mpbsereaderapi.imaging;

import static com.pv.scrapi.TestData.assertPixels;
import static com.pv.scrapi.TestData.bytes;
import static com.pv.scrapi.TestData.image;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageDecoderTest {

    @Test
    public void webpDecodesToThePixelsOfTheReferenceDecoder() throws Exception {
        // photo: four segments, 4x4 sub-block modes, normal loop filter with sharpness;
        // simple: a 16x16 mode beside sub-blocks, simple loop filter. References are `dwebp -nofancy` output.
        for (String name : new String[]{"photo", "simple"}) {
            ImageDecoder decoder = new ImageDecoder();
            decoder.decode(bytes(name + ".webp"), false);
            // Tolerance 2 per channel, so the decoder need not match the reference bit for bit.
            assertPixels(image(bytes(name + ".png")), decoder.getBitmap(), 2);
        }
    }

    @Test
    public void jpeg2000DecodesToItsPixels() throws Exception {
        ImageDecoder decoder = new ImageDecoder();
        decoder.decode(bytes("small.jp2"), true);
        // Tolerance 0: every pixel must match exactly.
        assertPixels(image(bytes("small.png")), decoder.getBitmap(), 0);
    }
}
