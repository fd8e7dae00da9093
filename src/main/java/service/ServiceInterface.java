/*
 * Binder proxy whose behavior comes entirely from ProxyBase.
 */
package service;

import android.os.IBinder;

public final class ServiceInterface extends ProxyBase {
    public ServiceInterface(IBinder remote, String descriptor, int mode) {
        super(remote, descriptor, mode);
    }
}
