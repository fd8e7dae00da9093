/*
 * Binder proxy for the recognition service; all of its behavior comes from ProxyBase.
 */
package app.events;

import android.os.IBinder;

import service.ProxyBase;

public final class RecognitionServiceProxy extends ProxyBase {
    public RecognitionServiceProxy(IBinder remote, String descriptor, int mode) {
        super(remote, descriptor, mode);
    }
}
