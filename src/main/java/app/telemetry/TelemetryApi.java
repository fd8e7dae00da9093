/*
 * Declares the client telemetry API: a static ScanClient named ClientTelemetry.API, built from an
 * ApiCallbacks and a ClientKey, and a client class whose constructor passes every argument
 * unchanged to ClientApi.
 */
package app.telemetry;

import app.api.AppSettings;
import app.api.ClientApi;
import app.api.ClientKey;
import app.api.ConnectionCallbacks;

import app.signin.ApiCallbacks;
import app.signin.ScanClient;

import android.content.Context;

import androidx.credentials.playservices.HiddenActivity;

public final class TelemetryApi extends ClientApi {
    public static final ScanClient API;

    static {
        ClientKey clientKey = new ClientKey(0);
        ApiCallbacks clientBuilder = new ApiCallbacks(2);
        API = new ScanClient("ClientTelemetry.API", clientBuilder, clientKey);
    }

    public TelemetryApi(Context context, HiddenActivity hiddenActivity, ScanClient scanClient, ConnectionCallbacks connectionCallbacks, AppSettings appSettings) {
        super(context, hiddenActivity, scanClient, connectionCallbacks, appSettings);
    }
}
