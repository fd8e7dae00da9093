/*
 * Marker interface for a scan listener; it declares no methods.
 */
package app.scan;

public interface ScanListener {
}
