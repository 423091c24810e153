/*
 * Stores a binary block as two leading bytes plus a payload. It flips the class-wide flag when
 * ElementType2.toggle is set. TableElement reads that flag before parsing, so the order of blob
 * and table writes changes how a table is parsed.
 */
package com.pv.scrapi.mpbsereaderapi.element;

import com.pv.scrapi.mpbsereaderapi.types.ElementType2;
import com.pv.scrapi.mpbsereaderapi.generator.QrCodeSink;

import java.io.Serializable;

public class BlobElement implements QrCodeSink, Serializable {
    /**
     * Shared by every instance, never reset per object, and read at the start of
     * TableElement.writeBlock.
     */
    public static boolean flag;
    private byte firstByte = 0;
    private byte secondByte = 0;
    private byte[] data;

    @Override
    public ElementType2 getType() {
        return ElementType2.SCBlob;
    }

    @Override
    public void writeBlock(byte settings, int length, byte[] contents) {
        boolean previous = flag;
        // Contents must hold at least two bytes or the index access throws; a 5-byte block leaves
        // a 3-byte payload.
        this.firstByte = contents[0];
        this.secondByte = contents[1];
        this.data = new byte[contents.length - 2];
        System.arraycopy(contents, 2, data, 0, data.length);
        if (ElementType2.toggle) {
            flag = !previous;
        }
    }

    public byte getFirstByte() {
        return firstByte;
    }

    public byte getSecondByte() {
        return secondByte;
    }

    public byte[] getData() {
        return data;
    }
}
