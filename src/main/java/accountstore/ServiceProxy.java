/*
 * Binder proxy that passes the binder, interface name and mode unchanged to ProxyBase.
 */
package accountstore;

import android.os.IBinder;

import service.ProxyBase;

public final class ServiceProxy extends ProxyBase {

    public ServiceProxy(IBinder iBinder, String interfaceName, int mode) {
        super(iBinder, interfaceName, mode);
    }
}
