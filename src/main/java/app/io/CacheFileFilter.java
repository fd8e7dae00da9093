/*
 * Callback interface that fails a pending result with a StatusResult.
 */
package app.io;

import app.model.StatusResult;

/**
 * A pending result that can be failed with a status.
 */
public interface CacheFileFilter {
    void setError(StatusResult result);
}
