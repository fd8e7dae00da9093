package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.selnenor.treetell.preview.MainActivity;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;
import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.json.JSONObject;

/**
 * Plays the page's side of the bridge (the page itself runs in the WebView host, not here): posts
 * messages to the listener the app registered through the glue stand-in, and keeps the replies.
 */
public final class Page {
    public static final String ORIGIN = "https://appassets.androidplatform.net";
    public final WebView view;
    public final List<String> replies = new CopyOnWriteArrayList<>();
    private Object peer;
    private final InvocationHandler reply = (proxy, method, args) -> {
        // Replies are only collected for await here; a real reply proxy hands them to the page's
        // script.
        if ("postMessage".equals(method.getName())) replies.add((String) args[0]);
        else if ("getOrCreatePeer".equals(method.getName())) synchronized (this) { if (peer == null) peer = ((java.util.concurrent.Callable<?>) args[0]).call(); return peer; }
        return null;
    };

    public Page(WebView view) {
        this.view = view;
    }

    /**
     * The handler the app registered under the name, or null when it registered none.
     */
    public InvocationHandler listener(String name) {
        synchronized (SupportLibReflectionUtil.listeners) {
            Map<String, Object[]> named = SupportLibReflectionUtil.listeners.get(view);
            return named == null || !named.containsKey(name) ? null : (InvocationHandler) named.get(name)[1];
        }
    }

    public void post(String json) {
        post(json, ORIGIN, true);
    }

    public void post(String json, String origin, boolean mainFrame) {
        InvocationHandler payload = (proxy, method, args) -> "getType".equals(method.getName()) ? 0 : "getAsString".equals(method.getName()) ? json : null;
        // Only a string payload and no ports, whereas a page can also send array buffers and
        // ports.
        InvocationHandler message = (proxy, method, args) -> "getData".equals(method.getName()) ? json : "getPorts".equals(method.getName()) ? new InvocationHandler[0] : "getMessagePayload".equals(method.getName()) ? payload : null;
        try {
            Method onPostMessage = WebMessageListenerBoundaryInterface.class.getMethod("onPostMessage", WebView.class, InvocationHandler.class, Uri.class, boolean.class, InvocationHandler.class);
            // Delivered whatever the origin; a WebView passes messages only from frames that match
            // the listener's origin rules.
            listener("TreeTellScanner").invoke(null, onPostMessage, new Object[] {view, message, Uri.parse(origin), mainFrame, reply});
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the UI thread's queue until the reply with this id arrives, or 20 seconds pass.
     */
    public JSONObject await(int id) throws Exception {
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String text : replies) {
                JSONObject json = new JSONObject(text);
                if (json.getInt("id") == id) {
                    replies.remove(text);
                    return json;
                }
            }
            Thread.sleep(5);
        }
        return null;
    }

    /**
     * Posts a request and waits for its reply.
     */
    public JSONObject request(int id, String path, String method, String body, String csrf) throws Exception {
        post(new JSONObject().put("id", id).put("path", path).put("method", method).put("body", body).put("csrf", csrf).toString());
        return await(id);
    }

    /**
     * Waits for the app's background work (worker pool and single executor) and runs the UI queue.
     */
    public static void settle(MainActivity activity) throws Exception {
        long end = System.currentTimeMillis() + 30_000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            activity.singleExecutor.submit(() -> { }).get();
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        } while ((activity.workerPool.getActiveCount() > 0 || !activity.workerPool.getQueue().isEmpty()) && System.currentTimeMillis() < end);
    }

    /**
     * A main-frame request of the page, as the WebView hands it to the WebViewClient.
     */
    public static WebResourceRequest request(String url, String method) {
        // The same answers for every URL: main frame, no redirect, a gesture and no headers. A
        // WebView describes each actual request.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * The parameters of the page's file input: its accept types, with capture when asked.
     */
    public static WebChromeClient.FileChooserParams fileInput(boolean capture, String... types) {
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return types; }
            @Override public boolean isCaptureEnabled() { return capture; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            // Null here; the platform's parameters build a content-picking intent.
            @Override public Intent createIntent() { return null; }
        };
    }
}
