package standin;

import android.app.Application;

/**
 * The host setup that every Robolectric run and the start command share (robolectric.properties
 * names it): the key-store stand-in is installed and the stand-in service runs.
 */
public class HostApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        AndroidKeyStoreProvider.install();
        StandInServer.ensureRunning();
    }
}
