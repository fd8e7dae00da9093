package androidx.fragment.app;

/** Stand-in for a pending activity-result launch: the fragment's who string and the request code. */
public final class LaunchedFragmentInfo {
    public final String who;
    public final int requestCode;

    public LaunchedFragmentInfo(String who, int requestCode) {
        this.who = who;
        this.requestCode = requestCode;
    }
}
