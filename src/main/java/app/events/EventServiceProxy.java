/*
 * Binder proxy for the event service; all of its behavior comes from ProxyBase.
 */
package app.events;

import android.os.IBinder;

import service.ProxyBase;

public final class EventServiceProxy extends ProxyBase {
    public EventServiceProxy(IBinder remote, String descriptor, int mode) {
        super(remote, descriptor, mode);
    }
}
