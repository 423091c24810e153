/*
 * Turns an encoded image into an Android ARGB_8888 Bitmap and keeps it in a field until the next
 * decode replaces it. The caller's flag picks the path. One path reads JPEG 2000 with Java Image
 * I/O. The other uses Vp8Decoder, which returns a pixel array; its width and height are read after
 * decode returns.
 */
package com.pv.scrapi.mpbsereaderapi.imaging;

import android.graphics.Bitmap;

import com.pv.scrapi.mpbsereaderapi.codec.Vp8Decoder;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Decodes an image blob: JPEG 2000 through the JPEG 2000 plug-in of Java Image I/O, WebP through the codec package.
 */
public class ImageDecoder {
    private Bitmap bitmap;

    public void decode(byte[] data, boolean isJpeg2000) throws IOException {
        if (isJpeg2000) {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
            if (image == null) {
                throw new IOException("not a JPEG 2000 image");
            }
            int width = image.getWidth();
            int height = image.getHeight();
            // getRGB packs the rows with a scan width equal to the image width, which is the
            // row-major ARGB layout that createBitmap expects.
            int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
            bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        } else {
            Vp8Decoder decoder = new Vp8Decoder();
            int[] pixels = decoder.decode(data);
            bitmap = Bitmap.createBitmap(pixels, decoder.getWidth(), decoder.getHeight(), Bitmap.Config.ARGB_8888);
        }
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
