/*
 * Decides whether WebView runs in multi-process mode. The base versioned check must pass first.
 * The provider factory's statics are asked only when the MULTI_PROCESS flag is enabled, and a
 * WebView without multi-process support then throws UnsupportedOperationException instead of
 * answering.
 */
package app.callback;

import app.util.CommonUtils;

public final class MultiProcessFeature extends VersionedFeature {
    public MultiProcessFeature(int androidOSMinimumVersion, String chromiumMinimumVersion, String name) {
        super(androidOSMinimumVersion, chromiumMinimumVersion, name);
    }

    @Override
    public final boolean isEnabledForWebView() {
        if (!super.isEnabledForWebView()) return false;
        if (CommonUtils.isFeatureEnabled("MULTI_PROCESS")) {
            // Reading providerFactory here triggers WebViewProviderHolder's static initialization
            // if it has not run yet.
            if (!WebViewFeatures.multiProcessSupport.isEnabledForWebView()) throw new UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK");
            return WebViewProviderHolder.providerFactory.getStatics().isMultiProcessEnabled();
        }
        else return false;
    }
}
