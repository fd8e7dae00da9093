/*
 * Serves several unrelated callback roles through one class: kind, fixed at construction, picks
 * the role, and target holds the object that role casts it to. The main path is onPostMessage,
 * where the WebView glue delivers a page message that is parsed as a JSON request and routed to
 * activity methods, worker-pool tasks or UI-thread tasks, each answering through a ReplyChannel.
 * writeRequest sends a parcel to one of three bound services, fetchBytes downloads only from the
 * host computed by the kind 8 constructor, and invoke forwards reflective proxy calls for kind 9.
 * A role works only when its kind and target were built to match it.
 */
package app.callback;

import android.app.AlertDialog;
import android.net.Uri;
import android.os.IBinder;
import android.os.Parcel;
import android.util.Log;
import android.webkit.WebView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStore;
import androidx.fragment.app.LaunchedFragmentInfo;
import androidx.profileinstaller.ProfileInstallReceiver;

import app.bridge.AccountStore;
import app.bridge.ActivityHolder;
import app.bridge.ApiRequest;
import app.bridge.AppUpdater;
import app.bridge.CatalogueStore;
import app.bridge.MessageTask;
import app.bridge.ReportUploader;
import app.bridge.UiActionTask;
import app.client.ApiClient;
import app.data.TelemetryPayload;
import app.events.EventCallbackAdapter;
import app.events.EventServiceProxy;
import app.events.EventWriterClient;
import app.events.ParcelWriter;
import app.events.RecognitionClient;
import app.events.RecognitionServiceProxy;
import app.message.ApiResult;
import app.parcel.ParcelableBase;
import app.profile.InstallResultCallback;
import app.proto.ImageRecognitionProto;
import app.proto.PageInfoProto;
import app.remote.RequestWriter;
import app.shared.util.ParcelUtils;
import app.tasks.CompletionSource;
import service.ProxyBase;
import app.telemetry.TelemetryClient;
import app.telemetry.TelemetryServiceProxy;

import com.selnenor.treetell.preview.MainActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Proxy;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.concurrent.RejectedExecutionException;

import javax.net.ssl.HttpsURLConnection;

import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessageBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessagePayloadBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessagePortBoundaryInterface;
import org.json.JSONObject;

/**
 * Shared callback whose {@code kind} selects the role served; {@code target} holds the state of that role.
 */
public final class WebMessageHandler implements WebMessageListenerBoundaryInterface, RequestWriter, androidx.activity.result.ActivityResultCallback, InstallResultCallback, InvocationHandler {
    /**
     * Never changes after construction; writeRequest switches on it (3 for telemetry, 4 for page
     * events, any other value for image recognition), and only kind 8 makes the int constructor
     * compute a target.
     */
    public final int kind;

    /**
     * Not final because onPostMessage fills it in for port wrappers after construction; each entry
     * point casts it to the type its role expects, so a mismatched kind and target fail with
     * ClassCastException.
     */
    public Object target;

    public WebMessageHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    public WebMessageHandler(ApiClient delegate, ParcelableBase parcelableBase, int kind) {
        this.kind = kind;
        this.target = parcelableBase;
    }

    /**
     * Kind 1 keeps an AssetReader built around the activity as its target.
     */
    public WebMessageHandler(MainActivity mainActivity) {
        this.kind = 1;
        this.target = new AssetReader(mainActivity);
    }

    /**
     * Kind 9 hands the WebView glue the listener: the glue calls through its own copy of the
     * boundary interface, so invoke matches each call to the listener's method by name.
     */
    public WebMessageHandler(WebMessageHandler listener) {
        this.kind = 9;
        this.target = listener;
    }

