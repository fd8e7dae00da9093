package app.view;

public final class KeyTags {
    public static final Object state = new Object();
}
