package com.pv.scrapi;

import com.pv.scrapi.mpbsereaderapi.generator.PageParser;
import com.pv.scrapi.mpbsereaderapi.types.ElementType2;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.Deflater;

/** Writes a page the way PageParser.parsePage reads it and packs it into a code's digits. */
public class PageWriter {
    private final int pageId;
    private final int size;
    /**
     * Identifiers and elements are buffered apart because bytes() writes each count before its
     * list.
     */
    private final ByteArrayOutputStream identifiers = new ByteArrayOutputStream();
    private final ByteArrayOutputStream elements = new ByteArrayOutputStream();
    private int identifierCount;
    private int elementCount;
    private byte[] signature;

    public PageWriter(int pageId, int size) {
        this.pageId = pageId;
        this.size = size;
    }

    /** A blob in the identifier list, which identifier elements and controls name. */
    public PageWriter identifierBlob(int first, int second, byte[] data) {
        entry(identifiers, ElementType2.SCBlob, blobContent(first, second, data));
        identifierCount++;
        return this;
    }

    /** Blobs of no known kind in the identifier list, so that the identifiers after them have high numbers. */
    public PageWriter unusedIdentifiers(int count) {
        for (int i = 0; i < count; i++) {
            // Empty data still gives two content bytes, of kind 0/0.
            identifierBlob(0, 0, new byte[0]);
        }
        return this;
    }

    public PageWriter blob(int first, int second, byte[] data) {
        entry(elements, ElementType2.SCBlob, blobContent(first, second, data));
        elementCount++;
        return this;
    }

    /** An element that stands for the identifier at the given position (from 0). */
    public PageWriter identifier(int index) {
        // The index is one byte, so values above 255 wrap; 129 is written as 0x81.
        entry(elements, ElementType2.SCIdentifier, new byte[]{(byte) index});
        elementCount++;
        return this;
    }

    public PageWriter signed(byte[] signature) {
        this.signature = signature;
        return this;
    }

    private static byte[] blobContent(int first, int second, byte[] data) {
        // Two kind bytes come before the data: 100 data bytes give 102 content bytes.
        byte[] content = new byte[data.length + 2];
        content[0] = (byte) first;
        content[1] = (byte) second;
        System.arraycopy(data, 0, content, 2, data.length);
        return content;
    }

    // type in the low three bits, then the long-length bit
    private static void entry(ByteArrayOutputStream out, ElementType2 type, byte[] content) {
        // Content over 255 bytes takes two length bytes. For example, 300 sets flag 8, then writes
        // 0x01 and 0x2C. write() keeps only the low byte, so lengths above 65535 cannot be
        // represented.
        boolean longLength = content.length > 255;
        // Only SCBlob (6) and SCIdentifier (0) are written here, and both are below 8.
        out.write(type.ordinal() | (longLength ? 8 : 0));
        if (longLength) {
            out.write(content.length >> 8);
        }
        out.write(content.length);
        out.writeBytes(content);
    }

    public byte[] bytes() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // A first byte of 6 is what detectCodeType reads as a single code. DataOutputStream writes
        // the id and size big-endian.
        out.writeByte(6);
        out.writeByte(0);
        out.writeInt(pageId);
        out.writeByte(0);
        out.writeShort(size);
        // Counts are single bytes, so more than 255 entries wrap.
        out.writeByte(identifierCount);
        out.write(identifiers.toByteArray());
        out.writeByte(elementCount);
        out.write(elements.toByteArray());
        // One byte marks the signature: it is absent, or a block follows that ends with a two-byte
        // length and the signature bytes.
        if (signature == null) {
            out.writeByte(0);
        } else {
            out.writeByte(1);
            out.writeByte(0);
            out.writeShort(1);
            out.writeShort(signature.length);
            out.write(signature);
        }
        return bytes.toByteArray();
    }

    /** The digits of the page: four digits for each 13 bits, least significant bit first. */
    public String digits() throws IOException {
        byte[] bytes = bytes();
        StringBuilder digits = new StringBuilder();
        // Each 13-bit group is 0 to 8191, which fits four digits. For example, 15 bytes hold 120
        // bits, which gives 10 groups and 40 digits. The last group has only 3 bits.
        for (int bit = 0; bit < bytes.length * 8; bit += 13) {
            int value = 0;
            for (int i = 0; i < 13 && bit + i < bytes.length * 8; i++) {
                // A byte is sign-extended when shifted, but the & 1 keeps only the wanted bit.
                value |= (bytes[(bit + i) / 8] >> ((bit + i) % 8) & 1) << i;
            }
            // %04d zero-pads, so every group is exactly four digits.
            digits.append(String.format("%04d", value));
        }
        return digits.toString();
    }

    public PageParser load() throws Exception {
        PageParser page = new PageParser();
        page.load(digits());
        return page;
    }

    public static byte[] deflate(byte[] data) {
        Deflater deflater = new Deflater();
        deflater.setInput(data);
        deflater.finish();
        // Sized at input plus 64 so that one deflate call holds the output of small or
        // incompressible input.
        byte[] buffer = new byte[data.length + 64];
        int length = deflater.deflate(buffer);
        deflater.end();
        return java.util.Arrays.copyOf(buffer, length);
    }

    /** Deflated binary controls: their count, a caption of the given length, then an identifier control. */
    public static byte[] captionAndIdentifierControls(int captionLength, int identifier) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A two-byte count of 2 comes first. Controls mark long length with bit 16, where page
        // entries use 8.
        out.writeBytes(new byte[]{0, 2, (byte) (ElementType2.SCTextCaption.ordinal() | 16)}); // long length
        // Big-endian two-byte length; 40000 is written as 0x9C, 0x40.
        out.writeBytes(new byte[]{(byte) (captionLength >> 8), (byte) captionLength});
        out.writeBytes(new byte[captionLength]);
        // The identifier control is a zero byte, then the identifier; 129 becomes 0x81.
        out.writeBytes(new byte[]{0, (byte) identifier});
        return deflate(out.toByteArray());
    }

    /** Text codes: the field separator and the item separator, then the items. */
    public static byte[] textCodes(String text) {
        // The first two characters set the separators: in ";~H1;Results~", fields split on ';' and
        // items on '~'.
        return deflate(text.getBytes(StandardCharsets.UTF_8));
    }
}
