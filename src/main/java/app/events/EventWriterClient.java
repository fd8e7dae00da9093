/*
 * GmsClient subclass for the event writer. Its constructor passes the looper, the id, the settings
 * and both listeners straight to the base class.
 */
package app.events;

import android.content.Context;
import android.os.Looper;

import app.client.ClientSettings;
import app.connection.ConnectionListener;

public final class EventWriterClient extends com.google.android.gms.common.internal.GmsClient {
    public EventWriterClient(Context context, Looper looper, int id, ClientSettings settings, ConnectionListener connected, ConnectionListener failed) {
        super(context, looper, id, settings, connected, failed);
    }
}
