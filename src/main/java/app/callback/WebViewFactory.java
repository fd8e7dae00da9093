/*
 * Interface for obtaining a statics boundary object, a provider boundary object for a given
 * WebView, and a string array of features.
 */
package app.callback;

import android.webkit.WebView;

import org.chromium.support_lib_boundary.StaticsBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;

public interface WebViewFactory {
    StaticsBoundaryInterface getStatics();

    WebViewProviderBoundaryInterface createWebView(WebView webview);

    String[] getFeatures();
}
