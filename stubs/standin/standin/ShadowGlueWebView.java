/*
 * Robolectric shadow of WebView that keeps every evaluated script and serves its own class loader.
 */
package standin;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in host for the WebView under Robolectric: the WebView class loader is this one, so the
 * glue stand-in is found, and every evaluated script is kept, as the page would see them.
 */
@Implements(WebView.class)
public class ShadowGlueWebView extends ShadowWebView {
    public final List<String> scripts = new ArrayList<>();

    @Implementation
    protected static ClassLoader getWebViewClassLoader() {
        return ShadowGlueWebView.class.getClassLoader();
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        scripts.add(script);
    }
}
