/*
 * Sends a sanitized report to the report endpoint and replies to the page with the HTTP status.
 * run copies the active shell revision under the updater's lock, builds the allowed payload, tags
 * it with platform and shell fields, POSTs it, and then posts the status with an empty body.
 */
package app.bridge;

import android.os.Build;

import app.callback.ReplyChannel;

import com.selnenor.treetell.preview.MainActivity;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public final class ReportUploader implements Runnable {
    public final MainActivity activity;
    public final String body;
    public final ReplyChannel reply;
    public final int requestId;
    public ReportUploader(MainActivity activity, String body, ReplyChannel reply, int requestId) { this.activity = activity; this.body = body; this.reply = reply; this.requestId = requestId; }
    @Override public void run() {
        // The lock covers only the copy of the revision, not the upload.
        AppUpdater shell = activity.appUpdater; String revision; synchronized (shell) { revision = shell.activeRevision; }
        String url = ReportEndpoints.reportUrl();
        String sanitized = null;
        // The whole report is dropped if the body is over 4096 chars, is not JSON, has a key
        // outside allowedKeys, or has a value over 300 chars. The platform fields are added after
        // the key check and a caller's shell field is dropped, so callers cannot supply them.
        if (body != null && body.length() <= 4096) { try { JSONObject input = new JSONObject(body); JSONObject output = new JSONObject(); boolean known = true; for (Iterator<String> keys = input.keys(); keys.hasNext();) { String key = keys.next(); if (!ReportEndpoints.allowedKeys.contains(key)) { known = false; break; } String value = String.valueOf(input.get(key)); if (value.length() > 300) { known = false; break; } output.put(key, value); } if (known && output.has("kind") && output.has("message")) { output.put("platform", "android").put("android", String.valueOf(Build.VERSION.SDK_INT)).remove("shell"); sanitized = output.toString(); } } catch (Exception ignored) {} }
        // A 64-hex-digit revision is sent as its first 16 characters in shell. Any other revision,
        // or a failure here, leaves shell out.
        if (sanitized != null && revision != null && revision.matches("[0-9a-f]{64}")) try { sanitized = new JSONObject(sanitized).put("shell", revision.substring(0, 16)).toString(); } catch (Exception ignored) {}
        // The status stays 400 when there is no URL or the report was dropped.
        int status = 400;
        // The POST goes direct, with 8 s timeouts and no redirects or caching. It returns the
        // server's code, or 503 on any exception.
        if (url != null && sanitized != null) { HttpURLConnection connection = null; try { connection = (HttpsURLConnection) new URL(url).openConnection(Proxy.NO_PROXY); connection.setConnectTimeout(8000); connection.setReadTimeout(8000); connection.setInstanceFollowRedirects(false); connection.setUseCaches(false); connection.setDoOutput(true); connection.setRequestMethod("POST"); byte[] bytes = sanitized.getBytes(StandardCharsets.UTF_8); connection.setRequestProperty("Content-Type", "application/json; charset=utf-8"); connection.setRequestProperty("X-TreeTell-Protocol", "1"); connection.setRequestProperty("User-Agent", "TreeTell-report/1"); connection.setFixedLengthStreamingMode(bytes.length); try (OutputStream out = connection.getOutputStream()) { out.write(bytes); } status = connection.getResponseCode(); } catch (Exception exception) { status = 503; } finally { if (connection != null) connection.disconnect(); } }
        // Only the status reaches the page; the body is always {}.
        activity.postJsonResult(reply, requestId, status, "{}");
    }
}
