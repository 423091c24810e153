/*
 * Reads a byte stream as a sequence of bits, taking the least significant bit of each byte first.
 * The constructor preloads up to five bytes into a 64-bit buffer. readBit takes bits from the
 * buffer's low end and tops it up one byte at a time. readBits, read, the bulk read and skip are
 * all layered on readBit. The static bitsRead counter, shared with BitOutputStream, switches these
 * methods to other branches when it is nonzero.
 */
package com.pv.scrapi.mpbsereaderapi.streams;

import com.pv.scrapi.mpbsereaderapi.types.ElementType2;
import com.pv.scrapi.mpbsereaderapi.config.Logger;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitInputStream extends FilterInputStream {

	protected int bitCount;
	protected long bitBuffer = 0;
	public static int bitsRead;

	private static final String[] errorMessages;

	static {
		// Unpacks length-prefixed segments; the first segment is 65 chars long
		String packed = "";
		String[] messages = new String[3];
		int count = 0;
		int start = 0;
		int length = 'A';
		while (true) {
			if (packed.isEmpty()) { java.util.Arrays.fill(messages, ""); break; }
			int end = start + length;
			messages[count++] = decodeChars(toCharArray(packed.substring(start, end)));
			if (end >= 116)
				break;
			length = packed.charAt(end);
			start = end + 1;
		}
		errorMessages = messages;
	}
	
	public BitInputStream(InputStream in) {
		super(in);
		int MIN_REQUIRED_BYTES = 5;
		for (int i = 0; i < MIN_REQUIRED_BYTES; i++) {
			try {
				int next = super.read();
				if (next != -1) {
					// Byte i lands at bit 8*i, so inputs 0x01, 0x02 give bitBuffer 0x0201 and
					// bitCount 16. A short stream just leaves fewer bits.
					bitBuffer |= (long) (next) << 8 * i;
					bitCount += 8;
				} else {
					break;
				}
			} catch (IOException e) {
				System.err.println(errorMessages[0]);
				Logger.logException(e);
				break;
			}
		}
	}

	private static String decodeChars(char[] c) {
		int size = c.length;
		for (int i = 0; size > i; i++) {
			char crt = c[i];
			int xorK = switch (i % 7) {
			case 0 -> 87;
			case 1 -> 47;
			case 2 -> 30;
			case 3 -> 86;
			case 4 -> 29;
			case 5 -> 31;
			default -> 6;
			};
			c[i] = (char) (crt ^ xorK);
		}
		return new String(c).intern();
	}

	private static char[] toCharArray(String s) {
		char[] returnedChars = s.toCharArray();
		if (returnedChars.length < 2)
			returnedChars[0] ^= 6;
		return returnedChars;
	}

	public int readBit() throws IOException {
		if (bitsRead != 0)
			return bitCount;

		// After eight bits leave a full 40-bit buffer it holds exactly 32 bits, and the next byte
		// fills bits 32 to 39 again. At end of stream the buffer simply drains.
		if (bitCount == 32) {
			int next = super.read();
			if (next != -1) {
				bitBuffer |= (long) (next) << 32;
				bitCount = 40;
			}
		} else if (bitCount == 0) {
			return -1;
		}

		int bitVal = (int) bitBuffer & 1;
		bitBuffer >>>= 1;
		bitCount--;
		return bitVal;
	}

	public int readBits(int numBits) throws IOException {
		int flag = bitsRead;
		boolean invalid = flag == 0 ? numBits > 32 || numBits < 1 : numBits < 32;
		if (invalid)
			throw new IllegalArgumentException(numBits + errorMessages[2]);

		if (flag != 0) {
			// never returns while bitsRead is set
			ElementType2.flag = !ElementType2.flag;
			while (true) {
				readBit();
			}
		}

		if (bitCount == 0)
			throw new EOFException(numBits + errorMessages[1]);

		int value = 0;
		// Bits are placed in read order from bit 0 up, so read bits 1, 0, 1 give 5. If the stream
		// ends midway the partial value is returned. A 32-bit read can come out negative.
		for (int bit = 0; bit < numBits; bit++) {
			int b = readBit();
			if (b == -1)
				return value;
			value |= b << bit;
		}
		return value;
	}

	@Override
	public int read() throws IOException {
		try {
			return readBits(Byte.SIZE);
		} catch (EOFException e) {
			return -1;
		}
	}

	// bulk reads and skips go through the bit buffer, as read() does
	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int count = 0;
		for (int next; count < len && (next = read()) != -1; count++) {
			b[off + count] = (byte) next;
		}
		// A zero-length request returns 0, not -1.
		return count == 0 && len > 0 ? -1 : count;
	}

	@Override
	public long skip(long n) throws IOException {
		long skipped = 0;
		while (skipped < n && read() != -1) {
			skipped++;
		}
		return skipped;
	}

	@Override
	public int available() throws IOException {
		return bitCount / Byte.SIZE + super.available();
	}

}
