/*
 * Callback that writes a request for a client into a result object.
 */
package app.remote;

public interface RequestWriter {
    void writeRequest(Object client, Object result);
}
