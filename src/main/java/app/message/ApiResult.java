/*
 * Holds one page message payload. Exactly one of the string or the byte array is set, depending on
 * the constructor used.
 */
package app.message;

/**
 * The data of one page message: a string, or the bytes of an array buffer.
 */
public final class ApiResult {
    public final String data;
    public final byte[] bytes;

    public ApiResult(String data) {
        this.data = data;
        this.bytes = null;
    }

    /**
     * The array is stored as given and is not copied.
     */
    public ApiResult(byte[] bytes) {
        this.data = null;
        this.bytes = bytes;
    }

    /**
     * The string data; null for an array buffer.
     */
    public String getData() {
        return data;
    }
}
