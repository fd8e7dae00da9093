package com.google.android.gms.common.internal;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import app.client.ClientSettings;
import app.connection.ConnectionListener;

import featuredialog.FeatureInfo;

/** Stand-in for the Play-services base client. No Play services run here, so it never connects and getService() has no service. */
public abstract class GmsClient {
    /**
     * Ignores every argument; the Play-services client keeps them and reports connection and
     * failure to the listeners it is given.
     */
    public GmsClient(Context context, Looper looper, int id, ClientSettings settings, ConnectionListener connected, ConnectionListener failed) {
    }

    public int getMinApkVersion() { return 0; }

    public IInterface createServiceInterface(IBinder binder) { return null; }

    public FeatureInfo[] getApiFeatures() { return new FeatureInfo[0]; }

    public Bundle getGetServiceRequestExtraArgs() { return new Bundle(); }

    public String getServiceDescriptor() { return ""; }

    public String getStartServiceAction() { return ""; }

    public boolean getUseDynamicLookup() { return false; }

    public final IInterface getService() {
        throw new IllegalStateException("Not connected. Call connect() and wait for onConnected() to be called.");
    }
}
