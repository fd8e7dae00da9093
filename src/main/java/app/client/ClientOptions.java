/*
 * Marker interface for client options; it declares no members.
 */
package app.client;

public interface ClientOptions {
}
