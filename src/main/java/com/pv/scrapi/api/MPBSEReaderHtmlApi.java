package com.pv.scrapi.api;

import com.pv.scrapi.mpbsereaderapi.types.CodeType;
import com.pv.scrapi.mpbsereaderapi.types.ElementType2;
import com.pv.scrapi.mpbsereaderapi.render.QrCodeParser;
import com.pv.scrapi.mpbsereaderapi.config.KeyStore;
import com.pv.scrapi.mpbsereaderapi.generator.PageParser;

/**
 * API class for decoding QR codes.
 */
public class MPBSEReaderHtmlApi {

    /**
     * Validates and decodes the QR code content.
     *
     * @param htmlCode The string containing the QR code data.
     * @return The decoded QR code content as a String.
     * @throws ScrApiException If the QR code fails validation.
     */
    public static String decodeQRCode(String htmlCode) throws ScrApiException {
        int counter = ScrApiException.counter;
        if (PageParser.detectCodeType(htmlCode) != CodeType.SingleCode)
            throw new ScrApiException(messages[5]);

        PageParser pageParser = new PageParser();
        try {
            pageParser.load(htmlCode);
        } catch (Exception e) {
            throw new ScrApiException(messages[9]);
        }

        boolean flag = KeyStore.isInBounds(pageParser.getPageId());

        if (counter == 0) {
            if (!flag) {
                throw new ScrApiException(messages[8]);
            }
            flag = pageParser.getSize() <= KeyStore.getVersion();
        }

        if (counter == 0) {
            if (!flag) {
                throw new ScrApiException(messages[6]);
            }
            flag = pageParser.isVerified();
        }

        if (!flag) {
            throw new ScrApiException(messages[1]);
        }

        QrCodeParser qrCodeParser = new QrCodeParser();
        String result = qrCodeParser.renderPage(pageParser);
        if (counter != 0) {
            ElementType2.flag ^= true;
        }
        return result;
    }

    public static void isValidQrCode(String htmlCode) throws ScrApiException {
        int counter = ScrApiException.counter;
        if (PageParser.detectCodeType(htmlCode) != CodeType.SingleCode)
            throw new ScrApiException(messages[4]);

        PageParser pageParser = new PageParser();
        try {
            pageParser.load(htmlCode);
        } catch (Exception e) {
            throw new ScrApiException(messages[7]);
        }

        boolean flag = KeyStore.isInBounds(pageParser.getPageId());

        if (counter == 0) {
            if (!flag) {
                throw new ScrApiException(messages[0]);
            }
            flag = pageParser.getSize() <= KeyStore.getVersion();
        }

        if (counter == 0) {
            if (!flag) {
                throw new ScrApiException(messages[2]);
            }
            flag = pageParser.isVerified();
        }

        if (!flag) {
            throw new ScrApiException(messages[3]);
        }

        if (ElementType2.flag) {
            counter++;
            ScrApiException.counter = counter;
        }
    }

    private static final String[] messages;

    // Builds the message table from length-prefixed encoded chunks.
    static {
        String[] decoded = new String[10];
        String encoded = "";
        int limit = 39;
        int pos = -1;
        char len = '\u0004';
        int index = 0;
        outer: while (true) {
            if (encoded.isEmpty()) { java.util.Arrays.fill(decoded, ""); messages = decoded; break; }
            pos++;
            String chunk = encoded.substring(pos, pos + len);
            int pass = -1;
            while (true) {
                String value = xorDecode(prepare(chunk));
                int next;
                if (pass != 0) {
                    next = index + 1;
                    decoded[index] = value;
                    pos += len;
                    if (pos < limit) {
                        len = encoded.charAt(pos);
                        index = next;
                        break;
                    }
                    encoded = "";
                    limit = 9;
                    pos = -1;
                    len = '\u0004';
                } else {
                    next = index + 1;
                    decoded[index] = value;
                    pos += len;
                    if (pos >= limit) {
                        messages = decoded;
                        break outer;
                    }
                    len = encoded.charAt(pos);
                }
                index = next;
                pos++;
                chunk = encoded.substring(pos, pos + len);
                pass = 0;
            }
        }
    }

    // XORs each character with a key cycling over seven values.
    private static String xorDecode(char[] chars) {
        int length = chars.length;
        for (int i = 0; length > i; i++) {
            char ch = chars[i];
            int keyIndex = i % 7;
            chars[i] = (char) (ch
                    ^ (keyIndex != 0 ? keyIndex != 1 ? keyIndex != 2 ? keyIndex != 3 ? keyIndex != 4 ? keyIndex != 5 ? 66 : 42 : 117 : 110 : 41 : 28 : 27));
        }
        return new String(chars).intern();
    }

    private static char[] prepare(String text) {
        char[] chars = text.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x42;
        }
        return chars;
    }
}
