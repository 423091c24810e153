/*
 * Result of PageParser.detectCodeType: a single code, a multi code, or Unknown.
 */
package com.pv.scrapi.mpbsereaderapi.types;

public enum CodeType {
    Unknown,
    SingleCode,
    MultiCode
}
