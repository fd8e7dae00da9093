/*
 * Checks the share and clipboard routes and the CommonUtils checks behind them. Base64 file data
 * is decoded and checked against its declared type. It is then written under a cache export folder
 * with a cleaned file name and shared inside a chooser through the app's FileProvider authority,
 * with a read grant. Export folders older than a day are deleted along the way. Stale csrf tokens
 * are refused with 403 before anything is shared or read.
 */
package com.selnenor.treetell.preview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.util.CommonUtils;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SharingTest {
    /**
     * Short bytes with a PDF header and end marker that pass the PDF check.
     */
    static final byte[] PDF = "%PDF-1.7\n1 0 obj <<>> endobj\n%%EOF".getBytes(StandardCharsets.US_ASCII);

    /**
     * Builds a share request; title, chooser title and text are fixed, so only data, type and name
     * vary between calls.
     */
    static String file(byte[] data, String mime, String filename) throws Exception {
        return new JSONObject().put("data", Base64.getEncoder().encodeToString(data)).put("mime", mime).put("filename", filename)
            .put("title", "Oak walk").put("chooserTitle", "Share").put("text", "See https://app.plantguide.example/list?trees=QURO").toString();
    }

    @Test
    public void sharesAPdfThroughTheFileProvider() throws Exception {
        TestApp app = TestApp.start();
        File old = new File(app.activity.getCacheDir(), "catalogue-exports/old");
        assertTrue(old.mkdirs());
        // Two days back, 2 × 86,400,000 ms = 172,800,000 ms, past the one-day age at which export
        // folders are cleared.
        old.setLastModified(System.currentTimeMillis() - 2 * 86_400_000L);
        // share-pdf does not use the declared image/png: the intent still goes out as
        // application/pdf, and the ../ prefix of the name ends up as a leading underscore.
        JSONObject reply = app.call("/api/account/share-pdf", "POST", file(PDF, "image/png", "../Oak walk"));
        assertEquals(200, reply.getInt("status"));
        assertEquals("{\"opened\":true}", reply.getString("body"));
        Intent chooser = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("application/pdf", send.getType());
        assertEquals("See https://app.plantguide.example/list?trees=QURO", send.getStringExtra(Intent.EXTRA_TEXT));
        // Without the read grant the receiving app could not open the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("com.selnenor.treetell.preview.photos", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/_Oak walk.pdf"));
        // Reading back through the content resolver proves the provider serves exactly the decoded
        // bytes.
        try (InputStream shared = app.activity.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(PDF, shared.readAllBytes());
        }
        assertFalse("a day-old export folder is removed", old.exists());
    }

    @Test
    public void sharesFilesOfTheirDeclaredTypeOnly() throws Exception {
        TestApp app = TestApp.start();
        byte[] collection = "{\"format\":\"treetell-collection\",\"version\":1,\"trees\":[]}".getBytes(StandardCharsets.UTF_8);
        assertEquals(200, app.call("/api/account/share-file", "POST", file(collection, "application/json", "Trees")).getInt("status"));
        Intent send = shadowOf(app.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("application/json", send.getType());
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class).getPath().endsWith("/Trees.json"));
        // share-file enforces the declared type, so PDF bytes sent as image/png are refused.
        JSONObject refused = app.call("/api/account/share-file", "POST", file(PDF, "image/png", "Trees"));
        assertEquals(400, refused.getInt("status"));
        assertEquals("{\"error\":\"invalid_file\"}", refused.getString("body"));
        assertEquals(403, app.page.request(90, "/api/account/share-file", "POST", file(collection, "application/json", "Trees"), "stale").getInt("status"));
    }

    @Test
    public void sharesTextAndReadsTheClipboard() throws Exception {
        TestApp app = TestApp.start();
        assertEquals(200, app.call("/api/account/share-text", "POST", "{\"text\":\"Quercus robur\",\"title\":\"Oak\"}").getInt("status"));
        Intent send = shadowOf(app.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("Quercus robur", send.getStringExtra(Intent.EXTRA_TEXT));
        // Empty text is refused as invalid_request.
        assertEquals("{\"error\":\"invalid_request\"}", app.call("/api/account/share-text", "POST", "{\"text\":\"\"}").getString("body"));
        // An empty clipboard reads as an empty string, not an error.
        assertEquals("{\"text\":\"\"}", app.call("/api/account/clipboard", "POST", "").getString("body"));
        ((ClipboardManager) app.activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("tree", "QURO \"oak\""));
        // Quotes in the clipboard text come back escaped inside the JSON body.
        assertEquals("{\"text\":\"QURO \\\"oak\\\"\"}", app.call("/api/account/clipboard", "POST", "").getString("body"));
        JSONObject stale = app.page.request(91, "/api/account/clipboard", "POST", "", "stale");
        assertEquals(403, stale.getInt("status"));
        assertEquals("{\"error\":\"session_changed\"}", stale.getString("body"));
    }

    @Test
    public void fileDataMustMatchItsType() {
        CommonUtils.validateFileData("application/pdf", PDF);
        byte[] png = new byte[24];
        // A 24-byte buffer whose first 16 bytes form a PNG header; the rest stay zero.
        System.arraycopy(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 13, 'I', 'H', 'D', 'R'}, 0, png, 0, 16);
        CommonUtils.validateFileData("image/png", png);
        // Altering one byte of that header makes the same data fail.
        png[13] = 'X';
        assertThrows(IllegalArgumentException.class, () -> CommonUtils.validateFileData("image/png", png));
        // Refused in turn: a PDF header with nothing after it, a collection with version 2, and
        // PDF bytes declared as text/plain.
        assertThrows(IllegalArgumentException.class, () -> CommonUtils.validateFileData("application/pdf", "%PDF-1.".getBytes(StandardCharsets.US_ASCII)));
        assertThrows(IllegalArgumentException.class, () -> CommonUtils.validateFileData("application/json", "{\"format\":\"treetell-collection\",\"version\":2}".getBytes(StandardCharsets.UTF_8)));
        assertThrows(IllegalArgumentException.class, () -> CommonUtils.validateFileData("text/plain", PDF));
    }

    @Test
    public void fileNamesAreSafeAndTyped() {
        // Path and colon characters turn into underscores, and the extension comes from the type,
        // not the name.
        assertEquals("_a_b.pdf", CommonUtils.buildFileName("../a:b", "application/pdf"));
        // A name with nothing usable left falls back to a default name.
        assertEquals("TreeTell-drawing.png", CommonUtils.buildFileName("...", "image/png"));
        // A matching extension is kept in its own case, and non-ASCII letters survive.
        assertEquals("Eichen-Übersicht.PDF", CommonUtils.buildFileName("Eichen-Übersicht.PDF", "application/pdf"));
        // 200 characters are cut to 110 before .json is added, giving 115.
        assertEquals(110 + ".json".length(), CommonUtils.buildFileName("x".repeat(200), "application/json").length());
    }
}
