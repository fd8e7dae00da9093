/*
 * Drives MainActivity under Robolectric. launch builds the activity and prints the shell and
 * catalogue revisions, step plays each page-file line, and settle prints what followed. State
 * carried from line to line: the last csrf seen in a reply body, the request code of the last
 * activity started for a result, and the pending permission-dialog intent. Counters make sure each
 * script and log line is printed once.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import com.selnenor.treetell.preview.MainActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays a page file line by line against a running MainActivity, printing what the page and the
 * system would see: replies, evaluated scripts and started intents. Lines:
 * a JSON bridge message {"id","path","method","body","csrf"} (optional "origin" and "mainFrame";
 * {{csrf}} is replaced by the last csrf the app answered, {{jpeg:FILE}} by a JPEG data URL,
 * {{pad:N}} by N spaces);
 * GET url; LINK url (a link the page follows); OPEN url (a VIEW intent); BACK; ANSWER value
 * (the page's answer to the last script); CLIP text; CHECK (the shell update check); CHOOSE
 * [capture] types (the page's file input); RESULT ok [uri] | cancel (the started picker or camera
 * answers); PERMISSION origin (the page asks for the camera); CAMERA grant | deny (the user answers
 * the permission dialog); WAIT milliseconds; RESTART; # comment.
 */
@RunWith(RobolectricTestRunner.class)
public class StartRun {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private Page page;
    private int scriptsShown;
    private int logsShown;
    private android.app.AlertDialog dialogShown;
    private int lastRequestCode;
    private Intent permissionDialog;
    private String csrf = "";

    @Test
    public void run() throws Exception {
        launch();
        show(get("https://appassets.androidplatform.net/assets/index.html"));
        String name = System.getProperty("treetell.page", "");
        if (name.isEmpty()) return;
        try (BufferedReader reader = new BufferedReader(name.equals("-") ? new InputStreamReader(System.in, StandardCharsets.UTF_8) : new FileReader(name, StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                System.out.println("> " + (line.length() > 300 ? line.substring(0, 300) + "…" : line));
                step(line.replace("{{csrf}}", csrf), new File(name).getAbsoluteFile().getParentFile());
                settle();
            }
        }
    }

    private void launch() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        page = new Page(activity.webView);
        scriptsShown = 0;
        System.out.println("started " + shadowOf(activity.webView).getLastLoadedUrl() + (page.listener("TreeTellScanner") == null ? " (no bridge)" : " (bridge TreeTellScanner registered)"));
        settle();
        System.out.println("shell: active=" + activity.appUpdater.activeRevision + " pending=" + activity.appUpdater.pendingRevision + " trial=" + activity.appUpdater.trial + "; catalogue: " + activity.catalogueStore.revision);
    }

