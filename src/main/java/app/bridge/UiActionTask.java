/*
 * Runs one page request on the UI thread and sends the answer back through MainActivity. Kind 0
 * returns the first clipboard item as JSON text. Any other kind starts a Credential Manager
 * request for a Google ID token, and CredentialCallback receives its result. The reply channel and
 * the request id travel with the task, so the answer reaches the frame and the request that asked
 * for it.
 */
package app.bridge;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.CancellationSignal;

import androidx.credentials.CredentialManager;
import androidx.credentials.GetCredentialRequest;

import app.callback.ReplyChannel;
import app.ref.CredentialCallback;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.selnenor.treetell.preview.MainActivity;

import org.json.JSONObject;

/**
 * Page actions that must run on the UI thread: kind 0 reads the clipboard, kind 1 starts Google
 * sign-in.
 */
public final class UiActionTask implements Runnable {
    public final MainActivity activity;
    public final ReplyChannel reply;
    public final int requestId;
    public final int kind;

    public UiActionTask(MainActivity activity, ReplyChannel reply, int requestId, int kind) {
        this.activity = activity;
        this.reply = reply;
        this.requestId = requestId;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 0) {
            // An empty clipboard is answered with empty text, so the page is never left waiting.
            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = clipboard == null ? null : clipboard.getPrimaryClip();
            // Only the first clip item is read, and coerceToText turns a URI or intent item into
            // text. A clip with no items gives null.
            CharSequence text = clip == null || clip.getItemCount() == 0 ? null : clip.getItemAt(0).coerceToText(activity);
            // JSONObject.quote escapes the text, so quotes or newlines on the clipboard cannot
            // break the JSON body. The status is always 200.
            activity.postJsonResult(reply, requestId, 200, "{\"text\":" + JSONObject.quote(text == null ? "" : text.toString()) + "}");
            return;
        }
        // The server client id is the audience MainActivity.subjectFromToken requires.
        GetGoogleIdOption option = new GetGoogleIdOption.Builder()
            .setFilterByAuthorizedAccounts(false)
            .setServerClientId("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
            .build();
        // Because setFilterByAuthorizedAccounts is false, the user can pick any account on the
        // device, not only accounts that signed in before.
        GetCredentialRequest request = new GetCredentialRequest.Builder().addCredentialOption(option).build();
        // The executor posts the callback onto the UI thread. The new CancellationSignal is not
        // kept, so nothing here can cancel the request.
        CredentialManager.create(activity).getCredentialAsync(activity, request, new CancellationSignal(), activity::runOnUiThread, new CredentialCallback(activity, reply, requestId));
    }
}
