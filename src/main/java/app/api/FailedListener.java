/*
 * Marker interface for a listener told of a failed connection; it has no methods.
 */
package app.api;

public interface FailedListener {
}
