/*
 * Reads big-endian primitive values from an in-memory byte array through a cursor capped by a
 * movable limit. Bulk reads copy only what lies before the limit and report how much they copied,
 * and readFully turns a short count into EOFException. The single-value readers never fail: past
 * the limit they yield zero bytes. seekTo also records the mark that rewind returns to, so a
 * caller can jump to an offset and later replay from it.
 */
package com.pv.scrapi.mpbsereaderapi.codec;

import java.io.EOFException;
import java.io.IOException;

/**
 * A {@link DataSource} over a byte array. Multi-byte values are big-endian, as in DataInput.
 * Single bytes past the limit read as zero, which is what the bool decoder expects at the end of a partition.
 */
public class ByteArraySource implements DataSource {
    private final byte[] data;
    /**
     * Index of the next byte. After seekTo it may sit past limit, and then available reports zero
     * instead of a negative count.
     */
    private int position;
    /**
     * Exclusive end of the readable bytes, kept between 0 and data.length. It starts at the array
     * length.
     */
    private int limit;
    private int mark;

    public ByteArraySource(byte[] data) {
        this.data = data;
        this.limit = data.length;
    }

    @Override
    public int available() {
        return Math.max(0, limit - position);
    }

    @Override
    public int readBytes(byte[] buffer, int offset, int length) {
        int count = Math.min(length, available());
        System.arraycopy(data, position, buffer, offset, count);
        position += count;
        return count;
    }

    @Override
    public void setLimit(int limit) throws IOException {
        // The limit is checked against the array only, not against the current position, so the
        // position can end up beyond it.
        if (limit < 0 || limit > data.length) {
            throw new EOFException(String.valueOf(limit));
        }
        this.limit = limit;
    }

    @Override
    public void seekTo(long position) {
        // The long is narrowed without a range check. The mark moves with every seek, so rewind
        // returns to the last seek target.
        this.position = (int) position;
        this.mark = this.position;
    }

    @Override
    public long position() {
        return position;
    }

    @Override
    public long length() {
        return limit;
    }

    @Override
    public long mark() {
        return mark;
    }

    @Override
    public void rewind() {
        position = mark;
    }

    @Override
    public void readFully(byte[] buffer) throws IOException {
        readFully(buffer, 0, buffer.length);
    }

    @Override
    public void readFully(byte[] buffer, int offset, int length) throws IOException {
        if (readBytes(buffer, offset, length) < length) {
            throw new EOFException();
        }
    }

    @Override
    public int skipBytes(int count) {
        int skipped = Math.min(count, available());
        position += skipped;
        return skipped;
    }

    @Override
    public boolean readBoolean() {
        return readUnsignedByte() != 0;
    }

    @Override
    public byte readByte() {
        return (byte) readUnsignedByte();
    }

    @Override
    public int readUnsignedByte() {
        // Past the limit this returns 0 without advancing, so readInt on an exhausted source
        // yields 0 rather than throwing.
        return position < limit ? data[position++] & 0xFF : 0;
    }

    @Override
    public short readShort() {
        return (short) readUnsignedShort();
    }

    @Override
    public int readUnsignedShort() {
        return readUnsignedByte() << 8 | readUnsignedByte();
    }

    @Override
    public char readChar() {
        return (char) readUnsignedShort();
    }

    @Override
    public int readInt() {
        return readUnsignedShort() << 16 | readUnsignedShort();
    }

    @Override
    public long readLong() {
        // The low word is masked so its sign bit cannot fill the upper half; a low int of -1
        // contributes only 0xFFFFFFFF.
        return (long) readInt() << 32 | (readInt() & 0xFFFFFFFFL);
    }

    @Override
    public float readFloat() {
        return Float.intBitsToFloat(readInt());
    }

    @Override
    public double readDouble() {
        return Double.longBitsToDouble(readLong());
    }

    @Override
    public String readLine() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String readUTF() {
        throw new UnsupportedOperationException();
    }
}
