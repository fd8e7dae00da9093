/*
 * Callback that receives a result code and serializable result data.
 */
package app.profile;

import java.io.Serializable;

public interface InstallResultCallback {
    void onResult(int resultCode, Serializable resultData);
}
