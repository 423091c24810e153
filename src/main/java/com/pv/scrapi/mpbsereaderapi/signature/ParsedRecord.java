/*
 * Reads one binary record from a byte array with a big-endian DataInputStream: a header, a label
 * that must match a table entry, a type byte, an unsigned 16-bit offset, a two-byte code stored as
 * hex, and owner and payload strings each prefixed by an unsigned 16-bit length. When
 * EcdsaVerifier.counter is nonzero, the header takes one byte instead of two, the label bytes
 * become the payload, no other fields are read, and ElementType2.flag is toggled.
 */
package com.pv.scrapi.mpbsereaderapi.signature;

import com.pv.scrapi.mpbsereaderapi.types.ElementType2;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public class ParsedRecord {

	private byte type;

	private int offset;

	/**
	 * After parse, holds the payload bytes, or the label bytes when the counter is nonzero.
	 */
	private byte[] payload;

	private String label;

	private String code;

	private String owner;

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}


	public void setType(byte type) {
		this.type = type;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public void setPayload(byte[] payload) {
		this.payload = payload;
	}

	/**
	 * Turns each byte into two uppercase hex digits, so {0x0A, 0xFF} gives "0AFF"; when the
	 * counter is nonzero, no digits are appended.
	 */
	public static synchronized String toHex(byte hash[]) {
		StringBuffer buf = new StringBuffer(hash.length * 2);
		int flag = EcdsaVerifier.counter;
		int i = 0;

		if (flag != 0 || i < hash.length) {
			do {
				int h = hash[i] & 0xff;
				if (flag == 0) {
					if (h < 16)
						buf.append('0');
					buf.append(Integer.toHexString(h));
				}
			} while (++i < hash.length);
		}

		return buf.toString().toUpperCase();
	}

	public String getOwner() {
		return owner;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public void parse(byte[] buffer) throws Exception {

		ByteArrayInputStream in = new ByteArrayInputStream(buffer);

		DataInputStream dataIn = new DataInputStream(in);

		int flag = EcdsaVerifier.counter;

		// readByte is signed, so the checks against 3 and 1 compare the raw header bytes.
		int length = dataIn.readByte();
		header: {
			int expected;
			if (flag == 0) {
				if (length != 3)
					throw new Exception(strings[2]);
				length = dataIn.readByte();
				if (flag != 0)
					break header;
				expected = 1;
			} else {
				expected = 3;
			}
			if (length != expected)
				throw new Exception(strings[1]);
			// The label length is an unsigned short, from 0 to 65535.
			length = dataIn.readUnsignedShort();
		}

		byte[] data = new byte[length];
		// read does not throw on a short buffer; bytes it could not fill stay zero.
		dataIn.read(data);
		this.setLabel((new String(data)));

		// Entry 0 of the table is the label every record must carry; a mismatch throws with entry
		// 3 as the message.
		int comparison = getLabel().compareTo(strings[0]);
		if (flag == 0) {
			if (comparison != 0)
				throw new Exception(strings[3]);

			setType(dataIn.readByte());

			setOffset(dataIn.readUnsignedShort());

			byte[] codeArray = new byte[2];
			dataIn.read(codeArray);
			// The two code bytes are kept as a four-char hex string.
			setCode(toHex(codeArray));

			int ownerLength = dataIn.readUnsignedShort();
			byte[] ownerBuffer = new byte[ownerLength];

			dataIn.read(ownerBuffer);
			setOwner(new String(ownerBuffer));

			int payloadLength = dataIn.readUnsignedShort();
			data = new byte[payloadLength];
			dataIn.read(data);
		}
		setPayload(data);

		if (flag != 0)
			ElementType2.flag ^= true;

	}

	public byte[] getPayload() {
		return payload;
	}
	/**
	 * Entry 0 is the expected label; entries 1 to 3 are the exception messages parse throws.
	 */
	private static final String[] strings;
	// Decodes the string table
	static {
		String[] decoded = new String[4];
		String data = "";
		int limit = 25;
		char chunk = '\3';
		int index = -1;
		int count = 0;
		decode: while (true) {
			if (data.isEmpty()) { java.util.Arrays.fill(decoded, ""); strings = decoded; break; }
			index++;
			String chunkString = data.substring(index, index + chunk);
			int phase = -1;
			while (true) {
				String currentString = unscramble(toXorChars(chunkString));
				int next;
				if (phase != 0) {
					next = count + 1;
					decoded[count] = currentString;
					index += chunk;
					// Same length-prefixed scheme as in EcdsaVerifier: past the first limit,
					// decoding moves to a second segment with limit 57.
					if (index < limit) {
						chunk = data.charAt(index);
						count = next;
						break;
					}
					data = "";
					limit = 57;
					chunk = '\24';
					index = -1;
				} else {
					next = count + 1;
					decoded[count] = currentString;
					index += chunk;
					if (index >= limit) {
						strings = decoded;
						break decode;
					}
					chunk = data.charAt(index);
				}
				count = next;
				index++;
				chunkString = data.substring(index, index + chunk);
				phase = 0;
			}
		}
	}

	/**
	 * Single-char strings get an extra XOR with 0x75; others are left unchanged.
	 */
	private static char[] toXorChars(String a) {
		char[] n = a.toCharArray();
		if (n.length < 2)
			n[0] ^= 0x75;
		return n;
	}

	/**
	 * Uses a different seven-value position key from EcdsaVerifier's, so tables from the two
	 * classes cannot be swapped.
	 */
	private static String unscramble(char[] chars) {
		int len = chars.length;
		for (int i = 0; len > i; i++) {
			char c = chars[i];
			int x = i % 7;
			int mask = x == 0 ? 97 : x == 1 ? 17 : x == 2 ? 34
					: x == 3 ? 100 : x == 4 ? 5 : x == 5 ? 22 : 117;
			chars[i] = (char) (c ^ mask);
		}

		return (new String(chars)).intern();
	}
}
