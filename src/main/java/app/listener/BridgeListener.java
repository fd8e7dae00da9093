/*
 * Provides a default insets listener that pads the view by the system window insets on every side.
 */
package app.listener;

import android.view.View;
import android.view.WindowInsets;

/**
 * Pads the view by the system-bar insets, so the page is not drawn under the bars.
 */
public interface BridgeListener extends View.OnApplyWindowInsetsListener {
    @Override
    default WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
        // The insets are returned without being consumed, so child views still receive them.
        return insets;
    }
}
