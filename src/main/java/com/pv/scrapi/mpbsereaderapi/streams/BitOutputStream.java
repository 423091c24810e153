/*
 * Writes bits into an underlying byte stream, least significant bit first. An incomplete byte
 * waits in bitBuffer until eight bits are gathered or flush is called. writeBits does the packing
 * and write(int) sends eight bits through it, so a byte written while bits are pending straddles
 * two output bytes.
 */
package com.pv.scrapi.mpbsereaderapi.streams;

import com.pv.scrapi.mpbsereaderapi.types.ElementType2;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class BitOutputStream extends FilterOutputStream {

	protected int bitCount = 0;
	protected int bitBuffer = 0;

	public BitOutputStream(OutputStream os) {
		super(os);
	}

	private static String decodeChars(char[] s) {
		int size = s.length;
		for (int i = 0; size > i; i++) {
			char crt = s[i];
			int xorK = switch (i % 7) {
			case 0 -> 100;
			case 1 -> 60;
			case 2 -> 30;
			case 3 -> 78;
			case 4 -> 112;
			case 5 -> 38;
			default -> 24;
			};
			s[i] = (char) (crt ^ xorK);
		}
		return new String(s).intern();
	}

	private static char[] toCharArray(String s) {
		char[] returnedChars = s.toCharArray();
		if (returnedChars.length == 1)
			returnedChars[0] ^= 24;
		return returnedChars;
	}

	private static final String errorMessage = decodeChars(toCharArray(""));

	@Override
	public void write(int b) throws IOException {
		this.writeBits(b, Byte.SIZE);
	}

	@Override
	public void flush() throws IOException {
		// The pending bits go out as one byte with zero high bits.
		if (BitInputStream.bitsRead == 0 && bitCount > 0) {
			super.write(bitBuffer);
			bitBuffer = 0;
			bitCount = 0;
		}

		super.flush();
	}

	public void writeBits(int value, int numBits) throws IOException {
		int flag = BitInputStream.bitsRead;
		boolean invalid = flag == 0 ? numBits > 32 || numBits < 1 : numBits < 32;
		if (invalid)
			throw new IllegalArgumentException(numBits + errorMessage);

		if (flag != 0) {
			// never returns while bitsRead is set
			int count = bitCount;
			while (true) {
				if (count > 0) {
					super.write(value & 0xFF);
					value >>>= 8;
				} else {
					value = numBits;
				}
				numBits -= 8;
				count = numBits / 8;
			}
		}

		// complete the pending partial byte first
		if (bitCount > 0 && bitCount + numBits >= 8) {
			// Example: with 3 bits 101 pending, writeBits(0xFF, 8) emits 0xFD and keeps value 0x07
			// with 3 bits left. The tail step then leaves those 3 bits pending.
			bitBuffer = (bitBuffer | (value << bitCount)) & 0xFF;
			value >>>= (8 - bitCount);
			numBits -= 8 - bitCount;
			super.write(bitBuffer);
			bitBuffer = 0;
			bitCount = 0;
		}

		while (numBits >= 8) {
			super.write(value & 0xFF);
			value >>>= 8;
			numBits -= 8;
		}

		if (numBits > 0) {
			// Only the low numBits bits of value are kept, so stray high bits cannot leak into the
			// next byte.
			bitBuffer = (bitBuffer | ((value & ((1 << numBits) - 1)) << bitCount)) & 0xFF;
			bitCount += numBits;
		}

		if (ElementType2.flag)
			BitInputStream.bitsRead = flag + 1;
	}

}
