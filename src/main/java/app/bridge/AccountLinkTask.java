/*
 * Links an account identity (email plus googleId) to a stored profile and replies to the web side
 * with the session state or an error. The whole read-modify-write runs while holding the
 * AccountStore lock, so link attempts and other work synchronized on the store cannot interleave.
 * Any failure rolls accounts and csrfToken back to a snapshot taken before the first change. The
 * reply is posted after the lock is released.
 */
package app.bridge;

import app.http.HttpResult;
import app.callback.ReplyChannel;
import app.ref.CredentialCallback;

import com.selnenor.treetell.preview.MainActivity;

import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

public final class AccountLinkTask implements Runnable {
	public final CredentialCallback holder;
	public final String email;
	public final String name;
	public final String googleId;
	public final ReplyChannel callback;
	public final int requestId;

	public AccountLinkTask(
		CredentialCallback holder,
		String email,
		String name,
		String googleId,
		ReplyChannel callback,
		int requestId
	) {
		this.holder = holder;
		this.email = email;
		this.name = name;
		this.googleId = googleId;
		this.callback = callback;
		this.requestId = requestId;
	}

	@Override
	public void run() {
		MainActivity owner = (MainActivity) holder.activity;
		HttpResult result;
		AccountStore store = owner.accountStore;
		synchronized (store) {
			// Snapshot is a serialized copy, so later in-place edits to accounts cannot alter it.
			String before = store.accounts.toString();
			String beforeCsrf = store.csrfToken;
			try {
				String normalizedEmail =
					(email == null ? "" : email.trim().toLowerCase(Locale.ROOT));
				if (!normalizedEmail.matches("[^\\s@]+@[^\\s@]+\\.[^\\s@]+")
					|| normalizedEmail.length() > 254
					|| googleId == null
					|| !googleId.matches("[A-Za-z0-9_-]{1,255}")) {
					throw new AccountException("account_requirements");
				}

				String selectedId = "";
				JSONObject selected = null;
				// First pass: a profile already bound to this googleId wins outright.
				for (Iterator<String> it = store.profiles().keys(); it.hasNext(); ) {
					String id = it.next();
					JSONObject candidate = store.profiles().getJSONObject(id);
					if (googleId.equals(candidate.optString("google"))) {
						selectedId = id;
						selected = candidate;
						break;
					}
				}
				if (selected == null) {
					// Second pass: claim an unbound profile with the same email. The guest profile
					// is never claimed, and neither is a profile bound to a different googleId.
					for (Iterator<String> it = store.profiles().keys(); it.hasNext(); ) {
						String id = it.next();
						JSONObject candidate = store.profiles().getJSONObject(id);
						if (!id.equals("guest")
							&& normalizedEmail.equals(candidate.optString("email"))
							&& candidate.optString("google").isEmpty()) {
							selectedId = id;
							selected = candidate;
							break;
						}
					}
				}
				if (selected == null) {
					// New profiles are refused once 12 exist. The refusal uses the same code as
					// invalid input.
					if (store.profiles().length() >= 12) {
						throw new AccountException("account_requirements");
					}
					String displayName =
						(name == null ? "" : name.trim().replace("\0", ""));
					if (displayName.isEmpty()) {
						displayName = normalizedEmail.substring(0, normalizedEmail.indexOf('@'));
					}
					if (displayName.length() > 80) {
						displayName = displayName.substring(0, 80);
					}
					selected = AccountStore.newAccount(displayName, normalizedEmail);
					selectedId = UUID.randomUUID().toString();
					store.profiles().put(selectedId, selected);
				}
				selected.put("google", googleId);
				store.failedAttempts = 0;
				store.accounts.put("current", selectedId);
				// Successful linking always issues a fresh csrfToken and resets failedAttempts.
				store.csrfToken = UUID.randomUUID().toString();
				// Persisting is the last step that can fail. If it throws, the catch undoes the
				// in-memory changes, so memory never diverges from storage.
				store.store.encryptAndWrite(store.accounts.toString());
				result = new HttpResult(200, store.sessionState().toString());
			} catch (Exception failed) {
				try {
					store.accounts = new JSONObject(before);
					store.csrfToken = beforeCsrf;
				} catch (Exception ignored) {}
				// Validation problems map to 400 with their own code. Anything else, such as a
				// write failure, maps to 503 "storage_unavailable".
				int status = failed instanceof AccountException ? 400 : 503;
				String error = failed instanceof AccountException
					? ((AccountException) failed).code
					: "storage_unavailable";
				result = IdentificationService.errorResponse(status, error);
			}
		}
		owner.postJsonResult(callback, requestId, result.status, result.body);
	}
}
