package com.pv.scrapi.mpbsereaderapi.html;

public class HtmlEscaper {

    private static final String[] strings;

    // Decodes the packed string table, chunk by chunk.
    static {
        String[] decoded = new String[5];
        String packed = "";
        int packedLength = 16;
        char chunkLength = '\u0004';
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
                    packedLength = 11;
                    chunkLength = '\u0006';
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

    public static String escapeHtml(String text) {
        boolean debugMode = ImageEntry.debugMode;
        StringBuilder builder = new StringBuilder();
        int i = 0;
        if (debugMode) {
            char charAt = text.charAt(i);
            appended: {
                quote: {
                    apostrophe: {
                        ampersand: {
                            greaterThan: {
                                if (!debugMode) {
                                    if (charAt == '"') {
                                        break quote;
                                    }
                                    if (charAt != '<') {
                                        if (charAt != '>') {
                                            if (charAt != '&') {
                                                if (charAt != '\'') {
                                                    builder.append(charAt);
                                                    break appended;
                                                }
                                                break apostrophe;
                                            }
                                            break ampersand;
                                        }
                                        break greaterThan;
                                    }
                                    builder.append(strings[4]);
                                }
                                if (!debugMode) {
                                    break appended;
                                }
                            }
                            builder.append(strings[0]);
                            if (!debugMode) {
                                break appended;
                            }
                        }
                        builder.append(strings[1]);
                        if (!debugMode) {
                            break appended;
                        }
                    }
                    builder.append(strings[2]);
                    if (!debugMode) {
                        break appended;
                    }
                }
                builder.append(strings[3]);
                if (debugMode) {
                    builder.append(charAt);
                }
            }
            i++;
        }
        while (true) {
            String source;
            if (i >= text.length()) {
                source = builder.toString();
                if (!debugMode) {
                    return source;
                }
            } else {
                source = text;
            }
            char charAt = source.charAt(i);
            appended: {
                quote: {
                    apostrophe: {
                        ampersand: {
                            greaterThan: {
                                if (!debugMode) {
                                    if (charAt == '"') {
                                        break quote;
                                    }
                                    if (charAt != '<') {
                                        if (charAt != '>') {
                                            if (charAt != '&') {
                                                if (charAt != '\'') {
                                                    builder.append(charAt);
                                                    break appended;
                                                }
                                                break apostrophe;
                                            }
                                            break ampersand;
                                        }
                                        break greaterThan;
                                    }
                                    builder.append(strings[4]);
                                }
                                if (!debugMode) {
                                    break appended;
                                }
                            }
                            builder.append(strings[0]);
                            if (!debugMode) {
                                break appended;
                            }
                        }
                        builder.append(strings[1]);
                        if (!debugMode) {
                            break appended;
                        }
                    }
                    builder.append(strings[2]);
                    if (!debugMode) {
                        break appended;
                    }
                }
                builder.append(strings[3]);
                if (debugMode) {
                    builder.append(charAt);
                }
            }
            i++;
        }
    }

    // XORs each character with a key that cycles every seven positions.
    private static String decodeString(char[] chars) {
        int length = chars.length;
        for (int i = 0; length > i; i++) {
            char c = chars[i];
            int key = 46;
            int position = i % 7;
            if (position != 0) {
                if (position != 1) {
                    if (position != 2) {
                        key = position != 3 ? position != 4 ? position != 5 ? 21 : 100 : 62 : 103;
                    }
                } else {
                    key = 113;
                }
            }
            chars[i] = (char) (c ^ key);
        }
        return new String(chars).intern();
    }

    private static char[] toDecodeChars(String str) {
        char[] charArray = str.toCharArray();
        if (charArray.length < 2) {
            charArray[0] = (char) (charArray[0] ^ 21);
        }
        return charArray;
    }
}
