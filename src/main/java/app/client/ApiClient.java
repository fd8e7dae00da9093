/*
 * Marker interface for an API client; it declares no members.
 */
package app.client;

public interface ApiClient {
}
