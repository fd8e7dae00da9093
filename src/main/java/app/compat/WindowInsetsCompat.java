/*
 * Thin static wrappers over platform calls that exist only from API 29: building WindowInsets with
 * stable and system insets, and binding a service with an executor.
 */
package app.compat;

import app.client.ServiceConnectionCallback;

import android.content.Context;
import android.content.Intent;
import android.graphics.Insets;
import android.view.WindowInsets;

import java.util.concurrent.Executor;

public abstract class WindowInsetsCompat {
    public static WindowInsets.Builder createBuilder() {
        return new WindowInsets.Builder();
    }

    /**
     * Callers must check for API 29 first, as ConnectionTracker does; the callback is passed as
     * the ServiceConnection.
     */
    public static boolean bindServiceWithFlags(Context context, Intent intent, Executor executor, ServiceConnectionCallback serviceConnectionCallback) {
        return context.bindService(intent, 4225, executor, serviceConnectionCallback);
    }

    public static void setStableInsets(WindowInsets.Builder builder, Insets insets) {
        builder.setStableInsets(insets);
    }

    public static void setSystemInsets(WindowInsets.Builder builder, Insets insets) {
        builder.setSystemWindowInsets(insets);
    }
}
