/*
 * Stands in as the WebViewFactory when no WebView glue is present. Both factory methods throw
 * UnsupportedOperationException, and getFeatures returns an empty list, so every
 * Feature.isSupported check answers false.
 */
package app.callback;

import android.webkit.WebView;

import org.chromium.support_lib_boundary.StaticsBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;

/**
 * Used when no WebView glue is present: it supports no feature.
 */
public final class FallbackProviderFactory implements WebViewFactory {
    @Override
    public StaticsBoundaryInterface getStatics() {
        throw new UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK");
    }

    @Override
    public WebViewProviderBoundaryInterface createWebView(WebView webview) {
        throw new UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK");
    }

    @Override
    public String[] getFeatures() {
        // An empty array rather than null keeps Arrays.asList in Feature.isSupported from
        // throwing.
        return new String[0];
    }
}
