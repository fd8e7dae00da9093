/*
 * Callback that sends a result for a client to a listener.
 */
package remote;

public interface KeyTags {
    void sendCallback(Object client, Object listener);
}
