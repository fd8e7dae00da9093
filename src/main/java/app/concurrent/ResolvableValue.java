/*
 * Marker interface for a value that ApiCallbacks handlers receive; it has no methods.
 */
package app.concurrent;

public interface ResolvableValue {
}
