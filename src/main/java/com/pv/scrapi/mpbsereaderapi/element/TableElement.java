/*
 * Parses a table block made of a header count, that many caption cells, a row count, then one cell
 * per header in each row. Headers become TextCaptionElement objects, and rows become lists of text
 * or child elements. Each cell starts with a packed byte holding three type bits, a length-size
 * bit and four style bits, then a one- or two-byte length, then the content bytes. Identifier
 * cells resolve through the child list, so setChildren must come before writeBlock. Parsing also
 * reads BlobElement.flag and may flip ElementType2.toggle, state shared with BlobElement.
 */
package com.pv.scrapi.mpbsereaderapi.element;

import com.pv.scrapi.mpbsereaderapi.types.CharSet;
import com.pv.scrapi.mpbsereaderapi.types.ElementType2;
import com.pv.scrapi.mpbsereaderapi.generator.QrCodeSink;
import com.pv.scrapi.mpbsereaderapi.generator.RandomStringGenerator;
import com.pv.scrapi.mpbsereaderapi.streams.BitInputStream;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

public class TableElement implements QrCodeSink, Serializable {
    /**
     * Exception messages by index: 0 for a header that is not a caption, 1 for a cell of a
     * disallowed type, 2 for a cell type with no matching case.
     */
    private static final String[] messages;

    /**
     * XORs each char in place with one of seven keys chosen by its index modulo 7, then interns
     * the resulting string.
     */
    private static String xorDecode(char[] chars) {
        int length = chars.length;

        for (int index = 0; length > index; ++index) {
            char current = chars[index];
            byte key;
            switch (index % 7) {
                case 0:
                    key = 90;
                    break;
                case 1:
                    key = 70;
                    break;
                case 2:
                    key = 17;
                    break;
                case 3:
                    key = 6;
                    break;
                case 4:
                    key = 59;
                    break;
                case 5:
                    key = 106;
                    break;
                default:
                    key = 113;
            }

            chars[index] = (char) (current ^ key);
        }

        return (new String(chars)).intern();
    }

    /**
     * A one-char array has its char XORed with 113 before decoding; longer arrays are returned as
     * they are.
     */
    private static char[] toChars(String value) {
        char[] chars = value.toCharArray();
        if (chars.length < 2) {
            chars[0] = (char) (chars[0] ^ 113);
        }

        return chars;
    }

    // Each message is stored as a chunk of the encoded string; the char after a chunk gives the next chunk's length.
    static {
        String[] decoded = new String[3];
        int index = 0;
        char chunkLength = '.';
        int start = -1;
        while (true) {
            if ("".isEmpty()) { java.util.Arrays.fill(decoded, ""); break; }
            start++;
            int end = chunkLength + start;
            String value = xorDecode(toChars(""
                    .substring(start, end)));
            int nextIndex = index + 1;
            decoded[index] = value;
            if (end >= 138) {
                break;
            }
            chunkLength = ""
                    .charAt(end);
            start = end;
            index = nextIndex;
        }
        messages = decoded;
    }

    /**
     * Elements that identifier cells point at by index; supplied through setChildren.
     */
    private ArrayList<QrCodeSink> children;

    /**
     * Caption elements, one per column; null until writeBlock runs.
     */
    private ArrayList<QrCodeSink> headers = null;

    /**
     * One list per row, each holding one element per header, in column order.
     */
    private ArrayList<ArrayList<QrCodeSink>> rows = new ArrayList<>();

    @Override
    public ElementType2 getType() {
        return ElementType2.SCTable;
    }

