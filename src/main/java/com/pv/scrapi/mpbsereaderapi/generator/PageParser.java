/*
 * Turns a numeric code string into a page. load packs groups of decimal digits into bits, then
 * parsePage reads a header, a list of identifier blocks, a list of element blocks that may point
 * back at those identifiers, and an optional signature trailer. The bytes before the trailer are
 * kept as signedBytes, so isVerified can check the signature with ECDSA against key material that
 * KeyStore returns for the page id and key number. detectCodeType classifies a code on its own,
 * from its first four digits only. load must run before the getters return page data, and each
 * parse clears both block lists before refilling them.
 */
package com.pv.scrapi.mpbsereaderapi.generator;

import com.pv.scrapi.mpbsereaderapi.config.KeyStore;
import com.pv.scrapi.mpbsereaderapi.config.Logger;
import com.pv.scrapi.mpbsereaderapi.element.BlobElement;
import com.pv.scrapi.mpbsereaderapi.element.IdentifierElement;
import com.pv.scrapi.mpbsereaderapi.element.PlaceHolderElement;
import com.pv.scrapi.mpbsereaderapi.element.TableElement;
import com.pv.scrapi.mpbsereaderapi.element.TextCaptionElement;
import com.pv.scrapi.mpbsereaderapi.element.TextH1Element;
import com.pv.scrapi.mpbsereaderapi.element.TextH2Element;
import com.pv.scrapi.mpbsereaderapi.element.TextNormalElement;
import com.pv.scrapi.mpbsereaderapi.signature.EcdsaVerifier;
import com.pv.scrapi.mpbsereaderapi.signature.ParsedRecord;
import com.pv.scrapi.mpbsereaderapi.streams.BitInputStream;
import com.pv.scrapi.mpbsereaderapi.streams.BitOutputStream;
import com.pv.scrapi.mpbsereaderapi.streams.PositionedByteArrayInputStream;
import com.pv.scrapi.mpbsereaderapi.types.BitMode;
import com.pv.scrapi.mpbsereaderapi.types.CharSet;
import com.pv.scrapi.mpbsereaderapi.types.CodeType;
import com.pv.scrapi.mpbsereaderapi.types.ElementType2;
import com.pv.scrapi.mpbsereaderapi.types.PageKind;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * Holds the state of the page parsed most recently: load rewrites the header fields, both block
 * lists and the signature, so one instance describes one page at a time.
 */
public class PageParser implements Serializable {

    /**
     * Blocks from the first section of the page, in read order; identifier elements index into
     * this list, and table elements receive it as their children.
     */
    public ArrayList<QrCodeSink> identifiers;
    /**
     * Blocks from the second section; an identifier element is stored here as the identifier block
     * it points to, so the same block object can appear more than once.
     */
    public ArrayList<QrCodeSink> elements;

    /**
     * Set only when the trailer flag is 1, so after an unsigned page kind and keyNumber still hold
     * the values of an earlier signed page.
     */
    private PageKind kind;
    private short keyNumber;
    /**
     * Null means the page is unsigned; isSigned and isVerified both test this.
     */
    private byte[] signature = null;
    /**
     * Copy of the page bytes from offset 0 up to, but not including, the trailer flag byte; this
     * is the data the signature covers.
     */
    private byte[] signedBytes;
    private int pageId;
    /**
     * First header byte; when guard is zero parsePage accepts only 6 or 3, the two values
     * detectCodeType maps to SingleCode.
     */
    private byte format = 0;
    /**
     * No method here changes this, so encode always packs four digits into each 13-bit group.
     */
    private BitMode bitMode = BitMode.Bit13;
    private byte tag;
    private byte flags;
    /**
     * Read as a signed short, so a stored 0x8000 comes back from getSize as -32768.
     */
    private short size;
    private byte[] rawData = null;
    /**
     * Exception texts by index: 0 digit count not a multiple of the group size, 3 bad header, 4
     * and 5 unknown block type, 1 and 2 a type not allowed in that section.
     */
    private static final String[] errorMessages;

