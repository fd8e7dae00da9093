/*
 * Marker interface for a service client in the api package; it declares no members.
 */
package app.api;

public interface ServiceClient {
}
