/*
 * Marker interface for a listener told of a connection; it has no methods.
 */
package app.api;

public interface ConnectedListener {
}
