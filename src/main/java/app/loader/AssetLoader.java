/*
 * Holds an untyped list of routes in the order they are tried.
 */
package app.loader;

import java.util.List;

/**
 * The asset routes the WebViewClient tries in order.
 */
public final class AssetLoader {
    public final List entries;

    public AssetLoader(List entries) {
        this.entries = entries;
    }
}
