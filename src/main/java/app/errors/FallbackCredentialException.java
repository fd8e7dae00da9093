/*
 * A credential exception that holds exactly one of a DOM ErrorCode or a raw type string. The
 * constructor used decides which, and the other field stays null.
 */
package app.errors;

import app.codes.ErrorCode;
import app.exceptions.CacheFileFilter;

/**
 * A credential error that keeps its DOM error code, or the raw type of an error no code is known
 * for.
 */
public final class FallbackCredentialException extends CacheFileFilter {
    public final ErrorCode errorCode;
    public final String type;

    public FallbackCredentialException(ErrorCode errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
        this.type = null;
    }

    public FallbackCredentialException(String type, String message) {
        super(message);
        this.errorCode = null;
        this.type = type;
    }
}
