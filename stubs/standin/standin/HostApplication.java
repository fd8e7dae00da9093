package standin;

import android.app.Application;

import androidx.core.content.FileProvider;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * The host setup that every Robolectric run and the start command share (robolectric.properties
 * names it): the key-store stand-in is installed, the credential stand-in reset and the stand-in
 * service runs. Each run is a fresh
 * device process, so the file provider forgets the folders of the run before.
 */
public class HostApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        AndroidKeyStoreProvider.install();
        ShadowCredentialService.reset();
        StandInServer.ensureRunning();
        try {
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            synchronized (roots.get(null)) {
                ((Map<?, ?>) roots.get(null)).clear();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
