/*
 * Marker interface for API options; it declares no members.
 */
package app.model;

public interface ApiOptions {
}
