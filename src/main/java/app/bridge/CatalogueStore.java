/*
 * Downloads a versioned catalogue and its name index, checks them against a version manifest and
 * against each other, and stores them in a directory named by the revision. update compares the
 * remote revision with the current one and verifies sizes and SHA-256 sums. It then parses, writes
 * into a temporary directory, renames it, and records the new and previous revision in
 * current.json before swapping the in-memory fields under this object's lock. At construction,
 * loadCurrent applies the same parsing and checks to the stored files. The static helpers for
 * bounded reads, hashing, atomic writes and the base URL are also used by AppUpdater.
 */
package app.bridge;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import app.callback.WebMessageHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CatalogueStore {
    public final File dir;
    public final WebMessageHandler http;
    public final String baseUrl = defaultBaseUrl();
    public String revision;
    public byte[] catalogueBytes;
    public JSONObject nameIndex;
    /**
     * Maps a media file name such as "<hash>.webp" to the image's expected SHA-256.
     */
    public Map mediaIndex = Collections.emptyMap();

    /**
     * Any failure while loading the stored revision leaves the store empty instead of throwing.
     */
    public CatalogueStore(File dir, WebMessageHandler http) {
        this.dir = dir;
        this.http = http;
        try {
            loadCurrent();
        } catch (Exception e) {
            revision = null;
            catalogueBytes = null;
            nameIndex = null;
            mediaIndex = Collections.emptyMap();
        }
    }

    public final String update() throws IOException, JSONException {
        // Returns "disabled", "unchanged" or "updated", or throws on any failed check.
        if (baseUrl == null) return "disabled";
        JSONObject version = new JSONObject(new String(http.fetchBytes(16 * 1024, baseUrl + "version.json"), UTF_8));
        if (version.getInt("format") != 1 || !"DBGARDEN".equals(version.getString("name"))) {
            throw new IOException("unsupported_catalogue");
        }
        String newRevision = version.getString("revision");
        if (!newRevision.matches("[0-9a-f]{64}")) throw new IOException("invalid_revision");
        String oldRevision;
        synchronized (this) {
            oldRevision = revision;
        }
        if (newRevision.equals(oldRevision)) return "unchanged";

        // The catalogue is capped at 32 MiB and the name index at 4 MiB.
        byte[] catalogue = fetchVerified(version.getJSONObject("catalogue"), "catalogue.json", 32 * 1024 * 1024);
        byte[] names = fetchVerified(version.getJSONObject("nameIndex"), "scan-name-index.json", 4 * 1024 * 1024);
        JSONObject parsedCatalogue = new JSONObject(new String(catalogue, UTF_8));
        // A missing records count gives -1, which turns off the count check in parseCatalogue.
        Map parsedMedia = parseCatalogue(parsedCatalogue, newRevision, version.optInt("records", -1));
        JSONObject parsedNames = new JSONObject(new String(names, UTF_8));
        // Every name-index entry must point at treeCodes present in the catalogue just parsed.
        validateNameIndex(parsedNames, parsedCatalogue);

        File finalDir = new File(dir, newRevision);
        File temp = new File(dir, newRevision + ".tmp");
        deleteRecursive(temp);
        if (!temp.mkdirs()) throw new IOException("storage_unavailable");
        writeAtomic(new File(temp, "catalogue.json"), catalogue);
        writeAtomic(new File(temp, "scan-name-index.json"), names);
        deleteRecursive(finalDir);
        if (!temp.renameTo(finalDir)) throw new IOException("storage_unavailable");
        synchronized (this) {
            // Read again just before writing current.json, so the previous pointer names the
            // revision that was current at swap time.
            oldRevision = revision;
        }
        JSONObject state = new JSONObject()
            .put("revision", newRevision)
            .put("previous", oldRevision == null ? JSONObject.NULL : oldRevision);
        // current.json is written before the in-memory swap. If this write throws, memory keeps
        // the old revision while the new directory already exists on disk.
        writeAtomic(new File(dir, "current.json"), state.toString().getBytes(UTF_8));
        synchronized (this) {
            revision = newRevision;
            catalogueBytes = catalogue;
            nameIndex = parsedNames;
            mediaIndex = parsedMedia;
        }
        // Keep only the new and the previous revision directories.
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                String n = child.getName();
                // Deletes every other revision directory and every .tmp directory, keeping only
                // the new and old revisions.
                if (child.isDirectory() && n.matches("[0-9a-f]{64}(\\.tmp)?") && !n.equals(newRevision) && !n.equals(oldRevision)) deleteRecursive(child);
            }
        }
        return "updated";
    }

    /**
     * Accepts an entry only if its path is the expected one, its sha256 is lowercase hex and its
     * size is from 2 bytes up to limit. The query carries the first 16 hex characters of the
     * checksum, for example catalogue.json?v=0123456789abcdef.
     */
    public final byte[] fetchVerified(JSONObject entry, String expectedPath, int limit) throws IOException, JSONException {
        if (!expectedPath.equals(entry.getString("path"))) throw new IOException("invalid_path");
        String checksum = entry.getString("sha256");
        long expectedBytes = entry.getLong("bytes");
        if (!checksum.matches("[0-9a-f]{64}") || expectedBytes < 2 || expectedBytes > limit) {
            throw new IOException("invalid_manifest");
        }
        byte[] bytes = http.fetchBytes(limit, baseUrl + expectedPath + "?v=" + checksum.substring(0, 16));
        if (bytes.length != expectedBytes || !checksum.equals(sha256Hex(bytes))) {
            throw new IOException("checksum_mismatch");
        }
        return bytes;
    }

    /**
     * Checks the metadata name, the read-only access and the revision, then requires a non-empty
     * record list whose length matches expectedRecords when that is 0 or more. Each media url
     * "/assets/media/<64 hex>.webp" is stored under its file name "<64 hex>.webp".
     */
    public static HashMap parseCatalogue(JSONObject catalogue, String expectedRevision, int expectedRecords) throws IOException, JSONException {
        JSONObject metadata = catalogue.getJSONObject("metadata");
        if (!"DBGARDEN".equals(metadata.getString("name"))
            || !"read-only".equals(metadata.getString("access"))
            || !expectedRevision.equals(metadata.getString("revision"))) {
            throw new IOException("invalid_catalogue");
        }
        JSONArray records = catalogue.getJSONArray("records");
        if (records.length() == 0 || (expectedRecords >= 0 && records.length() != expectedRecords)) {
            throw new IOException("invalid_catalogue");
        }
        HashSet ids = new HashSet();
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.getJSONObject(i);
            // HashSet.add returns false for a repeated id, so duplicate ids reject the whole
            // catalogue.
            if (!ids.add(record.getString("id"))
                || record.optString("treeCode").isEmpty()
                || record.optString("latin").isEmpty()
                || record.optJSONArray("aliases") == null) {
                throw new IOException("invalid_records");
            }
        }
        HashMap media = new HashMap();
        JSONObject groups = catalogue.getJSONObject("media");
        Iterator keys = groups.keys();
        while (keys.hasNext()) {
            JSONObject group = groups.getJSONObject((String) keys.next());
            Iterator hashes = group.keys();
            while (hashes.hasNext()) {
                JSONObject image = group.getJSONObject((String) hashes.next());
                String url = image.getString("url");
                String imageHash = image.getString("sha256");
                if (!url.matches("/assets/media/[0-9a-f]{64}\\.webp") || !imageHash.matches("[0-9a-f]{64}")) {
                    throw new IOException("invalid_media");
                }
                media.put(url.substring("/assets/media/".length()), imageHash);
            }
        }
        return media;
    }

    /**
     * Collects the treeCodes, not the ids, of all records. The index must be non-empty, and each
     * key must map to a non-empty array of known treeCodes.
     */
    public static void validateNameIndex(JSONObject index, JSONObject catalogue) throws IOException, JSONException {
        HashSet ids = new HashSet();
        JSONArray records = catalogue.getJSONArray("records");
        for (int i = 0; i < records.length(); i++) ids.add(records.getJSONObject(i).getString("treeCode"));
        if (index.length() == 0) throw new IOException("invalid_index");
        Iterator keys = index.keys();
        while (keys.hasNext()) {
            JSONArray matches = index.getJSONArray((String) keys.next());
            if (matches.length() == 0) throw new IOException("invalid_index");
            for (int i = 0; i < matches.length(); i++) {
                if (!ids.contains(matches.getString(i))) throw new IOException("invalid_index");
            }
        }
    }

    /**
     * A missing current.json or an invalid revision returns with the fields untouched. Fields are
     * assigned only after every check passes, so a partial load never becomes visible.
     */
    public final void loadCurrent() throws IOException, JSONException {
        File current = new File(dir, "current.json");
        if (!current.isFile()) return;
        JSONObject state = new JSONObject(new String(readFileLimited(current, 16 * 1024), UTF_8));
        String loadedRevision = state.getString("revision");
        if (!loadedRevision.matches("[0-9a-f]{64}")) return;
        File revisionDir = new File(dir, loadedRevision);
        byte[] catalogue = readFileLimited(new File(revisionDir, "catalogue.json"), 32 * 1024 * 1024);
        byte[] names = readFileLimited(new File(revisionDir, "scan-name-index.json"), 4 * 1024 * 1024);
        JSONObject parsedCatalogue = new JSONObject(new String(catalogue, UTF_8));
        Map media = parseCatalogue(parsedCatalogue, loadedRevision, -1);
        JSONObject parsedNames = new JSONObject(new String(names, UTF_8));
        validateNameIndex(parsedNames, parsedCatalogue);
        revision = loadedRevision;
        catalogueBytes = catalogue;
        nameIndex = parsedNames;
        mediaIndex = media;
    }

    /**
     * Returns null for names not in the current catalogue.
     */
    public final synchronized String getMediaHash(String filename) {
        return (String) mediaIndex.get(filename);
    }

    // Checks for the RIFF....WEBP file header.
    public static boolean isWebp(byte[] bytes) {
        // Needs more than 12 bytes; bytes 4 to 7, the RIFF size, are not checked.
        return bytes != null && bytes.length > 12 && bytes[0] == 'R' && bytes[1] == 'I'
            && bytes[2] == 'F' && bytes[3] == 'F' && bytes[8] == 'W' && bytes[9] == 'E'
            && bytes[10] == 'B' && bytes[11] == 'P';
    }

    public static byte[] readFileLimited(File file, int limit) throws IOException {
        if (file.length() > limit) throw new IOException("oversized");
        try (InputStream input = new FileInputStream(file)) {
            return readLimited(input, limit);
        }
    }

    /**
     * Reads in 16 KiB chunks and throws once the total would pass limit. With limit 16384, a
     * 16384-byte stream passes and 16385 bytes fail.
     */
    public static byte[] readLimited(InputStream input, int limit) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[16 * 1024];
        int read;
        while ((read = input.read(buffer)) != -1) {
            if (output.size() + read > limit) throw new IOException("oversized");
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    public static void writeAtomic(File file, byte[] content) throws IOException {
        File temp = new File(file.getPath() + ".part");
        try (OutputStream output = new FileOutputStream(temp)) {
            output.write(content);
        }
        if (!temp.renameTo(file)) {
            file.delete();
            if (!temp.renameTo(file)) throw new IOException("storage_unavailable");
        }
    }

    /**
     * Produces 64 lowercase hex characters, the form every [0-9a-f]{64} check here expects.
     */
    public static String sha256Hex(byte[] content) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte value : MessageDigest.getInstance("SHA-256").digest(content)) hex.append(String.format("%02x", value));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void deleteRecursive(File file) {
        if (file == null || !file.exists()) return;
        File[] children = file.listFiles();
        if (children != null) for (File child : children) deleteRecursive(child);
        file.delete();
    }

    /**
     * Accepts the built-in URL only if it is https with a dotted host, has no port, user info,
     * query or fragment, and its path ends in "/". Otherwise it returns null, which turns off both
     * updaters.
     */
    public static String defaultBaseUrl() {
        try {
            URI uri = new URI("https://catalogue.example/data/");
            String host = uri.getHost();
            if (!"https".equals(uri.getScheme()) || host == null || !host.contains(".")
                || uri.getPort() != -1 || uri.getUserInfo() != null
                || uri.getQuery() != null || uri.getFragment() != null
                || !uri.getPath().endsWith("/")) return null;
            return uri.toASCIIString();
        } catch (URISyntaxException e) {
            return null;
        }
    }

}
