/*
 * Checked exception that keeps the Status the service answered with.
 */
package app.api;

import com.google.android.gms.common.api.Status;

/**
 * A failed call, with the status the service answered.
 */
public class StatusException extends Exception {
    public final Status status;

    public StatusException(Status status) {
        // The message is the code, a colon and the message; for example, code 16 with message
        // "Canceled" gives "16: Canceled".
        super(status.statusCode + ": " + status.statusMessage);
        this.status = status;
    }
}
