package org.chromium.support_lib_glue;

import android.webkit.WebView;

import java.lang.reflect.InvocationHandler;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for the WebView glue of the WebView APK (the host, not rebuilt): it lists the features
 * the bridge needs, answers the statics, and gives each WebView a provider whose
 * addWebMessageListener records the listener's name, origin rules and handler. It runs no page.
 */
public final class SupportLibReflectionUtil {
    /**
     * For each WebView, its listeners by name: the allowed origin rules and the listener handler.
     */
    public static final Map<WebView, Map<String, Object[]>> listeners = new WeakHashMap<>();

    public static InvocationHandler createWebViewProviderFactory() {
        return (factory, method, args) -> {
            switch (method.getName()) {
                case "getSupportedFeatures":
                    return new String[] {"WEB_MESSAGE_LISTENER", "WEB_MESSAGE_ARRAY_BUFFER", "MULTI_PROCESS_QUERY"};
                case "getStatics":
                    // Every statics call except isMultiProcessEnabled answers null, unlike the
                    // WebView glue.
                    return (InvocationHandler) (statics, call, values) -> "isMultiProcessEnabled".equals(call.getName()) ? Boolean.FALSE : null;
                case "createWebView":
                    WebView view = (WebView) args[0];
                    return (InvocationHandler) (provider, call, values) -> {
                        // Only addWebMessageListener is served; other provider calls throw, where
                        // the WebView glue implements the whole provider.
                        if (!"addWebMessageListener".equals(call.getName())) throw new UnsupportedOperationException(call.getName());
                        synchronized (listeners) {
                            listeners.computeIfAbsent(view, key -> new LinkedHashMap<>()).put((String) values[0], new Object[] {values[1], values[2]});
                        }
                        return null;
                    };
                default:
                    throw new UnsupportedOperationException(method.getName());
            }
        };
    }
}
