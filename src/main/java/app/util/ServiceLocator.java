/*
 * Lazily creates one shared AccountStore under the INSTANCE lock, built from the application
 * context when there is one; the context of the first call wins and later contexts are ignored.
 */
package app.util;

import accountstore.AccountStore;

import android.content.Context;

public final class ServiceLocator {
    public static final ServiceLocator INSTANCE = new ServiceLocator();
    public AccountStore helper = null;

    public static AccountStore getHelper(Context context) {
        ServiceLocator locator = INSTANCE;
        synchronized (locator) {
            if (locator.helper == null) {
                Context context2 = context;
                if (context.getApplicationContext() != null) {
                    context2 = context.getApplicationContext();
                }
                locator.helper = new AccountStore((Object) context2);
            }
            return locator.helper;
        }
    }
}
