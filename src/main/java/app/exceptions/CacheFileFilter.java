/*
 * Abstract checked-exception base that only passes its message on to Exception.
 */
package app.exceptions;

/**
 * Base of the credential exceptions the DOM error mapping returns.
 */
public abstract class CacheFileFilter extends Exception {
    public CacheFileFilter(String message) {
        super(message);
    }
}
