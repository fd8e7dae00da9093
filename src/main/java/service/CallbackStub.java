/*
 * Binder a service calls back on, holding the ResultCallback that receives the answer.
 */
package service;

import android.os.Binder;

import result.ResultCallback;

/**
 * The binder a service answers through; it hands the answer to the callback.
 */
public final class CallbackStub extends Binder {
    public final ResultCallback callback;

    public CallbackStub(ResultCallback callback) {
        this.callback = callback;
    }
}
