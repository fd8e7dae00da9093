package androidx.activity.result;

/** Stand-in for the activity-result callback. */
public interface ActivityResultCallback {
    /**
     * Takes Object here, where androidx makes the callback generic in its result type.
     */
    void onActivityResult(Object result);
}
