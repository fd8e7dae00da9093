/*
 * Subtype of StatusException that callers can catch on its own to offer resolution; it adds
 * nothing beyond the status.
 */
package app.api;

import com.google.android.gms.common.api.Status;

/**
 * A failed call the user can resolve through the status's pending intent.
 */
public final class ResolvableStatusException extends StatusException {
    public ResolvableStatusException(Status status) {
        super(status);
    }
}
