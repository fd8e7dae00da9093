/*
 * A Feature that becomes available on the platform once the running SDK level reaches minimumSdk.
 */
package app.callback;

import android.os.Build;

/**
 * A feature the platform provides from a minimum SDK level on.
 */
public class VersionedFeature extends Feature {
    public final int minimumSdk;

    public VersionedFeature(int minimumSdk, String internalName, String name) {
        super(name, internalName);
        this.minimumSdk = minimumSdk;
    }

    @Override
    public boolean isAvailableOnPlatform() {
        // For example, with minimumSdk 29 this is true on SDK 29 and later and false on SDK 28.
        return Build.VERSION.SDK_INT >= minimumSdk;
    }
}
