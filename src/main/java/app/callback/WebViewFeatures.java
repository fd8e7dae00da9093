/*
 * Declares the WebView features the bridge checks. Touching any field loads the class and
 * registers all of them in Feature.REGISTERED.
 */
package app.callback;

/**
 * The WebView features the bridge asks for. Loading this class registers them.
 */
public final class WebViewFeatures {
    public static final Feature messageListener = new Feature("WEB_MESSAGE_LISTENER", "WEB_MESSAGE_LISTENER");
    public static final Feature arrayBufferPayload = new Feature("WEB_MESSAGE_ARRAY_BUFFER", "WEB_MESSAGE_ARRAY_BUFFER");
    /**
     * The public and internal names differ here, so the support check looks for
     * MULTI_PROCESS_QUERY.
     */
    public static final Feature multiProcessSupport = new Feature("MULTI_PROCESS", "MULTI_PROCESS_QUERY");
    public static final Feature algorithmicDarkening = new AlgorithmicDarkeningFeature();
}