    static {
        // Each packed string holds several messages; the first length is given,
        // every following message is preceded by a length character.
        String[] messages = new String[6];
        int index = 0;
        String packed = "";
        int packedLength = 111;
        int segmentLength = '\u0012';
        // Starting at -1 lets the pos++ at the top of the loop land on index 0 for the first
        // segment; later it steps over the length character.
        int pos = -1;
        boolean secondPass = false;
        while (true) {
            if (packed.isEmpty()) { java.util.Arrays.fill(messages, ""); break; }
            pos++;
            // Each segment passes through two XOR steps, first toXorChars and then decodeText,
            // before it is stored.
            messages[index++] = decodeText(toXorChars(packed.substring(pos, pos + segmentLength)));
            pos += segmentLength;
            // While packed characters remain, the character at pos holds the length of the next
            // segment.
            if (pos < packedLength) {
                segmentLength = packed.charAt(pos);
                continue;
            }
            // Two packed strings are processed in turn; the loop ends once the second one is used
            // up.
            if (secondPass) {
                break;
            }
            secondPass = true;
            packed = "";
            packedLength = 105;
            segmentLength = '4';
            pos = -1;
        }
        errorMessages = messages;
    }

    public PageParser() {
        elements = new ArrayList<>();
        identifiers = new ArrayList<>();
    }

    /**
     * Takes the first four digits, writes them as a 13-bit value and compares the first output
     * byte with page format values: 5 gives MultiCode, 6 or 3 gives SingleCode, anything else
     * gives Unknown.
     */
    public static CodeType detectCodeType(String code) {
        int guard = RandomStringGenerator.guard;
        try {
            if (guard == 0) {
                // Lengths that are not a multiple of four are rejected at once; non-digit input
                // makes parseInt throw, and the catch returns Unknown.
                if (code.length() % 4 != 0) {
                    return CodeType.Unknown;
                }

                code = code.substring(0, 4);
            }
            int value = Integer.parseInt(code);

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            BitOutputStream bitStream = new BitOutputStream(stream);
            bitStream.writeBits(value, 13);
            // flush pushes the buffered bits into stream, so toByteArray has a first byte to
            // compare.
            bitStream.flush();
            byte flagInt = stream.toByteArray()[0];
            int expected = 5;

            if (guard == 0) {
                if (flagInt == expected) {
                    bitStream.close();
                    return CodeType.MultiCode;
                }

                flagInt = stream.toByteArray()[0];
                expected = 6;
            }

            if (guard == 0) {
                if (flagInt == expected) {
                    bitStream.close();
                    return CodeType.SingleCode;
                }

                flagInt = stream.toByteArray()[0];
                expected = 3;
            }

            if (flagInt == expected) {
                bitStream.close();
                return CodeType.SingleCode;
            }

            return CodeType.Unknown;
        } catch (Exception ex) {
            return CodeType.Unknown;
        }
    }

    /**
     * XORs each character with a seven-entry key chosen by position, so index 7 reuses the key of
     * index 0. The array passed in is changed in place, and the result is interned.
     */
    private static String decodeText(char[] chars) {
            int limit = chars.length;
            int idx = 0;
            while (limit > idx) {
                char c = chars[idx];

                char key;
                switch (idx % 7) {
                    case 0:
                        key = 0x2C;
                        break;

                    case 1:
                        key = 0x39;
                        break;

                    case 2:
                        key = 0x0B;
                        break;

                    case 3:
                        key = 0x67;
                        break;

                    case 4:
                        key = 0x26;
                        break;

                    case 5:
                        key = 0x39;
                        break;

                    default:
                        key = 0x24;
                        break;

                }
                chars[idx++] = (char) (c ^ key);
            }
            return new String(chars).intern();
    }

