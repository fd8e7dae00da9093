/*
 * Marker type for an API client's settings, passed to ClientApi; it declares no members.
 */
package app.api;

public interface AppSettings {
}