    /**
     * Forwards the call to the first public method of target with the same name and parameter
     * count; argument types are not compared, so among overloads with equal counts the one
     * getMethods lists first is used.
     */
    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        for (Method candidate : target.getClass().getMethods()) {
            if (candidate.getName().equals(method.getName()) && candidate.getParameterCount() == method.getParameterCount()) {
                try {
                    return candidate.invoke(target, args);
                } catch (InvocationTargetException e) {
                    // Unwraps the reflective wrapper so the glue sees the listener's own exception
                    // rather than InvocationTargetException.
                    throw e.getCause();
                }
            }
        }
        // A boundary method the target does not declare ends here, named in the exception message.
        throw new UnsupportedOperationException(method.getName());
    }

    public WebMessageHandler(int kind) {
        this.kind = kind;
        // Only kind 8 derives a target, the host part of the default catalogue URL; every other
        // kind leaves target null.
        switch (kind) {
            case 8: {
                String endpoint = CatalogueStore.defaultBaseUrl();
                String host = null;
                if (endpoint != null) {
                    try {
                        // getHost returns null for a URI without a host, which, like a parse
                        // failure, leaves target null so fetchBytes refuses every URL.
                        host = new URI(endpoint).getHost();
                    } catch (URISyntaxException e) {
                        // a malformed endpoint leaves no allowed host
                    }
                }
                this.target = host;
                return;
            }
            default:
                return;
        }
    }

    /**
     * Maps the profile installer's result code to its constant name, logs the error results, then
     * records the code on the ProfileInstallReceiver held in target. Codes 6, 7 and 8 carry a
     * Throwable in resultData, which is logged with its stack trace; unlisted codes such as 9 get
     * an empty name that is never logged.
     */
    @Override
    public void onResult(int resultCode, Serializable resultData) {
        String name;
        switch (resultCode) {
            case 1:
                name = "RESULT_INSTALL_SUCCESS";
                break;
            case 2:
                name = "RESULT_ALREADY_INSTALLED";
                break;
            case 3:
                name = "RESULT_UNSUPPORTED_ART_VERSION";
                break;
            case 4:
                name = "RESULT_NOT_WRITABLE";
                break;
            case 5:
                name = "RESULT_DESIRED_FORMAT_UNSUPPORTED";
                break;
            case 6:
                name = "RESULT_BASELINE_PROFILE_NOT_FOUND";
                break;
            case 7:
                name = "RESULT_IO_EXCEPTION";
                break;
            case 8:
                name = "RESULT_PARSE_EXCEPTION";
                break;
            case 10:
                name = "RESULT_INSTALL_SKIP_FILE_SUCCESS";
                break;
            case 11:
                name = "RESULT_DELETE_SKIP_FILE_SUCCESS";
                break;
            default:
                name = "";
                break;
        }

        if (resultCode == 6 || resultCode == 7 || resultCode == 8)
            Log.e("ProfileInstaller", name, (Throwable) resultData);

        ((ProfileInstallReceiver) target).setResultCode(resultCode);
    }

    /**
     * Sends the request stored in target to the bound service behind client and completes the task
     * in result. Anything thrown, checked or not, leaves unchanged through sneakyThrow.
     */
    @Override
    public void writeRequest(Object client, Object result) {
        try {
            switch (this.kind) {
                case 3: {
                    TelemetryClient telemetryClient = (TelemetryClient) client;
                    CompletionSource taskCompletionSource = (CompletionSource) result;
                    ProxyBase telemetryServiceProxy = (TelemetryServiceProxy) telemetryClient.getService();
                    Parcel parcel = Parcel.obtain();
                    // The interface token goes first so the receiving stub can verify the
                    // descriptor. A presence flag follows: 0 for a null payload, or 1 and then the
                    // payload itself.
                    parcel.writeInterfaceToken(telemetryServiceProxy.descriptor);
                    TelemetryPayload p = (TelemetryPayload) this.target;
                    if (p == null) parcel.writeInt(0);
                    else {
                        parcel.writeInt(1);
                        p.writeToParcel(parcel, 0);
                    }

                    try {
                        // FLAG_ONEWAY makes the call one-way, so there is no reply parcel. The task
                        // completes as soon as the call is sent.
                        telemetryServiceProxy.remote.transact(1, parcel, null, IBinder.FLAG_ONEWAY);
                    } finally {
                        // Recycled in finally so the pooled parcel goes back even when transact
                        // throws.
                        parcel.recycle();
                    }

                    // Reached only when transact did not throw; a null result marks the task as
                    // succeeded.
                    taskCompletionSource.setResult(null);
                    return;
                }
                case 4: {
                    EventWriterClient eventWriterClient = (EventWriterClient) client;
                    CompletionSource taskCompletionSource = (CompletionSource) result;
                    // The adapter wraps the task in mode 0 and is written as a binder so the
                    // service has an object to call back, unlike the one-way telemetry case that
                    // completes the task itself.
                    EventCallbackAdapter callback = new EventCallbackAdapter(taskCompletionSource, 0);
                    ProxyBase eventServiceProxy = (EventServiceProxy) eventWriterClient.getService();
                    PageInfoProto pageInfoProto = (PageInfoProto) this.target;
                    Parcel parcel = eventServiceProxy.obtainData();
                    parcel.writeStrongBinder(callback);
                    ParcelWriter.write(parcel, pageInfoProto);
                    eventServiceProxy.send(parcel, 2);
                    return;
                }
                // Every kind other than 3 or 4 is treated as an image recognition request: its
                // adapter uses mode 2, and it is sent with transaction code 3 instead of 2.
                default: {
                    RecognitionClient recognitionClient = (RecognitionClient) client;
                    CompletionSource taskCompletionSource = (CompletionSource) result;
                    EventCallbackAdapter callback = new EventCallbackAdapter(taskCompletionSource, 2);
                    ProxyBase recognitionServiceProxy = (RecognitionServiceProxy) recognitionClient.getService();
                    ImageRecognitionProto proto = (ImageRecognitionProto) this.target;
                    Parcel parcel = recognitionServiceProxy.obtainData();
                    parcel.writeStrongBinder(callback);
                    ParcelWriter.write(parcel, proto);
                    recognitionServiceProxy.send(parcel, 3);
                    return;
                }
            }
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    /**
     * Delivers an activity result to the fragment that launched it. pollFirst takes the oldest
     * pending launch record, so results are paired with launches in launch order. The record's who
     * string locates the fragment, and its stored request code is passed along with the result
     * code and data.
     */
    @Override
    public void onActivityResult(Object value) {
        androidx.activity.result.ActivityResult result = (androidx.activity.result.ActivityResult) value;
        FragmentManager fragmentManager = (FragmentManager) target;
        LaunchedFragmentInfo pendingFragmentActivityResult = fragmentManager.launchedFragments.pollFirst();
        // An empty queue means no launch is pending, so the result is logged and dropped.
        if (pendingFragmentActivityResult == null)
            Log.w("FragmentManager", "No Activities were started for result for " + this);
        else {
            FragmentStore fragmentStore = fragmentManager.fragmentStore;
            String fragmentWho = pendingFragmentActivityResult.who;
            androidx.fragment.app.Fragment targetFragment = fragmentStore.findFragmentByWho(fragmentWho);
            // The fragment may have gone since the launch; its record is already consumed, so the
            // result is dropped with a warning.
            if (targetFragment == null)
                Log.w("FragmentManager", "Activity result delivered for unknown Fragment " + fragmentWho);
            else {
                targetFragment.onActivityResult(pendingFragmentActivityResult.requestCode, result.resultCode, result.data);
            }
        }
    }

    /**
     * Downloads at most {@code limit} bytes over HTTPS from the one allowed catalogue host.
     */
    public byte[] fetchBytes(int limit, String urlString) throws IOException {
        // new URL throws MalformedURLException, an IOException, for an unparsable string before
        // any network access.
        URL url = new URL(urlString);
        String host = (String) target;
        // All of these must hold, or blocked_endpoint is thrown: an https scheme, a host equal to
        // the kind 8 target, no explicit port, and no user info. getPort returns -1 only when no
        // port is written, so even an explicit :443 is refused.
        if (host != null && "https".equals(url.getProtocol()) && host.equals(url.getHost()) &&
                url.getPort() == -1 && url.getUserInfo() == null) {
            // NO_PROXY makes the connection go direct, ignoring any system proxy setting.
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection(Proxy.NO_PROXY);

            byte[] result;
            try {
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(30000);
                // Redirects are not followed, so a 3xx reply fails the status check below as
                // http_3xx instead of reaching another host.
                connection.setInstanceFollowRedirects(false);
                connection.setUseCaches(false);
                connection.setRequestProperty("Cache-Control", "no-cache");
                connection.setRequestProperty("User-Agent", "TreeTell-catalogue/1");
                if (connection.getResponseCode() != 200)
                    throw new IOException("http_" + connection.getResponseCode());

                // getContentLengthLong returns -1 when the server sends no length, which passes
                // here; readLimited still receives the same limit for the body itself.
                if (connection.getContentLengthLong() > (long) limit)
                    throw new IOException("oversized");

                InputStream inputStream = connection.getInputStream();

                // If reading fails, the stream is closed and any close error is attached as
                // suppressed, so the read error stays the one thrown.
                try {
                    result = CatalogueStore.readLimited(inputStream, limit);
                } catch (Throwable e) {
                    if (inputStream != null)
                        try {
                            inputStream.close();
                        } catch (Throwable e1) {
                            e.addSuppressed(e1);
                        }
                    throw e;
                }

                inputStream.close();
            } finally {
                // Runs on every path, including the non-200 and oversized throws, so the
                // connection is always released.
                connection.disconnect();
            }

            return result;
        } else throw new IOException("blocked_endpoint");
    }

    /**
     * Tells the WebView glue which boundary features this listener implements; array-buffer
     * support matches the payload handling in onPostMessage.
     */
    @Override
    public String[] getSupportedFeatures() {
        return new String[]{"WEB_MESSAGE_LISTENER", "WEB_MESSAGE_ARRAY_BUFFER"};
    }

    /**
     * Handles a message posted from page JavaScript. The glue's raw handlers are wrapped in
     * boundary proxies and the payload is extracted. For main-frame messages from the app-assets
     * origin, a JSON request with id, path, method, body and an optional csrf is routed by its
     * path and method pair. Replies go through the ReplyChannel attached to the reply proxy.
     */
    @Override
    public void onPostMessage(WebView webView, InvocationHandler message,
                              Uri sourceUri, boolean isMainFrame, InvocationHandler reply) {
        WebMessageBoundaryInterface messageBoundary =
                (WebMessageBoundaryInterface) ParcelUtils.createProxy(WebMessageBoundaryInterface.class, message);
        InvocationHandler[] portHandlers = messageBoundary.getPorts();
        WebMessageHandler[] ports = new WebMessageHandler[portHandlers.length];
        for (int i = 0; i < portHandlers.length; i++) {
            InvocationHandler portHandler = portHandlers[i];
            // Each port is wrapped as a kind 2 handler whose target is the port's boundary proxy.
            WebMessageHandler wmh = new WebMessageHandler(2);
            wmh.target = (WebMessagePortBoundaryInterface) ParcelUtils.createProxy(WebMessagePortBoundaryInterface.class, portHandler);
            ports[i] = wmh;
        }

        ApiResult data;
        // With array-buffer payloads enabled, the payload type picks the form: 0 becomes a string
        // and 1 a byte array. Any other type gives null, and the message is ignored without a
        // reply. Without the feature, the string data is read directly.
        if (WebViewFeatures.arrayBufferPayload.isEnabledForWebView()) {
            WebMessagePayloadBoundaryInterface payloadBoundary =
                    (WebMessagePayloadBoundaryInterface) ParcelUtils.createProxy(WebMessagePayloadBoundaryInterface.class, messageBoundary.getMessagePayload());
            data = switch (payloadBoundary.getType()) {
                case 0 -> new ApiResult(payloadBoundary.getAsString());
                case 1 -> new ApiResult(payloadBoundary.getAsArrayBuffer());
                default -> null;
            };
        } else data = new ApiResult(messageBoundary.getData());

        if (data != null) {
            JsReplyProxyBoundaryInterface jsProxy =
                    (JsReplyProxyBoundaryInterface) ParcelUtils.createProxy(JsReplyProxyBoundaryInterface.class, reply);
            // getOrCreatePeer returns the ReplyChannel already attached to this reply proxy or
            // creates one, so repeated messages on the same reply object share one channel.
            ReplyChannel bridgeReply =
                    (ReplyChannel) jsProxy.getOrCreatePeer(() -> new ReplyChannel(jsProxy));
            // This role needs target to be an ActivityHolder, built with the (kind, target)
            // constructor.
            MainActivity activity = ((ActivityHolder) target).activity;
            // A trailing slash is stripped before comparing, so the origin matches with or without
            // one; messages from other sources or subframes are ignored with no reply.
            if (isMainFrame && "https://appassets.androidplatform.net".equals(sourceUri.toString().replaceAll("/$", ""))) {
                try {
                    String json = data.getData();
                    // A null or over-long payload gets a 413 reply addressed to id 0, because no
                    // request id has been parsed yet.
                    if (json != null && json.length() <= 15729664) {
                        // getInt and getString throw on a missing key or wrong type, and any
                        // exception raised while routing ends in the catch below, which logs and
                        // sends no reply.
                        JSONObject body = new JSONObject(json);
                        int id = body.getInt("id");
                        String routePath = body.getString("path");
                        String method = body.getString("method");
                        String requestBody = body.getString("body");
                        // The four native routes handled first (settings dialog, shell ready, APK
                        // download and the feedback/usage/report posts) take no CSRF token.
                        if ("/native/scanner-settings".equals(routePath) && "OPEN".equals(method)) {
                            new AlertDialog.Builder(activity)
                                    .setTitle("Photo identification")
                                    .setMessage("Photo identification is provided by TreeTell. No personal API key is needed. An internet connection is required.")
                                    .setPositiveButton("OK", null)
                                    .show();
                        } else if ("/native/shell-ready".equals(routePath) && "READY".equals(method)) {
                            AppUpdater cache = activity.appUpdater;
                            boolean becameStable;
                            // trial is read under the cache lock and then cleared in a second
                            // locked block, with saveState called only when it was set. A later
                            // READY finds it false and neither saves nor fires the shell-updated
                            // event.
                            synchronized (cache) {
                                becameStable = cache.trial;
                            }
                            synchronized (cache) {
                                if (cache.trial) {
                                    cache.trial = false;
                                    try {
                                        cache.saveState();
                                    } catch (Exception ignored) {
                                        // the flag stays cleared even when saving fails
                                    }
                                }
                            }
                            // The page is told of the shell update only on the READY that ended
                            // the trial; the remaining steps run on every READY.
                            if (becameStable) activity.webView.evaluateJavascript("window.dispatchEvent(new Event('treetell-shell-updated'))", null);
                            activity.notifyApkAvailable();
                            activity.listReady = true;
                            activity.openPendingList();
                        } else if ("/native/apk-download".equals(routePath) && "OPEN".equals(method)) {
                            activity.openApkUpdate();
                        } else if (("/api/feedback".equals(routePath) || "/api/usage".equals(routePath)) && "POST".equals(method)) {
                            // Work runs on workerPool; if execute throws, for example because the
                            // pool rejects the task, the page gets 429 with an empty object.
                            try {
                                activity.workerPool.execute(new MessageTask(activity, routePath, requestBody, bridgeReply, id));
                            } catch (Exception queueError) {
                                activity.postJsonResult(bridgeReply, id, 429, "{}");
                            }
                        } else if ("/api/report".equals(routePath) && "POST".equals(method)) {
                            try {
                                activity.workerPool.execute(new ReportUploader(activity, requestBody, bridgeReply, id));
                            } catch (Exception queueError) {
                                activity.postJsonResult(bridgeReply, id, 429, "{}");
                            }
                        } else if (routePath.startsWith("/api/account/")
                                || ("/api/identification".equals(routePath) && "GET".equals(method))
                                || ("/api/identify".equals(routePath) && "POST".equals(method))) {
                            // Account, identification and identify requests carry a CSRF token; a
                            // missing csrf key becomes the empty string.
                            String submittedCsrf = body.optString("csrf", "");
                            if (("/api/account/share-pdf".equals(routePath) || "/api/account/share-file".equals(routePath)) && "POST".equals(method)) {
                                AccountStore store = activity.accountStore;
                                // A null store or a token that does not match gives 403
                                // session_changed, and nothing is shared.
                                if (store != null && store.matchesCsrf(submittedCsrf)) {
                                    // The final flag is true for share-file and false for
                                    // share-pdf.
                                    activity.shareFile(bridgeReply, id, requestBody, "/api/account/share-file".equals(routePath));
                                } else {
                                    activity.postJsonResult(bridgeReply, id, 403, "{\"error\":\"session_changed\"}");
                                }
                            } else if (("/api/account/share-text".equals(routePath) || "/api/account/clipboard".equals(routePath)) && "POST".equals(method)) {
                                AccountStore store = activity.accountStore;
                                if (store != null && store.matchesCsrf(submittedCsrf)) {
                                    // share-text is handed over directly, while clipboard runs as
                                    // UiActionTask mode 0 on the UI thread.
                                    if ("/api/account/share-text".equals(routePath)) activity.shareText(bridgeReply, id, requestBody);
                                    else activity.runOnUiThread(new UiActionTask(activity, bridgeReply, id, 0));
                                } else {
                                    activity.postJsonResult(bridgeReply, id, 403, "{\"error\":\"session_changed\"}");
                                }
                            } else if ("/api/account/google".equals(routePath) && "POST".equals(method)) {
                                AccountStore store = activity.accountStore;
                                if (store != null && store.matchesCsrf(submittedCsrf)) {
                                    // This account route runs as UiActionTask mode 1 on the UI
                                    // thread, after the same CSRF check as the share routes.
                                    activity.runOnUiThread(new UiActionTask(activity, bridgeReply, id, 1));
                                } else {
                                    activity.postJsonResult(bridgeReply, id, 403, "{\"error\":\"session_changed\"}");
                                }
                            } else try {
                                // Every other account route, plus identification GET and identify
                                // POST, goes to ApiRequest on the pool with the submitted token
                                // passed along rather than checked here.
                                activity.workerPool.execute(new ApiRequest(activity, id, routePath, method, requestBody, submittedCsrf, bridgeReply));
                            } catch (RejectedExecutionException queueError) {
                                // A rejected task is answered with 429 and a busy error.
                                activity.postJsonResult(bridgeReply, id, 429, "{\"error\":\"busy\"}");
                            }
                        } else {
                            // Any path and method pair not listed above gets 403
                            // route_not_allowed.
                            activity.postJsonResult(bridgeReply, id, 403, "{\"error\":\"route_not_allowed\"}");
                        }
                    } else activity.postJsonResult(bridgeReply, 0, 413, "{\"error\":\"invalid_photos\"}");
                } catch (Exception ex) {
                    // Only a fixed tag and code are logged, not the payload or the exception.
                    Log.w("TreeTellScan", "error=invalid_bridge_message");
                }
            }
        }
    }

    // Rethrows checked exceptions from the binder calls without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the throwable passes out unchanged; the RuntimeException
        // return type only lets callers write throw in front of the call.
        throw (T) thrown;
    }
}
