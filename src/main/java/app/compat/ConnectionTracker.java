/*
 * Binds and unbinds services. bindService refuses an explicit component whose package is flagged
 * stopped. It then binds with an executor on API 29 and later when one is given, and otherwise
 * with the classic three-argument call; both paths pass the same flag value. unbindService ignores
 * the exceptions it lists.
 */
package app.compat;

import app.client.ServiceConnectionCallback;

import app.util.ServiceLocator;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.util.NoSuchElementException;
import java.util.concurrent.Executor;

public final class ConnectionTracker {
    public static volatile ConnectionTracker instance;
    public static final Object lock = new Object();

    /**
     * Swallows IllegalArgumentException, IllegalStateException and NoSuchElementException, so
     * unbinding a connection that is not bound returns quietly.
     */
    public final void unbindService(Context context, ServiceConnectionCallback serviceConnection) {
        try {
            context.unbindService(serviceConnection);
        } catch (IllegalArgumentException | IllegalStateException | NoSuchElementException unused) {
        }
    }

    public final boolean bindService(Context context, String str, Intent intent, ServiceConnectionCallback serviceConnectionCallback, Executor executor) {
        boolean bound = false;
        Executor bindExecutor = null;
        ComponentName component = intent.getComponent();
        // Only an explicit component is checked; a package that cannot be found is not treated as
        // stopped, and binding goes ahead.
        if (component != null) {
            String packageName = component.getPackageName();
            try {
                Context context2 = (Context) ServiceLocator.getHelper(context).delegate;
                int flags = context2.getPackageManager().getApplicationInfo(packageName, 0).flags;
                if ((flags & ApplicationInfo.FLAG_STOPPED) != 0) {
                    Log.w("ConnectionTracker", "Attempted to bind to a service in a STOPPED package.");
                    return false;
                }
            } catch (PackageManager.NameNotFoundException unused) {
            }
        }
        if (executor != null) {
            bindExecutor = executor;
        }
        // The executor overload exists only from API 29, so older devices always take the classic
        // call even when an executor is supplied.
        if (Build.VERSION.SDK_INT >= 29 && bindExecutor != null) {
            bound = WindowInsetsCompat.bindServiceWithFlags(context, intent, bindExecutor, serviceConnectionCallback);
        } else {
            bound = context.bindService(intent, serviceConnectionCallback, 4225);
        }
        return bound;
    }
}
