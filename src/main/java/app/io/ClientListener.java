/*
 * Callback told when an operation completes, with a KeyTags value.
 */
package app.io;

public interface ClientListener {
    void onComplete(KeyTags keyTags);
}
