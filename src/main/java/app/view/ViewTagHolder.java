/*
 * Holds weak references to listener views, to captured views under int keys and to the last key
 * event, so the holder never keeps them alive.
 */
package app.view;

import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

/**
 * Per-view state for unhandled key events, kept under a view tag.
 */
public final class ViewTagHolder {
    public WeakHashMap<View, Boolean> listenerViews;
    public SparseArray<WeakReference<View>> capturedKeys;
    public WeakReference<KeyEvent> lastKeyEvent;
}
