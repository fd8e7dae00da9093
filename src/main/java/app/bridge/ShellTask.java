/*
 * A Runnable whose kind selects one step of the update flow: checks for the app shell and the
 * catalogue, or the UI-thread follow-ups to them. The default branch calls
 * AppUpdater.checkForUpdate and then CatalogueStore.update, and posts PROMPT_UPGRADE and
 * NOTIFY_CATALOGUE_UPDATED back through runOnUiThread. TRIAL_HEALTH rolls back a shell revision
 * still marked as on trial.
 */
package app.bridge;

import android.util.Log;
import android.webkit.WebView;

import com.selnenor.treetell.preview.MainActivity;

import org.json.JSONObject;

// Update checks run off the UI thread and the UI-thread follow-ups they post.
public final class ShellTask implements Runnable {
    // Any other kind runs the full app and catalogue update check.
    public static final int UPDATE_CHECK = 0;
    /**
     * Asks the activity to offer an APK upgrade.
     */
    public static final int PROMPT_UPGRADE = 1;
    public static final int NOTIFY_CATALOGUE_UPDATED = 2;
    public static final int BACK = 3;
    /**
     * Rolls back the staged shell if it is still on trial when this runs.
     */
    public static final int TRIAL_HEALTH = 4;

    public final int kind;
    public final MainActivity activity;

    public ShellTask(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (kind) {
            case UPDATE_CHECK:
                try {
                    // Runs only the shell check; failures are logged by exception class name
                    // alone.
                    activity.appUpdater.checkForUpdate();
                } catch (Exception e) {
                    Log.w("TreeTellShell", "error=quick_unavailable type=".concat(e.getClass().getSimpleName()));
                }
                break;
            case PROMPT_UPGRADE:
                activity.notifyApkAvailable();
                break;
            case NOTIFY_CATALOGUE_UPDATED: {
                WebView webView = activity.webView;
                if (webView != null) {
                    // Tells the page that new catalogue data is available; skipped when no WebView
                    // exists yet.
                    webView.evaluateJavascript("window.dispatchEvent(new Event('treetell-catalogue-updated'))", null);
                }
                break;
            }
            case BACK:
                activity.handleBack();
                break;
            case TRIAL_HEALTH: {
                AppUpdater updater = activity.appUpdater;
                boolean trial;
                // Reads trial under the updater's lock, the same lock checkForUpdate and rollback
                // use.
                synchronized (updater) {
                    trial = updater.trial;
                }
                // Skipped while the activity is finishing; the reload makes the page pick up the
                // assets restored by rollback.
                if (trial && !activity.isFinishing()) {
                    Log.w("TreeTellShell", "result=rolled_back");
                    activity.appUpdater.rollback();
                    activity.webView.reload();
                }
                break;
            }
            default: {
                CatalogueStore store = activity.catalogueStore;
                // Nothing runs when there is no store or no base URL, the same URL AppUpdater
                // derives its own from.
                if (store != null && store.baseUrl != null) {
                    try {
                        activity.appUpdater.checkForUpdate();
                        // Posted after any check that does not throw, whether or not it set
                        // latestApk.
                        activity.runOnUiThread(new ShellTask(activity, PROMPT_UPGRADE));
                    } catch (Exception e) {
                        Log.w("TreeTellShell", "error=update_unavailable type=".concat(e.getClass().getSimpleName()));
                    }
                    // Runs in its own try, so a failed shell check does not stop the catalogue
                    // update.
                    try {
                        if ("updated".equals(activity.catalogueStore.update())) {
                            IdentificationService lookup = activity.identificationService;
                            CatalogueStore current = activity.catalogueStore;
                            JSONObject index;
                            // Reads nameIndex under the store's lock, matching the swap in update.
                            synchronized (current) {
                                index = current.nameIndex;
                            }
                            // Only a non-empty index replaces the lookup service's current one.
                            if (index != null && index.length() > 0) {
                                lookup.treeCodeIndex = index;
                            }
                            activity.runOnUiThread(new ShellTask(activity, NOTIFY_CATALOGUE_UPDATED));
                        }
                    } catch (Exception e) {
                        Log.w("TreeTellCatalogue", "error=update_unavailable type=".concat(e.getClass().getSimpleName()));
                    }
                }
                break;
            }
        }
    }
}
