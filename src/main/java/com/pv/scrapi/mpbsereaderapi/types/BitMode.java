/*
 * Choice between two bit modes, Bit13 and Bit9; no other values exist.
 */
package com.pv.scrapi.mpbsereaderapi.types;

public enum BitMode {
    Bit13,
    Bit9
}
