package app.telemetry;

import android.os.IBinder;

import service.ProxyBase;

/**
 * Adds nothing to ProxyBase; the type lets queryLocalInterface results be recognised by
 * instanceof.
 */
public final class TelemetryServiceProxy extends ProxyBase {
    public TelemetryServiceProxy(IBinder iBinder, String descriptor, int mode) {
        super(iBinder, descriptor, mode);
    }
}
