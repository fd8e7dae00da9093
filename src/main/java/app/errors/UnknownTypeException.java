/*
 * A checked exception with no message and no fields.
 */
package app.errors;

public final class UnknownTypeException extends Exception {
}
