/*
 * Mutable pair of decode settings, off and zero by default.
 */
package com.pv.scrapi.mpbsereaderapi.codec;

public class DecodeOptions {
    public boolean enabled = false;
    public int limit = 0;
}
