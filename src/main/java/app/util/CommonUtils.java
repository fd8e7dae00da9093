/*
 * Abstract hooks for sign-in handling and client creation, alongside static helpers:
 * Status-to-task completion, a trace check, Base64 conversion, WebView feature lookup, Parcel
 * field writers and checks for exported files. The Parcel writers share one layout.
 * beginObjectHeader writes the field header and a zero length placeholder, the payload follows,
 * and finishObjectHeader patches in the payload's byte length, so each begin must be paired with a
 * finish on the same Parcel. A null value writes nothing, leaving the field absent.
 * validateFileData and buildFileName key on the same three MIME types.
 */
package app.util;

import app.callback.Feature;
import app.callback.WebMessageHandler;
import app.callback.WebViewFeatures;

import app.api.ConnectedListener;
import app.api.FailedListener;
import app.api.ResolvableStatusException;
import app.api.ServiceClient;
import app.api.StatusException;

import app.connection.ConnectionListener;

import app.client.ClientSettings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.Trace;
import android.util.Base64;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.common.api.Status;

import app.tasks.CompletionSource;

import app.concurrent.AssetCache;
import app.concurrent.RequestContext;
import app.concurrent.ResolvableValue;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;

import app.errors.FallbackCredentialException;

import app.codes.ErrorCode;

public abstract class CommonUtils {
    public abstract boolean handleTransition(ResolvableValue value, AssetCache w1, AssetCache w2);

    public abstract boolean handleResult(ResolvableValue value, Object w1, Object w2);

    public abstract boolean handleRequest(ResolvableValue value, RequestContext requestContext);

    public abstract void onSignInFailed(AssetCache w1, Thread w2);

    public abstract void onSignInComplete(AssetCache w1, AssetCache w2);

    public abstract Object parseResponse(int resultCode, Intent intent);

    public WebMessageHandler getFallbackIntent(SignInHubActivity signInHubActivity, Intent intent) { return null; }

    public abstract Intent getSignInIntent(SignInHubActivity signInHubActivity, Intent intent);

    /**
     * Casts both listeners to ConnectionListener, so callers must pass objects of that type; the
     * base buildClient then throws unless a subclass overrides it.
     */
    public ServiceClient createClient(Context context, Looper looper, ClientSettings clientSettings, Object obj, ConnectedListener connectedListener, FailedListener failedListener) {
        return buildClient(context, looper, clientSettings, obj, (ConnectionListener) connectedListener, (ConnectionListener) failedListener);
    }

    public ServiceClient buildClient(Context context, Looper looper, ClientSettings clientSettings, Object obj, ConnectionListener connectedListener, ConnectionListener failedListener) {
        throw new UnsupportedOperationException("buildClient must be implemented");
    }

    public static Context cachedContext;
    public static Boolean cachedValue;
    public static long traceTagApp;
    public static Method isTagEnabledMethod;

    public static final Exception createCredentialException(ErrorCode errorCode, String message, FallbackCredentialException exception) {
        return new FallbackCredentialException(errorCode, message);
    }

    public static void completeTask(Status status, Parcelable parcelable, CompletionSource callback) {
        // A non-positive status code counts as success. A failure with a resolution is reported
        // as resolvable; any other failure is reported as a plain StatusException.
        if (status.statusCode <= 0) {
            callback.onSuccess(parcelable);
        } else if (status.resolution != null) {


            callback.onFailure(new ResolvableStatusException(status));
        } else {
            callback.onFailure(new StatusException(status));
        }
    }

    public static boolean isTraceEnabled() {
        boolean isEnabled2;

        try {
            // Trace.isEnabled exists only from API 29; on older platforms the NoSuchMethodError or
            // NoClassDefFoundError drops through to reflection. Once reflection has cached the
            // method, this first call is skipped.
            if (isTagEnabledMethod == null) {
                return Trace.isEnabled();
            }

        } catch (NoSuchMethodError unused) {
        } catch (NoClassDefFoundError unused2) {
        }
        try {
            if (isTagEnabledMethod == null) {
                // Looks up TRACE_TAG_APP and isTagEnabled once and keeps them in the static fields
                // for later calls.
                traceTagApp = Trace.class.getField("TRACE_TAG_APP").getLong(null);


                isTagEnabledMethod = Trace.class.getMethod("isTagEnabled", Long.TYPE);
            }

            isEnabled2 = (Boolean) isTagEnabledMethod.invoke(null, traceTagApp);

        } catch (Exception e) {
            // An exception thrown inside isTagEnabled is rethrown, unwrapped when it is a
            // RuntimeException; any reflection failure instead yields false.
            if (e instanceof InvocationTargetException) {
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException) {
                    throw ((RuntimeException) cause);
                }
                throw new RuntimeException(cause);
            }

            isEnabled2 = false;
        }

