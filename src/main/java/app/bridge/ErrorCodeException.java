/*
 * Checked exception that carries only a short error code string and no message.
 */
package app.bridge;

public final class ErrorCodeException extends Exception {

    public final String code;

    public ErrorCodeException(String code) {
        this.code = code;
    }
}
