/*
 * Holds the context that opens bundled assets and maps a file path to the MIME type a WebView
 * response needs.
 */
package app.callback;

import android.content.Context;

import java.util.Locale;

/**
 * Reads bundled assets for a route; the context opens them.
 */
public final class AssetReader {
    public final Context context;

    public AssetReader(Context context) {
        this.context = context;
    }

    public static String mimeTypeOf(String path) {
        // Lowercasing with the root locale keeps the match the same in every device language; for
        // example, "LOGO.PNG" becomes "logo.png".
        String name = path.toLowerCase(Locale.ROOT);
        // With no dot, lastIndexOf gives -1 and the whole name is taken as the extension, which
        // then falls to the default. "a/b.min.js" yields "js".
        String extension = name.substring(name.lastIndexOf('.') + 1);
        switch (extension) {
            case "html": case "htm": return "text/html";
            case "css": return "text/css";
            case "js": case "mjs": return "text/javascript";
            case "json": return "application/json";
            case "svg": case "svgz": return "image/svg+xml";
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            case "webp": return "image/webp";
            case "gif": return "image/gif";
            case "ico": return "image/x-icon";
            case "woff2": return "font/woff2";
            case "txt": return "text/plain";
            // Any unknown extension is served as opaque binary.
            default: return "application/octet-stream";
        }
    }
}
