package app.telemetry;

import android.os.IBinder;

import app.binder.ServiceProxyBase;

/**
 * Adds nothing to ServiceProxyBase; the type lets queryLocalInterface results be recognised by
 * instanceof.
 */
public final class TelemetryServiceProxy extends ServiceProxyBase {
    public TelemetryServiceProxy(IBinder iBinder, String descriptor, int mode) {
        super(iBinder, descriptor, mode);
    }
}