        return isEnabled2;
    }

    public static byte[] decodeBase64(String encoded) {
        byte[] decoded;

        // A null argument returns null; invalid Base64 text makes Base64.decode throw
        // IllegalArgumentException.
        if (encoded != null) {
            decoded = Base64.decode(encoded, 11);
        } else {
            decoded = null;
        }

        return decoded;
    }

    public static String encodeBase64(byte[] bytes) {
        String encoded;

        // Produces URL-safe text on one line without = padding; null yields null.
        if (bytes != null) {
            encoded = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } else {
            encoded = null;
        }
        return encoded;
    }

    public static boolean isFeatureEnabled(String featureName) {
        // reads the field so that WebViewFeatures is initialized
        Feature algorithmicDarkening = WebViewFeatures.algorithmicDarkening;

        HashSet<Feature> matching = new HashSet<>();

        // Several registered features may share a name; all of them are collected.
        for (Feature feature : Feature.REGISTERED) {
            if (feature.name.equals(featureName)) {
                matching.add(feature);
            }
        }


        // An unknown name throws instead of returning false; for an empty name the message is just
        // "Unknown feature ".
        if (matching.isEmpty()) {
            throw new RuntimeException(
                    featureName.length() != 0 ? "Unknown feature ".concat(featureName) : "Unknown feature ");
        }


        // Returns true as soon as any matching feature is available or, failing that, supported;
        // returns false only when none is either.
        for (Feature feature : matching) {

            if (!feature.isAvailable()) {

                if (feature.isSupported()) {
                    return true;
                }
                continue;
            }

            return true;
        }

        return false;
    }



    /**
     * Sets the upper 16 bits of the header to all ones and writes a zero placeholder, returning
     * the position just after it. For id 2 written at offset 100, the header is 0xffff0002, the
     * placeholder sits at 104 and 108 is returned.
     */
    public static int beginObjectHeader(Parcel encoder, int id) {
        encoder.writeInt(id | 0xffff0000);
        encoder.writeInt(0);
        return encoder.dataPosition();
    }

    /**
     * Overwrites the placeholder four bytes before idx with the payload length, then returns to
     * the end. With idx 108 and a 20-byte payload ending at 128, it writes 20 at 104 and seeks
     * back to 128.
     */
    public static void finishObjectHeader(Parcel encoder, int idx) {
        int dataPos = encoder.dataPosition();
        encoder.setDataPosition(idx - 4);
        encoder.writeInt(dataPos - idx);
        encoder.setDataPosition(dataPos);
    }

    /**
     * Packs the value into the upper 16 bits beside the id in one int, with no separate length; id
     * 3 and value 4 give 0x00040003.
     */
    public static void writeHeader(Parcel encoder, int id, int value) {
        encoder.writeInt(id | value << 16);
    }

    public static void writeBundle(Parcel dest, int id, Bundle bundle) {
        if (bundle == null) {
            return;
        }

        int pos = beginObjectHeader(dest, id);
        dest.writeBundle(bundle);
        finishObjectHeader(dest, pos);
    }




    public static void writeByteArray(Parcel dest, int id, byte[] data) {
        if (data == null) {
            return;
        }

        int header = beginObjectHeader(dest, id);
        dest.writeByteArray(data);
        finishObjectHeader(dest, header);
    }




    public static void writeParcelable(Parcel encoder, int id, Parcelable value, int flags) {
        if (value == null) {
            return;
        }
        int headerEnd = beginObjectHeader(encoder, id);
        value.writeToParcel(encoder, flags);
        finishObjectHeader(encoder, headerEnd);
    }

    public static void writeString(Parcel parcel, int id, String str) {
        if (str == null) {
            return;
        }
        int headerEnd = beginObjectHeader(parcel, id);
        parcel.writeString(str);
        finishObjectHeader(parcel, headerEnd);
    }



    public static void writeParcelableArray(Parcel dest, int id, Parcelable[] data, int flags) {
        // Check if the data is null, and if so, return early
        if (data == null) {
            return;
        }

        // Begin an object header for this parcelable array
        int start_position = beginObjectHeader(dest, id);

        // Write the length of the data array
        int length = data.length;
        dest.writeInt(length);

        // Iterate through the data, writing each element
        for (int i = 0; i < length; i++) {
            Parcelable element = data[i];
            if (element == null) {
                // A null element is written as 0
                dest.writeInt(0);
            } else {
                // Otherwise the element's size is written, followed by its parcelable data
                int position = dest.dataPosition();
                // The 1 only reserves the int; it is overwritten with the byte count measured from
                // start to end.
                dest.writeInt(1);
                int start = dest.dataPosition();
                element.writeToParcel(dest, flags);
                int end = dest.dataPosition();
                dest.setDataPosition(position);
                dest.writeInt(end - start);
                dest.setDataPosition(end);
            }
        }

        // Finish the object header for this parcelable array
        finishObjectHeader(dest, start_position);
    }



    /**
     * Uses the same layout as writeParcelableArray, but elements are always written with flags 0,
     * and each must be a Parcelable or the cast fails.
     */
    public static void writeParcelableList(Parcel parcel, int id, List list) {
        if (list == null) {
            return;
        }
        int headerEnd = beginObjectHeader(parcel, id);
        int size = list.size();
        parcel.writeInt(size);
        for (int i = 0; i < size; i++) {
            Parcelable parcelable = (Parcelable) list.get(i);
            if (parcelable == null) {
                parcel.writeInt(0);
            } else {
                int sizePosition = parcel.dataPosition();
                parcel.writeInt(1);
                int dataStart = parcel.dataPosition();
                parcelable.writeToParcel(parcel, 0);
                int dataPosition2 = parcel.dataPosition();
                parcel.setDataPosition(sizePosition);
                parcel.writeInt(dataPosition2 - dataStart);
                parcel.setDataPosition(dataPosition2);
            }
        }
        finishObjectHeader(parcel, headerEnd);
    }


    public static void validateFileData(String mimeType, byte[] bytes) {
        // Accepts from 16 bytes up to 10 MiB (10485760); the size check runs before any type
        // check.
        if (bytes == null || bytes.length < 16 || bytes.length > 10485760) {
            throw new IllegalArgumentException();
        }
        if ("application/pdf".equals(mimeType)) {
            // The first eight bytes, read as ASCII, must be "%PDF-1." followed by one digit, for
            // example "%PDF-1.7".
            if (new String(bytes, 0, 8, java.nio.charset.StandardCharsets.US_ASCII).matches("%PDF-1\\.[0-9]")) {
                return;
            }
        }
        byte[] pngSig = {(byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A};
        // PNG needs at least 24 bytes, the eight signature bytes, and the IHDR chunk type at
        // offsets 12 to 15.
        if ("image/png".equals(mimeType) && bytes.length >= 24) {
            boolean ok = true;
            for (int i = 0; i < 8; i++) {
                ok &= (bytes[i] == pngSig[i]);
            }
            if (ok && bytes[12] == 'I' && bytes[13] == 'H' && bytes[14] == 'D' && bytes[15] == 'R') {
                return;
            }
        }
        // JSON is capped at 2 MiB and must parse as a UTF-8 object whose format is
        // treetell-collection and whose version is 1; parse errors fall through to the rejection.
        if ("application/json".equals(mimeType) && bytes.length <= 2 * 1024 * 1024) {
            try {
                org.json.JSONObject obj = new org.json.JSONObject(new String(bytes, java.nio.charset.StandardCharsets.UTF_8));
                if ("treetell-collection".equals(obj.optString("format")) && obj.optInt("version") == 1) {
                    return;
                }
            } catch (Exception ignored) {
            }
        }
        // Any other MIME type, and any data that fails its type's check, ends here.
        throw new IllegalArgumentException();
    }

    public static String buildFileName(String title, String mimeType) {
        // PNG and JSON keep their own extension; every other MIME type gets .pdf.
        String ext = ("image/png".equals(mimeType)) ? ".png" : "application/json".equals(mimeType) ? ".json" : ".pdf";
        // Characters other than letters, marks, digits, space, dot, underscore and hyphen become
        // underscores, then leading dots are stripped; "../a:b" becomes "_a_b".
        String base = title.replaceAll("[^\\p{L}\\p{M}\\p{N} ._-]", "_").replaceAll("^\\.+", "");
        if (base.isEmpty()) {
            base = "TreeTell-drawing";
        }
        // The name is trimmed to 110 characters before the extension is added, so results stay
        // within 115 characters.
        if (base.length() > 110) {
            base = base.substring(0, 110);
        }
        // The case-insensitive check keeps "Plan.PDF" as it is instead of adding a second .pdf.
        if (!base.toLowerCase(java.util.Locale.ROOT).endsWith(ext)) {
            base += ext;
        }
        return base;
    }
}
