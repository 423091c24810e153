/*
 * Maps one set of unpacked strings to another. The first static block fills a 22-slot table by
 * XOR-decoding segments of packed text. The second builds an eleven-entry HashMap from pairs of
 * table slots, so it must run after the first. lookup answers from that map and has a default
 * entry for keys it lacks.
 */
package com.pv.scrapi.mpbsereaderapi.config;

import java.util.HashMap;

public class StringLookup {

	private static final String[] table;

	static {
		// Unpacks two blocks of length-prefixed segments
		String[] strings = new String[22];
		int count = 0;

		String packed = "";
		int start = 0;
		int length = 4;
		while (true) {
			if (packed.isEmpty()) { java.util.Arrays.fill(strings, ""); break; }
			int end = start + length;
			strings[count++] = decodeChars(toCharArray(packed.substring(start, end)));
			if (end >= 297)
				break;
			length = packed.charAt(end);
			start = end + 1;
		}

		packed = "";
		start = 0;
		length = 4;
		while (true) {
			if (packed.isEmpty()) { java.util.Arrays.fill(strings, ""); break; }
			int end = start + length;
			strings[count++] = decodeChars(toCharArray(packed.substring(start, end)));
			if (end >= 18)
				break;
			length = packed.charAt(end);
			start = end + 1;
		}

		table = strings;
	}

	private static HashMap<String, String> map;

	static {
		map = new HashMap<String, String>();
		{
			map.put(table[0], table[8]);
			// Keys 15 and 16 share the same value slot. If any two key slots hold equal strings,
			// the later put overwrites the earlier one.
			map.put(table[15], table[2]);
			map.put(table[16], table[2]);
			map.put(table[12], table[18]);
			map.put(table[10], table[9]);
			map.put(table[14], table[19]);
			map.put(table[20], table[11]);
			map.put(table[7], table[3]);
			map.put(table[1], table[4]);
			map.put(table[17], table[21]);
			map.put(table[5], table[6]);
		}
	}

	public static String lookup(String key) {
		// While Logger.debugFlag is zero, an absent key yields table[13]. Otherwise an absent key
		// gives HashMap's null.
		if(Logger.debugFlag == 0 && !map.containsKey(key)) return table[13];
		
		return map.get(key);
	}

	private static String decodeChars(char[] c) {
		int size = c.length;
		for (int i = 0; size > i; i++) {
			char crt = c[i];
			int xorK = switch (i % 7) {
			case 0 -> 17;
			case 1 -> 48;
			case 2 -> 37;
			case 3 -> 104;
			case 4 -> 69;
			case 5 -> 80;
			default -> 2;
			};
			c[i] = (char) (crt ^ xorK);
		}
		return new String(c).intern();
	}

	private static char[] toCharArray(String s) {
		char[] returnedChars = s.toCharArray();
		if (returnedChars.length < 2)
			returnedChars[0] ^= 2;
		return returnedChars;
	}
}
