/*
 * Routes debug output to Android's Log.d. logException writes an exception's full stack trace
 * under a fixed tag, while log passes a caller's tag and message straight through. Other classes
 * read the public debugFlag counter to choose their branches.
 */
package com.pv.scrapi.mpbsereaderapi.config;

import android.util.Log;

import com.pv.scrapi.mpbsereaderapi.types.ElementType2;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Logger {

	private static final String tag = decodeChars(toCharArray(""));

	public static int debugFlag = 0;

	private static String decodeChars(char[] s) {
		int size = s.length;
		for (int i = 0; size > i; i++) {
			char crt = s[i];
			int xorK = switch (i % 7) {
			case 0 -> 62;
			case 1 -> 48;
			case 2 -> 14;
			case 3 -> 10;
			case 4 -> 120;
			case 5 -> 91;
			default -> 53;
			};
			s[i] = (char) (crt ^ xorK);
		}
		return new String(s).intern();
	}

	private static char[] toCharArray(String s) {
		char[] returnedChars = s.toCharArray();
		if (returnedChars.length == 1)
			returnedChars[0] ^= 53;
		return returnedChars;
	}

	public static void logException(Exception e) {
		int flag = debugFlag;
		StringWriter sw = new StringWriter();
		// The trace is rendered into a StringWriter so it can go out as a single log message.
		e.printStackTrace(new PrintWriter(sw));
		Log.d(tag, sw.toString());

		if(flag != 0)
			ElementType2.flag = !ElementType2.flag;
	}

	public static void log(String tagIn, String message) {
		Log.d(tagIn, message);
	}
}
