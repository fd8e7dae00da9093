/*
 * Checks the live catalogue update. On start the app fetches the catalogue from files served by
 * StandInServer, verifies it, installs it under live-catalogue in a directory named by revision,
 * swaps in its name index and dispatches an event to the page; asset requests are then answered
 * from that store. settle() lets the background update finish before a test inspects
 * catalogueStore, identificationService or the page's scripts. One test serves altered copies of
 * the host files and expects the earlier revision to stay. Another calls the static parsing and
 * validation helpers directly and reads the error code from the IOException message.
 */
package app.bridge;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import android.webkit.WebResourceResponse;

import com.selnenor.treetell.preview.TestApp;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {
    /**
     * HOST holds the files the server serves, so served bytes are compared against them.
     */
    static final File HOST = new File("stubs/standin/data/catalogue");
    /**
     * REV must equal the revision inside HOST's catalogue.json. The parsed media map pairs IMG
     * with its first 64 characters.
     */
    static final String REV = "8a76d568f21afd417a00318cb84d658f2aae3290e23943db6b5aadc76a63ec88";
    static final String IMG = "937dc7b199b33f4bd9759f7c611b73dad67b4b233394ec61c7d9e81ccd3f4111.webp";
    static final String EVENT = "treetell-catalogue-updated";
    static final String ASSETS = "https://appassets.androidplatform.net/assets/";

    /**
     * A response without data gives null instead of throwing, so assertions can still compare it.
     */
    static byte[] body(WebResourceResponse r) throws Exception { return r.getData() == null ? null : r.getData().readAllBytes(); }
    static File store() { return new File(RuntimeEnvironment.getApplication().getFilesDir(), "live-catalogue"); }
    /**
     * Counts page scripts carrying EVENT; each newly installed revision dispatches it once.
     */
    static long events(TestApp app) { return app.scripts().stream().filter(s -> s.contains(EVENT)).count(); }
    /**
     * Store failures surface as IOException whose message is the error code, e.g.
     * "invalid_catalogue".
     */
    static void refused(String error, ThrowingRunnable r) { assertEquals(error, assertThrows(java.io.IOException.class, r).getMessage()); }

    @Test
    public void startInstallsHostRevisionAndNextStartIsUnchanged() throws Exception {
        TestApp app = TestApp.start();
        app.settle();
        assertEquals(REV, app.activity.catalogueStore.revision);
        assertTrue(new File(store(), REV + "/catalogue.json").isFile());
        assertEquals(REV, new JSONObject(new String(Files.readAllBytes(new File(store(), "current.json").toPath()), UTF_8)).getString("revision"));
        // The name is found only because the downloaded index replaced the bundled one.
        assertTrue(app.activity.identificationService.treeCodeIndex.has("acer platanoides")); // not in the bundled index
        assertEquals(1, events(app));
        WebResourceResponse cat = app.get(ASSETS + "catalogue.json");
        // no-store keeps the WebView from caching the catalogue, so a later revision is read
        // fresh.
        assertEquals("no-store", cat.getResponseHeaders().get("Cache-Control"));
        assertArrayEquals(Files.readAllBytes(new File(HOST, "catalogue.json").toPath()), body(cat));

        TestApp again = TestApp.start();
        again.settle();
        assertEquals(REV, again.activity.catalogueStore.revision);
        assertTrue(again.activity.identificationService.treeCodeIndex.has("acer platanoides"));
        // The second start finds REV already current, installs nothing and dispatches no event; a
        // direct update() then reports "unchanged".
        assertEquals(0, events(again));
        assertEquals("unchanged", again.activity.catalogueStore.update());
    }

    @Test
    public void mediaDownloadedOnceAndHdCachedWithinLimit() throws Exception {
        File hd = new File(store(), "hd");
        hd.mkdirs();
        File[] old = {new File(hd, "a.webp"), new File(hd, "b.webp"), new File(hd, "c.webp")};
        for (int i = 0; i < 3; i++) {
            // 60 + 60 + 40 = 160 MiB, already over the 150 MiB HD limit. Modification times of
            // 1,000,000, 2,000,000 and 3,000,000 ms make a.webp the oldest.
            try (RandomAccessFile f = new RandomAccessFile(old[i], "rw")) { f.setLength((i == 2 ? 40L : 60L) << 20); } // sparse: 160 MiB
            old[i].setLastModified(1_000_000L * (i + 1));
        }
        TestApp app = TestApp.start();
        app.settle();
        byte[] image = Files.readAllBytes(new File(HOST, "media/" + IMG).toPath());
        WebResourceResponse first = app.get(ASSETS + "media/" + IMG);
        assertEquals(200, first.getStatusCode());
        assertArrayEquals(image, body(first));
        File stored = new File(store(), "media/" + IMG);
        // The stored copy is backdated to 5,000 ms; a second download would replace the file and
        // change that time.
        assertTrue(stored.setLastModified(5_000L));
        assertArrayEquals(image, body(app.get(ASSETS + "media/" + IMG)));
        assertEquals("served from the store, not fetched again", 5_000L, stored.lastModified());

        WebResourceResponse big = app.get(ASSETS + "media-hd/" + IMG);
        assertEquals(200, big.getStatusCode());
        assertArrayEquals(Files.readAllBytes(new File(HOST, "hd/" + IMG).toPath()), body(big));
        assertTrue(new File(hd, IMG).isFile());
        // Adding the new HD image pushes past 150 MiB. Removing only a.webp (60 MiB) leaves 100
        // MiB plus the new image, so b and c stay.
        assertFalse("oldest trimmed past 150 MiB", old[0].exists());
        assertTrue(old[1].exists() && old[2].exists());

        // A name of the right form, 64 hex characters plus .webp, that the catalogue does not
        // list.
        String unknown = "ab".repeat(32) + ".webp";
        assertEquals(404, app.get(ASSETS + "media-hd/" + unknown).getStatusCode());
        WebResourceResponse none = app.get(ASSETS + "media/" + unknown);
        // A plain media miss may come back as 404 or as a response without data; both are
        // accepted.
        assertTrue(none.getStatusCode() == 404 || none.getData() == null);
    }

    @Test
    public void badHostDataIsRefusedAndPreviousRevisionStays() throws Exception {
        // Installs REV first so there is a previous revision to keep.
        TestApp.start().settle();
        File copy = Files.createTempDirectory("catalogue").toFile();
        try {
            for (String kind : new String[] {"checksum", "index"}) {
                for (String f : new String[] {"catalogue.json", "scan-name-index.json", "media/" + IMG}) {
                    new File(copy, f).getParentFile().mkdirs();
                    Files.copy(new File(HOST, f).toPath(), new File(copy, f).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                }
                File cat = new File(copy, "catalogue.json");
                // A revision of 64 ones makes the copy look like a new revision, so the app tries
                // to install it.
                Files.writeString(cat.toPath(), Files.readString(cat.toPath()).replace(REV, "1".repeat(64)));
                // The "index" case maps a name to NOPE, a code the catalogue lacks, which
                // validateNameIndex refuses.
                if (kind.equals("index")) Files.writeString(new File(copy, "scan-name-index.json").toPath(), "{\"acer platanoides\":[\"NOPE\"]}");
                // The server is restarted on the copy before the checksum edits, so those edits no
                // longer match what it lists for the files.
                StandInServer.restart(copy);
                if (kind.equals("checksum")) {
                    Files.writeString(cat.toPath(), Files.readString(cat.toPath()) + " "); // changed after version.json
                    // The image is replaced with different bytes that still begin like a WebP
                    // file.
                    Files.write(new File(copy, "media/" + IMG).toPath(), "RIFF0000WEBPforged".getBytes(UTF_8));
                }
                TestApp app = TestApp.start();
                app.settle();
                // kind is the assertion message, so a failure names the case. Either way the old
                // revision must stay, with no event and the original catalogue still served.
                assertEquals(kind, REV, app.activity.catalogueStore.revision);
                assertEquals(kind, 0, events(app));
                assertArrayEquals(Files.readAllBytes(new File(HOST, "catalogue.json").toPath()), body(app.get(ASSETS + "catalogue.json")));
                // The refused revision leaves no directory behind.
                assertFalse(new File(store(), "1".repeat(64)).exists());
                if (kind.equals("checksum")) {
                    assertEquals("forged image refused", 404, app.get(ASSETS + "media/" + IMG).getStatusCode());
                    assertFalse(new File(store(), "media/" + IMG).exists());
                }
            }
        } finally {
            // Restores the default host data and removes the copy even if an assertion failed, so
            // later tests see the normal files.
            StandInServer.restart(null);
            CatalogueStore.deleteRecursive(copy);
        }
    }

    @Test
    public void catalogueIndexAndManifestRules() throws Exception {
        JSONObject cat = new JSONObject(Files.readString(new File(HOST, "catalogue.json").toPath()));
        // With REV, the third argument 7 is accepted and 6 refused. The loop below also relies on
        // -1 passing, while a revision that differs from the catalogue's is refused.
        Map<?, ?> media = CatalogueStore.parseCatalogue(cat, REV, 7);
        assertEquals(2, media.size());
        assertEquals(IMG.substring(0, 64), media.get(IMG));
        refused("invalid_catalogue", () -> CatalogueStore.parseCatalogue(cat, "1".repeat(64), -1));
        refused("invalid_catalogue", () -> CatalogueStore.parseCatalogue(cat, REV, 6));
        // Each row holds the text to find, its replacement and the expected code: access other
        // than read-only, a duplicate id, an empty latin name, aliases that are not an array, and
        // a media path with a ".." segment.
        String[][] broken = {
            {"\"access\":\"read-only\"", "\"access\":\"write\"", "invalid_catalogue"},
            {"\"id\":\"2\"", "\"id\":\"1\"", "invalid_records"},
            {"\"latin\":\"Quercus robur\"", "\"latin\":\"\"", "invalid_records"},
            {"\"aliases\":[\"English oak\"]", "\"aliases\":\"English oak\"", "invalid_records"},
            {"\"/assets/media/937", "\"/assets/media/../937", "invalid_media"}};
        // org.json writes '/' as "\/", so undoing that lets the row patterns containing slashes
        // match.
        String text = cat.toString().replace("\\/", "/");
        for (String[] b : broken) {
            // Checking that the original text appears first ensures each replacement really
            // changes the catalogue.
            assertTrue(b[0], text.contains(b[0]));
            refused(b[2], () -> CatalogueStore.parseCatalogue(new JSONObject(text.replace(b[0], b[1])), REV, -1));
        }

        CatalogueStore.validateNameIndex(new JSONObject(Files.readString(new File(HOST, "scan-name-index.json").toPath())), cat);
        // An empty index, a name with no codes, and a code the catalogue lacks are all refused.
        for (String index : new String[] {"{}", "{\"quercus robur\":[]}", "{\"quercus robur\":[\"QURO\",\"NOPE\"]}"}) {
            refused("invalid_index", () -> CatalogueStore.validateNameIndex(new JSONObject(index), cat));
        }

        CatalogueStore store = TestApp.start().activity.catalogueStore;
        byte[] names = Files.readAllBytes(new File(HOST, "scan-name-index.json").toPath());
        String sha = CatalogueStore.sha256Hex(names);
        JSONObject ok = new JSONObject().put("path", "scan-name-index.json").put("sha256", sha).put("bytes", names.length);
        // fetchVerified(entry, expectedPath, maxBytes) returns the downloaded bytes when path,
        // size and hash all match.
        assertArrayEquals(names, store.fetchVerified(ok, "scan-name-index.json", 4096));
        // The entry's path must equal the expected path.
        refused("invalid_path", () -> store.fetchVerified(ok, "catalogue.json", 4096));
        // A file larger than maxBytes, or a declared size below what was downloaded, is
        // invalid_manifest; a larger declared size or a wrong hash is checksum_mismatch.
        refused("invalid_manifest", () -> store.fetchVerified(ok, "scan-name-index.json", names.length - 1));
        refused("invalid_manifest", () -> store.fetchVerified(new JSONObject(ok.toString()).put("bytes", 1), "scan-name-index.json", 4096));
        refused("checksum_mismatch", () -> store.fetchVerified(new JSONObject(ok.toString()).put("bytes", names.length + 1), "scan-name-index.json", 4096));
        refused("checksum_mismatch", () -> store.fetchVerified(new JSONObject(ok.toString()).put("sha256", "0".repeat(64)), "scan-name-index.json", 4096));
    }
}
