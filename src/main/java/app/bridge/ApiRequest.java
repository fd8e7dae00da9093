package app.bridge;

import android.util.Log;

import com.selnenor.treetell.preview.MainActivity;

import app.callback.ReplyChannel;
import app.http.HttpResult;

import org.json.JSONObject;

public final class ApiRequest implements Runnable {
    public final MainActivity activity;
    public final String path, session, payload, token;
    public final ReplyChannel reply;
    public final int requestId;
    public ApiRequest(MainActivity activity, int requestId, String path, String session, String payload, String token, ReplyChannel reply) { this.activity = activity; this.requestId = requestId; this.path = path; this.session = session; this.payload = payload; this.token = token; this.reply = reply; }
    @Override public void run() {
        // Any exception from either handler is reported as 503 internet_unavailable.
        try {
            HttpResult result;
            // Account paths never fall through to the catalogue bridge. With no account store they
            // get 503 storage_unavailable.
            if (path.startsWith("/api/account/")) { AccountStore store = activity.accountStore; result = store == null ? IdentificationService.errorResponse(503, "storage_unavailable") : store.handleApi(path, session, payload, token); }
            else result = activity.catalogueBridge.handleRequest(path, session, payload);
            // the formatted error code is not used any further
            try { String code = new JSONObject(result.body).optString("error", ""); if (code.matches("[a-z_]{1,48}")) " error=".concat(code); } catch (Exception ignored) {}
            activity.postJsonResult(reply, requestId, result.status, result.body); return;
        } catch (Exception exception) { Log.w("TreeTellScan", "request=" + requestId + " error=internet_unavailable type=" + exception.getClass().getSimpleName()); activity.postJsonResult(reply, requestId, 503, "{\"error\":\"internet_unavailable\"}"); return; }
    }
}
