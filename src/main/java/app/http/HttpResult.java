/*
 * Immutable pair of an HTTP status code and a JSON body string.
 */
package app.http;

/**
 * An answer to the page or from a service: an HTTP status and a JSON body.
 */
public final class HttpResult {
    public final int status;
    public final String body;

    public HttpResult(int status, String body) {
        this.status = status;
        this.body = body;
    }
}
