/*
 * Hosts one full-screen WebView that loads a bundled web page from a local assets origin and
 * connects it to native features. onCreate restores account data, reads a name index, prepares the
 * catalogue and shell update stores, may wait briefly for an update check, then promotes or
 * reloads a shell revision before it loads the start page. Media requests go through
 * loadMediaResponse, which checks every file against a SHA-256 hash, and share results return to
 * the page through a ReplyChannel on the UI thread. The camera and file chooser flows share
 * filePathCallback, cameraUri and awaitingCamera across the permission and activity-result
 * callbacks, and a back press asks the page before acting.
 */
package com.selnenor.treetell.preview;

import app.loader.AssetLoader;

import app.web.AssetRoute;

import app.callback.WebMessageHandler;

import app.bridge.AccountStore;
import app.bridge.AppUpdater;
import app.bridge.AssetWebViewClient;
import app.bridge.BackCallbackUnregisterTask;
import app.bridge.BackInvokedAdapter;
import app.bridge.CatalogueStore;
import app.bridge.ContentUriFilter;
import app.bridge.EmptyBridgeListener;
import app.bridge.IdentificationService;
import app.bridge.MessageTask;
import app.bridge.ReplyPoster;
import app.bridge.ActivityHolder;
import app.bridge.ShellTask;
import app.bridge.TaskBackCallback;
import app.bridge.WebChromeController;

import app.callback.ReplyChannel;
import app.callback.WebViewFeatures;
import app.callback.WebViewProviderHolder;

import app.media.PhotoCodec;

import app.signin.ScanClient;

import app.util.CommonUtils;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import androidx.core.content.FileProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;
import org.json.JSONObject;

