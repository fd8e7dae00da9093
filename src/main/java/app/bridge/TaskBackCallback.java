/*
 * Handles the page's answer to a back request by clearing the pending flag and, unless the answer
 * is "true" or the activity is closing, moving the task to the background.
 */
package app.bridge;

import android.webkit.ValueCallback;

import com.selnenor.treetell.preview.MainActivity;

public final class TaskBackCallback implements ValueCallback<String> {
    public final MainActivity activity;
    public TaskBackCallback(MainActivity activity) { this.activity = activity; }
    @Override public void onReceiveValue(String result) { activity.backPending = false; if (!activity.isFinishing() && !activity.isDestroyed() && !"true".equals(result)) activity.moveTaskToBack(true); }
}
