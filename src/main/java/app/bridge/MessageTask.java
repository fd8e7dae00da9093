/*
 * Runs one of two bridge jobs off the UI thread and replies with a status for the request id.
 * Kinds 0 and 1 open a share chooser for a prepared Intent. The second constructor sets kind 2,
 * which forwards a JSON body to the feedback or usage endpoint.
 */
package app.bridge;

import android.content.Intent;

import com.selnenor.treetell.preview.MainActivity;

import app.callback.ReplyChannel;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public final class MessageTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final Object payload;
    public final String text;
    public final ReplyChannel reply;
    public final int requestId;
    /**
     * The intent is stored in payload and the chooser title in text, and run casts them back
     * according to kind.
     */
    public MessageTask(MainActivity activity, Intent intent, String chooserTitle, ReplyChannel reply, int requestId, int kind) { this.kind = kind; this.activity = activity; this.payload = intent; this.text = chooserTitle; this.reply = reply; this.requestId = requestId; }
    /**
     * Here text holds the API path and payload holds the JSON request string.
     */
    public MessageTask(MainActivity activity, String path, String request, ReplyChannel reply, int requestId) { kind = 2; this.activity = activity; text = path; payload = request; this.reply = reply; this.requestId = requestId; }
    @Override public void run() { switch (kind) {
        // Any exception while starting the chooser is reported as 503 share_unavailable.
        case 0, 1 -> { try { activity.startActivity(Intent.createChooser((Intent) payload, text)); activity.postJsonResult(reply, requestId, 200, "{\"opened\":true}"); } catch (Exception exception) { activity.postJsonResult(reply, requestId, 503, "{\"error\":\"share_unavailable\"}"); } }
        // Status stays 400 unless the path is /api/feedback or /api/usage, the body is 1 to 4096
        // chars, and an endpoint is configured. Invalid JSON is answered with 400 at once. The
        // target swaps /api/report in the report URL for this path. The POST uses no proxy, 8 s
        // timeouts and no redirects, and passes through the server's status, or 503 on any
        // exception.
        default -> { int status = 400; String path = text; if ("/api/feedback".equals(path) || "/api/usage".equals(path)) { String request = (String) payload; if (request != null && !request.isEmpty() && request.length() <= 4096) { String endpoint = ReportEndpoints.reportUrl(); if (endpoint != null) { String target = endpoint.replace("/api/report", path); HttpURLConnection connection = null; try { new JSONObject(request); } catch (Exception invalid) { activity.postJsonResult(reply, requestId, 400, "{}"); return; } try { connection = (HttpsURLConnection) new URL(target).openConnection(Proxy.NO_PROXY); connection.setConnectTimeout(8000); connection.setReadTimeout(8000); connection.setInstanceFollowRedirects(false); connection.setUseCaches(false); connection.setDoOutput(true); connection.setRequestMethod("POST"); byte[] bytes = request.getBytes(StandardCharsets.UTF_8); connection.setRequestProperty("Content-Type", "application/json; charset=utf-8"); connection.setRequestProperty("X-TreeTell-Protocol", "1"); connection.setRequestProperty("User-Agent", "TreeTell-feedback/1"); connection.setFixedLengthStreamingMode(bytes.length); try (OutputStream out = connection.getOutputStream()) { out.write(bytes); } status = connection.getResponseCode(); } catch (Exception networkFailure) { status = 503; } finally { if (connection != null) connection.disconnect(); } } } }
            // The page receives only the status; the body is always {}.
            activity.postJsonResult(reply, requestId, status, "{}"); } }
    }
}
