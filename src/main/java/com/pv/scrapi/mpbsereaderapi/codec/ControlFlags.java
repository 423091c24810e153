/*
 * Holds one global mutable flag that starts false.
 */
package com.pv.scrapi.mpbsereaderapi.codec;

public class ControlFlags {
    public static boolean active = false;
}