    /**
     * Reads the page in a fixed order: format byte, tag, page id, flags, size, identifier count,
     * identifier blocks, element count, element blocks, then a trailer flag optionally followed by
     * kind, key number and a length-prefixed signature. DataInputStream reads big-endian, so
     * pageId takes the four bytes after tag with the most significant byte first.
     */
    private void parsePage(byte[] pageData) throws Exception {
        int guard = RandomStringGenerator.guard;
        // Reset first, so a parse that throws before the trailer leaves the page unsigned instead
        // of keeping the previous page's signature.
        signature = null;

        // The positioned stream exposes its offset, which is captured before the trailer to size
        // signedBytes.
        PositionedByteArrayInputStream byteStream = new PositionedByteArrayInputStream(pageData);
        DataInputStream dataStream = new DataInputStream(byteStream);

        byte header = dataStream.readByte();
        format = header;

        int mask;
        if (guard == 0) {
            if (header != 6 && header != 3) {
                throw new Exception(errorMessages[3]);
            }

            tag = dataStream.readByte();
            pageId = dataStream.readInt();
            flags = dataStream.readByte();
            size = dataStream.readShort();

            header = dataStream.readByte();
            mask = 0xFF;
        } else {
            mask = 6;
        }

        // Masking with 0xFF turns a count byte such as 0x90 into 144 rather than -112.
        int identifierCount = header & mask;
        identifiers.clear();

        for (int i = 0; i < identifierCount; i++) {
            // Each block starts with one descriptor byte: 3 bits pick the ElementType2 ordinal, 1
            // bit picks the width of the length field, and 4 bits are typeBits, passed on to the
            // block and used as the CharSet ordinal for text.
            byte flagsByte = dataStream.readByte();
            BitInputStream bitStream = new BitInputStream(new ByteArrayInputStream(new byte[]{flagsByte}));
            int bitsIndex = bitStream.readBits(3);
            ElementType2 elementType = ElementType2.values()[bitsIndex];

            // Throws errorMessages[4] for any type outside the eight listed.
            if (guard == 0) {
                if (elementType != ElementType2.SCIdentifier) {
                    if (elementType != ElementType2.SCTextCaption) {
                        if (elementType != ElementType2.SCTextH1) {
                            if (elementType != ElementType2.SCTextH2) {
                                if (elementType != ElementType2.SCTextNormal) {
                                    if (elementType != ElementType2.SCTable) {
                                        if (elementType != ElementType2.SCBlob) {
                                            if (elementType != ElementType2.SCPlaceHolder) {
                                                throw new Exception(errorMessages[4]);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // A 0 bit means a one-byte unsigned length (0 to 255); a 1 bit means an unsigned short
            // (0 to 65535).
            boolean normalLength = bitStream.readBit() == 0;
            byte typeBits = (byte) bitStream.readBits(4);

            int contentLength;
            if (normalLength) {
                contentLength = dataStream.readByte() & 255;
            } else {
                contentLength = dataStream.readUnsignedShort();
            }

            QrCodeSink block;
            int byteCount;
            // The identifier section allows only text, blob and placeholder blocks; SCIdentifier
            // and SCTable pass the check above but fall to default and throw errorMessages[1].
            switch (elementType) {
                case SCTextCaption:
                    block = new TextCaptionElement();
                    // For text blocks the number of bytes to read comes from lengthFor with the
                    // chosen charset, while writeBlock still receives the raw contentLength.
                    byteCount = RandomStringGenerator.lengthFor(contentLength, CharSet.values()[typeBits]);
                    break;

                case SCTextH1:
                    block = new TextH1Element();
                    byteCount = RandomStringGenerator.lengthFor(contentLength, CharSet.values()[typeBits]);
                    break;

                case SCTextH2:
                    block = new TextH2Element();
                    byteCount = RandomStringGenerator.lengthFor(contentLength, CharSet.values()[typeBits]);
                    break;

                case SCTextNormal:
                    block = new TextNormalElement();
                    byteCount = RandomStringGenerator.lengthFor(contentLength, CharSet.values()[typeBits]);
                    break;

                case SCBlob:
                    block = new BlobElement();
                    byteCount = contentLength;
                    break;

                case SCPlaceHolder:
                    block = new PlaceHolderElement();
                    byteCount = contentLength;
                    break;

                default:
                    throw new Exception(errorMessages[1]);
            }

            byte[] content = new byte[byteCount];
            // The content is consumed here so that the next descriptor byte starts right after it.
            dataStream.read(content);

            block.writeBlock(typeBits, contentLength, content);

            identifiers.add(block);
        }

        // Read unsigned, so up to 255 elements.
        int elementCount = dataStream.readUnsignedByte();

        elements.clear();
        for (int i = 0; i < elementCount; i++) {

            byte flagsByte = (byte) dataStream.readUnsignedByte();
            BitInputStream bitStream = new BitInputStream(new ByteArrayInputStream(new byte[]{flagsByte}));
            int bitsIndex = bitStream.readBits(3);

            ElementType2 elementType = ElementType2.values()[bitsIndex];

            if (guard == 0) {
                if (elementType != ElementType2.SCIdentifier) {
                    if (elementType != ElementType2.SCTextCaption) {
                        if (elementType != ElementType2.SCTextH1) {
                            if (elementType != ElementType2.SCTextH2) {
                                if (elementType != ElementType2.SCTextNormal) {
                                    if (elementType != ElementType2.SCTable) {
                                        if (elementType != ElementType2.SCBlob) {
                                            if (elementType != ElementType2.SCPlaceHolder) {
                                                throw new Exception(errorMessages[5]);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            boolean normalLength = bitStream.readBit() == 0;
            byte typeBits = (byte) bitStream.readBits(4);

            int contentLength;
            if (normalLength) {
                contentLength = dataStream.readUnsignedByte();
            } else {
                contentLength = dataStream.readUnsignedShort();
            }

            QrCodeSink block;
            int byteCount;
            switch (elementType) {
                case SCIdentifier:
                    block = new IdentifierElement();
                    byteCount = contentLength;
                    break;

                case SCTextCaption:
                    block = new TextCaptionElement();
                    byteCount = RandomStringGenerator.lengthFor(contentLength, CharSet.values()[typeBits]);
                    break;

                case SCTextH1:
                    block = new TextH1Element();
                    byteCount = RandomStringGenerator.lengthFor(contentLength, CharSet.values()[typeBits]);
                    break;

                case SCTextH2:
                    block = new TextH2Element();
                    byteCount = RandomStringGenerator.lengthFor(contentLength, CharSet.values()[typeBits]);
                    break;

                case SCTextNormal:
                    block = new TextNormalElement();
                    byteCount = RandomStringGenerator.lengthFor(contentLength, CharSet.values()[typeBits]);
                    break;

                // The table receives the identifier list parsed above as its children.
                case SCTable:
                    block = new TableElement();
                    byteCount = contentLength;
                    ((TableElement) block).setChildren(identifiers);
                    break;

                case SCBlob:
                    block = new BlobElement();
                    byteCount = contentLength;
                    break;

                case SCPlaceHolder:
                    block = new PlaceHolderElement();
                    byteCount = contentLength;
                    break;

                default:
                    throw new Exception(errorMessages[2]);
            }

            byte[] content = new byte[byteCount];
            dataStream.read(content);

            block.writeBlock(typeBits, contentLength, content);

            if (guard == 0) {
                // an identifier refers to an already parsed entry of the identifier list
                if (elementType == ElementType2.SCIdentifier) {
                    // The identifier's value is an index into identifiers, so a value of 2 puts
                    // the third identifier block here; an index out of range makes ArrayList.get
                    // throw, and the exception propagates out of load.
                    int idx = ((IdentifierElement) block).getIdentifier();
                    block = identifiers.get(idx);
                }

                elements.add(block);
            }
        }

        // Taken before the trailer flag is read: if the element blocks end at offset 40,
        // signedBytes becomes pageData[0..39].
        long bytesConsumed = byteStream.getPosition();
        int flag = dataStream.readByte();

        if (guard == 0) {
            // A flag of 1 marks a signed page: kind as a PageKind ordinal, a short key number, an
            // unsigned short length, then the signature bytes. Any other flag value means
            // unsigned.
            if (flag == 1) {
                kind = PageKind.values()[dataStream.readByte()];
                keyNumber = dataStream.readShort();
                int signatureLength = dataStream.readUnsignedShort();

                signature = new byte[signatureLength];
                dataStream.read(signature);
            } else {
                signature = null;
            }
        }

        byte[] source = pageData;
        byte[] tmp = signature;

        // When guard is zero, both cases leave signedBytes as the first bytesConsumed bytes of
        // pageData: the signed branch copies and returns, and the unsigned branch allocates here
        // and copies at the end.
        if (guard == 0) {
            if (tmp != null) {
                signedBytes = new byte[(int) bytesConsumed];
                System.arraycopy(pageData, 0, signedBytes, 0, signedBytes.length);
                return;
            }

            signedBytes = new byte[(int) bytesConsumed];
        } else {
            source = tmp;
        }

        System.arraycopy(source, 0, signedBytes, 0, signedBytes.length);
    }

    /**
     * Bit13 mode takes four digits per group written as 13 bits; the other mode takes three digits
     * per group written as 9 bits. For example, "12345678" in Bit13 becomes the values 1234 and
     * 5678, two 13-bit writes.
     */
    private byte[] encodeDigits(String text, BitMode bitMode) throws Exception {
        int guard = RandomStringGenerator.guard;
        int bits;
        int step = 3;
        if (guard == 0) {
            if (bitMode != BitMode.Bit13) {
                bits = 9;
            } else {
                step = 4;
                bits = 13;
            }
        } else {
            bits = 13;
        }

        // A length that is not a multiple of the group size, such as 10 digits in Bit13 mode,
        // throws errorMessages[0] before anything is written.
        if (text.length() % step != 0) {
            throw new Exception(errorMessages[0]);
        }

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        BitOutputStream bitStream = new BitOutputStream(stream);

        int offset = 0;
        if (guard != 0 || offset < text.length()) {
            do {
                int end = offset + step;
                // A group containing a non-digit makes parseInt throw NumberFormatException, which
                // propagates out of load.
                bitStream.writeBits(Integer.parseInt(text.substring(offset, end)), bits);
                offset = end;
            } while (offset < text.length());
        }

        bitStream.flush();

        return stream.toByteArray();
    }

    private byte[] encode(String text) throws Exception {
        return encodeDigits(text, bitMode);
    }

    private static char[] toXorChars(String source) {
        char[] chars = source.toCharArray();
        if (chars.length < 2) {
           chars[0] ^= 0x24;
        }
        return chars;
    }

    public byte getFlags() {
        return flags;
    }

    public int getPageId() {
        return pageId;
    }

    public int getSize() {
        return size;
    }

    /**
     * Entry point: any exception from encoding or parsing propagates, and the block lists may then
     * hold a partly parsed page.
     */
    public void load(String cryptoCode) throws Exception {
        byte[] pageData = encode(cryptoCode);
        parsePage(pageData);
    }

    public ArrayList<QrCodeSink> getElements() {
        return elements;
    }

    public ArrayList<QrCodeSink> getIdentifiers() {
        return identifiers;
    }

    public boolean isSigned() {
        return signature != null;
    }

    public byte[] getSignedBytes() {
        return signedBytes;
    }

    public byte[] getSignature() {
        return signature;
    }

    /**
     * When guard is zero: with verification disabled every page counts as verified, an unsigned
     * page fails, and otherwise the signature is checked against key material for pageId and
     * keyNumber.
     */
    public boolean isVerified() {
        int guard = RandomStringGenerator.guard;
        boolean enabled = KeyStore.isEnabled();
        if (guard != 0) {
            return enabled;
        }

        // with verification switched off every page counts as verified
        if (!enabled) {
            return true;
        }

        if (signature == null) {
            return false;
        }

        boolean valid;
        // keyNumber comes from the trailer, so it is meaningful only for a signed page.
        InputStream payloadStream = new ByteArrayInputStream(KeyStore.getKey(pageId, keyNumber));

        // Reads at most 12288 bytes: once total reaches the buffer size, limit is 0, read returns
        // 0 and the loop ends, so longer key material is cut at that size.
        byte[] buffer = new byte[12288];
        int total = 0;
        byte[] payload;

        try {
            while (true) {
                int limit = buffer.length - total;
                int read = payloadStream.read(buffer, total, limit);
                if (read <= 0) {
                    break;
                }
                total += read;
            }

            payload = new byte[total];
            System.arraycopy(buffer, 0, payload, 0, total);
        } catch (Exception ex) {
            // A failure while reading the key material counts as not verified.
            return false;
        } finally {
            try {
                payloadStream.close();
            } catch (Exception ignored) {
            }
        }

        try {

            // The key material is parsed into a record whose owner and payload go to the ECDSA
            // check together with the signed prefix and the signature; any exception is logged and
            // treated as not verified.
            ParsedRecord record = new ParsedRecord();
            record.parse(payload);

            valid = EcdsaVerifier.verify(record.getOwner(), record.getPayload(), signedBytes, signature);

        } catch(Exception ex) {
            Logger.logException(ex);
            return false;
        }

        return valid;
    }

}
