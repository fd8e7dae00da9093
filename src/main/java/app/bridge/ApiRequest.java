/*
 * Runs one bridged API call off the UI thread and posts its status and JSON body back through the
 * reply channel under the same request id. Paths under /api/account/ go to the activity's account
 * store, and every other path goes to the identification service.
 */
package app.bridge;

import android.util.Log;

import com.selnenor.treetell.preview.MainActivity;

import app.callback.ReplyChannel;
import app.http.HttpResult;

public final class ApiRequest implements Runnable {
    public final MainActivity activity;
    public final String path, method, payload, csrf;
    public final ReplyChannel reply;
    public final int requestId;
    public ApiRequest(MainActivity activity, int requestId, String path, String method, String payload, String csrf, ReplyChannel reply) { this.activity = activity; this.requestId = requestId; this.path = path; this.method = method; this.payload = payload; this.csrf = csrf; this.reply = reply; }
    @Override public void run() {
        // Any Exception from routing or handling becomes a 503 internet_unavailable reply, so the
        // page still receives an answer for this request id.
        try {
            HttpResult result;
            // Account paths never fall through to the identification service. With no account store they
            // get 503 storage_unavailable.
            if (path.startsWith("/api/account/")) { AccountStore store = activity.accountStore; result = store == null ? IdentificationService.errorResponse(503, "storage_unavailable") : store.handleApi(path, method, payload, csrf); }
            else result = activity.identificationService.handleRequest(path, method, payload);
            activity.postJsonResult(reply, requestId, result.status, result.body); return;
        } catch (Exception exception) { Log.w("TreeTellScan", "request=" + requestId + " error=internet_unavailable type=" + exception.getClass().getSimpleName()); activity.postJsonResult(reply, requestId, 503, "{\"error\":\"internet_unavailable\"}"); return; }
    }
}
