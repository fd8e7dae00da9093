/*
 * Receives the Credential Manager result for a Google sign-in and answers a ReplyChannel through
 * MainActivity. On success it takes the email, the display name and the token subject from a
 * Google ID token credential and hands them to an AccountLinkTask on the activity's worker pool.
 * On any failure it posts a JSON error with status 400, or 503 when the pool rejects the task. A
 * second constructor instead builds a log prefix and priority from a tag, reusing the same three
 * fields.
 */
package app.ref;

import android.util.Log;

import app.bridge.AccountLinkTask;
import app.callback.ReplyChannel;

import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.selnenor.treetell.preview.MainActivity;

import java.util.concurrent.RejectedExecutionException;

import androidx.credentials.Credential;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialResponse;

import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

public final class CredentialCallback
        implements CredentialManagerCallback {
    /**
     * The three fields hold MainActivity, ReplyChannel and request code from the second
     * constructor, or prefix, tag and priority from the first; onError and onResult cast to the
     * former, so only the second constructor suits a callback.
     */
    public final Object activity;
    public final Object callback;
    public final int requestCode;

    public CredentialCallback(String tag, String... subTags) {
        String prefix;

        int subTagCount = subTags.length;
        if (subTagCount == 0) {
            prefix = "";
        } else {
            // Sub-tags a and b give the prefix "[a,b] "; the length test keeps a comma off the
            // first entry.
            StringBuilder sb2 = new StringBuilder();
            sb2.append('[');
            for (int i = 0; i < subTagCount; i++) {
                String subTag = subTags[i];
                if (sb2.length() > 1) {
                    sb2.append(",");
                }
                sb2.append(subTag);
            }
            prefix = sb2.append("] ").toString();
        }
        this.activity = prefix;
        this.callback = tag;

        // Tags longer than 23 characters are rejected before any Log call uses them.
        if (tag.length() <= 23) {
            // lowest priority that is loggable for the tag, 8 when none is
            int i;
            for (i = 2; i <= 7; i++) {
                String callback = (String) this.callback;

                if (Log.isLoggable(callback, i)) {
                    break;
                }
            }
            this.requestCode = i;
        } else {
            throw new IllegalArgumentException(
                    String.format(
                            "tag \"%s\" is longer than the %d character maximum",
                            tag,
                            23));
        }

    }

    public CredentialCallback(MainActivity activity, ReplyChannel replyChannel, int requestCode) {
        this.activity = activity;
        this.callback = replyChannel;
        this.requestCode = requestCode;
    }

    @Override
    public void onError(Object throwable) {
        GetCredentialException credentialException = (GetCredentialException) throwable;
        String errCode;
        // Cancellation maps to google_cancelled, a missing credential to google_no_account, and
        // any other GetCredentialException to google_failed.
        if (credentialException instanceof GetCredentialCancellationException) {
            errCode = "google_cancelled";
        } else {
            if (!(credentialException instanceof NoCredentialException)) {
                errCode = "google_failed";
            } else {
                errCode = "google_no_account";
            }
        }
        Log.w("TreeTellAccount", "google_error=".concat(credentialException.getClass().getSimpleName()));
        String json = "{\"error\":\"" + errCode + "\"}";

        MainActivity ctx = (MainActivity) this.activity;
        ctx.postJsonResult((ReplyChannel) this.callback, this.requestCode, 400, json);
    }

    public void onResult(Object obj) {
        GetCredentialResponse response = (GetCredentialResponse) obj;
        ReplyChannel replyChannel = (ReplyChannel) this.callback;
        MainActivity mainActivity = (MainActivity) this.activity;
        try {
            Credential credential = response.getCredential();

            // Any other credential type, or a failure while parsing the token below, lands in the
            // outer catch as google_failed.
            if (!(credential instanceof CustomCredential) || !"com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL".equals(credential.getType())) {
                throw new Exception();
            }
            GoogleIdTokenCredential googleIdTokenCredential = GoogleIdTokenCredential.createFrom(credential.getData());
            String email = googleIdTokenCredential.getId();
            String displayName = googleIdTokenCredential.getDisplayName();
            String googleId = MainActivity.subjectFromToken(googleIdTokenCredential.getIdToken());
            try {
                // Account linking runs as a task on the worker pool; the task is given this
                // callback and the request code.
                mainActivity.workerPool.execute(new AccountLinkTask(this, email, displayName, googleId, replyChannel, this.requestCode));

            } catch (RejectedExecutionException unused) {
                // The inner catch answers a full pool with 503 before the outer catch can turn it
                // into 400.
                mainActivity.postJsonResult(replyChannel, this.requestCode, 503, "{\"error\":\"storage_unavailable\"}");
            }

        } catch (Exception unused2) {

            mainActivity.postJsonResult(replyChannel, this.requestCode, 400, "{\"error\":\"google_failed\"}");
        }

    }
}
