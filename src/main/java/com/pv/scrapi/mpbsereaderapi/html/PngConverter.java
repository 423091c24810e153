/*
 * Converts encoded image bytes to PNG on Android. ImageDecoder decodes the data, with a flag
 * choosing JPEG 2000, into a Bitmap, which is compressed to PNG in memory. Any failure surfaces as
 * a ScrApiException carrying a fixed message.
 */
package com.pv.scrapi.mpbsereaderapi.html;

import android.graphics.Bitmap;

import com.pv.scrapi.api.ScrApiException;
import com.pv.scrapi.mpbsereaderapi.imaging.ImageDecoder;

import java.io.ByteArrayOutputStream;

public class PngConverter {

    /**
     * Computed once at class initialisation. XOR is a compile-time constant, so being declared
     * later does not matter.
     */
    private static final String errorMessage = decodeString(toCharArray(""));

    /**
     * Each character is XORed with a key chosen by its position modulo 7, and the result is
     * interned.
     */
    private static String decodeString(char[] message) {
        for (int i = 0, len = message.length; i < len; i++) {
            switch (i % 7) {
                case 0:
                    message[i] ^= 0x79;
                    break;
                case 1:
                    message[i] ^= 0x16;
                    break;
                case 2:
                    message[i] ^= 0x7A;
                    break;
                case 3:
                    message[i] ^= 0x75;
                    break;
                case 4:
                    message[i] ^= 0x49;
                    break;
                case 5:
                    message[i] ^= 0x67;
                    break;
                default:
                    message[i] ^= 0xA;
            }
        }
        return new String(message).intern();
    }

    private static final char XOR = 10;

    private static char[] toCharArray(String message) {
        char[] result = message.toCharArray();
        if (result.length == 1)
            result[0] ^= XOR;
        return result;
    }

    /**
     * The caught exception is not attached to the thrown ScrApiException, so callers see only the
     * fixed message.
     */
    public byte[] toPng(byte[] data, boolean isJpeg2000) throws ScrApiException {
        try {
            ImageDecoder decoder = new ImageDecoder();
            decoder.decode(data, isJpeg2000);
            Bitmap bitmap = decoder.getBitmap();
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            return outputStream.toByteArray();
        } catch (Exception ex) {
            throw new ScrApiException(errorMessage);
        }
    }
}
