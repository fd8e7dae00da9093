package com.google.android.gms.common.internal;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import app.client.ClientSettings;
import app.connection.ConnectionListener;

import featuredialog.FeatureInfo;

/** Stand-in for the Play-services base client (obfuscated names). No Play services run here, so it never connects and q() has no service. */
public abstract class a_2 {
    public a_2(Context context, Looper looper, int id, ClientSettings settings, ConnectionListener connected, ConnectionListener failed) {
    }

    public int l() { return 0; }

    public IInterface n(IBinder binder) { return null; }

    public FeatureInfo[] o() { return new FeatureInfo[0]; }

    public Bundle p() { return new Bundle(); }

    public String r() { return ""; }

    public String s() { return ""; }

    public boolean t() { return false; }

    public final IInterface q() {
        throw new IllegalStateException("Not connected. Call connect() and wait for onConnected() to be called.");
    }
}
