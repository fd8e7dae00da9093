/*
 * Callbacks for APIs whose client runs no sign-in flow of its own. Every handler returns false or
 * does nothing, parseResponse returns null, and the sign-in intent passes through unchanged. One
 * class serves several APIs, which only the kind value tells apart.
 */
package app.signin;

import android.content.Intent;

import app.concurrent.AssetCache;
import app.concurrent.RequestContext;
import app.concurrent.ResolvableValue;
import app.util.CommonUtils;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;

/**
 * The callbacks of an API whose client needs no sign-in flow of its own; kind tells the APIs
 * apart.
 */
public final class ApiCallbacks extends CommonUtils {
    public final int kind;

    public ApiCallbacks(int kind) {
        this.kind = kind;
    }

    @Override public boolean handleTransition(ResolvableValue value, AssetCache w1, AssetCache w2) { return false; }

    @Override public boolean handleResult(ResolvableValue value, Object w1, Object w2) { return false; }

    @Override public boolean handleRequest(ResolvableValue value, RequestContext requestContext) { return false; }

    @Override public void onSignInFailed(AssetCache w1, Thread w2) {}

    @Override public void onSignInComplete(AssetCache w1, AssetCache w2) {}

    @Override public Object parseResponse(int resultCode, Intent intent) { return null; }

    /**
     * The incoming intent is returned as is, so no extras are added to it.
     */
    @Override public Intent getSignInIntent(SignInHubActivity signInHubActivity, Intent intent) { return intent; }
}
