/*
 * Keeps the first byte of a block as an identifier, which TableElement uses as an index into its
 * child list for identifier cells.
 */
package com.pv.scrapi.mpbsereaderapi.element;

import com.pv.scrapi.mpbsereaderapi.types.ElementType2;
import com.pv.scrapi.mpbsereaderapi.generator.QrCodeSink;

import java.io.Serializable;

public class IdentifierElement implements QrCodeSink, Serializable {
    private byte identifier;

    @Override
    public ElementType2 getType() {
        return ElementType2.SCIdentifier;
    }

    @Override
    public void writeBlock(byte settings, int length, byte[] contents) {
        // Only byte 0 is read; settings and length are ignored, and an empty array throws.
        this.identifier = contents[0];
    }

    public byte getIdentifier() {
        return identifier;
    }
}
