package com.pv.scrapi.mpbsereaderapi.generator;

import com.pv.scrapi.mpbsereaderapi.types.ElementType2;

import java.io.IOException;

public interface QrCodeSink {
    void writeBlock(byte seq, int line, byte[] data) throws IOException;

    ElementType2 getSettings();
}
