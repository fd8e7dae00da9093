/*
 * Binder interface reporting a Status either as success or as failure.
 */
package accountstore;

import android.os.IInterface;

import com.google.android.gms.common.api.Status;

public interface StatusCallback extends IInterface {
    void onSuccess(Status status);
    void onFailure(Status status);
}
