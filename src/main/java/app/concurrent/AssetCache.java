/*
 * Marker interface used in the ApiCallbacks signatures; it has no methods.
 */
package app.concurrent;

public interface AssetCache {
}
