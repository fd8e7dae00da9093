/*
 * Compares two objects with null allowed: two nulls are equal, and null never equals a non-null.
 */
package app.credential;

public final class CredentialOption {
    public static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
