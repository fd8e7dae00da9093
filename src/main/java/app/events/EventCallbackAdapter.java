/*
 * Binder that a remote service calls back on. It keeps the CompletionSource to complete and an int
 * kind.
 */
package app.events;

import android.os.Binder;

import app.tasks.CompletionSource;

/**
 * The binder a service answers through; the answer completes the task.
 */
public final class EventCallbackAdapter extends Binder {
    public final CompletionSource task;
    public final int kind;

    public EventCallbackAdapter(CompletionSource task, int kind) {
        this.task = task;
        this.kind = kind;
    }
}
