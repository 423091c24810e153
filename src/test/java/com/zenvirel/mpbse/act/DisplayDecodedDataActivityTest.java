/*
 * Starts DisplayDecodedDataActivity under Robolectric with a loaded page. It checks the HTML
 * handed to the WebView, the toasts raised and verifyDocument's answers. Example reuses start and
 * shownHtml. Pages come from PageWriter, using blob kinds 1/1 for JPEG 2000, 3/1 for text codes
 * and 3/2 for controls.
 */
package com.zenvirel.mpbse.act;

import static com.pv.scrapi.PageWriter.deflate;
import static com.pv.scrapi.PageWriter.textCodes;
import static com.pv.scrapi.TestData.assertPixels;
import static com.pv.scrapi.TestData.bytes;
import static com.pv.scrapi.TestData.image;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.pv.scrapi.PageWriter;
import com.pv.scrapi.mpbsereaderapi.generator.PageParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DisplayDecodedDataActivityTest {

    // started as the host starts it: the loaded page in the intent
    public static DisplayDecodedDataActivity start(PageParser page) {
        // putExtra compiles only if PageParser is Serializable or Parcelable. setup() drives the
        // activity through create, start and resume before it is returned.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DisplayDecodedDataActivity.class)
                .putExtra("DocumentInfo", page);
        return Robolectric.buildActivity(DisplayDecodedDataActivity.class, intent).setup().get();
    }

    public static String shownHtml(DisplayDecodedDataActivity activity) {
        // Relies on a fixed layout: the content view, then a scroll container, then a group whose
        // first child is the WebView. Any other layout makes a cast fail.
        ViewGroup scroll = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        WebView webView = (WebView) ((ViewGroup) scroll.getChildAt(0)).getChildAt(0);
        // Returns the HTML of the latest loadDataWithBaseURL call on that WebView.
        return shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void showsTheTextCodesTableAndImagesOfAPage() throws Exception {
        // The first two characters set ';' as the field separator and '~' as the item separator.
        // The expected table has header cells Subject and Marks and one row with Physics and an
        // empty cell.
        PageParser page = new PageWriter(22, 9)
                .identifierBlob(1, 1, bytes("small.jp2"))
                .blob(3, 1, textCodes(";~H1;Results~H2;Term one~C;Roll number~N;0417~"
                        + "T;S2,2,3~C;Subject~C;Marks~N;Physics~R;1~"))
                .blob(1, 1, bytes("small.jp2"))
                .blob(3, 2, deflate(new byte[]{0, 1, 0, 1})) // one control: the image identifier 1
                .load();
        DisplayDecodedDataActivity activity = start(page);
        // the screen shows what fails in a text-code or control blob as a toast
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals("MPBSE Code Viewer", activity.getTitle());

        String html = shownHtml(activity);
        assertTrue(html, html.contains(">Results</div>"));
        assertTrue(html, html.contains(">Term one</div>"));
        assertTrue(html, html.contains(" <br />Roll number</span>"));
        assertTrue(html, html.contains(">0417</span>"));
        assertTrue(html, html.contains("<thead><tr><th>Subject</th><th>Marks</th></tr></thead>"
                + "<tr><td>Physics</td><td>&nbsp</td></tr></table>"));
        // The capture stops at a single quote, so image sources must be single-quoted. Two images
        // are expected, the element blob and the one named by the control, both from small.jp2.
        Matcher images = Pattern.compile("data:image/png;base64,([^']*)'").matcher(html);
        for (int i = 0; i < 2; i++) {
            assertTrue(html, images.find());
            assertPixels(image(bytes("small.png")), image(Base64.getDecoder().decode(images.group(1))), 0);
        }
    }

    @Test
    public void textCodesSplitOnRegexCharactersAndEndWithTheirText() throws Exception {
        // the field separator is '|', the item separator '.', and no separator follows the last item
        String html = shownHtml(start(new PageWriter(22, 9).blob(3, 1, textCodes("|.H1|Results.N|Passed")).load()));
        assertTrue(html, html.contains(">Results</div>"));
        assertTrue(html, html.contains(">Passed</span><br /></body>"));
    }

    @Test
    public void controlsOver32KbNamingIdentifier129ShowNoError() throws Exception {
        // The 128 empty identifiers make the JPEG 2000 blob identifier 129, and the 40000-byte
        // caption goes past the signed 16-bit range.
        start(new PageWriter(22, 9)
                .unusedIdentifiers(128)
                .identifierBlob(1, 1, bytes("small.jp2"))
                .blob(3, 2, PageWriter.captionAndIdentifierControls(40000, 129))
                .load());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void verifyDocumentRefusesUnsignedAndSignedPages() throws Exception {
        DisplayDecodedDataActivity activity = start(new PageWriter(22, 9).load());
        // An unsigned page and a signed one must both make verifyDocument return false.
        assertFalse(DisplayDecodedDataActivity.verifyDocument(activity, new PageWriter(22, 9).load()));
        // the key record is read, but the curve and the key are hidden
        PageParser signed = new PageWriter(22, 9).signed(new byte[64]).load();
        assertFalse(DisplayDecodedDataActivity.verifyDocument(activity, signed));
    }
}
