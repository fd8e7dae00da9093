/*
 * Exercises the downloaded shell on disk under the files directory's live-shell folder. A revision
 * is named by the hash of its file listing and left pending in state.json, and the next start
 * serves it on trial. A READY message from the page confirms it. A trial that sees no READY is
 * rolled back, recorded as bad and never activated again. The tests also check that an update
 * check with a refused signature stages nothing, and that a revision whose files no longer match
 * its name is not activated.
 */
package app.bridge;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebResourceResponse;

import com.selnenor.treetell.preview.TestApp;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShellUpdateTest {
    /**
     * The staged index page; seeing it served shows that the revision, not the bundled shell, is
     * live.
     */
    static final String PAGE = "<!doctype html><title>staged shell</title>";
    static final String INDEX = "https://appassets.androidplatform.net/assets/index.html";

    static File shell() { return new File(RuntimeEnvironment.getApplication().getFilesDir(), "live-shell"); }
    /**
     * Re-read on every call so assertions see what the updater last wrote.
     */
    static JSONObject state() throws Exception { return new JSONObject(Files.readString(new File(shell(), "state.json").toPath())); }
    static String served(TestApp app) throws Exception { return new String(app.get(INDEX).getData().readAllBytes(), UTF_8); }

    /** Leaves a revision as a finished download would, pending for the next start; returns it. */
    static String stage(boolean changedAfterDownload) throws Exception {
        StringBuilder listing = new StringBuilder();
        String[] text = {PAGE, "body{color:#123}/* theme */", "html{margin:0}/* base */"};
        // Each listing line is a file name, a colon, the SHA-256 hex of its content and a newline,
        // in bundledFiles order; the revision is the hash of the whole listing, so any content
        // change gives another name.
        for (int i = 0; i < 3; i++) listing.append(AppUpdater.bundledFiles.get(i)).append(':').append(CatalogueStore.sha256Hex(text[i].getBytes(UTF_8))).append('\n');
        String rev = CatalogueStore.sha256Hex(listing.toString().getBytes(UTF_8));
        File dir = new File(shell(), rev);
        dir.mkdirs();
        // Appending a space after the hash was taken leaves the third file out of step with the
        // revision name, as if it had changed after download.
        if (changedAfterDownload) text[2] += " ";
        for (int i = 0; i < 3; i++) Files.writeString(new File(dir, AppUpdater.bundledFiles.get(i)).toPath(), text[i]);
        // Only pending is set, so the revision is not active until the next start picks it up.
        Files.writeString(new File(shell(), "state.json").toPath(), new JSONObject().put("pending", rev).put("bundledAfter", "2026-12-01T04:57Z").toString());
        return rev;
    }

    @Test
    public void updateCheckRefusesStandInSignatureAndStagesNothing() throws Exception {
        TestApp app = TestApp.start();
        app.settle();
        // The check must refuse before anything is kept, which the following lines confirm both in
        // memory and on disk.
        IOException e = assertThrows(IOException.class, () -> app.activity.appUpdater.checkForUpdate());
        assertEquals("invalid_signature", e.getMessage());
        assertNull(app.activity.appUpdater.pendingRevision);
        File[] kept = shell().listFiles();
        assertEquals(1, kept.length); // state.json only
        WebResourceResponse page = app.get(INDEX);
        // Revision responses carry headers such as Cache-Control while the bundled shell's
        // response has none, which tells the two apart.
        assertNull("bundled shell, not a revision", page.getResponseHeaders());
        // Byte equality with the packaged asset proves the fallback is the bundled shell.
        assertArrayEquals(Files.readAllBytes(new File("src/main/assets/index.html").toPath()), page.getData().readAllBytes());
    }

    @Test
    public void readyConfirmsTrialAndRevisionSurvivesRestart() throws Exception {
        String rev = stage(false);
        TestApp app = TestApp.start();
        // Starting with a pending revision puts it on trial at once.
        assertTrue(app.activity.appUpdater.trial);
        // READY on the shell-ready route with the current csrf token is the page's confirmation.
        app.page.post(new JSONObject().put("id", 1).put("path", "/native/shell-ready").put("method", "READY").put("body", "").put("csrf", app.csrf()).toString());
        // The confirmation takes effect on the main looper, so the looper is drained before
        // checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(app.activity.appUpdater.trial);
        assertFalse(state().getBoolean("trial"));
        assertEquals(rev, state().getString("active"));
        // The page learns of the switch through an injected script carrying this event name.
        assertTrue(app.scripts().stream().anyMatch(s -> s.contains("treetell-shell-updated")));

        TestApp again = TestApp.start();
        // Thirteen seconds passes the point where an unconfirmed trial is rolled back, so a
        // confirmed revision is shown to stay active after restart.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13));
        assertEquals(rev, again.activity.appUpdater.activeRevision);
        assertFalse(again.activity.appUpdater.trial);
        assertEquals(PAGE, served(again));
    }

    @Test
    public void trialWithoutReadyIsRolledBackAndNeverUsedAgain() throws Exception {
        String rev = stage(false);
        TestApp app = TestApp.start();
        assertEquals(rev, app.activity.appUpdater.activeRevision);
        assertTrue(state().getBoolean("trial"));
        WebResourceResponse page = app.get(INDEX);
        assertEquals("no-store", page.getResponseHeaders().get("Cache-Control"));
        assertEquals(PAGE, new String(page.getData().readAllBytes(), UTF_8));

        // At 11 seconds the trial is still open, and two seconds more end it, so the deadline lies
        // between 11 and 13 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertTrue(app.activity.appUpdater.trial);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(app.activity.appUpdater.trial);
        assertNull(app.activity.appUpdater.activeRevision);
        // The rollback reloads the WebView exactly once so the bundled shell is shown.
        assertEquals(1, shadowOf(app.activity.webView).getReloadInvocations());
        // The rolled-back revision is recorded first in the bad list of state.json.
        assertEquals(rev, state().getJSONArray("bad").getString(0));
        assertNotEquals(PAGE, served(app));

        // Marking the same revision pending again shows that the bad list keeps it from a second
        // trial.
        Files.writeString(new File(shell(), "state.json").toPath(), state().put("pending", rev).toString());
        TestApp again = TestApp.start();
        assertNull(again.activity.appUpdater.activeRevision);
        assertFalse(again.activity.appUpdater.trial);
        assertNotEquals(PAGE, served(again));
    }

    @Test
    public void revisionChangedAfterDownloadIsNotActivated() throws Exception {
        // The files no longer hash to the revision name, so the start refuses it and no trial
        // begins.
        stage(true);
        TestApp app = TestApp.start();
        assertNull(app.activity.appUpdater.activeRevision);
        assertFalse(app.activity.appUpdater.trial);
        assertFalse(state().getBoolean("trial"));
        assertNotEquals(PAGE, served(app));
    }
}
