/*
 * Extends DataInput with positioning and bulk reads: seeking, reporting position and length,
 * marking, rewinding and limiting input. It is the byte source that BitReader seeks and reads.
 */
package com.pv.scrapi.mpbsereaderapi.codec;

import java.io.DataInput;
import java.io.IOException;

public interface DataSource extends DataInput {
    int available() throws IOException;

    int readBytes(byte[] buffer, int offset, int length) throws IOException;

    void setLimit(int limit) throws IOException;

    void seekTo(long position) throws IOException;

    long position() throws IOException;

    long length();

    long mark();

    void rewind() throws IOException;

    @Override // java.io.DataInput
    void readFully(byte[] buffer) throws IOException;

    @Override // java.io.DataInput
    void readFully(byte[] buffer, int offset, int length) throws IOException;

    /**
     * skipBytes and the reads from readUnsignedShort to readUTF drop throws IOException, so
     * callers need not catch it and implementations cannot throw it.
     */
    @Override // java.io.DataInput
    int skipBytes(int count);

    @Override // java.io.DataInput
    boolean readBoolean() throws IOException;

    @Override // java.io.DataInput
    byte readByte() throws IOException;

    @Override // java.io.DataInput
    int readUnsignedByte() throws IOException;

    @Override // java.io.DataInput
    short readShort() throws IOException;

    @Override // java.io.DataInput
    int readUnsignedShort();

    @Override // java.io.DataInput
    char readChar();

    @Override // java.io.DataInput
    int readInt();

    @Override // java.io.DataInput
    long readLong();

    @Override // java.io.DataInput
    float readFloat();

    @Override // java.io.DataInput
    double readDouble();

    @Override // java.io.DataInput
    String readLine();

    @Override // java.io.DataInput
    String readUTF();
}
