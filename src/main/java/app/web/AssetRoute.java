/*
 * Pairs the fixed WebView asset host and its /assets/ path prefix with the handler that serves the
 * matching requests.
 */
package app.web;

import app.callback.WebMessageHandler;

/**
 * Serves https://appassets.androidplatform.net/assets/… through its handler.
 */
public final class AssetRoute {
    public final String authority = "appassets.androidplatform.net";
    public final String pathPrefix = "/assets/";
    public final WebMessageHandler handler;

    public AssetRoute(WebMessageHandler handler) {
        this.handler = handler;
    }
}
