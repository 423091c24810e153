/*
 * Page kind enum with one value, Signed.
 */
package com.pv.scrapi.mpbsereaderapi.types;

public enum PageKind {
    Signed
}
