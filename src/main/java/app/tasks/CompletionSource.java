/*
 * Latches the completion of one task. Each synchronized setter checks and sets complete in one
 * step, so after the first result or failure, later calls change nothing.
 */
package app.tasks;

/**
 * Completes one task with a result or a failure; the first completion wins.
 */
public final class CompletionSource {
    public Object result;
    public Exception failure;
    public boolean complete;

    public synchronized void setResult(Object value) {
        if (complete) return;
        complete = true;
        result = value;
    }

    /**
     * onSuccess only forwards to setResult, so it follows the same once-only rule.
     */
    public void onSuccess(Object value) {
        setResult(value);
    }

    public synchronized void onFailure(Exception error) {
        if (complete) return;
        complete = true;
        failure = error;
    }
}
