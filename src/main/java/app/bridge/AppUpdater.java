/*
 * Fetches a signed manifest, checks its ECDSA signature, downloads each listed shell file by its
 * checksum and stores the set in a directory named by the revision hash. checkForUpdate only
 * stages a revision as pending. The active, previous and pending revisions, the trial flag and the
 * bad set live in fields that checkForUpdate and rollback change under this object's lock, and
 * saveState writes them to state.json. rollback marks the active revision bad and falls back to
 * the previous one, but only if loadAssets finds that its files still hash to its name. Otherwise
 * no revision is active and assets is empty.
 */
package app.bridge;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import app.callback.WebMessageHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Downloads signed web-shell updates into revision directories and rolls back a failed trial.
public final class AppUpdater {
    public final File dir;
    public final WebMessageHandler http;
    /**
     * Null when CatalogueStore.defaultBaseUrl rejects its URL; checkForUpdate then returns at
     * once.
     */
    public final String baseUrl = publicBaseUrl();
    /**
     * Null if the embedded key cannot be built, which also makes checkForUpdate return at once.
     */
    public final PublicKey key = publicKey();
    public final int appVersionCode = 32;
    /**
     * Holds the manifest's APK entry only when its versionCode exceeds appVersionCode and
     * isValidApk accepts it; otherwise null after each successful manifest check.
     */
    public JSONObject latestApk;
    public String activeRevision;
    public String previousRevision;
    public String pendingRevision;
    public boolean trial;
    /**
     * ISO-8601 floor; a manifest's published time must be strictly later, and an empty value turns
     * the check off.
     */
    public String bundledAfter = "";
    /**
     * Revisions that were rolled back: checkForUpdate will not stage them and rollback will not
     * reactivate them.
     */
    public final HashSet<String> badRevisions = new HashSet<>();
    /**
     * File name to bytes of the active revision, or an empty map when none is loaded.
     */
    public Map<String, byte[]> assets;
    /**
     * The exact files of a revision, in the order used to build the revision hash text.
     */
    public static final List<String> bundledFiles = Arrays.asList(
        "index.html", "treetell-theme.css", "treetell-base.css");

    /**
     * loadState runs first, and any failure clears the revisions. state.json is then read again as
     * raw JSON. If its bundledAfter differs from the built-in floor, or the file or field is
     * missing, every revision is cleared and saved, so staged shells are not carried over to a
     * different floor. badRevisions is kept either way.
     */
    public AppUpdater(File base, WebMessageHandler http) {
        assets = Collections.emptyMap();
        dir = base;
        this.http = http;
        try { loadState(); } catch (Exception e) {
            activeRevision = null; previousRevision = null;
            pendingRevision = null; trial = false;
        }
        // Set after loadState because loadState never reads this field, and saveState must write
        // the current floor.
        bundledAfter = "2026-12-01T04:57Z";
        try {
            JSONObject old = new File(dir, "state.json").isFile()
                ? new JSONObject(new String(readCapped(new File(dir, "state.json")), UTF_8))
                : new JSONObject();
            if (!"2026-12-01T04:57Z".equals(old.optString("bundledAfter"))) {
                activeRevision = null; previousRevision = null; pendingRevision = null;
                trial = false; assets = Collections.emptyMap(); saveState();
            }
        } catch (Exception e) {
            // An unreadable state file or a failed save leaves no active, previous or pending
            // revision.
            activeRevision = null; previousRevision = null; pendingRevision = null;
            trial = false; assets = Collections.emptyMap();
        }
    }

