/*
 * Holds Base64 key text unpacked at class load and hands out the decoded key bytes. It also checks
 * page ids against a fixed list. A static block slices packed text into segments, XORs each char
 * through decodeChars and fills strings. A later static block copies three of those entries into
 * the key fields, so it must stay after the first. isInBounds, isExcluded and decodeString read
 * the shared counters in Logger and ElementType2, whose values choose their branches.
 */
package com.pv.scrapi.mpbsereaderapi.config;

import com.pv.scrapi.mpbsereaderapi.types.ElementType2;

import java.util.Base64;

public class KeyStore {

	private static final String[] strings;

	static {
		// Unpacks two blocks of length-prefixed segments
		String[] unpacked = new String[4];
		int count = 0;

		String packed = "";
		int start = 0;
		int length = 170;
		while (true) {
			// With no packed text every slot becomes an empty string. Otherwise each segment's
			// length is the char right after the previous segment, and count keeps running across
			// both blocks into the same four slots.
			if (packed.isEmpty()) { java.util.Arrays.fill(unpacked, ""); break; }
			int end = start + length;
			unpacked[count++] = decodeChars(toCharArray(packed.substring(start, end)));
			if (end >= 176)
				break;
			length = packed.charAt(end);
			start = end + 1;
		}

		packed = "";
		start = 0;
		length = 170;
		while (true) {
			if (packed.isEmpty()) { java.util.Arrays.fill(unpacked, ""); break; }
			int end = start + length;
			unpacked[count++] = decodeChars(toCharArray(packed.substring(start, end)));
			if (end >= 341)
				break;
			length = packed.charAt(end);
			start = end + 1;
		}

		strings = unpacked;
	}

	private static boolean enabled = true;
	private static int bounds[] = { 22, 23, 24, 25, 26 };
	private static int exclusionBounds[] = {};
	private static String payloadKey;
	private static String primaryKey;
	private static String secondaryKey;

	static {
		payloadKey = strings[3];
		primaryKey = strings[2];
		secondaryKey = strings[0];
	}

	public static boolean isEnabled() {
		return enabled;
	}

	public static boolean isInBounds(long pageId) {
		if (Logger.debugFlag != 0) {
			return bounds[0] != pageId;
		}
		// Linear search of the fixed list: page 24 matches and returns true, while page 27 runs
		// off the end and returns false.
		for (int i = 0; bounds.length > i; i++) {
			if (bounds[i] == pageId) {
				return true;
			}
		}

		return false;
	}

	public static boolean isExcluded(long pageId) {
		if (Logger.debugFlag != 0) {
			return exclusionBounds[0] != pageId;
		}
		for (int i = 0; exclusionBounds.length > i; i++) {
			if (exclusionBounds[i] == pageId) {
				return true;
			}
		}
		if(ElementType2.flag)
			Logger.debugFlag++;
		
		return false;
	}

	/**
	 * The key is chosen by keyNumber alone, 1 for primaryKey and any other value for secondaryKey,
	 * and pageId is not read. Bad Base64 is logged and null is returned.
	 */
	public static byte[] getKey(int pageId, int keyNumber) {
		try {
			if (keyNumber == 1) {
				return Base64.getDecoder().decode(primaryKey);
			} else {
				return Base64.getDecoder().decode(secondaryKey);
			}
		} catch (Exception e) {
			Logger.logException(e);
		}
		return null;
	}

	public static byte[] getPayloadKey() {
		try {
			return Base64.getDecoder().decode(payloadKey);
		} catch (Exception e) {
			Logger.logException(e);
		}
		return null;
	}

	private static String decodeChars(char[] c) {
		int size = c.length;
		for (int i = 0; size > i; i++) {
			char crt = c[i];
			int xorK = switch (i % 7) {
			case 0 -> 122;
			case 1 -> 120;
			case 2 -> 10;
			case 3 -> 37;
			case 4 -> 48;
			case 5 -> 32;
			default -> 73;
			};
			c[i] = (char) (crt ^ xorK);
		}
		return new String(c).intern();
	}

	private static char[] toCharArray(String s) {
		char[] returnedChars = s.toCharArray();
		if (returnedChars.length < 2)
			returnedChars[0] ^= 73;
		return returnedChars;
	}

	public static String decodeString(final int index) {
		String decodedString = null;

		try {
			decodedString = new String(Base64.getDecoder().decode(EncodedText.value), strings[1]);
		} catch (Exception e) {
			Logger.logException(e);
		}

		return decodedString;
	}

	public static int getVersion() {
		return 9;
	}
}
