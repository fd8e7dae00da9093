/*
 * Holds a DOM error in one of two forms: a numeric code with a null name, or a name with the code
 * -1.
 */
package app.codes;

/**
 * A DOM error code: a numeric code, or a type name for the errors that have none.
 */
public final class ErrorCode {
    public final int code;
    public final String name;

    public ErrorCode(int code) {
        this.code = code;
        this.name = null;
    }

    public ErrorCode(String name) {
        // The code -1 marks that no numeric code exists.
        this.code = -1;
        this.name = name;
    }
}
