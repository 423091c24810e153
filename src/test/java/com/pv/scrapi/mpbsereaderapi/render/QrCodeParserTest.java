/*
 * Renders pages built by PageWriter through QrCodeParser and checks the image data that comes out,
 * for page ids inside and outside the bounds. The blobs pair kind 1/1 with JPEG 2000 data, 1/2
 * with WebP, 3/1 with text codes and 3/2 with controls. Failures during rendering are detected
 * through the log rather than through exceptions.
 */
package com.pv.scrapi.mpbsereaderapi.render;

import static com.pv.scrapi.PageWriter.deflate;
import static com.pv.scrapi.PageWriter.textCodes;
import static com.pv.scrapi.TestData.assertPixels;
import static com.pv.scrapi.TestData.bytes;
import static com.pv.scrapi.TestData.image;
import static org.junit.Assert.assertTrue;

import com.pv.scrapi.PageWriter;
import com.pv.scrapi.mpbsereaderapi.generator.PageParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrCodeParserTest {

    // the controls of a 3/2 blob: their count, then the identifier control naming identifier 1
    private static final byte[] IMAGE_CONTROLS = deflate(new byte[]{0, 1, 0, 1});

    @Test
    public void aWebPBlobRendersAsItsPngData() throws Exception {
        PageParser page = new PageWriter(22, 9).blob(1, 2, bytes("photo.webp")).load();
        // The whole output is Base64-decoded, so the test passes only when the rendering consists
        // of the PNG data alone.
        String html = new QrCodeParser().renderPage(page);
        // the HTML templates are hidden: the PNG data is all that passes through
        assertPixels(image(bytes("photo.png")), image(Base64.getDecoder().decode(html)), 2);
    }

    @Test
    public void textCodesAndControlsNamingAnImageRunThrough() throws Exception {
        // Identifier 1 is the first identifierBlob. IMAGE_CONTROLS holds a big-endian count of 1,
        // then a control of type 0 (SCIdentifier) naming identifier 1.
        PageParser page = new PageWriter(22, 9)
                .identifierBlob(1, 1, bytes("small.jp2"))
                .blob(3, 1, textCodes(";~H1;Results~N;Passed~"))
                .blob(3, 2, IMAGE_CONTROLS)
                .load();
        new QrCodeParser().renderPage(page);
        // a failure on the way is logged under the library's hidden tag
        assertTrue(ShadowLog.getLogsForTag("").isEmpty());
    }

    @Test
    public void aPageOutsideTheBoundsRendersItsControlsOnly() throws Exception {
        PageParser page = new PageWriter(30, 9)
                .identifierBlob(1, 1, bytes("small.jp2"))
                .blob(1, 2, bytes("photo.webp"))
                .blob(3, 2, IMAGE_CONTROLS)
                .load();
        String html = new QrCodeParser().renderPage(page);
        // Outside the bounds, the WebP element blob does not appear. Only the identifier image's
        // PNG sits between the expected prefix and suffix.
        assertTrue(html, html.startsWith("<null") && html.endsWith("null"));
        String png = html.substring("<null".length(), html.length() - "null".length());
        assertPixels(image(bytes("small.png")), image(Base64.getDecoder().decode(png)), 0);
    }

    @Test
    public void controlsOver32KbNamingIdentifier129RenderWhole() throws Exception {
        // page 22 is rendered by PageRenderer, page 30 (outside the bounds) by BinaryHtmlParser
        for (int pageId : new int[]{22, 30}) {
            // The 128 empty identifiers push the JPEG 2000 one to number 129. Read as signed
            // values, the caption length 40000 would be -25536 and identifier 129 would be -127.
            PageParser page = new PageWriter(pageId, 9)
                    .unusedIdentifiers(128)
                    .identifierBlob(1, 1, bytes("small.jp2"))
                    .blob(3, 2, PageWriter.captionAndIdentifierControls(40000, 129))
                    .load();
            String html = new QrCodeParser().renderPage(page);
            assertTrue(ShadowLog.getLogsForTag("").isEmpty());
            // Only page 30 is compared pixel by pixel; for page 22 the test requires just an empty
            // log.
            if (pageId == 30) {
                String png = html.substring("<null".length(), html.length() - "null".length());
                assertPixels(image(bytes("small.png")), image(Base64.getDecoder().decode(png)), 0);
            }
        }
    }
}
