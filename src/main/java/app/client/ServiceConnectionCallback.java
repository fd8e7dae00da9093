/*
 * A ServiceConnection under this project's own name; it adds no methods.
 */
package app.client;

import android.content.ServiceConnection;

public interface ServiceConnectionCallback extends ServiceConnection {
}
