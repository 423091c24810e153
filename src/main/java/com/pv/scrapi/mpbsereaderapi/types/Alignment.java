/*
 * Single-constant alignment enum; its only value is Center.
 */
package com.pv.scrapi.mpbsereaderapi.types;

public enum Alignment {
    Center
}
