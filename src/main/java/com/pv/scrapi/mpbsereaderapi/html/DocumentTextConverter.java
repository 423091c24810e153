package com.pv.scrapi.mpbsereaderapi.html;

import com.pv.scrapi.mpbsereaderapi.types.ElementType2;
import com.pv.scrapi.mpbsereaderapi.config.Logger;
import com.pv.scrapi.mpbsereaderapi.element.BlobElement;
import com.pv.scrapi.mpbsereaderapi.element.TableElement;
import com.pv.scrapi.mpbsereaderapi.element.TextCaptionElement;
import com.pv.scrapi.mpbsereaderapi.element.TextH1Element;
import com.pv.scrapi.mpbsereaderapi.element.TextH2Element;
import com.pv.scrapi.mpbsereaderapi.element.TextNormalElement;
import com.pv.scrapi.mpbsereaderapi.generator.PageParser;
import com.pv.scrapi.mpbsereaderapi.generator.PageRenderer;
import com.pv.scrapi.mpbsereaderapi.generator.QrCodeSink;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class DocumentTextConverter {

    private static final String[] strings;

    // Decodes the packed string table, chunk by chunk.
    static {
        String[] decoded = new String[12];
        String packed = "";
        int packedLength = 346;
        char chunkLength = '\u0015';
        int pos = -1;
        int count = 0;
        outer: while (true) {
            if (packed.isEmpty()) { java.util.Arrays.fill(decoded, ""); strings = decoded; break; }
            pos++;
            String chunk = packed.substring(pos, pos + chunkLength);
            int pass = -1;
            while (true) {
                String value = decodeString(toDecodeChars(chunk));
                int next;
                if (pass != 0) {
                    next = count + 1;
                    decoded[count] = value;
                    pos += chunkLength;
                    if (pos < packedLength) {
                        chunkLength = packed.charAt(pos);
                        count = next;
                        break;
                    }
                    packed = "";
                    packedLength = 57;
                    chunkLength = '\u000e';
                    pos = -1;
                } else {
                    next = count + 1;
                    decoded[count] = value;
                    pos += chunkLength;
                    if (pos >= packedLength) {
                        strings = decoded;
                        break outer;
                    }
                    chunkLength = packed.charAt(pos);
                }
                count = next;
                pos++;
                chunk = packed.substring(pos, pos + chunkLength);
                pass = 0;
            }
        }
    }

    public static String extractText(PageParser parser) {
        PageRenderer renderer = new PageRenderer();
        boolean debugMode = ImageEntry.debugMode;
        StringBuilder builder = new StringBuilder();
        builder.append(strings[11]);
        int index = 0;
        int pending = debugMode ? 1 : 0;
        while (true) {
            Object current;
            if (pending != 0) {
                current = parser.getElements().get(index);
            } else {
                if (index < parser.getElements().size()) {
                    pending = 1;
                    continue;
                }
                builder.append(strings[6]);
                String html = builder.toString();
                current = html;
                if (!debugMode) {
                    if (!debugMode && html.contains(strings[4]) && !debugMode && html.contains(strings[2])) {
                        String marker = strings[5];
                        if (!debugMode) {
                            // Replaces the second occurrence of the marker.
                            int indexOf = html.indexOf(marker);
                            if (indexOf != -1 && !debugMode) {
                                int secondIndex = html.indexOf(marker, indexOf + marker.length());
                                if (secondIndex != -1) {
                                    html = html.substring(0, secondIndex) + strings[1] + html.substring(secondIndex + marker.length());
                                }
                            }
                        }
                    }
                    return html;
                }
            }
            QrCodeSink aElement = (QrCodeSink) current;
            ElementType2 type = aElement.getType();
            ElementType2 expectedType = ElementType2.SCTextH1;
            handled: {
                if (!debugMode) {
                    if (type == expectedType) {
                        builder.append(renderer.wrapDiv(((TextH1Element) aElement).getText()));
                        if (!debugMode) {
                            break handled;
                        }
                    }
                    type = aElement.getType();
                    expectedType = ElementType2.SCTextH2;
                }
                if (!debugMode) {
                    if (type == expectedType) {
                        builder.append(renderer.wrapSpan(((TextH2Element) aElement).getText()));
                        if (!debugMode) {
                            break handled;
                        }
                    }
                    type = aElement.getType();
                    expectedType = ElementType2.SCTextCaption;
                }
                if (!debugMode) {
                    if (type == expectedType) {
                        builder.append(renderer.wrapUnderline(((TextCaptionElement) aElement).getText()));
                        if (!debugMode) {
                            break handled;
                        }
                    }
                    type = aElement.getType();
                    expectedType = ElementType2.SCTextNormal;
                }
                if (!debugMode) {
                    if (type == expectedType) {
                        builder.append(renderer.wrapStrike(((TextNormalElement) aElement).getText()));
                        if (!debugMode) {
                            break handled;
                        }
                    }
                    type = aElement.getType();
                    expectedType = ElementType2.SCTable;
                }
                if (!debugMode) {
                    if (type == expectedType) {
                        TableElement tableElement = (TableElement) aElement;
                        builder.append(renderer.buildTableHtml(tableElement.getHeaders(), tableElement.getRows()));
                        if (!debugMode) {
                            break handled;
                        }
                    }
                    type = aElement.getType();
                    expectedType = ElementType2.SCPlaceHolder;
                }
                blobCheck: {
                    if (!debugMode) {
                        if (type == expectedType) {
                            break handled;
                        }
                        if (debugMode) {
                            break blobCheck;
                        }
                        type = aElement.getType();
                        expectedType = ElementType2.SCBlob;
                    }
                    if (type != expectedType) {
                        break handled;
                    }
                }
                BlobElement blobElement = (BlobElement) aElement;
                byte blobByte = blobElement.getFirstByte();
                int fallback = 3;
                int expected;
                if (!debugMode) {
                    if (blobByte == 1) {
                        blobByte = blobElement.getSecondByte();
                        if (debugMode) {
                            expected = 2;
                        } else {
                            if (blobByte == 2) {
                                builder.append(renderer.toImageTag(blobElement.getData()));
                                if (!debugMode) {
                                    break handled;
                                }
                            }
                            blobByte = blobElement.getFirstByte();
                            expected = 3;
                        }
                    } else {
                        blobByte = blobElement.getFirstByte();
                        expected = 3;
                    }
                } else {
                    expected = 1;
                }
                if (!debugMode) {
                    if (blobByte == expected) {
                        blobByte = blobElement.getSecondByte();
                        if (debugMode) {
                            expected = 1;
                        } else {
                            if (blobByte == 1) {
                                byte[] data = blobElement.getData();
                                Inflater inflater = new Inflater();
                                try {
                                    inflater.setInput(data, 0, data.length);
                                    byte[] inflated = new byte[32768];
                                    int length = inflater.inflate(inflated);
                                    while (length == inflated.length && !inflater.finished()) {
                                        inflated = Arrays.copyOf(inflated, inflated.length * 2);
                                        length += inflater.inflate(inflated, length, inflated.length - length);
                                    }
                                    String firstPart = new String(new byte[]{inflated[0]});
                                    String secondPart = new String(new byte[]{inflated[1]});
                                    byte[] payload = new byte[Math.max(length - 2, 0)];
                                    System.arraycopy(inflated, 2, payload, 0, payload.length);
                                    String content;
                                    try {
                                        content = new String(payload, strings[9]);
                                    } catch (UnsupportedEncodingException e) {
                                        builder.append(renderer.wrapUnderline(strings[0]));
                                        content = new String(payload);
                                    }
                                    try {
                                        builder.append(renderer.expand(parser, firstPart, secondPart, content));
                                        break handled;
                                    } catch (Exception e) {
                                        Logger.logException(e);
                                        return new StringBuilder(strings[3]).append(e.getMessage()).append(strings[10]).toString();
                                    }
                                } catch (DataFormatException e) {
                                    return strings[8];
                                } finally {
                                    inflater.end();
                                }
                            }
                            blobByte = blobElement.getFirstByte();
                            expected = 3;
                        }
                    } else {
                        blobByte = blobElement.getFirstByte();
                        expected = 3;
                    }
                }
                lastCheck: {
                    if (!debugMode) {
                        if (blobByte == expected) {
                            blobByte = blobElement.getSecondByte();
                            if (debugMode) {
                                fallback = 2;
                                break lastCheck;
                            }
                            if (blobByte == 2) {
                                byte[] blockData = blobElement.getData();
                                Inflater blockInflater = new Inflater();
                                try {
                                    blockInflater.setInput(blockData, 0, blockData.length);
                                    byte[] inflatedBlock = new byte[32768];
                                    int length = blockInflater.inflate(inflatedBlock);
                                    while (length == inflatedBlock.length && !blockInflater.finished()) {
                                        inflatedBlock = Arrays.copyOf(inflatedBlock, inflatedBlock.length * 2);
                                        length += blockInflater.inflate(inflatedBlock, length, inflatedBlock.length - length);
                                    }
                                    try {
                                        builder.append(renderer.renderPage(parser, inflatedBlock));
                                        break handled;
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Logger.logException(e);
                                        break handled;
                                    }
                                } catch (DataFormatException e) {
                                    Logger.logException(e);
                                    builder.append(renderer.wrapUnderline(strings[7]));
                                    if (!debugMode) {
                                        break handled;
                                    }
                                } finally {
                                    blockInflater.end();
                                }
                            }
                        }
                        blobByte = blobElement.getFirstByte();
                        if (debugMode) {
                            break handled;
                        }
                    } else {
                        fallback = expected;
                    }
                }
                if (blobByte == fallback) {
                    blobElement.getSecondByte();
                }
            }
            index++;
            pending = 0;
        }
    }

    // XORs each character with a key that cycles every seven positions.
    private static String decodeString(char[] chars) {
        int length = chars.length;
        for (int i = 0; length > i; i++) {
            char c = chars[i];
            int key = 104;
            int position = i % 7;
            if (position != 0) {
                key = position != 1 ? position != 2 ? position != 3 ? position != 4 ? position != 5 ? 18 : 94 : 104 : 9 : 24 : 59;
            }
            chars[i] = (char) (c ^ key);
        }
        return new String(chars).intern();
    }

    private static char[] toDecodeChars(String str) {
        char[] charArray = str.toCharArray();
        if (charArray.length < 2) {
            charArray[0] = (char) (charArray[0] ^ 18);
        }
        return charArray;
    }
}
