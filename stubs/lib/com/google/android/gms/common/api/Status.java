package com.google.android.gms.common.api;

import android.app.PendingIntent;

/** Stand-in for the Play-services status (obfuscated field names): a status code, its message and an optional resolution. */
public final class Status {
    public final int b;
    public final String c;
    public final PendingIntent d;

    public Status(int code, String message, PendingIntent resolution) {
        this.b = code;
        this.c = message;
        this.d = resolution;
    }
}
