/*
 * Removes a BackInvokedAdapter from the activity's back-invoked dispatcher, wrapped as a Runnable
 * so it can be scheduled to run later.
 */
package app.bridge;

import com.selnenor.treetell.preview.MainActivity;

public final class BackCallbackUnregisterTask implements Runnable {
	public final MainActivity activity;
	public final BackInvokedAdapter callback;

	public BackCallbackUnregisterTask(MainActivity activity, BackInvokedAdapter callback) {
		this.activity = activity;
		this.callback = callback;
	}

	@Override
	public void run() {
		activity.getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(callback);
	}
}