    private void step(String line, File folder) throws Exception {
        String word = line.split(" ", 2)[0];
        String rest = line.substring(word.length()).trim();
        switch (word) {
            case "GET": show(get(rest)); break;
            case "LINK": System.out.println("stays in WebView: " + !client().shouldOverrideUrlLoading(activity.webView, Page.request(rest, "GET"))); break;
            case "OPEN": controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(rest))); break;
            case "BACK": if (activity.backCallback != null) activity.backCallback.callback.onBackInvoked(); else activity.onBackPressed(); break;
            case "ANSWER":
                // No script runs in this WebView. The ANSWER text from the page file is handed to
                // the last evaluateJavascript callback as the script's result.
                ValueCallback<String> callback = shadowOf(activity.webView).getLastEvaluatedJavascriptCallback();
                if (callback != null) callback.onReceiveValue(rest);
                System.out.println("task moved to back: " + shadowOf(activity).isTaskMovedToBack());
                break;
            case "CHOOSE": chooseFile(rest.startsWith("capture "), rest.replaceFirst("^capture ", "").split(",")); break;
            case "RESULT": activity.onActivityResult(lastRequestCode, rest.startsWith("ok") ? Activity.RESULT_OK : Activity.RESULT_CANCELED, rest.contains(" ") ? new Intent().setData(Uri.parse(rest.split(" ")[1])) : null); break;
            case "PERMISSION": askPermission(rest); break;
            case "CAMERA":
                // The permission dialog answers the app's request as the system would.
                if (rest.equals("grant")) shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
                shadowOf(activity).receiveResult(permissionDialog, Activity.RESULT_OK, new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {Manifest.permission.CAMERA})
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {rest.equals("grant") ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
                break;
            case "CLIP": ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("page", rest)); break;
            case "CHECK":
                try {
                    activity.appUpdater.checkForUpdate();
                    System.out.println("update check: passed, pending=" + activity.appUpdater.pendingRevision);
                } catch (Exception e) {
                    System.out.println("update check: " + e.getMessage());
                }
                break;
            // idleFor advances Robolectric's simulated main-looper clock rather than sleeping in
            // real time.
            case "WAIT": shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(rest))); break;
            case "RESTART": controller.pause().stop().destroy(); launch(); break;
            default:
                Matcher photo = Pattern.compile("\\{\\{jpeg:([^}]+)}}").matcher(line);
                StringBuffer expanded = new StringBuffer();
                while (photo.find()) photo.appendReplacement(expanded, "data:image/jpeg;base64," + Base64.getEncoder().encodeToString(Files.readAllBytes(new File(folder, photo.group(1)).toPath())));
                photo.appendTail(expanded);
                Matcher pad = Pattern.compile("\\{\\{pad:(\\d+)}}").matcher(expanded);
                if (pad.find()) expanded.replace(pad.start(), pad.end(), " ".repeat(Integer.parseInt(pad.group(1))));
                JSONObject message = new JSONObject(expanded.toString());
                page.post(message.toString(), message.optString("origin", Page.ORIGIN), message.optBoolean("mainFrame", true));
        }
    }

    /**
     * Waits for the app's worker threads, runs the UI thread's queue, and prints what arrived.
     */
    private void settle() throws Exception {
        Page.settle(activity);
        for (String reply : page.replies) {
            page.replies.remove(reply);
            System.out.println("< " + reply);
            String body = new JSONObject(reply).optString("body", "");
            if (body.startsWith("{") && new JSONObject(body).has("csrf")) csrf = new JSONObject(body).getString("csrf");
        }
        java.util.List<String> scripts = ((ShadowGlueWebView) Shadow.extract(activity.webView)).scripts;
        while (scriptsShown < scripts.size()) System.out.println("script: " + scripts.get(scriptsShown++));
        for (ShadowActivity.IntentForResult started; (started = shadowOf(activity).getNextStartedActivityForResult()) != null; ) lastRequestCode = started.requestCode;
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println("intent: " + describe(intent));
            if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) permissionDialog = intent;
        }
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog != dialogShown && dialog.isShowing()) System.out.println("dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
        dialogShown = dialog;
        java.util.List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        while (logsShown < logs.size()) {
            ShadowLog.LogItem log = logs.get(logsShown++);
            if (log.tag.startsWith("TreeTell")) System.out.println("log: " + log.tag + " " + log.msg);
        }
    }

    /**
     * The page's file input: a chooser for the given accept types, with capture when asked.
     */
    private void chooseFile(boolean capture, String[] types) {
        // The chooser callback only prints the URIs it gets. A real WebView would hand them to the
        // page's file input.
        shadowOf(activity.webView).getWebChromeClient().onShowFileChooser(activity.webView, uris -> System.out.println("file chooser answer: " + java.util.Arrays.toString(uris)), Page.fileInput(capture, types));
    }

    /**
     * The page asks for the camera (video capture) from the given origin.
     */
    private void askPermission(String origin) {
        // grant and deny only print here. With a real WebView request they would give or refuse
        // the page the camera.
        shadowOf(activity.webView).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse(origin); }
            @Override public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE}; }
            @Override public void grant(String[] resources) { System.out.println("camera permission: granted"); }
            @Override public void deny() { System.out.println("camera permission: denied"); }
        });
    }

    private static String describe(Intent intent) {
        Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        Intent shown = inner == null ? intent : inner;
        return intent.toUri(0) + (inner == null ? "" : " with " + inner.toUri(0)) + (shown.getClipData() != null ? " uri " + shown.getClipData().getItemAt(0).getUri() : "");
    }

    private WebViewClient client() {
        return shadowOf(activity.webView).getWebViewClient();
    }

    private WebResourceResponse get(String url) {
        return client().shouldInterceptRequest(activity.webView, Page.request(url, "GET"));
    }

    private static void show(WebResourceResponse response) throws Exception {
        byte[] body = response.getData() == null ? new byte[0] : response.getData().readAllBytes();
        String type = response.getMimeType();
        boolean text = type != null && (type.startsWith("text/") || type.equals("application/json"));
        int status = response.getStatusCode();
        System.out.println((status == 0 ? "200 (WebView default)" : String.valueOf(status)) + " " + type + " " + response.getResponseHeaders());
        System.out.println(text ? new String(body, StandardCharsets.UTF_8) : "(" + body.length + " bytes)");
    }
}
