/*
 * Base class for keys built from an int; it stores no fields.
 */
package app.model;

public class RequestConfig {
    public RequestConfig(int value) {
    }
}
