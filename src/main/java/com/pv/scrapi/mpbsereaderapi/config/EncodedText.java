/*
 * Holds one public static string that any code can read or reassign.
 */
package com.pv.scrapi.mpbsereaderapi.config;

public class EncodedText {
    public static String value = "";
}
