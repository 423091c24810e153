/*
 * Holds one public static boolean, false at start, that any code may flip.
 */
package com.pv.scrapi.mpbsereaderapi.html;

public class Switches {
    public static boolean active = false;
}
