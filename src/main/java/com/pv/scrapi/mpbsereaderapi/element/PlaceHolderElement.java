/*
 * Records which ElementType a placeholder stands for, taken from the settings byte, together with
 * the first content byte as a code.
 */
package com.pv.scrapi.mpbsereaderapi.element;

import com.pv.scrapi.mpbsereaderapi.types.ElementType;
import com.pv.scrapi.mpbsereaderapi.types.ElementType2;
import com.pv.scrapi.mpbsereaderapi.generator.QrCodeSink;

import java.io.Serializable;

public class PlaceHolderElement implements QrCodeSink, Serializable {
    private ElementType placeholderType;
    private byte code;

    @Override
    public ElementType2 getType() {
        return ElementType2.SCPlaceHolder;
    }

    @Override
    public void writeBlock(byte settings, int length, byte[] contents) {
        // settings is used as an ordinal, so a negative byte or a value past the last ElementType
        // throws.
        this.placeholderType = ElementType.values()[settings];
        this.code = contents[0];
    }
}