public class MainActivity extends Activity {
	public static final int DEFAULT_MODE = 0;
	private static final String ORIGIN = "https://appassets.androidplatform.net";
	private static final String START_URL = ORIGIN + "/assets/index.html";
	public static final int REQUEST_CAMERA = 21;
	public static final int REQUEST_FILE = 20;
	private static final int REQUEST_CAPTURE = 22;
	/**
	 * Upper bound on how long onCreate blocks for the startup update check; after that the start
	 * page loads even if the check is still running.
	 */
	private static final int CACHE_WAIT_MILLIS = 1500;
	/**
	 * Two threads and a queue of two: with two tasks running and two queued, a fifth submit throws
	 * RejectedExecutionException under the default abort policy.
	 */
	public final ThreadPoolExecutor workerPool = new ThreadPoolExecutor(2, 2, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(2));
	/**
	 * Runs tasks one at a time in submission order, so the update check submitted in onCreate
	 * finishes before the task queued at the end of onCreate starts.
	 */
	public final ExecutorService singleExecutor = Executors.newSingleThreadExecutor();
	public WebView webView;
	/**
	 * Held between the page's capture request and the runtime permission result, then granted or
	 * denied in onRequestPermissionsResult.
	 */
	public PermissionRequest permissionRequest;
	/**
	 * The page's pending file chooser callback; each path that ends the chooser calls it at most
	 * once and then sets it to null.
	 */
	public ValueCallback<Uri[]> filePathCallback;
	public Uri cameraUri;
	/**
	 * True while a camera permission request made for the file chooser is outstanding.
	 */
	public boolean awaitingCamera;
	public BackCallbackUnregisterTask backCallback;
	/**
	 * Set by handleBack; while it is true, further back presses are ignored.
	 */
	public boolean backPending = false;
	/**
	 * Holds a deep-link list URL until openPendingList can deliver it, which needs listReady and a
	 * WebView.
	 */
	public String pendingListUrl = null;
	public boolean listReady = false;
	public CatalogueStore catalogueStore;
	public AccountStore accountStore;
	public AppUpdater appUpdater;
	public IdentificationService identificationService;
	public PhotoCodec photoCodec;
	@Override public final void onCreate(Bundle state) {
		super.onCreate(state);
		photoCodec = new PhotoCodec(this);
		// Read before the WebView exists, so the URL waits in pendingListUrl for the page to
		// become ready.
		pendingListUrl = listUrlFromIntent(getIntent());
		try {
			// If the saved store cannot be opened, accountStore stays null and only a warning is
			// logged.
			accountstore.AccountStore saved = new accountstore.AccountStore(this);
			accountStore = new AccountStore(saved);
			synchronized (accountStore) { accountStore.googleLinked = true; }
		}
		catch (Exception e) { Log.w("TreeTellAccount", "error=storage_unavailable"); }
		JSONObject names = new JSONObject();
		// Reads the whole asset in 8 KB chunks; on any failure names stays an empty JSONObject.
		try (InputStream input = getAssets().open("scan-name-index.json")) {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] data = new byte[8192];
			int read;
			while ((read = input.read(data)) != -1) buffer.write(data, 0, read);
			names = new JSONObject(new String(buffer.toByteArray(), StandardCharsets.UTF_8));
		}
		catch (Exception e) { Log.w("TreeTellScan", "error=catalogue_index_unavailable"); }
		File storage = getFilesDir();
		catalogueStore = new CatalogueStore(new File(storage, "live-catalogue"), new WebMessageHandler(8));
		appUpdater = new AppUpdater(new File(getFilesDir(), "live-shell"), new WebMessageHandler(8));
		// The check is only started when both a base URL and a key are configured.
		if (appUpdater.baseUrl != null && appUpdater.key != null) {
			Future<?> startup = singleExecutor.submit(new ShellTask(this, ShellTask.UPDATE_CHECK));
			// A timeout or failure is ignored: the task may keep running on singleExecutor while
			// startup goes on.
			try { startup.get(CACHE_WAIT_MILLIS, TimeUnit.MILLISECONDS); } catch (Exception ignored) {}
		}
		// Starts a pending shell revision on trial, or reloads the active one.
		AppUpdater runningShellCache = appUpdater;
		synchronized (runningShellCache) {
			try {
				// A revision still marked as on trial at startup is rolled back before any pending
				// revision is considered.
				if (runningShellCache.trial) runningShellCache.rollback();
				String pending = runningShellCache.pendingRevision;
				// A revision listed in badRevisions is never promoted again; its pending entry
				// is dropped in the else branch.
				if (pending != null && !runningShellCache.badRevisions.contains(pending)) {
					// Assets are loaded before any state field changes, so a failed load reaches
					// the catch block with the revisions untouched.
					HashMap files = runningShellCache.loadAssets(runningShellCache.pendingRevision);
					// Example: active "r1" and pending "r2" end as previous "r1", active "r2",
					// pending null, trial true.
					runningShellCache.previousRevision = runningShellCache.activeRevision;
					runningShellCache.activeRevision = runningShellCache.pendingRevision;
					runningShellCache.pendingRevision = null;
					runningShellCache.trial = true;
					runningShellCache.assets = files;
					runningShellCache.saveState();
				} else {
					runningShellCache.pendingRevision = null;
					String active = runningShellCache.activeRevision;
					// With no active revision the shell serves an empty asset map.
					runningShellCache.assets = active != null ? runningShellCache.loadAssets(active) : Collections.emptyMap();
				}
			} catch (Exception e) {
				// Any failure leaves an empty asset map, no active revision and no trial; the save
				// is attempted, but its own failure is ignored.
				runningShellCache.assets = Collections.emptyMap();
				runningShellCache.activeRevision = null;
				runningShellCache.trial = false;
				try { runningShellCache.saveState(); } catch (Exception ignored) {}
			}
		}
		CatalogueStore runningCatalogue = catalogueStore; JSONObject cachedNames;
		// The name index kept by the catalogue store takes precedence over the bundled one read
		// above.
		synchronized (runningCatalogue) { JSONObject index = runningCatalogue.nameIndex; cachedNames = index != null ? index : names; }
		identificationService = new IdentificationService(new PhotoCodec(13), new PhotoCodec(12), new EmptyBridgeListener(), cachedNames, new ScanClient(9));
		FrameLayout layout = new FrameLayout(this); layout.setBackgroundColor(0xfffbfbf8);
		webView = new WebView(this); layout.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)); setContentView(layout);
		EmptyBridgeListener insetsListener = new EmptyBridgeListener();
		layout.setOnApplyWindowInsetsListener(insetsListener); layout.requestApplyInsets();
		// JavaScript and DOM storage are enabled for the page.
		WebSettings settings = webView.getSettings(); settings.setJavaScriptEnabled(true); settings.setDomStorageEnabled(true);
		// Direct file access is off and content URIs are allowed; mixed content is never loaded.
		settings.setAllowFileAccess(false); settings.setAllowContentAccess(true); settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
		// The single route hands asset requests to a handler built from this activity.
		List<AssetRoute> routes = new ArrayList<>();
		routes.add(new AssetRoute(new WebMessageHandler(this)));
		AssetLoader assetLoader = new AssetLoader(routes);
		// Without this feature the page gets no native message bridge, and only a warning is
		// logged.
		if (CommonUtils.isFeatureEnabled("WEB_MESSAGE_LISTENER")) {
			WebView view = webView;
			Set<String> origins = Collections.singleton(ORIGIN);
			ActivityHolder listener = new ActivityHolder(this);
			// Throws if the feature flag is on but the installed WebView cannot register message
			// listeners.
			if (!WebViewFeatures.messageListener.isSupported()) throw new UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK");
			WebViewProviderBoundaryInterface provider = WebViewProviderHolder.providerFactory.createWebView(view);
			String[] allowedOrigins = origins.toArray(new String[0]);
			// The listener is named TreeTellScanner and accepts messages only from ORIGIN.
			provider.addWebMessageListener("TreeTellScanner", allowedOrigins, new WebMessageHandler(new WebMessageHandler(0, listener)));
		}
		else Log.w("TreeTellScan", "error=android_bridge_unavailable");
		webView.setWebViewClient(new AssetWebViewClient(this, assetLoader)); webView.setWebChromeClient(new WebChromeController(this));
		// On API 33 and later the back gesture goes through OnBackInvokedDispatcher; backCallback
		// is kept so onDestroy can run it.
		if (Build.VERSION.SDK_INT >= 33) {
			final ShellTask backAction = new ShellTask(this, ShellTask.BACK);
			final BackInvokedAdapter adapter = new BackInvokedAdapter(backAction);
			getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, adapter);
			backCallback = new BackCallbackUnregisterTask(this, adapter);
		}
		webView.loadUrl(START_URL);
		// Reads the trial flag under the updater's lock because other tasks may change it.
		boolean rollbackProtected = false; synchronized (appUpdater) { rollbackProtected = appUpdater.trial; }
		// A trial revision gets a health task posted to the WebView's queue 12,000 ms after
		// loading starts.
		if (rollbackProtected) webView.postDelayed(new ShellTask(this, ShellTask.TRIAL_HEALTH), 12_000L);
		singleExecutor.execute(new ShellTask(this, 5));
	}
	/**
	 * Only a valid list URL replaces the pending one; openPendingList does nothing until the page
	 * is ready.
	 */
	@Override public final void onNewIntent(Intent intent) { super.onNewIntent(intent); String listUrl = listUrlFromIntent(intent); if (listUrl != null) { pendingListUrl = listUrl; openPendingList(); } }
	public static String listUrlFromIntent(Intent intent) {
		if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction()) || intent.getData() == null) return null;
		Uri uri = intent.getData(); String url = uri.toString();
		// Accepts only https URLs on the expected host whose path starts with /list and whose full
		// text is at most 4000 characters; a 4001-character URL yields null.
		return "https".equals(uri.getScheme()) && "app.plantguide.example".equals(uri.getHost()) && uri.getPath() != null && uri.getPath().startsWith("/list") && url.length() <= 4000 ? url : null;
	}
	/**
	 * Splits the token into three dot-separated parts, decodes the middle part as unpadded
	 * URL-safe Base64 JSON, requires the aud claim to match, and returns sub; getString throws if
	 * sub is absent.
	 */
	public static String subjectFromToken(String idToken) throws Exception {
		String[] parts = idToken.split("\\."); if (parts.length != 3) throw new Exception();
		JSONObject claims = new JSONObject(new String(Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP), StandardCharsets.UTF_8));
		if (!"YOUR_WEB_CLIENT_ID.apps.googleusercontent.com".equals(claims.optString("aud"))) throw new Exception();
		return claims.getString("sub");
	}
	/**
	 * Clears pendingListUrl before evaluating, so each URL is delivered once; JSONObject.quote
	 * turns it into a JavaScript string literal.
	 */
	public final void openPendingList() { if (!listReady || pendingListUrl == null || webView == null) return; String url = pendingListUrl; pendingListUrl = null; webView.evaluateJavascript("window.TreeTellOpenList&&window.TreeTellOpenList(" + JSONObject.quote(url) + ")", null); }
	public final void notifyApkAvailable() {
		JSONObject apk = null; AppUpdater runningShellCache = appUpdater; if (runningShellCache != null) synchronized (runningShellCache) { apk = runningShellCache.latestApk; }
		if (apk == null || webView == null) return;
		// Keeps only digits and dots so the value can sit inside single quotes in the script;
		// "v2.1-beta" becomes "2.1".
		String version = apk.optString("versionName").replaceAll("[^0-9.]", "");
		webView.evaluateJavascript("window.dispatchEvent(new CustomEvent('treetell-apk-available',{detail:{versionName:'" + version + "'}}))", null);
	}
	public final void openApkUpdate() {
		JSONObject apk = null; AppUpdater runningShellCache = appUpdater; if (runningShellCache != null) synchronized (runningShellCache) { apk = runningShellCache.latestApk; }
		if (apk == null) return;
		// If no activity can open the URL, or the url field is missing, a toast shows the URL
		// instead.
		try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(apk.getString("url")))); }
		catch (Exception e) { Toast.makeText(this, "Open " + apk.optString("url") + " in your browser.", Toast.LENGTH_LONG).show(); }
	}
	public final WebResourceResponse loadMediaResponse(String name) {
		// A name with no known hash returns null at once.
		if (name == null) return null; String expected = catalogueStore.getMediaHash(name); if (expected == null) return null;
		byte[] bytes = null;
		// The bundled copy is read up to 4 MiB and is used only if its SHA-256 matches the
		// expected hash.
		try (InputStream input = getAssets().open("media/" + name)) { bytes = CatalogueStore.readLimited(input, 4 * 1024 * 1024); if (!expected.equals(CatalogueStore.sha256Hex(bytes))) bytes = null; }
		catch (Exception ignored) {}
		// Falls back to the stored copy, then downloads and verifies the file.
		if (bytes == null) {
			CatalogueStore store = catalogueStore; String baseUrl = store.baseUrl; byte[] cached = null;
			// The network fallback is used only with a configured base URL and a name of 64
			// lowercase hex digits plus ".webp".
			if (baseUrl != null && name.matches("[0-9a-f]{64}\\.webp")) {
				String hash = store.getMediaHash(name);
				if (hash != null) {
					File file = new File(new File(store.dir, "media"), name);
					try {
						// A stored copy with a wrong hash is deleted so the next request downloads
						// it again.
						if (file.isFile()) { byte[] stored = CatalogueStore.readFileLimited(file, 4 * 1024 * 1024); if (hash.equals(CatalogueStore.sha256Hex(stored))) cached = stored; else file.delete(); }
					} catch (IOException ignored) {}
					if (cached == null) {
						try {
							byte[] downloaded = store.http.fetchBytes(4 * 1024 * 1024, baseUrl + "media/" + name);
							if (hash.equals(CatalogueStore.sha256Hex(downloaded))) {
								File parent = file.getParentFile();
								// The download is served even if the media folder cannot be
								// created; if writing throws IOException, cached stays null and
								// nothing is served.
								if (parent.isDirectory() || parent.mkdirs()) CatalogueStore.writeAtomic(file, downloaded);
								cached = downloaded;
							}
						} catch (IOException ignored) {}
					}
				}
			}
			bytes = cached;
		}
		// A missing file yields a 404 with an empty body that is not stored. Found files may be
		// cached for 31,536,000 seconds (365 days), since the name is bound to the hash.
		WebResourceResponse response = new WebResourceResponse("image/webp", null, bytes == null ? 404 : 200, bytes == null ? "Not found" : "OK", Collections.singletonMap("Cache-Control", bytes == null ? "no-store" : "max-age=31536000"), new ByteArrayInputStream(bytes == null ? new byte[0] : bytes));
		return response;
	}
	/**
	 * Replies are posted on the UI thread, so worker threads can call this.
	 */
	public final void postJsonResult(ReplyChannel port, int id, int status, String body) { runOnUiThread(new ReplyPoster(this, id, status, body, port)); }
	/**
	 * Decodes Base64 file data, validates it, writes it to a fresh cache folder and opens a share
	 * chooser through a FileProvider URI; when useRequestedMime is false the type is always
	 * application/pdf.
	 */
	public final void shareFile(ReplyChannel port, int id, String request, boolean useRequestedMime) {
		try {
			JSONObject json = new JSONObject(request); String data = json.getString("data");
			// Caps the encoded text at 14 × 1024 × 1024 = 14,680,064 characters before decoding.
			if (data.length() > 14 * 1024 * 1024) throw new Exception();
			byte[] bytes = Base64.decode(data, Base64.DEFAULT); String mime = useRequestedMime ? json.optString("mime", "") : "application/pdf";
			CommonUtils.validateFileData(mime, bytes); String fileName = CommonUtils.buildFileName(json.optString("filename", "TreeTell-reference"), mime);
			File root = new File(getCacheDir(), "catalogue-exports"); if ((!root.exists() && !root.mkdirs())) throw new Exception();
			// Removes export folders older than 86,400,000 ms (24 hours), deleting their files
			// first because a folder must be empty before it can be deleted.
			File[] old = root.listFiles(); if (old != null) for (File child : old) if (System.currentTimeMillis() - child.lastModified() > 86_400_000L) { File[] leftovers = child.listFiles(); if (leftovers != null) for (File leftover : leftovers) leftover.delete(); child.delete(); }
			// A random folder per export lets two exports share a file name without overwriting
			// each other.
			File directory = new File(root, UUID.randomUUID().toString()); if (!directory.mkdirs()) throw new Exception();
			File output = new File(directory, fileName); try (FileOutputStream stream = new FileOutputStream(output)) { stream.write(bytes); }
			Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".photos", output);
			// Titles are cut to 120 characters and chooser titles to 80.
			String title = json.optString("title", "TreeTell"); if (title.length() > 120) title = title.substring(0, 120);
			String chooserTitle = json.optString("chooserTitle", "Share TreeTell file"); if (chooserTitle.length() > 80) chooserTitle = chooserTitle.substring(0, 80);
			Intent intent = new Intent(Intent.ACTION_SEND).setType(mime).putExtra(Intent.EXTRA_STREAM, uri).putExtra(Intent.EXTRA_TITLE, title).putExtra(Intent.EXTRA_SUBJECT, title).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			String text = json.optString("text", "");
			// Text is attached only if it is non-empty, at most 4000 characters, and contains the
			// site link prefix.
			if (!text.isEmpty() && text.length() <= 4000 && text.contains("https://app.plantguide.example/")) intent.putExtra(Intent.EXTRA_TEXT, text);
			// The clip data carries the URI so the read grant flag reaches the receiving app.
			intent.setClipData(ClipData.newRawUri("TreeTell reference", uri));
			runOnUiThread(new MessageTask(this, intent, chooserTitle, port, id, 0));
		} catch (Exception e) { postJsonResult(port, id, 400, "{\"error\":\"invalid_file\"}"); }
	}
	public final void shareText(ReplyChannel port, int id, String request) {
		try {
			// Text must be 1 to 20,000 characters long.
			JSONObject json = new JSONObject(request); String text = json.getString("text"); if (text.isEmpty() || text.length() > 20_000) throw new Exception();
			String chooserTitle = json.optString("chooserTitle", "Share"); if (chooserTitle.length() > 80) chooserTitle = chooserTitle.substring(0, 80);
			Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
			// Unlike the chooser title, an over-long subject is dropped, not cut short.
			String title = json.optString("title", ""); if (!title.isEmpty() && title.length() <= 120) intent.putExtra(Intent.EXTRA_SUBJECT, title);
			runOnUiThread(new MessageTask(this, intent, chooserTitle, port, id, 1));
		} catch (Exception e) { postJsonResult(port, id, 400, "{\"error\":\"invalid_request\"}"); }
	}
	@Override public final void onBackPressed() { handleBack(); }
	/**
	 * Asks the page's back handler first; the boolean it returns goes to TaskBackCallback.
	 */
	public final void handleBack() {
		if (backPending || isFinishing() || isDestroyed()) return;
		// Without a WebView the task moves to the background; otherwise backPending blocks repeat
		// presses until the script call is handled.
		WebView view = webView; if (view == null) { moveTaskToBack(true); return; } backPending = true;
		view.evaluateJavascript("(function(){try{return !!(window.TreeTellApp&&window.TreeTellApp.back());}catch(e){return false;}})()", new TaskBackCallback(this));
	}
	@Override public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
		// Only the camera request code is handled here.
		super.onRequestPermissionsResult(requestCode, permissions, results); if (requestCode != REQUEST_CAMERA) return;
		boolean granted = results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED;
		// Only video capture is granted, and the request is cleared whether it was granted or
		// denied.
		if (permissionRequest != null) { if (granted) permissionRequest.grant(new String[] { PermissionRequest.RESOURCE_VIDEO_CAPTURE }); else permissionRequest.deny(); permissionRequest = null; }
		// A camera launch waiting on this permission either proceeds or ends the chooser with
		// null.
		if (awaitingCamera) { awaitingCamera = false; if (granted) launchCamera(); else if (filePathCallback != null) { filePathCallback.onReceiveValue(null); filePathCallback = null; } }
	}
	public final void launchCamera() {
		try {
			File directory = new File(getCacheDir(), "captures"); directory.mkdirs();
			// Captures older than 24 hours are removed before a new temporary file is made.
			File[] old = directory.listFiles(); if (old != null) for (File file : old) if (System.currentTimeMillis() - file.lastModified() > 86_400_000L) file.delete();
			// cameraUri is kept for onActivityResult, because the capture result itself carries no
			// URI.
			File image = File.createTempFile("tree-", ".jpg", directory); cameraUri = FileProvider.getUriForFile(this, getPackageName() + ".photos", image);
			Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, cameraUri); capture.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION); capture.setClipData(ClipData.newRawUri("Tree photo", cameraUri));
			// The result comes back to onActivityResult under REQUEST_CAPTURE.
			startActivityForResult(capture, REQUEST_CAPTURE);
		} catch (Exception e) { cameraUri = null; if (filePathCallback != null) { filePathCallback.onReceiveValue(null); filePathCallback = null; } }
	}
	@Override public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CAPTURE && filePathCallback != null) {
			// A cancelled capture or a missing URI gives the chooser null.
			Uri[] results = resultCode == RESULT_OK && cameraUri != null ? new Uri[] { cameraUri } : null;
			deliverFileChooserResult(results); cameraUri = null; return;
		}
		if (requestCode != REQUEST_FILE || filePathCallback == null) return;
		// parseResult failures are ignored; clip data and intent data are still checked.
		Uri[] results = null; try { results = WebChromeClient.FileChooserParams.parseResult(resultCode, data); } catch (Exception ignored) {}
		ArrayList<Uri> clipped = new ArrayList<>(); if (data != null && data.getClipData() != null) for (int i = 0; i < data.getClipData().getItemCount(); i++) clipped.add(data.getClipData().getItemAt(i).getUri());
		// On a cancelled result, result stays null and the chooser receives null.
		boolean accepted = resultCode == RESULT_OK;
		List<Uri> parsed = results == null ? null : Arrays.asList(results);
		Uri direct = data == null ? null : data.getData();
		ContentUriFilter filter = new ContentUriFilter();
		// Takes the first accepted URI from the parsed results, then the intent data, then the clip data.
		Uri result = null;
		if (accepted) {
			if (parsed != null) for (Uri candidate : parsed) if (candidate != null && filter.test(candidate)) { result = candidate; break; }
			if (result == null && direct != null && filter.test(direct)) result = direct;
			if (result == null) for (Uri candidate : clipped) if (candidate != null && filter.test(candidate)) { result = candidate; break; }
		}
		// At most one URI is returned, even when several were picked.
		deliverFileChooserResult(result != null ? new Uri[] { result } : null);
	}
	/**
	 * Clears the callback before calling it, so a call made from inside it sees null and cannot
	 * deliver twice.
	 */
	public final void deliverFileChooserResult(Uri[] results) { ValueCallback<Uri[]> callback = filePathCallback; filePathCallback = null; awaitingCamera = false; if (callback != null) callback.onReceiveValue(results); }
	@Override public final void onDestroy() {
		// Stops queued tasks, runs the back callback task, and denies any open permission request
		// before the WebView is destroyed.
		singleExecutor.shutdownNow(); if (backCallback != null) backCallback.run(); if (permissionRequest != null) permissionRequest.deny();
		// Ends an open file chooser with null so the page is not left waiting.
		if (filePathCallback != null) filePathCallback.onReceiveValue(null); workerPool.shutdownNow(); webView.destroy(); super.onDestroy();
	}
}
