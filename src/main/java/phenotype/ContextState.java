/*
 * Empty final class used as the type of PhenotypeContext.instance.
 */
package phenotype;

public final class ContextState {
}
