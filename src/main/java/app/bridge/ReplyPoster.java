/*
 * Posts one bridge result to the page as a JSON message with id, status and body fields, where
 * body is carried as a string.
 */
package app.bridge;

import android.util.Log;

import com.selnenor.treetell.preview.MainActivity;

import app.callback.ReplyChannel;
import app.callback.WebViewFeatures;

import org.json.JSONObject;

public final class ReplyPoster implements Runnable {
    public final MainActivity activity;
    public final String body;
    public final ReplyChannel reply;
    public final int requestId, status;
    public ReplyPoster(MainActivity activity, int requestId, int status, String body, ReplyChannel reply) { this.activity = activity; this.requestId = requestId; this.status = status; this.body = body; this.reply = reply; }
    /**
     * Does nothing once the activity is finishing or destroyed. If the WebView lacks message
     * support, or building or posting the message throws, the reply is dropped and only a warning
     * is logged.
     */
    @Override public void run() { if (activity.isDestroyed() || activity.isFinishing()) return; try { JSONObject result = new JSONObject(); result.put("id", requestId); result.put("status", status); result.put("body", body); String message = result.toString(); if (!WebViewFeatures.messageListener.isSupported()) throw new UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK"); reply.proxy.postMessage(message); } catch (Exception rpcFailure) { Log.w("TreeTellScan", "error=reply_unavailable"); } }
}
