package com.pv.scrapi;

import com.pv.scrapi.api.MPBSEReaderHtmlApi;
import com.pv.scrapi.api.ScrApiException;
import com.pv.scrapi.mpbsereaderapi.generator.PageParser;
import com.pv.scrapi.mpbsereaderapi.render.QrCodeParser;
import com.zenvirel.mpbse.act.DisplayDecodedDataActivity;
import com.zenvirel.mpbse.act.DisplayDecodedDataActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The example: makes the digits of a sample code, shows what the API answers and what the rendering gives,
 * then starts the screen with the page as the host would. Run it with {@code mvn -B test -Dtest=Example}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Example {

    @Test
    public void run() throws Exception {
        // Page 22 with size 9 passes the bounds and version checks, so validation goes on to the
        // signature.
        String code = new PageWriter(22, 9)
                .identifierBlob(1, 1, TestData.bytes("small.jp2"))
                .blob(3, 1, PageWriter.textCodes(";~H1;Results~C;Roll number~N;0417~"
                        + "T;S2,2,3~C;Subject~C;Marks~N;Physics~R;1~"))
                .blob(1, 2, TestData.bytes("photo.webp"))
                .signed(new byte[64])
                .digits();
        // substring(0, 32) needs at least 32 digits; a page with three blobs gives far more.
        System.out.println("Code: " + code.length() + " digits, " + code.substring(0, 32) + "...");
        // Both outcomes are printed and neither fails the run.
        try {
            MPBSEReaderHtmlApi.isValidQrCode(code);
            System.out.println("isValidQrCode: valid");
        } catch (ScrApiException e) {
            System.out.println("isValidQrCode: refused with ScrApiException");
        }
        try {
            System.out.println("decodeQRCode: " + MPBSEReaderHtmlApi.decodeQRCode(code));
        } catch (ScrApiException e) {
            System.out.println("decodeQRCode: refused with ScrApiException");
        }

        // The page is loaded and rendered whether or not the API accepted the code, so rendering
        // is shown on its own.
        PageParser page = new PageParser();
        page.load(code);
        String rendered = new QrCodeParser().renderPage(page);
        System.out.println("renderPage of the loaded page: " + shorten(rendered));

        DisplayDecodedDataActivity screen = DisplayDecodedDataActivityTest.start(page);
        System.out.println("Screen title: " + screen.getTitle());
        System.out.println("Screen HTML: " + shorten(DisplayDecodedDataActivityTest.shownHtml(screen)));
    }

    // long base64 image data, cut short for the reader
    private static String shorten(String html) {
        // Keeps the first 24 characters of any base64 run of 64 or more; shorter runs stay whole.
        return html.replaceAll("([A-Za-z0-9+/]{24})[A-Za-z0-9+/=]{40,}", "$1...");
    }
}
