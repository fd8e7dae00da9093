/*
 * Handles the WebView's camera permission requests and file-chooser requests by routing them
 * through MainActivity. Pending state lives on the activity, in permissionRequest,
 * filePathCallback and awaitingCamera, and the activity finishes each request when a permission or
 * activity result arrives. Only one request of each kind is kept pending; a newer one first
 * finishes the older.
 */
package app.bridge;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import com.selnenor.treetell.preview.MainActivity;

import java.util.Arrays;
import java.util.Locale;

public final class WebChromeController extends WebChromeClient {
	public final MainActivity activity;

	public WebChromeController(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onPermissionRequest(PermissionRequest request) {
		String origin = request.getOrigin().toString().replaceAll("/$", "");
		// Requests from any other origin, or requests that do not ask for video capture, are
		// denied outright.
		boolean trusted = "https://appassets.androidplatform.net".equals(origin)
			&& Arrays.asList(request.getResources()).contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
		if (!trusted) {
			request.deny();
		} else if (activity.checkSelfPermission(Manifest.permission.CAMERA)
			== PackageManager.PERMISSION_GRANTED) {
			// Only video capture is granted, even if the page asked for more resources.
			request.grant(new String[] {PermissionRequest.RESOURCE_VIDEO_CAPTURE});
		} else {
			// The older pending request is denied so it is not left hanging when it is replaced.
			if (activity.permissionRequest != null) activity.permissionRequest.deny();
			activity.permissionRequest = request;
			activity.requestPermissions(new String[] {Manifest.permission.CAMERA}, MainActivity.REQUEST_CAMERA);
		}
	}

	@Override
	public void onPermissionRequestCanceled(PermissionRequest request) {
		if (activity.permissionRequest == request) activity.permissionRequest = null;
	}

	@Override
	public boolean onShowFileChooser(
		WebView webView,
		ValueCallback<Uri[]> callback,
		FileChooserParams params
	) {
		// The previous callback is completed with null, because WebView expects every chooser
		// callback to receive a value.
		if (activity.filePathCallback != null) activity.filePathCallback.onReceiveValue(null);
		activity.filePathCallback = callback;
		if (params.isCaptureEnabled()) {
			if (activity.checkSelfPermission(Manifest.permission.CAMERA)
				== PackageManager.PERMISSION_GRANTED) {
				activity.launchCamera();
			} else {
				// The camera request shares REQUEST_CAMERA with the WebRTC path. This flag marks
				// that the grant belongs to a capture chooser.
				activity.awaitingCamera = true;
				activity.requestPermissions(
					new String[] {Manifest.permission.CAMERA}, MainActivity.REQUEST_CAMERA
				);
			}
			return true;
		}

		String[] types = params.getAcceptTypes();
		// An accept type of "application/json" switches to the plain document picker for any type.
		// Everything else gets an image-only gallery chooser.
		boolean requestsDesktopFolder = Arrays.asList(types).contains("application/json");
		String mimeType = requestsDesktopFolder ? "*/*" : "image/*";
		Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT)
			.addCategory(Intent.CATEGORY_OPENABLE)
			.setType(mimeType)
			.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
			.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
		if (!requestsDesktopFolder) {
			// Gallery chooser, with the document picker offered as an extra option.
			Intent gallery = new Intent(Intent.ACTION_PICK)
				.setDataAndType(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					"image/*"
				)
				.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			String language = Locale.getDefault().getLanguage();
			// The chooser title follows the device language, falling back to English.
			String title = "th".equals(language) ? "เลือกรูปภาพ"
				: "zh".equals(language) ? "选择照片"
				: "ar".equals(language) ? "اختر صورة"
				: "Choose a photo";
			Intent chooser = Intent.createChooser(gallery, title);
			chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] {picker});
			picker = chooser;
		}
		try {
			activity.startActivityForResult(picker, MainActivity.REQUEST_FILE);
		} catch (ActivityNotFoundException missing) {
			try {
				Intent legacy = new Intent(Intent.ACTION_GET_CONTENT)
					.addCategory(Intent.CATEGORY_OPENABLE)
					.setType(mimeType)
					.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				activity.startActivityForResult(legacy, MainActivity.REQUEST_FILE);
			} catch (Exception failed) {
				// Delivering null clears the pending callback, so the page can open the chooser
				// again.
				activity.deliverFileChooserResult(null);
				Toast.makeText(
					activity,
					"No photo picker is available. Try opening your gallery first.",
					Toast.LENGTH_LONG
				).show();
			}
		} catch (Exception failed) {
			activity.deliverFileChooserResult(null);
			Toast.makeText(
				activity,
				"Could not open photos. Please try again.",
				Toast.LENGTH_LONG
			).show();
		}
		return true;
	}
}
