package standin;

import android.content.Context;
import android.credentials.Credential;
import android.credentials.CredentialOption;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's credential service (the sign-in service is not rebuilt). By default
 * it answers that there is no account. With one Google account set, by setAccount or the
 * treetell.google.account setting "email|display name|subject", it answers a Google ID token
 * credential for that account whose token carries the requested server client id as audience.
 * The token is not signed and nothing is verified. The host setup resets it for every run.
 */
@Implements(value = android.credentials.CredentialManager.class, minSdk = 34)
public class ShadowCredentialService {
    static final String GOOGLE = "com.google.android.libraries.identity.googleid.";
    private static String[] account;
    private static boolean cancelled;
    /**
     * When set, the token carries this audience instead of the requested one.
     */
    public static String audience;

    public static void setAccount(String email, String displayName, String subject) {
        account = new String[] {email, displayName, subject};
    }

    public static void cancelNext() {
        cancelled = true;
    }

    public static void reset() {
        String setting = System.getProperty("treetell.google.account", "");
        account = setting.isEmpty() ? null : setting.split("\\|", 3);
        cancelled = false;
        audience = null;
    }

    /**
     * The context and cancellation signal are ignored, so cancelling through the signal has no
     * effect, unlike on the platform.
     */
    @Implementation
    protected void getCredential(Context context, GetCredentialRequest request, CancellationSignal signal, Executor executor, OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback) {
        if (cancelled) {
            cancelled = false;
            executor.execute(() -> callback.onError(new GetCredentialException(GetCredentialException.TYPE_USER_CANCELED, "cancelled")));
            return;
        }
        for (CredentialOption option : request.getCredentialOptions()) {
            // Only Google ID token options are answered; options of other types, which the
            // platform passes to their providers, are skipped.
            if (!(GOOGLE + "TYPE_GOOGLE_ID_TOKEN_CREDENTIAL").equals(option.getType()) || account == null) continue;
            String requested = option.getCredentialRetrievalData().getString(GOOGLE + "BUNDLE_KEY_SERVER_CLIENT_ID", "");
            String claims;
            try {
                // Only iss, aud, sub, email and name; a Google-issued ID token also carries its
                // issue and expiry times.
                claims = new JSONObject().put("iss", "https://accounts.google.com").put("aud", audience != null ? audience : requested).put("sub", account[2]).put("email", account[0]).put("name", account[1]).toString();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            int flags = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;
            String token = Base64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8), flags) + "." + Base64.encodeToString(claims.getBytes(StandardCharsets.UTF_8), flags) + "." + Base64.encodeToString("unsigned".getBytes(StandardCharsets.UTF_8), flags);
            Bundle data = new Bundle();
            data.putString(GOOGLE + "BUNDLE_KEY_ID", account[0]);
            data.putString(GOOGLE + "BUNDLE_KEY_DISPLAY_NAME", account[1]);
            data.putString(GOOGLE + "BUNDLE_KEY_ID_TOKEN", token);
            executor.execute(() -> callback.onResult(new GetCredentialResponse(new Credential(GOOGLE + "TYPE_GOOGLE_ID_TOKEN_CREDENTIAL", data))));
            return;
        }
        executor.execute(() -> callback.onError(new GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "No credentials available")));
    }
}
