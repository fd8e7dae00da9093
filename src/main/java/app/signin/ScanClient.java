/*
 * Multi-role helper whose kind field, fixed by the constructor, decides what the untyped first and
 * second slots hold and which methods apply. Kind 8 pairs a FragmentManager with a listener list
 * and forwards fragment lifecycle events up to the parent fragment's manager. Kind 5 collects
 * name=value strings for toString. Kind 9 holds the identification endpoint and a RequestConfig
 * used by recognizePhotos. The int constructor's default case builds two synchronized weak maps
 * that failPendingResults drains. Every method casts first and second to the types its kind
 * stores, so calling a method on an instance of another kind fails with ClassCastException or
 * NullPointerException.
 */
package app.signin;

import app.bridge.ErrorCodeException;
import app.featuredialog.DialogState;
import app.io.CacheFileFilter;
import app.io.ClientListener;
import app.io.KeyTags;
import app.model.RequestConfig;
import app.model.StatusResult;
import app.http.HttpResult;
import app.scan.ScanListener;
import app.util.CommonUtils;

import android.util.SparseIntArray;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.Fragment;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ScanClient implements ClientListener {

    /* Selects which role this instance plays and how first/second are used. */
    public final int kind;

    /**
     * Holds the FragmentManager (kind 8), the object named by toString (kind 5), the endpoint or
     * name string (kinds 9 and 1), DialogState (kind 6), a ScanListener (kind 7) or a
     * pending-callback map (default case).
     */
    public Object first;

    /**
     * Holds the listener list (kind 8), the name=value list (kind 5), the RequestConfig (kind 9),
     * a CommonUtils (kind 1), a SparseIntArray (kind 6), a ScanListener (kind 7) or a
     * pending-result map; ScanOptions sets it to a Boolean.
     */
    public Object second;

    /**
     * CopyOnWriteArrayList lets the lifecycle methods iterate while another thread adds or removes
     * listeners, because each iterator works on a snapshot.
     */
    public ScanClient(FragmentManager manager) {
        this.kind = 8;
        this.second = new CopyOnWriteArrayList();
        this.first = manager;
    }

    public ScanClient(Object obj) {
        this.kind = 5;
        this.first = obj;
        this.second = new ArrayList();
    }

    /**
     * No type checks here: the caller must store what the chosen kind's methods cast to;
     * onComplete expects first to be a default-kind ScanClient and second a CacheFileFilter key.
     */
    public ScanClient(Object obj, Object obj2, int i) {
        this.kind = i;
        this.first = obj;
        this.second = obj2;
    }

    /**
     * Leaves first and second null and ignores the boolean; ScanOptions uses this form and sets
     * second itself before reading it.
     */
    public ScanClient(int i, boolean z) {
        this.kind = i;
    }

    /**
     * The RequestConfig argument is not stored; first gets the name string and second the
     * CommonUtils.
     */
    public ScanClient(String str, CommonUtils commonUtils, RequestConfig requestConfig) {
        this.kind = 1;
        this.first = str;
        this.second = commonUtils;
    }

    public ScanClient(int i) {
        this.kind = i;
        // Only 6 and 9 have dedicated setups; every other value, including 5 and 8, gets the
        // two-map default.
        switch (i) {
            case 6:
                DialogState dialogState = DialogState.INSTANCE;
                this.second = new SparseIntArray();
                this.first = dialogState;
                return;
            case 9:
                RequestConfig requestConfig = new RequestConfig(15);
                // Checking the constant endpoint at construction makes a rejected URL fail at once
                // with IllegalArgumentException instead of at the first request.
                if (!isAllowedUrl("https://scan.example/api/identify")) {
                    throw new IllegalArgumentException("Invalid scanning service URL");
                }
                this.first = "https://scan.example/api/identify";
                this.second = requestConfig;
                return;
            default:
                // Weak keys let an entry drop out once its key is no longer strongly referenced
                // elsewhere; the synchronized wrappers are the locks failPendingResults takes
                // while copying.
                this.second = Collections.synchronizedMap(new WeakHashMap());
                this.first = Collections.synchronizedMap(new WeakHashMap());
                return;
        }
    }

    /**
     * The arguments cross over: the first one goes into second and the second one into first.
     */
    public ScanClient(ScanListener scanListener, ScanListener scanListener2) {
        this.kind = 7;
        this.second = scanListener;
        this.first = scanListener2;
    }

    /* Accepts only plain https URLs on a named lowercase host whose path is /api/identify. */
    public static boolean isAllowedUrl(String value) {
        try {
            URI uri = new URI(value);
            String host = uri.getHost();
            return "https".equals(uri.getScheme()) && host != null && host.equals(host.toLowerCase(Locale.ROOT)) && host.contains(".") && !host.endsWith(".invalid") && !host.endsWith(".local") && !host.matches("[0-9.]+") && uri.getPort() == -1 && uri.getRawUserInfo() == null && uri.getRawQuery() == null && uri.getRawFragment() == null && "/api/identify".equals(uri.getRawPath());
        } catch (Exception unused) {
            // A malformed string makes the URI constructor throw, and every such failure is
            // reported as not allowed.
            return false;
        }
    }

    /**
     * Expects first to be a default-kind ScanClient whose first map is keyed by CacheFileFilter,
     * and removes this instance's key so the completed entry is no longer failed by
     * failPendingResults.
     */
    @Override
    public void onComplete(KeyTags keyTags) {
        ((Map) ((ScanClient) this.first).first).remove((CacheFileFilter) this.second);
    }

    /**
     * StringBuilder renders a null value as null, so addParam(3, "size") adds size=3 and
     * addParam(null, "tag") adds tag=null.
     */
    public void addParam(Object value, String name) {
        StringBuilder str = new StringBuilder();
        str.append(name);
        str.append("=");
        str.append(value);
        ((ArrayList) this.second).add(str.toString());
    }

    /**
     * Each map is copied under its own lock, and the callbacks then run on the copies with no lock
     * held. This lets a callback remove entries without a ConcurrentModificationException. With
     * failAll every entry is failed; otherwise only entries whose value is true are failed. Map
     * values must be non-null Booleans.
     */
    public void failPendingResults(boolean failAll, Status status) {
        HashMap hashMap;
        // second is keyed by BasePendingResult and first by CacheFileFilter; pending results are
        // failed before any filter receives its error.
        Map map = (Map) this.second;
        synchronized (map) {
            hashMap = new HashMap((Map) this.second);
        }
        HashMap hashMap2;
        synchronized ((Map) this.first) {
            hashMap2 = new HashMap((Map) this.first);
        }
        for (Map.Entry entry : (Set<Map.Entry>) hashMap.entrySet()) {
            if (failAll || ((Boolean) entry.getValue()).booleanValue()) {
                ((BasePendingResult) entry.getKey()).forceFailureUnlessReady(status);
            }
        }
        for (Map.Entry entry2 : (Set<Map.Entry>) hashMap2.entrySet()) {
            if (failAll || ((Boolean) entry2.getValue()).booleanValue()) {
                ((CacheFileFilter) entry2.getKey()).setError(new StatusResult(status));
            }
        }
    }

    public void onActivityCreated(boolean value) {
        // The event goes to the parent fragment's manager first, so it climbs the fragment tree
        // until a manager with no parent is reached; the parent is told true whatever value was
        // passed, as in each similar method below.
        Fragment parent = ((FragmentManager) this.first).parent;
        if (parent != null) {
            parent.getParentFragmentManager().lifecycleCallbacksDispatcher.onActivityCreated(true);
        }
        Iterator it = ((CopyOnWriteArrayList) this.second).iterator();
        if (it.hasNext()) {
            if (it.next() != null) {
                throw new ClassCastException();
            }
            if (value) {
                throw null;
            }
            throw null;
        }
    }

    public void onAttachChanged(boolean value) {
        FragmentManager manager = (FragmentManager) this.first;
        SignInHubActivity activity = manager.host.activity;
        Fragment parent = manager.parent;
        if (parent != null) {
            parent.getParentFragmentManager().lifecycleCallbacksDispatcher.onAttachChanged(true);
        }
        Iterator it = ((CopyOnWriteArrayList) this.second).iterator();
        if (it.hasNext()) {
            if (it.next() != null) {
                throw new ClassCastException();
            }
            if (value) {
                throw null;
            }
            throw null;
        }
    }

    public void onCreateViewChanged(boolean value) {
        Fragment parent = ((FragmentManager) this.first).parent;
        if (parent != null) {
            parent.getParentFragmentManager().lifecycleCallbacksDispatcher.onCreateViewChanged(true);
        }
        Iterator it = ((CopyOnWriteArrayList) this.second).iterator();
        if (it.hasNext()) {
            if (it.next() != null) {
                throw new ClassCastException();
            }
            if (value) {
                throw null;
            }
            throw null;
        }
    }

    public void onDestroyChanged(boolean value) {
        Fragment parent = ((FragmentManager) this.first).parent;
        if (parent != null) {
            parent.getParentFragmentManager().lifecycleCallbacksDispatcher.onDestroyChanged(true);
        }
        Iterator it = ((CopyOnWriteArrayList) this.second).iterator();
        if (it.hasNext()) {
            if (it.next() != null) {
                throw new ClassCastException();
            }
            if (value) {
                throw null;
            }
            throw null;
        }
    }

    public void onDetachChanged(boolean value) {
        Fragment parent = ((FragmentManager) this.first).parent;
        if (parent != null) {
            parent.getParentFragmentManager().lifecycleCallbacksDispatcher.onDetachChanged(true);
        }
        Iterator it = ((CopyOnWriteArrayList) this.second).iterator();
        if (it.hasNext()) {
            if (it.next() != null) {
                throw new ClassCastException();
            }
            if (value) {
                throw null;
            }
            throw null;
        }
    }

    public void onPauseChanged(boolean value) {
        Fragment parent = ((FragmentManager) this.first).parent;
        if (parent != null) {
            parent.getParentFragmentManager().lifecycleCallbacksDispatcher.onPauseChanged(true);
        }
        Iterator it = ((CopyOnWriteArrayList) this.second).iterator();
        if (it.hasNext()) {
            if (it.next() != null) {
                throw new ClassCastException();
            }
            if (value) {
                throw null;
            }
            throw null;
        }
    }

    public void onResultChanged(boolean value) {
        FragmentManager manager = (FragmentManager) this.first;
        SignInHubActivity activity = manager.host.activity;
        Fragment parent = manager.parent;
        if (parent != null) {
            parent.getParentFragmentManager().lifecycleCallbacksDispatcher.onResultChanged(true);
        }
        Iterator it = ((CopyOnWriteArrayList) this.second).iterator();
        if (it.hasNext()) {
            if (it.next() != null) {
                throw new ClassCastException();
            }
            if (value) {
                throw null;
            }
            throw null;
        }
    }

    public void onResumeChanged(boolean value) {
        Fragment parent = ((FragmentManager) this.first).parent;
        if (parent != null) {
            parent.getParentFragmentManager().lifecycleCallbacksDispatcher.onResumeChanged(true);
        }
        Iterator it = ((CopyOnWriteArrayList) this.second).iterator();
        if (it.hasNext()) {
            if (it.next() != null) {
                throw new ClassCastException();
            }
            if (value) {
                throw null;
            }
            throw null;
        }
    }

    public void onSaveStateChanged(boolean value) {
        Fragment parent = ((FragmentManager) this.first).parent;
        if (parent != null) {
            parent.getParentFragmentManager().lifecycleCallbacksDispatcher.onSaveStateChanged(true);
        }
        Iterator it = ((CopyOnWriteArrayList) this.second).iterator();
        if (it.hasNext()) {
            if (it.next() != null) {
                throw new ClassCastException();
            }
            if (value) {
                throw null;
            }
            throw null;
        }
    }

    public void onStartChanged(boolean value) {
        Fragment parent = ((FragmentManager) this.first).parent;
        if (parent != null) {
            parent.getParentFragmentManager().lifecycleCallbacksDispatcher.onStartChanged(true);
        }
        Iterator it = ((CopyOnWriteArrayList) this.second).iterator();
        if (it.hasNext()) {
            if (it.next() != null) {
                throw new ClassCastException();
            }
            if (value) {
                throw null;
            }
            throw null;
        }
    }

    public void onStopChanged(boolean value) {
        Fragment parent = ((FragmentManager) this.first).parent;
        if (parent != null) {
            parent.getParentFragmentManager().lifecycleCallbacksDispatcher.onStopChanged(true);
        }
        Iterator it = ((CopyOnWriteArrayList) this.second).iterator();
        if (it.hasNext()) {
            if (it.next() != null) {
                throw new ClassCastException();
            }
            if (value) {
                throw null;
            }
            throw null;
        }
    }

    public void onViewChanged(boolean value) {
        Fragment parent = ((FragmentManager) this.first).parent;
        if (parent != null) {
            parent.getParentFragmentManager().lifecycleCallbacksDispatcher.onViewChanged(true);
        }
        Iterator it = ((CopyOnWriteArrayList) this.second).iterator();
        if (it.hasNext()) {
            if (it.next() != null) {
                throw new ClassCastException();
            }
            if (value) {
                throw null;
            }
            throw null;
        }
    }

    public void onViewDestroyChanged(boolean value) {
        Fragment parent = ((FragmentManager) this.first).parent;
        if (parent != null) {
            parent.getParentFragmentManager().lifecycleCallbacksDispatcher.onViewDestroyChanged(true);
        }
        Iterator it = ((CopyOnWriteArrayList) this.second).iterator();
        if (it.hasNext()) {
            if (it.next() != null) {
                throw new ClassCastException();
            }
            if (value) {
                throw null;
            }
            throw null;
        }
    }

    /**
     * photos must hold byte arrays and organs the matching organ strings, index for index; with 1
     * or 6 photos, or 3 photos and 2 organs, the call throws invalid_photos before any network
     * work.
     */
    public HttpResult recognizePhotos(ArrayList photos, ArrayList organs) throws ErrorCodeException, IOException, JSONException {
        int status;
        String errorCode;
        if (photos.size() != organs.size() || photos.size() < 2 || photos.size() > 5) {
            throw new ErrorCodeException("invalid_photos");
        }
        JSONArray images = new JSONArray();
        for (int index = 0; index < photos.size(); index++) {
            // Allowed organs are leaf, auto, flower, fruit and bark; an unknown organ at any index
            // aborts the whole request.
            if (!Arrays.asList("leaf", "auto", "flower", "fruit", "bark").contains(organs.get(index))) {
                throw new ErrorCodeException("invalid_photos");
            }
            images.put(new JSONObject().put("organ", organs.get(index)).put("jpeg", Base64.getEncoder().encodeToString((byte[]) photos.get(index))));
        }
        byte[] bytes = new JSONObject().put("consent", true).put("images", images).toString().getBytes(StandardCharsets.UTF_8);
        // 15728640 is 15 × 1024 × 1024 and counts the whole UTF-8 JSON body; since Base64 grows
        // each image by a third, this admits roughly 11 MiB of raw JPEG data in total.
        if (bytes.length > 15728640) {
            throw new ErrorCodeException("invalid_photos");
        }
        ((RequestConfig) this.second).getClass();
        String endpoint = (String) this.first;
        // first is a public mutable field, so the endpoint is checked again just before
        // connecting; a value that now fails the rules raises IOException.
        if (!isAllowedUrl(endpoint)) {
            throw new IOException("Blocked scanning endpoint");
        }
        // Proxy.NO_PROXY connects directly, ignoring any system proxy; the cast holds because
        // isAllowedUrl only admits https.
        HttpsURLConnection httpsURLConnection = (HttpsURLConnection) new URL(endpoint).openConnection(Proxy.NO_PROXY);
        HttpResult apiResult;
        try {
            httpsURLConnection.setConnectTimeout(10000);
            httpsURLConnection.setReadTimeout(60000);
            // Redirects are not followed, so a 3xx answer surfaces as its own status and is mapped
            // to an error code below.
            httpsURLConnection.setInstanceFollowRedirects(false);
            httpsURLConnection.setUseCaches(false);
            httpsURLConnection.setRequestMethod("POST");
            httpsURLConnection.setRequestProperty("Content-Type", "application/json");
            httpsURLConnection.setRequestProperty("Accept", "application/json");
            httpsURLConnection.setRequestProperty("X-TreeTell-Protocol", "1");
            httpsURLConnection.setDoOutput(true);
            // Fixed-length streaming sends a Content-Length equal to the body size, so exactly
            // these bytes must be written.
            httpsURLConnection.setFixedLengthStreamingMode(bytes.length);
            OutputStream outputStream = httpsURLConnection.getOutputStream();
            try {
                outputStream.write(bytes);
            } catch (Throwable th) {
                // On a write failure the stream is still closed and any close error is attached as
                // suppressed, so the write error is the one thrown.
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (Throwable th2) {
                        th.addSuppressed(th2);
                    }
                }
                throw th;
            }
            outputStream.close();
            status = httpsURLConnection.getResponseCode();
            // Codes of 400 and above are read from the error stream, which may be null; a null
            // stream yields an empty JSON object body so the error parsing below still works.
            InputStream responseStream = status >= 400 ? httpsURLConnection.getErrorStream() : httpsURLConnection.getInputStream();
            if (responseStream == null) {
                apiResult = new HttpResult(status, "{}");
            } else {
                try {
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    try {
                        byte[] buffer = new byte[8192];
                        while (true) {
                            int read = responseStream.read(buffer);
                            if (read == -1) {
                                apiResult = new HttpResult(status, new String(byteArrayOutputStream.toByteArray(), StandardCharsets.UTF_8));
                                break;
                            }
                            // The 1 MiB cap is checked before writing: a body of exactly 1048576
                            // bytes is kept, while 1048000 bytes buffered plus an 8192-byte read
                            // throws.
                            if (byteArrayOutputStream.size() + read > 1048576) {
                                throw new IOException("Oversized scanning response");
                            }
                            byteArrayOutputStream.write(buffer, 0, read);
                        }
                    } catch (Throwable th) {
                        try {
                            byteArrayOutputStream.close();
                        } catch (Throwable th2) {
                            th.addSuppressed(th2);
                        }
                        throw th;
                    }
                    byteArrayOutputStream.close();
                } catch (Throwable th3) {
                    try {
                        responseStream.close();
                    } catch (Throwable th4) {
                        th3.addSuppressed(th4);
                    }
                    throw th3;
                }
                responseStream.close();
            }
        } finally {
            httpsURLConnection.disconnect();
        }
        if (status < 200 || status >= 300) {
            try {
                // optString gives an empty string for a missing error field, which is not in the
                // list and so becomes recognition_unavailable; a non-JSON body throws and is
                // caught below.
                errorCode = new JSONObject(apiResult.body).optString("error");
                if (!Arrays.asList("service_not_configured", "service_credentials", "quota_reached", "busy", "invalid_photos", "required_views", "consent_required").contains(errorCode)) {
                    errorCode = "recognition_unavailable";
                }
            } catch (Exception unused) {
                errorCode = "recognition_unavailable";
            }
            // A 429 without a recognized code becomes busy; a 429 whose body says quota_reached
            // keeps that code.
            if (status == 429 && "recognition_unavailable".equals(errorCode)) {
                errorCode = "busy";
            }
            throw new ErrorCodeException(errorCode);
        }
        return apiResult;
    }

    @Override
    public String toString() {
        // Only kind 5 builds custom text: the simple class name of first, then the collected
        // pairs, e.g. Foo{size=3, tag=null}; other kinds use Object.toString.
        int i = this.kind;
        if (i != 5) {
            return super.toString();
        }
        StringBuilder str = new StringBuilder(100);
        str.append(this.first.getClass().getSimpleName() + '{');
        Object obj = this.second;
        int size = ((ArrayList) obj).size();
        for (int i2 = 0; i2 < size; i2++) {
            str.append((String) ((ArrayList) obj).get(i2));
            // The separator goes only between entries, so an empty list gives Foo{}.
            if (i2 < size - 1) {
                str.append(", ");
            }
        }
        str.append('}');
        return str.toString();
    }
}