    @Override
    public void writeBlock(byte settings, int length, byte[] contents) throws IOException {
        // Any Throwable raised below, including the checked Exception instances created here,
        // leaves through sneakyThrow without wrapping.
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(contents);
            DataInputStream dataInputStream = new DataInputStream(bais);
            boolean flag = BlobElement.flag;
            int headerCount = dataInputStream.readUnsignedByte();
            // Headers and rows are replaced on every call, so a second block discards the previous
            // table.
            this.headers = new ArrayList<>();
            this.rows = new ArrayList<>();
            // The shared toggle is flipped once per call while the blob flag is set, which changes
            // how the next BlobElement write updates that flag.
            if (flag) {
                ElementType2.toggle ^= true;
            }
            // i counts the captions read so far and is later reused to hold the row count.
            int i = 0;
            boolean readCaption = flag;
            // Header captions come first, then the row count followed by one cell per caption in each row.
            while (true) {
                byte firstByte;
                if (readCaption) {
                    firstByte = dataInputStream.readByte();
                } else if (i < headerCount) {
                    readCaption = true;
                    continue;
                } else {
                    // The row count is one unsigned byte (0 to 255); a count of 2 with 3 headers
                    // reads 6 cells in row-major order.
                    i = dataInputStream.readUnsignedByte();
                    if (!flag) {
                        for (int group = 0; group < i; group++) {
                            ArrayList<QrCodeSink> elements = new ArrayList<>();
                            for (int column = 0; column < headers.size(); column++) {
                                byte cellByte = dataInputStream.readByte();
                                BitInputStream cellBits = new BitInputStream(new ByteArrayInputStream(new byte[]{cellByte}));
                                // The first three bits of the cell byte give the ElementType2
                                // ordinal, the next bit picks the length size, and the last four
                                // give the CharSet ordinal.
                                ElementType2 type = ElementType2.values()[cellBits.readBits(3)];
                                if (type != ElementType2.SCIdentifier
                                        && type != ElementType2.SCTextCaption
                                        && type != ElementType2.SCTextH1
                                        && type != ElementType2.SCTextH2
                                        && type != ElementType2.SCTextNormal) {
                                    throw new Exception(messages[1]);
                                }

                                // A cleared bit means a one-byte length (0 to 255); a set bit
                                // reads a big-endian unsigned short, so bytes 0x01 0x2C give 300.
                                boolean shortLength = cellBits.readBit() == 0;
                                byte style = (byte) cellBits.readBits(4);
                                int contentLength;
                                if (shortLength) {
                                    contentLength = dataInputStream.readUnsignedByte();
                                } else {
                                    contentLength = dataInputStream.readUnsignedShort();
                                }

                                QrCodeSink element;
                                int contentSize;
                                // Text cells size their byte buffer with
                                // RandomStringGenerator.lengthFor for the cell's CharSet, while
                                // identifier cells use the length directly as the byte count.
                                switch (type) {
                                    case SCTextH1:
                                        element = new TextH1Element();
                                        contentSize = RandomStringGenerator.lengthFor(contentLength, CharSet.values()[style]);
                                        break;
                                    case SCTextH2:
                                        element = new TextH2Element();
                                        contentSize = RandomStringGenerator.lengthFor(contentLength, CharSet.values()[style]);
                                        break;
                                    case SCTextCaption:
                                        element = new TextCaptionElement();
                                        contentSize = RandomStringGenerator.lengthFor(contentLength, CharSet.values()[style]);
                                        break;
                                    case SCTextNormal:
                                        element = new TextNormalElement();
                                        contentSize = RandomStringGenerator.lengthFor(contentLength, CharSet.values()[style]);
                                        break;
                                    case SCIdentifier:
                                        element = new IdentifierElement();
                                        contentSize = contentLength;
                                        break;
                                    default:
                                        throw new Exception(messages[2]);
                                }

                                byte[] textBytes = new byte[contentSize];
                                dataInputStream.read(textBytes);
                                // The element receives the declared length and style, not the
                                // buffer size; an identifier keeps only the first byte.
                                element.writeBlock(style, contentLength, textBytes);
                                // The identifier byte must be a valid index into the list given to
                                // setChildren, or get throws; the child is stored in place of the
                                // IdentifierElement.
                                if (type == ElementType2.SCIdentifier) {
                                    // an identifier cell refers to one of the children set beforehand
                                    element = children.get(((IdentifierElement) element).getIdentifier());
                                }
                                elements.add(element);
                            }
                            rows.add(elements);
                        }
                        // Returns once every row is read; any bytes left in contents are ignored.
                        return;
                    }
                    firstByte = 0;
                }

                // Header bytes share the cell layout, but only SCTextCaption is accepted as their
                // type.
                BitInputStream captionBits = new BitInputStream(new ByteArrayInputStream(new byte[]{firstByte}));
                int typeIndex = captionBits.readBits(3);
                if (ElementType2.values()[typeIndex] != ElementType2.SCTextCaption) {
                    throw new Exception(messages[0]);
                }

                int textLength = captionBits.readBit();
                byte captionStyle = (byte) captionBits.readBits(4);
                // While the blob flag is set, no length bytes are read and the bit itself, 0 or 1,
                // serves as the length.
                if (!flag) {
                    // a cleared length bit means the length fits in one byte
                    if (textLength == 0) {
                        textLength = dataInputStream.readUnsignedByte();
                    } else {
                        textLength = dataInputStream.readUnsignedShort();
                    }
                }

                // The buffer size comes from the caption's length and CharSet, as it does for text
                // cells.
                byte[] textBytes = new byte[RandomStringGenerator.lengthFor(textLength, CharSet.values()[captionStyle])];
                dataInputStream.read(textBytes);
                TextCaptionElement textCaptionElement = new TextCaptionElement();
                textCaptionElement.writeBlock(captionStyle, textLength, textBytes);
                headers.add(textCaptionElement);
                // Counting the caption and clearing readCaption sends control back to the
                // headerCount check.
                i++;
                readCaption = false;
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Needed before writeBlock when rows contain identifier cells; the list is kept by reference.
     */
    public void setChildren(ArrayList<QrCodeSink> contents) {
        this.children = contents;
    }

    /**
     * Returns the live list, so changes made by callers show up in this element.
     */
    public ArrayList<QrCodeSink> getHeaders() {
        return this.headers;
    }

    public ArrayList<ArrayList<QrCodeSink>> getRows() {
        return this.rows;
    }

    /**
     * Type erasure lets the unchecked cast through, so a checked Throwable escapes without being
     * declared. The RuntimeException return type only lets callers write throw sneakyThrow(...);
     * the method never returns normally.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
