/*
 * Ten character sets, from numeric and alphabetic variants with case limits to hexadecimal and
 * free text.
 */
package com.pv.scrapi.mpbsereaderapi.types;

public enum CharSet {
    Numeric_1,
    AlphaNumeric,
    Alphabets,
    Numeric_2,
    AlphaNumericUpperCase,
    AlphaNumericLowerCase,
    AlphabetsUpperCase,
    AlphabetsLowerCase,
    HexaDecimal,
    Text
}
