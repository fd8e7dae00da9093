/*
 * Marker interface for the context of a request handled by ApiCallbacks; it has no methods.
 */
package app.concurrent;

public interface RequestContext {
}
