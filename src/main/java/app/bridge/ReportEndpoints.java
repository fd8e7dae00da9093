/*
 * Builds the report endpoint from the catalogue's default base URL: https, that URL's host and the
 * path /api/report. It returns null when there is no base URL or the URL does not parse.
 */
package app.bridge;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.List;

public abstract class ReportEndpoints {
    public static final List allowedKeys = Arrays.asList("kind", "message", "file", "line", "column", "view", "lang", "app", "shell", "platform", "android");

    public static String reportUrl() {
        final String baseUrl = CatalogueStore.defaultBaseUrl();
        if (baseUrl == null) return null;
        try {
            final String host = new URI(baseUrl).getHost();
            return "https://" + host + "/api/report";
        } catch (URISyntaxException e) {
            return null;
        }
    }
}
