package androidx.fragment.app;

/** Stand-in for a pending activity-result launch (obfuscated names): b the fragment's who string, c the request code. */
public final class y {
    public final String b;
    public final int c;

    public y(String who, int requestCode) {
        this.b = who;
        this.c = requestCode;
    }
}
