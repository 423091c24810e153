/*
 * Decodes a boolean-coded bit stream from a DataSource, one bit at a time against an 8-bit
 * probability. The constructor primes the state through fill, and every other reader (readFlag,
 * readLiteral, the two tree walkers) is built on decodeBit. decodeBit updates value, range and
 * bitCount, and pulls in one more byte when the buffered bits run out.
 */
package com.pv.scrapi.mpbsereaderapi.codec;

import java.io.IOException;

public class BitReader {
    DataSource input;
    private long position;
    private int value;
    private int range;
    /**
     * Spare bits still buffered in value; when a shift drives this to zero or below, another byte
     * is due.
     */
    int bitCount;

    private static String xorChars(char[] cs) {
        char[] xorchars = cs;
        int xorchars_length = xorchars.length;
        for (int i = 0; xorchars_length > i; ++i) {
            char current = xorchars[i];
            int key;
            switch (i % 7) {
                case 0:
                    key = 39;
                    break;
                case 1:
                    key = 57;
                    break;
                case 2:
                    key = 51;
                    break;
                case 3:
                    key = 3;
                    break;
                case 4:
                    key = 26;
                    break;
                case 5:
                    key = 57;
                    break;
                default:
                    key = 23;
                    break;
            }
            xorchars[i] = ((char)(current ^ key));
        }
        return new String(cs).intern();
    }

    private static char[] toXorChars(String str) {
        char[] chars = str.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x17;
        }
        return chars;
    }

    private static final String PREFIX = xorChars(toXorChars(""));

    public BitReader(DataSource input, long position) throws IOException {
        this.input = input;
        this.position = position;
        fill();
    }

    private void fill() throws IOException {
        this.value = 0;
        // Seeks first so decoding starts at the given offset. The first byte fills the high half
        // of the window, range starts at 255 and no spare bits are buffered.
        this.input.seekTo(this.position);
        this.value = this.input.readUnsignedByte() << 8;
        ++this.position;
        this.range = 255;
        this.bitCount = 0;
    }

    // Boolean (range) decoder step: decodes one bit with the given probability out of 256
    public int decodeBit(int probability) throws IOException {
        int range = this.range;
        int value = this.value;
        // Example: range 255 with probability 128 gives ((254*128)>>8)+1 = 128, so bigsplit is
        // 32768, and a value of 32768 or more decodes as 1, leaving range 127.
        int split = ((range - 1) * probability >> 8) + 1;
        int bigsplit = split << 8;
        int retval;

        if (value >= bigsplit) {
            range -= split;
            value -= bigsplit;
            retval = 1;
        } else {
            range = split;
            retval = 0;
        }

        int shift = DecoderTables.normShift[range];
        range <<= shift;
        value <<= shift;
        int count = this.bitCount - shift;
        // Only one byte is read per call, ORed in at bit -count. After fill (bitCount 0) a shift
        // of 1 puts the byte at bit 1 and leaves count at 7.
        if (count <= 0) {
            value |= this.input.readUnsignedByte() << -count;
            ++this.position;
            count += 8;
        }
        this.range = range;
        this.value = value;
        this.bitCount = count;
        return retval;
    }

    /**
     * Entries above zero index the next node pair and entries at or below zero are negated leaves;
     * prob is indexed per pair by i>>1.
     */
    int decodeTree(int[] tree, int[] prob) throws IOException {
        int i = 0;
        while (true) {
            i = tree[i + decodeBit(prob[i >> 1])];
            if (i <= 0) {
                return -i;
            }
        }
    }

    int decodeTreeAt(int[] tree, int[] prob, int startIdx) throws IOException {
        int i = startIdx * 2;
        while (true) {
            i = tree[i + decodeBit(prob[i >> 1])];
            if (i <= 0) {
                return -i;
            }
        }
    }

    public int readFlag() throws IOException {
        return decodeBit(128);
    }

    /**
     * Bits come most significant first at even odds, so bits 1,0,1 give 5; a count of zero or less
     * gives 0.
     */
    public int readLiteral(int bitCount) throws IOException {
        int v = 0;
        while (bitCount > 0) {
            v = (v << 1) + decodeBit(128);
            bitCount--;
        }
        return v;
    }

    /**
     * decodeBit reads wherever the source stands without seeking, so this re-seeks to the
     * decoder's next unread byte.
     */
    public void rewind() throws IOException {
        this.input.seekTo(this.position);
    }

    @Override
    public String toString() {
        return PREFIX + this.value;
    }
}
