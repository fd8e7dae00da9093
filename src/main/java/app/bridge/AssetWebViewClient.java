/*
 * Serves requests the WebView makes to the app's https asset host from local data, and answers
 * everything else with a 403. shouldInterceptRequest tries handlers in a fixed order: account
 * photos from the account store, the catalogue JSON, media files, HD media backed by a
 * size-bounded disk cache and a network fetch, shell files held by the app updater, and finally
 * the loader's asset routes. Shared stores are read inside blocks synchronized on the store
 * objects. shouldOverrideUrlLoading keeps asset-host navigation inside the WebView and hands other
 * https links to an external activity.
 */
package app.bridge;

import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selnenor.treetell.preview.MainActivity;

import app.callback.AssetReader;
import app.callback.WebMessageHandler;
import app.loader.AssetLoader;
import app.web.AssetRoute;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

public final class AssetWebViewClient extends WebViewClient {
    public final MainActivity activity;
    public final AssetLoader routes;
    public AssetWebViewClient(MainActivity activity, AssetLoader routes) { this.activity = activity; this.routes = routes; }
    @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        if ("https".equals(uri.getScheme()) && "appassets.androidplatform.net".equals(uri.getHost())) {
            // Serves the current profile's avatar, or one of up to five photos (index 0 to 4) of a
            // history entry. Photo paths must split into six parts: /api/account/photo/abc/2 gives
            // parts[4]=abc and parts[5]=2. Only the text after the first comma of the stored value
            // is Base64-decoded, or the whole value if it has no comma. Any lookup or decode
            // failure leaves photo null.
            if ("GET".equals(request.getMethod()) && (uri.getPath().startsWith("/api/account/photo/") || "/api/account/avatar".equals(uri.getPath()))) { byte[] photo = null; AccountStore store = activity.accountStore; if (store != null) synchronized(store) { try { JSONObject profile = store.profiles().getJSONObject(store.accounts.getString("current")); String value; if (uri.getPath().equals("/api/account/avatar")) { value = profile.optString("avatar"); if (!value.isEmpty()) photo = Base64.getDecoder().decode(value.substring(value.indexOf(',') + 1)); } else { String[] parts = uri.getPath().split("/"); if (parts.length == 6 && parts[4].matches("[A-Za-z0-9_-]{1,100}") && parts[5].matches("[0-4]")) { value = AccountStore.findHistoryEntry(profile, parts[4]).getJSONArray("photos").getJSONObject(Integer.parseInt(parts[5])).getString("url"); photo = Base64.getDecoder().decode(value.substring(value.indexOf(',') + 1)); } } } catch (Exception ignored) {} }
                // A missing photo gets a 404 with an empty body, and no-store keeps account images
                // out of the HTTP cache.
                return new WebResourceResponse("image/jpeg", "UTF-8", photo == null ? 404 : 200, photo == null ? "Not found" : "OK", Collections.singletonMap("Cache-Control", "no-store"), new ByteArrayInputStream(photo == null ? new byte[0] : photo)); }
            // When the catalogue store holds no bytes, the request falls through to the later
            // handlers.
            if ("GET".equals(request.getMethod()) && "/assets/catalogue.json".equals(uri.getPath())) { CatalogueStore catalogueStore = activity.catalogueStore; byte[] catalogue; synchronized (catalogueStore) { catalogue = catalogueStore.catalogueBytes; } if (catalogue != null) return new WebResourceResponse("application/json", "UTF-8", 200, "OK", Collections.singletonMap("Cache-Control", "no-store"), new ByteArrayInputStream(catalogue)); }
            // A null from loadMediaResponse lets the request fall through.
            if ("GET".equals(request.getMethod()) && uri.getPath().startsWith("/assets/media/")) { WebResourceResponse media = activity.loadMediaResponse(uri.getLastPathSegment()); if (media != null) return media; }
            if ("GET".equals(request.getMethod()) && uri.getPath().startsWith("/assets/media-hd/")) { String name = uri.getLastPathSegment();
                // HD names must be a 64-hex-digit hash plus .webp. Any other name gets the 404
                // below and never reaches later handlers.
                if (name != null && name.matches("[0-9a-f]{64}\\.webp")) {
                    // a name the catalogue does not know must at least exist as a bundled asset
                    if (activity.catalogueStore.getMediaHash(name) == null) { InputStream bundled; try { bundled = activity.getAssets().open("media/".concat(name)); } catch (Exception missing) { return new WebResourceResponse("image/webp", null, 404, "Not found", null, new ByteArrayInputStream(new byte[0])); } if (bundled != null) try { bundled.close(); } catch (Exception ignored) {} }
                    byte[] photo = null; CatalogueStore catalogue = activity.catalogueStore; String baseUrl = catalogue.baseUrl;
                    // The hd subfolder of the catalogue directory is tried first, then the
                    // catalogue's base URL. With no base URL, both steps are skipped.
                    if (baseUrl != null && name.matches("[0-9a-f]{64}\\.webp")) { File hdDir = new File(catalogue.dir, "hd"); File cached = new File(hdDir, name);
                        // Reads at most 3 MiB. A cached file that is not WebP is deleted, and a
                        // valid hit gets its modification time set to now.
                        try { if (cached.isFile()) { byte[] bytes = CatalogueStore.readFileLimited(cached, 3145728); if (CatalogueStore.isWebp(bytes)) { cached.setLastModified(System.currentTimeMillis()); photo = bytes; } else cached.delete(); } } catch (IOException ignored) {}
                        // On a miss, up to 3 MiB is fetched from baseUrl + "hd/" + name and cached
                        // only if it is WebP. Once the folder's WebP files total over 150 MiB,
                        // files are deleted in comparator order until the total is at most 112.5
                        // MiB. For example, 160 MiB of 10 MiB files loses five files and ends at
                        // 110 MiB.
                        if (photo == null) try { byte[] bytes = catalogue.http.fetchBytes(3145728, baseUrl + "hd/" + name); if (CatalogueStore.isWebp(bytes)) { if (hdDir.isDirectory() || hdDir.mkdirs()) { CatalogueStore.writeAtomic(cached, bytes);
                                    // keep the HD cache within its size limit, deleting files in comparator order
                                    File[] files = hdDir.listFiles(new WebpFileFilter()); if (files != null) { long total = 0L; for (File file : files) total += file.length(); if (total > 157286400L) { Arrays.sort(files, new SortKeyComparator(1)); for (File old : files) { if (total <= 117964800L) break; total -= old.length(); old.delete(); } } } }
                                // The fetched bytes are served even when the folder cannot be
                                // created, but not when writing the cache file throws.
                                photo = bytes; } } catch (IOException ignored) {} }
                    // Disk or network HD copies may be cached for a day (86400 s).
                    if (photo != null) return new WebResourceResponse("image/webp", null, 200, "OK", Collections.singletonMap("Cache-Control", "max-age=86400"), new ByteArrayInputStream(photo));
                    // Without an HD copy, the regular media response is tried next.
                    WebResourceResponse media = activity.loadMediaResponse(name); if (media != null) return media;
                    // The last fallback is the bundled asset of the same name, read up to 4 MiB
                    // and cacheable for an hour. Its absence gives a 404.
                    try (InputStream input = activity.getAssets().open("media/" + name)) { return new WebResourceResponse("image/webp", null, 200, "OK", Collections.singletonMap("Cache-Control", "max-age=3600"), new ByteArrayInputStream(CatalogueStore.readLimited(input, 4194304))); } catch (Exception fallback) { return new WebResourceResponse("image/webp", null, 404, "Not found", null, new ByteArrayInputStream(new byte[0])); } }
                return new WebResourceResponse("image/webp", null, 404, "Not found", null, new ByteArrayInputStream(new byte[0])); }
            // substring(8) strips the leading /assets/ so the name can be checked against
            // AppUpdater.bundledFiles. The updater's in-memory copy is served, typed as HTML for
            // .html and as CSS for anything else. A missing copy falls through to the asset
            // routes.
            if ("GET".equals(request.getMethod()) && uri.getPath().startsWith("/assets/") && AppUpdater.bundledFiles.contains(uri.getPath().substring(8))) { String file = uri.getPath().substring(8); AppUpdater shell = activity.appUpdater; byte[] bytes; synchronized (shell) { bytes = shell.assets.get(file); } if (bytes != null) return new WebResourceResponse(file.endsWith(".html") ? "text/html" : "text/css", "UTF-8", 200, "OK", Collections.singletonMap("Cache-Control", "no-store"), new ByteArrayInputStream(bytes)); }
            WebResourceResponse routed = null;
            // Only the first route whose authority and prefix match is used, and break stops the
            // loop after it, even when opening fails.
            for (AssetRoute route : (ArrayList<AssetRoute>) routes.entries) {
                String prefix = route.pathPrefix; WebMessageHandler handler;
                // plain http is never served; only https on the route's authority and path prefix matches
                if (uri.getScheme().equals("http") || !uri.getScheme().equals("http") && !uri.getScheme().equals("https") || (!uri.getAuthority().equals(route.authority) || !uri.getPath().startsWith(prefix))) handler = null; else handler = route.handler;
                if (handler == null) continue;
                // The prefix is removed once, and below, a leading slash is dropped before opening
                // unless the path is just "/".
                String path = uri.getPath().replaceFirst(prefix, "");
                // .svgz assets are gunzipped while streaming, and the MIME type comes from the
                // path. An IOException yields a response whose type and stream are null.
                try { AssetReader reader = (AssetReader) handler.target; String assetPath = path.length() > 1 && path.charAt(0) == '/' ? path.substring(1) : path; InputStream stream = ((MainActivity) reader.context).getAssets().open(assetPath, AssetManager.ACCESS_STREAMING); InputStream content = assetPath.endsWith(".svgz") ? new GZIPInputStream(stream) : stream; routed = new WebResourceResponse(AssetReader.mimeTypeOf(path), null, content); }
                catch (IOException e) { Log.e("WebViewAssetLoader", "Error opening asset path: " + path, e); routed = new WebResourceResponse(null, null, null); }
                break;
            }
            if (routed != null) return routed; }
        // Requests that are not https to the asset host, or that no handler served, end here with
        // a 403 and an empty body.
        return new WebResourceResponse("text/plain", "UTF-8", 403, "Route unavailable", null, new ByteArrayInputStream(new byte[0]));
    }
    /**
     * Returning false lets the WebView load asset-host pages itself. Other https links are offered
     * to an external activity, with start failures ignored. Every other navigation, including
     * non-https, is blocked by returning true.
     */
    @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { Uri uri = request.getUrl(); if ("https".equals(uri.getScheme()) && "appassets.androidplatform.net".equals(uri.getHost())) return false; if ("https".equals(uri.getScheme())) try { activity.startActivity(new Intent(Intent.ACTION_VIEW, uri)); } catch (Exception ignored) {} return true; }
}
