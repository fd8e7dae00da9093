/*
 * Describes the client telemetry service to GmsClient: the interface descriptor, the start action,
 * a minimum APK version, the feature list and how a binder becomes a TelemetryServiceProxy.
 * GmsClient calls these overrides while connecting. The ClientOptions kept by the constructor are
 * only checked for null when request extras are built.
 */
package app.telemetry;

import app.connection.ConnectionListener;

import app.client.ClientOptions;
import app.client.ClientSettings;

import app.features.ApiFeatures;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import featuredialog.FeatureInfo;

public final class TelemetryClient extends com.google.android.gms.common.internal.GmsClient {
    public final ClientOptions settings;

    public TelemetryClient(Context context, Looper looper, ClientSettings clientSettings, ClientOptions clientOptions, ConnectionListener connectionListener, ConnectionListener connectionListener2) {
        super(context, looper, 270, clientSettings, connectionListener, connectionListener2);
        this.settings = clientOptions;
    }

    @Override
    public final int getMinApkVersion() {
        return 203400000;
    }

    @Override
    public final IInterface createServiceInterface(IBinder iBinder) {
        TelemetryServiceProxy telemetryServiceProxy;
        // A null binder yields a null interface rather than an exception.
        if (iBinder == null) {
            telemetryServiceProxy = null;
        } else {
            // When the service runs in this process, the binder returns its local object. That
            // object is used directly. Otherwise a proxy wraps the remote binder, using the same
            // descriptor string that getServiceDescriptor() returns.
            IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.common.internal.service.IClientTelemetryService");
            telemetryServiceProxy = queryLocalInterface instanceof TelemetryServiceProxy ? (TelemetryServiceProxy) queryLocalInterface
                    : new TelemetryServiceProxy(iBinder, "com.google.android.gms.common.internal.service.IClientTelemetryService", 1);
        }
        return telemetryServiceProxy;
    }

    @Override
    public final FeatureInfo[] getApiFeatures() {
        return ApiFeatures.ALL;
    }

    @Override
    public final Bundle getGetServiceRequestExtraArgs() {
        ClientOptions clientOptions = this.settings;
        // getClass() throws NullPointerException when settings is null; otherwise the extras
        // Bundle is always empty.
        clientOptions.getClass();
        return new Bundle();
    }

    @Override
    public final String getServiceDescriptor() {
        // Kept identical to the string passed to queryLocalInterface and to the proxy in
        // createServiceInterface.
        return "com.google.android.gms.common.internal.service.IClientTelemetryService";
    }

    @Override
    public final String getStartServiceAction() {
        return "com.google.android.gms.common.telemetry.service.START";
    }

    @Override
    public final boolean getUseDynamicLookup() {
        return true;
    }
}
