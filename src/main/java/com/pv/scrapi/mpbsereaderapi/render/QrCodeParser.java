package com.pv.scrapi.mpbsereaderapi.render;

import com.pv.scrapi.api.ScrApiException;
import com.pv.scrapi.mpbsereaderapi.generator.QrCodeSink;
import com.pv.scrapi.mpbsereaderapi.generator.PageParser;
import com.pv.scrapi.mpbsereaderapi.types.ElementType2;
import com.pv.scrapi.mpbsereaderapi.element.BlobElement;
import com.pv.scrapi.mpbsereaderapi.config.Logger;
import com.pv.scrapi.mpbsereaderapi.config.KeyStore;
import com.pv.scrapi.mpbsereaderapi.html.DocumentTextConverter;
import com.pv.scrapi.mpbsereaderapi.html.BinaryHtmlParser;

import java.util.Arrays;
import java.util.zip.Inflater;

public class QrCodeParser {

    private static final String[] strings;
    public static int flowFlag;

    static {
        // Unpacks the string table: each segment is preceded by its length,
        // the first segment of each packed string has a fixed length.
        String[] table = new String[9];
        int index = 0;
        String packed = "";
        int packedLength = 159;
        char segmentLength = '7';
        int pos = -1;
        boolean secondPart = false;
        while (true) {
            if (packed.isEmpty()) { java.util.Arrays.fill(table, ""); break; }
            String segment = packed.substring(++pos, pos + segmentLength);
            table[index++] = xorChars(toXorChars(segment));
            pos += segmentLength;
            if (pos < packedLength) {
                segmentLength = packed.charAt(pos);
                continue;
            }
            if (secondPart) {
                break;
            }
            secondPart = true;
            packed = "";
            packedLength = 23;
            segmentLength = '\u0002';
            pos = -1;
        }
        strings = table;
    }

    private static String xorChars(char[] cs) {
        int length = cs.length;
        for (int i = 0; length > i; i++) {
            char c = cs[i];
            int key;
            switch (i % 7) {
                case 0:
                    key = 28;
                    break;
                case 1:
                    key = 78;
                    break;
                case 2:
                    key = 41;
                    break;
                case 3:
                    key = 50;
                    break;
                case 4:
                    key = 3;
                    break;
                default:
                    key = 17;
                    break;
            }
            cs[i] = (char) (c ^ key);
        }
        return new String(cs).intern();
    }

    private static char[] toXorChars(String str) {
        char[] chars = str.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x11;
        }
        return chars;
    }

    public String renderPage(PageParser page)
            throws ScrApiException {
        int flag = flowFlag;
        StringBuilder builder = new StringBuilder();
        builder.append(strings[0]);

        boolean inRange = KeyStore.isInBounds(page.getPageId());
        if (flag == 0) {
            if (inRange) {
                return DocumentTextConverter.extractText(page);
            }
            inRange = KeyStore.isExcluded(page.getPageId());
        }
        if (inRange) {
            builder.append("<null" + strings[8]);
            if (flag != 0) {
                ElementType2.flowFlag ^= true;
                builder.append("<null" + strings[3]);
            }
        } else {
            builder.append("<null" + strings[3]);
        }

        for (int index = 0; index < page.elements.size(); index++) {
            QrCodeSink element = page.elements.get(index);
            if (flag != 0 || element.getType() == ElementType2.SCBlob) {
                BlobElement blob = (BlobElement) element;
                byte first = blob.getFirstByte();
                // Only blobs with the deflate header are rendered
                if (flag == 0 ? first == 3 && blob.getSecondByte() == 2 : first == 3) {
                    byte[] data = blob.getData();
                    Inflater inflater = new Inflater();
                    try {
                        inflater.setInput(data, 0, data.length);
                        byte[] buffer = new byte[32768];
                        int length = inflater.inflate(buffer);
                        while (length == buffer.length && !inflater.finished()) {
                            buffer = Arrays.copyOf(buffer, buffer.length * 2);
                            length += inflater.inflate(buffer, length, buffer.length - length);
                        }
                        try {
                            builder.append((new BinaryHtmlParser()).parse(page, buffer));
                        } catch (Exception parseError) {
                            Logger.log(strings[5], new StringBuilder(strings[1]).append(parseError.getMessage()).toString());
                            throw parseError;
                        }
                    } catch (Exception e) {
                        Logger.log(strings[2], new StringBuilder(strings[4]).append(e.getMessage()).toString());
                        throw new ScrApiException(strings[6], e.getMessage());
                    } finally {
                        inflater.end();
                    }
                }
            }
        }
        builder.append(new StringBuilder(strings[7]).append((String) null).append("").toString());
        return builder.toString();
    }
}
