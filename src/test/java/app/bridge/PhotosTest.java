/*
 * Checks the WebChromeClient that the activity sets on its WebView: the photo chooser, camera
 * capture through a FileProvider, the page's camera permission requests, and what happens to
 * pending requests when the activity is destroyed. Each test calls the client directly, then feeds
 * results back through Robolectric's receiveResult or onRequestPermissionsResult. Every callback
 * answer is appended to answers, so tests check both the value and the order. A pending chooser
 * gets exactly one answer: the picked URIs, or null when cancelled, replaced, denied or destroyed.
 */
package app.bridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import com.selnenor.treetell.preview.TestApp;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import standin.Page;

@RunWith(RobolectricTestRunner.class)
public class PhotosTest {
    /** What the page's chooser and permission callbacks received. */
    final List<Object> answers = new ArrayList<>();
    /**
     * Records the Uri array the page receives, or null.
     */
    final ValueCallback<Uri[]> chooser = uris -> answers.add(uris);

    /**
     * A request for one resource from the given origin; granting or denying it is recorded as
     * text.
     */
    PermissionRequest request(String origin, String resource) {
        return new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse(origin); }
            @Override public String[] getResources() { return new String[] {resource}; }
            @Override public void grant(String[] resources) { answers.add("granted " + resources[0]); }
            @Override public void deny() { answers.add("denied"); }
        };
    }

    @Test
    public void pickerOffersTheGalleryAndHandsBackOneContentUri() {
        TestApp app = TestApp.start();
        WebChromeClient client = shadowOf(app.activity.webView).getWebChromeClient();
        // Page.fileInput takes false here and true in the camera test.
        client.onShowFileChooser(app.activity.webView, chooser, Page.fileInput(false, "image/*"));
        IntentForResult started = shadowOf(app.activity).getNextStartedActivityForResult();
        // An image accept type opens a chooser titled "Choose a photo" that wraps a gallery pick
        // and offers open-document as an extra option.
        assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
        assertEquals("Choose a photo", started.intent.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals(Intent.ACTION_PICK, started.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getAction());
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, ((Intent) started.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS, Intent.class)[0]).getAction());
        Intent result = new Intent().setData(Uri.parse("file:///sdcard/tree.jpg"));
        // The result carries a file URI as data and two content URIs in its clip. Only the first
        // content URI is handed back.
        result.setClipData(ClipData.newRawUri("photos", Uri.parse("content://media/external/images/7")));
        result.getClipData().addItem(new ClipData.Item(Uri.parse("content://media/external/images/8")));
        shadowOf(app.activity).receiveResult(started.intent, Activity.RESULT_OK, result);
        assertArrayEquals(new Uri[] {Uri.parse("content://media/external/images/7")}, (Uri[]) answers.get(0));
        // A non-image accept type skips the chooser and opens any document type.
        client.onShowFileChooser(app.activity.webView, chooser, Page.fileInput(false, "application/json"));
        Intent any = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, any.getAction());
        assertEquals("*/*", any.getType());
        client.onShowFileChooser(app.activity.webView, chooser, Page.fileInput(false, "image/*"));
        // This second chooser answers the still-pending document request with null first.
        assertNull("a second chooser answers the pending one", answers.get(1));
        // A cancelled pick is answered with null.
        shadowOf(app.activity).receiveResult(shadowOf(app.activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(answers.get(2));
    }

    @Test
    public void cameraCaptureWritesThroughTheFileProvider() throws Exception {
        TestApp app = TestApp.start();
        File old = new File(app.activity.getCacheDir(), "captures/tree-old.jpg");
        old.getParentFile().mkdirs();
        assertTrue(old.createNewFile());
        // Backdated two days, so the capture cleanup counts it as old.
        old.setLastModified(System.currentTimeMillis() - 2 * 86_400_000L);
        WebChromeClient client = shadowOf(app.activity.webView).getWebChromeClient();
        client.onShowFileChooser(app.activity.webView, chooser, Page.fileInput(true, "image/*"));
        assertEquals(Manifest.permission.CAMERA, shadowOf(app.activity).getLastRequestedPermission().requestedPermissions[0]);
        // A denied camera permission answers the chooser with null instead of leaving it pending.
        app.activity.onRequestPermissionsResult(21, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        assertNull(answers.get(0));
        shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        client.onShowFileChooser(app.activity.webView, chooser, Page.fileInput(true, "image/*"));
        IntentForResult capture = shadowOf(app.activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // The write grant lets the camera app write to the output URI.
        assertTrue((capture.intent.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        assertEquals("com.selnenor.treetell.preview.photos", output.getAuthority());
        assertTrue(output.getLastPathSegment().matches("tree-.*\\.jpg"));
        // Starting a capture removes earlier captures older than a day.
        assertFalse("a day-old capture is removed", old.exists());
        // RESULT_OK without data still returns the output URI, since the photo was written there.
        shadowOf(app.activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[] {output}, (Uri[]) answers.get(1));
    }

    @Test
    public void pageCameraPermissionOnlyForTheAppOrigin() {
        TestApp app = TestApp.start();
        WebChromeClient client = shadowOf(app.activity.webView).getWebChromeClient();
        // A foreign origin and an audio request are denied at once. The app's video request waits
        // because the app does not yet hold the camera permission.
        client.onPermissionRequest(request("https://elsewhere.example", PermissionRequest.RESOURCE_VIDEO_CAPTURE));
        client.onPermissionRequest(request("https://appassets.androidplatform.net/", PermissionRequest.RESOURCE_AUDIO_CAPTURE));
        client.onPermissionRequest(request("https://appassets.androidplatform.net/", PermissionRequest.RESOURCE_VIDEO_CAPTURE));
        assertEquals(List.of("denied", "denied"), answers);
        app.activity.onRequestPermissionsResult(21, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
        // The second grant adds nothing, so the pending request is answered once and then cleared.
        app.activity.onRequestPermissionsResult(21, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(List.of("denied", "denied", "granted " + PermissionRequest.RESOURCE_VIDEO_CAPTURE), answers);
        shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The origin without a trailing slash also matches. With the permission already held, the
        // request is granted immediately.
        client.onPermissionRequest(request("https://appassets.androidplatform.net", PermissionRequest.RESOURCE_VIDEO_CAPTURE));
        assertEquals("granted " + PermissionRequest.RESOURCE_VIDEO_CAPTURE, answers.get(3));
    }

    @Test
    public void destroyAnswersPendingRequests() {
        TestApp app = TestApp.start();
        WebChromeClient client = shadowOf(app.activity.webView).getWebChromeClient();
        client.onPermissionRequest(request("https://appassets.androidplatform.net", PermissionRequest.RESOURCE_VIDEO_CAPTURE));
        client.onShowFileChooser(app.activity.webView, chooser, Page.fileInput(false, "image/*"));
        // Destroying the activity denies the pending permission request and answers the chooser
        // with null.
        app.controller.pause().stop().destroy();
        assertEquals("denied", answers.get(0));
        assertNull(answers.get(1));
    }
}
