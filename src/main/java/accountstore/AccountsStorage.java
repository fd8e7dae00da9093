/*
 * Keeps the signed-in accounts in one private shared-preferences file and holds a reentrant lock
 * that serializes reads of it.
 */
package accountstore;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.locks.ReentrantLock;

/**
 * The signed-in accounts kept in shared preferences, guarded by one lock.
 */
public final class AccountsStorage {
    public final ReentrantLock lock = new ReentrantLock();
    public final SharedPreferences prefs;

    public AccountsStorage(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public static AccountsStorage create(Context context) {
        // MODE_PRIVATE lets only this app's user id read the file.
        return new AccountsStorage(context.getSharedPreferences("com.google.android.gms.signin", Context.MODE_PRIVATE));
    }

    public void initialize() {
    }

    public void load() {
        // The lock is taken before the try, so the finally unlocks only a lock that was actually
        // acquired.
        lock.lock();
        try {
            prefs.getAll();
        } finally {
            lock.unlock();
        }
    }
}
