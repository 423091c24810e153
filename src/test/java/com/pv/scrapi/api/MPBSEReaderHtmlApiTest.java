/*
 * Checks that both public entry points refuse malformed, out-of-range and unverifiable codes with
 * ScrApiException. The log shows whether the signature check was reached.
 */
package com.pv.scrapi.api;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.pv.scrapi.PageWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MPBSEReaderHtmlApiTest {

    /**
     * Requires the same refusal from isValidQrCode and decodeQRCode, so the two must agree.
     */
    private static void assertRefused(String code) {
        assertThrows(ScrApiException.class, () -> MPBSEReaderHtmlApi.isValidQrCode(code));
        assertThrows(ScrApiException.class, () -> MPBSEReaderHtmlApi.decodeQRCode(code));
    }

    @Test
    public void codesThatAreNotOneWholePageAreRefused() throws Exception {
        // Three refusals: a multi-code header, a digit count not divisible by four, and a page cut
        // to 12 digits. Twelve digits carry 39 bits, far short of the page header.
        assertRefused("0261" + "0000");
        assertRefused("000612");
        assertRefused(new PageWriter(22, 9).digits().substring(0, 12));
    }

    @Test
    public void pagesOutsideTheBoundsOrTheVersionAreRefusedBeforeTheirSignatureIsChecked() throws Exception {
        // Page 27 and size 10 fall outside what the reader accepts. Pages 22 and 26 with size 9
        // pass these checks in the next test.
        assertRefused(new PageWriter(27, 9).signed(new byte[64]).digits());
        assertRefused(new PageWriter(22, 10).signed(new byte[64]).digits());
        // the signature check logs (under the library's hidden tag) why it refuses a signed page: it was not reached
        assertTrue(ShadowLog.getLogsForTag("").isEmpty());
    }

    @Test
    public void pagesWithinTheChecksAreRefusedByTheSignatureCheck() throws Exception {
        assertRefused(new PageWriter(26, 9).digits());
        assertTrue(ShadowLog.getLogsForTag("").isEmpty());
        // keys and curve are hidden: reading the issuer's key fails
        assertRefused(new PageWriter(22, 9).signed(new byte[64]).digits());
        assertFalse(ShadowLog.getLogsForTag("").isEmpty());
    }
}
