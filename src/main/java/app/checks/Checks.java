/*
 * Holds one null check that fails fast with a NullPointerException on a missing argument.
 */
package app.checks;

public final class Checks {
    /**
     * Returns the reference unchanged, or throws NullPointerException when it is null.
     */
    public static <T> T checkNotNull(T reference) {
        if (reference == null) throw new NullPointerException("null reference");
        return reference;
    }
}
