/*
 * Marker interface passed to ClientListener.onComplete; it has no methods.
 */
package app.io;

public interface KeyTags {
}
