package com.google.android.gms.common.api;

import android.app.PendingIntent;

/** Stand-in for the Play-services status the status code, its message and an optional resolution. */
public final class Status {
    public final int statusCode;
    public final String statusMessage;
    public final PendingIntent resolution;

    public Status(int code, String message, PendingIntent resolution) {
        this.statusCode = code;
        this.statusMessage = message;
        this.resolution = resolution;
    }
}
