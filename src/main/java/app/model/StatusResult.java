/*
 * Wraps a Status so it can be passed to CacheFileFilter.setError.
 */
package app.model;

import com.google.android.gms.common.api.Status;

public final class StatusResult {
    public final Status status;

    public StatusResult(Status status) {
        this.status = status;
    }
}
