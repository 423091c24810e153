/*
 * Holds caption text, either passed to the constructor or built from a block. For a block, the
 * settings byte picks the CharSet and RandomStringGenerator.generate turns the content bytes and
 * length into text. TableElement builds these for header cells.
 */
package com.pv.scrapi.mpbsereaderapi.element;

import com.pv.scrapi.mpbsereaderapi.types.CharSet;
import com.pv.scrapi.mpbsereaderapi.types.ElementType2;
import com.pv.scrapi.mpbsereaderapi.generator.QrCodeSink;
import com.pv.scrapi.mpbsereaderapi.generator.RandomStringGenerator;

import java.io.IOException;
import java.io.Serializable;

public class TextCaptionElement implements QrCodeSink, Serializable {
    private String text;
    private CharSet style;

    public TextCaptionElement() {
    }

    public TextCaptionElement(String text, CharSet style) {
        this.text = text;
        this.style = style;
    }

    @Override
    public ElementType2 getType() {
        return ElementType2.SCTextCaption;
    }

    @Override
    public void writeBlock(byte settings, int length, byte[] contents) throws IOException {
        // settings is a CharSet ordinal; an out-of-range value throws before style or text
        // changes.
        this.style = CharSet.values()[settings];
        this.text = RandomStringGenerator.generate(contents, length, style);
    }

    public String getText() {
        return text;
    }
}
