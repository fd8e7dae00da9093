/*
 * Marker interface for a result callback; it has no methods.
 */
package result;

public interface ResultCallback {
}