    private static PublicKey publicKey() {
        try {
            // Decodes an X.509 SubjectPublicKeyInfo EC key; any failure yields null.
            return KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(
                Base64.getDecoder().decode("MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEcwhDgTL0Gocn+m9ilxmj5srnhC3IA+o/Qc/J5eIsCNI0GTgNOOwKAT1KSVOYNHZ88BZxzV43+mmr+z3bZUY8Ww==")));
        } catch (Exception e) { return null; }
    }

    private static String publicBaseUrl() {
        String url = CatalogueStore.defaultBaseUrl();
        // defaultBaseUrl always ends in "/", so appending "app/" gives a directory URL.
        return url == null ? null : url + "app/";
    }

    public final void checkForUpdate() throws IOException, JSONException {
        if (baseUrl == null || key == null) return;
        // The manifest is capped at 32 KiB and the Base64 signature at 1024 bytes.
        byte[] manifestBytes = http.fetchBytes(32 * 1024, baseUrl + "app-version.json");
        byte[] signature = Base64.getDecoder().decode(
            new String(http.fetchBytes(1024, baseUrl + "app-version.sig"), US_ASCII).trim());
        // The signature is checked over the raw bytes before any JSON parsing, so unsigned content
        // is never interpreted.
        if (!verify(manifestBytes, signature)) throw new IOException("invalid_signature");
        JSONObject manifest = new JSONObject(new String(manifestBytes, UTF_8));
        if (manifest.getInt("format") != 1 || !"TreeTell app".equals(manifest.getString("name"))) {
            throw new IOException("unsupported_update");
        }
        JSONObject apk = manifest.optJSONObject("latestApk");
        synchronized (this) {
            latestApk = apk == null || apk.optInt("versionCode") <= appVersionCode || !isValidApk(apk) ? null : apk;
        }
        // A manifest that needs a newer app still updates latestApk above, but no shell files are
        // staged.
        if (manifest.getInt("minApk") > appVersionCode) return;
        // Only manifests published after the bundled build are accepted, so a replayed
        // older signed manifest is ignored.
        if (!bundledAfter.isEmpty()) {
            boolean newer;
            try {
                Instant published = OffsetDateTime.parse(
                    manifest.optString("published")).toInstant();
                Instant floor = OffsetDateTime.parse(bundledAfter).toInstant();
                newer = published.isAfter(floor);
            } catch (DateTimeParseException e) { newer = false; }
            if (!newer) return;
        }
        String revision = manifest.getString("revision");
        if (!revision.matches("[0-9a-f]{64}")) throw new IOException("invalid_revision");
        synchronized (this) {
            // Skips revisions that are already active, already pending or known bad, without
            // downloading anything.
            if (revision.equals(activeRevision) || revision.equals(pendingRevision)
                || badRevisions.contains(revision)) return;
        }
        JSONObject fileList = manifest.getJSONObject("files");
        // The count check, together with getJSONObject for each bundled name, means the manifest
        // lists exactly these files.
        if (fileList.length() != bundledFiles.size()) throw new IOException("invalid_manifest");
        Map<String, byte[]> downloaded = new HashMap<>();
        StringBuilder revisionText = new StringBuilder();
        for (String name : bundledFiles) {
            JSONObject descriptor = fileList.getJSONObject(name);
            String checksum = descriptor.getString("sha256");
            long declaredBytes = descriptor.getLong("bytes");
            // Each file must declare a lowercase hex SHA-256 and a size from 16 bytes to 4 MiB.
            if (!checksum.matches("[0-9a-f]{64}") || declaredBytes < 16 || declaredBytes > 4 * 1024 * 1024) {
                throw new IOException("invalid_manifest");
            }
            String extension = name.endsWith(".html") ? ".html" : ".css";
            // Files are fetched by content address, for example files/<sha256>.css for a
            // stylesheet.
            byte[] content = http.fetchBytes(4 * 1024 * 1024, baseUrl + "files/" + checksum + extension);
            if (content.length != declaredBytes || !checksum.equals(CatalogueStore.sha256Hex(content))) {
                throw new IOException("checksum_mismatch");
            }
            downloaded.put(name, content);
            revisionText.append(name).append(':').append(checksum).append('\n');
        }
        // The revision is the hash of the "name:sha256" listing of all files.
        if (!revision.equals(CatalogueStore.sha256Hex(revisionText.toString().getBytes(UTF_8)))) {
            // For example, the hashed text is
            // "index.html:<hash>\ntreetell-theme.css:<hash>\ntreetell-base.css:<hash>\n", so both
            // the order and the trailing newline matter.
            throw new IOException("invalid_revision");
        }
        // Files go into <revision>.tmp first and are renamed at the end, so a directory named by a
        // revision appears only when complete; a stale .tmp is removed beforehand.
        File temporary = new File(dir, revision + ".tmp");
        File finalDir = new File(dir, revision);
        deleteRecursive(temporary);
        if (!temporary.mkdirs()) throw new IOException("storage_unavailable");
        for (Map.Entry<String, byte[]> entry : downloaded.entrySet()) {
            writeAtomic(new File(temporary, entry.getKey()), entry.getValue());
        }
        // The final directory is removed first because renameTo onto an existing directory can
        // fail.
        deleteRecursive(finalDir);
        if (!temporary.renameTo(finalDir)) throw new IOException("storage_unavailable");
        synchronized (this) {
            // Replaces any earlier pending revision; pruning then deletes that revision's
            // directory, because only active, previous and pending are kept.
            pendingRevision = revision;
            saveState();
            pruneOldRevisions();
        }
    }

    /**
     * Requires a lowercase 64-hex sha256, a URL under baseUrl ending in .apk with no "..", and a
     * versionName such as "1.4.2": a digit followed by up to 15 digits or dots.
     */
    public final boolean isValidApk(JSONObject apk) {
        String url = apk.optString("url");
        return apk.optString("sha256").matches("[0-9a-f]{64}")
            && url.startsWith(baseUrl) && url.endsWith(".apk")
            && !url.contains("..")
            && apk.optString("versionName").matches("[0-9][0-9.]{0,15}");
    }

    /**
     * Any exception, such as a malformed DER signature, returns false instead of propagating.
     */
    private boolean verify(byte[] message, byte[] signature) {
        try {
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(key);
            verifier.update(message);
            return verifier.verify(signature);
        } catch (Exception e) { return false; }
    }

    /**
     * A missing file leaves the fields unchanged. Invalid or empty revision strings become null,
     * and at most the first 50 bad entries are added to the existing set.
     */
    public final void loadState() throws IOException, JSONException {
        File state = new File(dir, "state.json");
        if (!state.isFile()) return;
        JSONObject value = new JSONObject(new String(readCapped(state), UTF_8));
        activeRevision = checkRevision(value.optString("active"));
        previousRevision = checkRevision(value.optString("previous"));
        pendingRevision = checkRevision(value.optString("pending"));
        trial = value.optBoolean("trial");
        JSONArray bad = value.optJSONArray("bad");
        if (bad != null) {
            for (int i = 0; i < bad.length() && i < 50; i++) {
                String bundleRevision = checkRevision(bad.optString(i));
                if (bundleRevision != null) badRevisions.add(bundleRevision);
            }
        }
    }

    /**
     * Anything but 64 lowercase hex characters, including the "" that saveState writes for null,
     * maps to null.
     */
    public static String checkRevision(String value) {
        return value != null && value.matches("[0-9a-f]{64}") ? value : null;
    }

    /**
     * Rebuilds the revision text from the hashes of the files actually on disk, each read with the
     * 4 MiB cap. The map is returned only if that text hashes to the requested name, so tampered
     * or partial directories are refused.
     */
    public final HashMap<String, byte[]> loadAssets(String wanted) throws IOException {
        if (wanted == null || !wanted.matches("[0-9a-f]{64}")) throw new IOException("invalid_revision");
        HashMap<String, byte[]> loaded = new HashMap<>();
        StringBuilder revisionText = new StringBuilder();
        for (String name : bundledFiles) {
            byte[] content = readCapped(new File(new File(dir, wanted), name));
            loaded.put(name, content);
            revisionText.append(name).append(':').append(CatalogueStore.sha256Hex(content)).append('\n');
        }
        if (!wanted.equals(CatalogueStore.sha256Hex(revisionText.toString().getBytes(UTF_8)))) {
            throw new IOException("checksum_mismatch");
        }
        return loaded;
    }

    public final synchronized void rollback() {
        if (activeRevision != null) badRevisions.add(activeRevision);
        String candidate = previousRevision;
        activeRevision = null; previousRevision = null; trial = false;
        // Cleared before trying the candidate, so a failed load leaves no assets rather than the
        // rolled-back ones.
        assets = Collections.emptyMap();
        // Never reactivate a revision known to be bad.
        if (candidate != null && !badRevisions.contains(candidate)) {
            try { assets = loadAssets(candidate); activeRevision = candidate; }
            catch (Exception ignored) { assets = Collections.emptyMap(); }
        }
        // A failed save is ignored; the rollback still holds in memory.
        try { saveState(); } catch (Exception ignored) {}
    }

    public final void saveState() throws IOException {
        // Creates the state directory on first use.
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("storage_unavailable");
        try {
            JSONObject state = new JSONObject()
                .put("bundledAfter", bundledAfter)
                .put("active", activeRevision == null ? "" : activeRevision)
                .put("previous", previousRevision == null ? "" : previousRevision)
                .put("pending", pendingRevision == null ? "" : pendingRevision)
                .put("trial", trial)
                .put("bad", new JSONArray(badRevisions));
            writeAtomic(new File(dir, "state.json"), state.toString().getBytes(UTF_8));
        } catch (JSONException e) { throw new IOException(e); }
    }

    public static byte[] readCapped(File file) throws IOException {
        // The length test rejects large files early; readLimited enforces the same 4 MiB cap while
        // reading.
        if (file.length() > 4 * 1024 * 1024) throw new IOException("oversized");
        try (InputStream input = new FileInputStream(file)) { return CatalogueStore.readLimited(input, 4 * 1024 * 1024); }
    }

    /**
     * Writes to a .part sibling and renames it over the target. If the rename fails, the target is
     * deleted and the rename retried, which leaves a short window where the target is absent.
     */
    public static void writeAtomic(File file, byte[] content) throws IOException {
        File temp = new File(file.getPath() + ".part");
        try (OutputStream output = new FileOutputStream(temp)) { output.write(content); }
        if (!temp.renameTo(file)) {
            file.delete();
            if (!temp.renameTo(file)) throw new IOException("storage_unavailable");
        }
    }

    /**
     * Deletes children before their parent because File.delete fails on a non-empty directory;
     * failures are silently ignored.
     */
    public static void deleteRecursive(File file) {
        if (file == null || !file.exists()) return;
        File[] children = file.listFiles();
        if (children != null) for (File child : children) deleteRecursive(child);
        file.delete();
    }

    /**
     * Only directories named by a revision, or by a revision plus .tmp, are candidates. A .tmp
     * name never equals a kept revision, so every leftover temporary directory is removed.
     */
    public final void pruneOldRevisions() {
        File[] children = dir.listFiles();
        if (children == null) return;
        for (File child : children) {
            String name = child.getName();
            if (!child.isDirectory() || !name.matches("[0-9a-f]{64}(\\.tmp)?")
                || name.equals(activeRevision) || name.equals(previousRevision)
                || name.equals(pendingRevision)) continue;
            deleteRecursive(child);
        }
    }

}
