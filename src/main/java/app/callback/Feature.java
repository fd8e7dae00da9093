/*
 * A WebView feature counts as enabled when the platform SDK provides it or when the provider's
 * feature list contains its internal name. Each constructor call registers the instance in
 * REGISTERED, so creating features, as WebViewFeatures does when its class loads, fills the lookup
 * set.
 */
package app.callback;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * A WebView feature under its public name. It is available when the platform provides it, and
 * supported when the WebView glue lists its internal name among its features.
 */
public class Feature {
    /**
     * Every constructed feature adds itself here; isFeatureEnabled looks names up in this set.
     */
    public static final Set<Feature> REGISTERED = new HashSet<>();

    public final String name;
    public final String internalName;

    public Feature(String name, String internalName) {
        this.name = name;
        this.internalName = internalName;
        // Equals is not overridden, so the set holds instances by identity, and two features with
        // the same name are both kept.
        REGISTERED.add(this);
    }

    public boolean isAvailableOnPlatform() {
        // The base feature never comes from the platform; VersionedFeature overrides this method.
        return false;
    }

    public final boolean isAvailable() {
        return isAvailableOnPlatform();
    }

    public final boolean isSupported() {
        // The provider is queried on every call. With FallbackProviderFactory the list is empty
        // and the result is false.
        return Arrays.asList(WebViewProviderHolder.providerFactory.getFeatures()).contains(internalName);
    }

    public boolean isEnabledForWebView() {
        return isAvailable() || isSupported();
    }
}
