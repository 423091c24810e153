/*
 * Checks that BitOutputStream packs bits least significant first and drops the high bits of a
 * value. Also checks that BitInputStream's byte reads, skip and available follow InputStream
 * rules.
 */
package com.pv.scrapi.mpbsereaderapi.streams;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class BitStreamsTest {

    @Test
    public void bitsAreWrittenWithoutTheValueHighBitsAndFlushedOnce() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BitOutputStream bits = new BitOutputStream(out);
        // Only the low 4 bits of 0xFF are kept; with the next four zero bits they form 0x0F.
        bits.writeBits(0xFF, 4);
        bits.writeBits(0, 4);
        bits.writeBits(1, 3);
        // Flush pads the three pending bits into 0x01. Close then emits the later three bits as
        // another 0x01 and nothing more.
        bits.flush();
        bits.writeBits(1, 3);
        bits.close();
        assertArrayEquals(new byte[]{0x0F, 0x01, 0x01}, out.toByteArray());
    }

    @Test
    public void bulkReadsSkipsAndAvailableGoThroughTheBitBuffer() throws Exception {
        BitInputStream bits = new BitInputStream(new ByteArrayInputStream(new byte[]{1, 2, 3, 4, 5, 6, 7}));
        assertEquals(1, bits.read());
        assertEquals(6, bits.available());
        byte[] read = new byte[3];
        assertEquals(3, bits.read(read));
        assertArrayEquals(new byte[]{2, 3, 4}, read);
        assertEquals(1, bits.skip(1));
        assertEquals(2, bits.read(read, 0, 3));
        assertArrayEquals(new byte[]{6, 7, 4}, read);
        assertEquals(-1, bits.read(read));
    }
}
