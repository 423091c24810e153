/*
 * Checks how detectCodeType classifies codes from their first 13-bit group and their digit count.
 */
package com.pv.scrapi.mpbsereaderapi.generator;

import static org.junit.Assert.assertEquals;

import com.pv.scrapi.mpbsereaderapi.types.CodeType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PageParserTest {

    @Test
    public void detectCodeTypeTellsSingleMultiAndUnknownCodesApart() {
        // the first four digits hold 13 bits, whose low byte is the page header
        assertEquals(CodeType.SingleCode, PageParser.detectCodeType("0006" + "1234"));
        assertEquals(CodeType.SingleCode, PageParser.detectCodeType("0003"));
        // 261 is 0x105, whose low byte 5 marks a multi code. Low bytes 6 and 3 mark single codes,
        // and 7 marks none.
        assertEquals(CodeType.MultiCode, PageParser.detectCodeType("0261" + "0000"));
        assertEquals(CodeType.Unknown, PageParser.detectCodeType("0007"));
        // Six digits is not a whole number of four-digit groups.
        assertEquals(CodeType.Unknown, PageParser.detectCodeType("000612"));
    }
}
