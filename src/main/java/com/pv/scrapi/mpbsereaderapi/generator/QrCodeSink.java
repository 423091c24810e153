/*
 * Declares a receiver of byte blocks, each with a settings byte and length, that reports an
 * ElementType2.
 */
package com.pv.scrapi.mpbsereaderapi.generator;

import com.pv.scrapi.mpbsereaderapi.types.ElementType2;

import java.io.IOException;

public interface QrCodeSink {
    void writeBlock(byte settings, int length, byte[] contents) throws IOException;

    ElementType2 getType();
}
