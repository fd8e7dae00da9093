/*
 * Bridges the platform back-invoked callback to a ShellTask, running the task on every back
 * invocation.
 */
package app.bridge;

import android.window.OnBackInvokedCallback;

public final class BackInvokedAdapter implements OnBackInvokedCallback {
	public final ShellTask action;

	public BackInvokedAdapter(ShellTask action) {
		this.action = action;
	}

	@Override
	public void onBackInvoked() {
		action.run();
	}
}
