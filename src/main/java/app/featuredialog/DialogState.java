/*
 * A singleton with no state, reached through INSTANCE.
 */
package app.featuredialog;

public final class DialogState {
    public static final DialogState INSTANCE = new DialogState();
}
