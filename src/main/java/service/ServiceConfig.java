/*
 * Holds the client package name passed to a service.
 */
package service;

public final class ServiceConfig {
    public final String clientPackage;

    public ServiceConfig(String clientPackage) {
        this.clientPackage = clientPackage;
    }
}
