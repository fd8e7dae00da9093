package com.google.android.gms.common.api.internal;

import com.google.android.gms.common.api.Status;

/** Stand-in for the Play-services pending result forceFailureUnlessReady fails it with a status. */
public class BasePendingResult {
    public Status failure;

    public void forceFailureUnlessReady(Status status) {
        // Records every status; the real method fails the result only while it is not yet ready.
        failure = status;
    }
}
