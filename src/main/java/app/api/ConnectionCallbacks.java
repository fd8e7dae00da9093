/*
 * Marker interface for the connection callbacks given to a ClientApi; it has no methods.
 */
package app.api;

public interface ConnectionCallbacks {
}
