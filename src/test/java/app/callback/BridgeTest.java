/*
 * Drives the page-to-native bridge through TestApp's page. Worker-pool routes answer with a status
 * and a JSON body, while unknown routes and wrong methods get 403. An oversized message gets 413.
 * Malformed messages, and messages from another origin or a sub-frame, get no reply at all. The
 * native routes open a dialog, and on READY they deliver the pending list link and the newest APK
 * notice. The APK route starts a view intent only for the link the updater knows.
 */
package app.callback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.selnenor.treetell.preview.TestApp;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    /**
     * Builds a message without a csrf field; the native routes used with it still act on it.
     */
    static String message(int id, String path, String method) throws Exception {
        return new JSONObject().put("id", id).put("path", path).put("method", method).put("body", "").toString();
    }

    @Test
    public void workerPoolRouteIsAnswered() throws Exception {
        JSONObject reply = TestApp.start().call("/api/identification", "GET", "");
        assertEquals(200, reply.getInt("status"));
        // The body is itself JSON, so it is parsed a second time to read the provider.
        assertEquals("Pl@ntNet", new JSONObject(reply.getString("body")).getString("provider"));
    }

    @Test
    public void refusesRoutesSizesAndStrangers() throws Exception {
        TestApp app = TestApp.start();
        // An empty csrf token is passed, and the refusal names the route.
        JSONObject unknown = app.page.request(1, "/api/unknown", "GET", "", "");
        assertEquals(403, unknown.getInt("status"));
        assertEquals("{\"error\":\"route_not_allowed\"}", unknown.getString("body"));
        // A native route is also refused when asked with GET instead of its own method.
        assertEquals(403, app.page.request(2, "/native/shell-ready", "GET", "", "").getInt("status"));
        // An oversized message made only of spaces; it has no id, so its 413 reply is awaited
        // under id 0.
        char[] huge = new char[15729665];
        Arrays.fill(huge, ' ');
        app.page.post(new String(huge));
        JSONObject tooLarge = app.page.await(0);
        assertEquals(413, tooLarge.getInt("status"));
        // A missing field, another origin or a sub-frame get no reply at all.
        app.page.post("{\"id\":3,\"path\":\"/api/identification\",\"method\":\"GET\"}");
        // The boolean marks the main frame: here it is true but the origin is foreign.
        app.page.post(message(4, "/api/identification", "GET"), "https://elsewhere.example", true);
        // The right origin, but false, so the message comes from a sub-frame.
        app.page.post(message(5, "/api/identification", "GET"), "https://appassets.androidplatform.net", false);
        // Settling lets any late reply arrive before checking that none came.
        app.settle();
        assertTrue(app.page.replies.isEmpty());
    }

    @Test
    public void scannerSettingsShowsTheDialog() throws Exception {
        TestApp app = TestApp.start();
        app.page.post(message(1, "/native/scanner-settings", "OPEN"));
        // The dialog is shown from the main looper, so the looper is drained first.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals("Photo identification", shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void shellReadyNotifiesTheApkAndOpensThePendingList() throws Exception {
        TestApp app = TestApp.start();
        app.settle();
        // The quote and what follows it must not reach the injected script; the assertion below
        // expects the version cut to 33.1.
        app.activity.appUpdater.latestApk = new JSONObject().put("versionName", "33.1'x").put("url", "https://catalogue.example/data/app/treetell-33.apk");
        app.activity.pendingListUrl = "https://app.plantguide.example/list?trees=QURO";
        app.page.post(message(1, "/native/shell-ready", "READY"));
        assertTrue(app.activity.listReady);
        assertTrue(app.scripts().contains("window.dispatchEvent(new CustomEvent('treetell-apk-available',{detail:{versionName:'33.1'}}))"));
        // The link goes in as a JSON string with escaped slashes, and is opened only if the page
        // defines TreeTellOpenList.
        assertTrue(app.scripts().contains("window.TreeTellOpenList&&window.TreeTellOpenList(\"https:\\/\\/app.plantguide.example\\/list?trees=QURO\")"));
        // Clearing the pending link means a later READY does not open it again.
        assertNull(app.activity.pendingListUrl);
    }

    @Test
    public void apkDownloadOpensTheKnownLinkOnly() throws Exception {
        TestApp app = TestApp.start();
        app.settle();
        app.page.post(message(1, "/native/apk-download", "OPEN"));
        // With no APK known, the route starts nothing.
        assertNull(shadowOf(app.activity).getNextStartedActivity());
        app.activity.appUpdater.latestApk = new JSONObject().put("versionName", "33").put("url", "https://catalogue.example/data/app/treetell-33.apk");
        app.page.post(message(2, "/native/apk-download", "OPEN"));
        Intent opened = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://catalogue.example/data/app/treetell-33.apk", opened.getDataString());
    }
}
