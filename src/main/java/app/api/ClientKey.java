/*
 * Key type that names one API's client, built from an int handed to RequestConfig.
 */
package app.api;

import app.model.RequestConfig;

/**
 * Identifies one API's client.
 */
public final class ClientKey extends RequestConfig {
    public ClientKey(int value) {
        super(value);
    }
}
