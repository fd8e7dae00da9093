/*
 * Abstract base that each per-API client extends; its constructor takes the context, the hidden
 * activity, the API, the connection callbacks and the settings.
 */
package app.api;

import android.content.Context;

import androidx.credentials.playservices.HiddenActivity;

import app.signin.ScanClient;

/**
 * Base of a client for one Play-services API: the API description and its callbacks.
 */
public abstract class ClientApi {
    public ClientApi(Context context, HiddenActivity activity, ScanClient api, ConnectionCallbacks callbacks, AppSettings settings) {
    }
}
