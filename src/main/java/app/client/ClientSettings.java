/*
 * Marker interface for client settings, passed to the event and recognition clients.
 */
package app.client;

public interface ClientSettings {
}
