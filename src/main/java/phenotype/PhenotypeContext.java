/*
 * Holds one static ContextState slot and a lock object, both shared across the process.
 */
package phenotype;

public final class PhenotypeContext {
    public static ContextState instance;
    public static final Object lock = new Object();
}
