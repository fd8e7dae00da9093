/*
 * Serves two JSON routes for plant identification. A GET reports the fixed setup. A POST validates
 * two to five photo views, re-encodes them and sends them through the scan client for recognition.
 * It then checks up to three ranked species names against the GBIF match API and looks each
 * confirmed name up in the shared tree code index. Failures along the POST path travel as
 * ErrorCodeException codes and are turned into small JSON error bodies at the end of
 * handleRequest.
 */
package app.bridge;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.http.HttpResult;
import app.media.PhotoCodec;
import app.signin.ScanClient;

public final class IdentificationService {

    /**
     * Ranks a GBIF usage may carry to count as confirmed; any other rank, such as genus, makes
     * matchAcceptedName return null.
     */
    public static final List infraspecificRanks = Arrays.asList("SPECIES", "SUBSPECIES", "VARIETY", "FORM");

    /**
     * Statuses for which matchAcceptedName follows acceptedUsage instead of returning the
     * submitted name.
     */
    public static final List synonymStatuses = Arrays.asList("SYNONYM", "HETEROTYPIC_SYNONYM", "HOMOTYPIC_SYNONYM");

    /**
     * Keys are normalizeName output and values are JSONArrays of tree codes; handleRequest treats
     * a missing key as no codes.
     */
    public volatile JSONObject treeCodeIndex;

    public final ScanClient scanClient;

    public IdentificationService(PhotoCodec catalog, PhotoCodec gbif, EmptyBridgeListener emptyBridgeListener, JSONObject treeCodeIndex, ScanClient scanClient) {
        this.treeCodeIndex = treeCodeIndex;
        this.scanClient = scanClient;
    }

    /**
     * Reduces a scientific name to a comparison key: NFKC form, genus and epithet, at most one
     * subsp., var. or f. rank with its epithet, author text dropped, lowercased with single
     * spaces. For example "Bauhinia purpurea L." gives "bauhinia purpurea", and "Acacia nilotica
     * subsp. indica (Benth.) Brenan" gives "acacia nilotica subsp. indica".
     */
    public static String normalizeName(String name) {
        String normalized = Normalizer.normalize(name.trim(), Normalizer.Form.NFKC);
        // Group 1 is genus plus epithet with an optional × sign. A plain letter x used as a hybrid
        // sign does not match, so such a name is only lowercased and has its spaces collapsed.
        Matcher matcher = Pattern.compile("^([A-Z][a-z-]+\\s+(?:×\\s*)?[a-z][a-z-]+)(.*)$").matcher(normalized);
        if (matcher.matches()) {
            String rest = matcher.group(2).trim();
            Matcher rankMatcher = Pattern.compile("\\b(subsp\\.|var\\.|f\\.)\\s+([a-z][a-z-]+)").matcher(rest);
            if (rankMatcher.find()) {
                normalized = matcher.group(1) + " " + rankMatcher.group(1) + " " + rankMatcher.group(2);
            } else if (rest.isEmpty() || !Character.isLowerCase(rest.charAt(0))) {
                normalized = matcher.group(1);
            }
        }
        return normalized.toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
    }

    /**
     * code is inserted without JSON escaping, so it must hold only plain code characters.
     */
    public static HttpResult errorResponse(int status, String code) {
        return new HttpResult(status, "{\"error\":\"" + code + "\"}");
    }

    /**
     * A 2xx reply returns normally; handleRequest later turns quota_reached into HTTP 429 and the
     * other two codes into 400.
     */
    public static void checkStatus(HttpResult response) throws ErrorCodeException {
        int status = response.status;
        if (status == 401 || status == 403) {
            throw new ErrorCodeException("service_credentials");
        }
        if (status == 429) {
            throw new ErrorCodeException("quota_reached");
        }
        if (status < 200 || status >= 300) {
            throw new ErrorCodeException("recognition_unavailable");
        }
    }

    /**
     * When insufficient is true, the result is marked so and asks for a flower or pod view. A null
     * lookalike becomes JSON null.
     */
    public static HttpResult buildResult(JSONArray candidates, boolean insufficient, String lookalike) throws JSONException {
        return new HttpResult(200, new JSONObject()
                .put("candidates", candidates)
                .put("identification", insufficient ? "insufficient_evidence" : "tentative")
                .put("recognitionProvider", "Pl@ntNet")
                .put("taxonomyProvider", "GBIF Catalogue of Life")
                .put("reviewedLookalike", lookalike == null ? JSONObject.NULL : lookalike)
                .put("visualClues", insufficient ? new JSONObject().put("nextView", "flower_or_pod") : JSONObject.NULL)
                .toString());
    }

    // Checks the name against GBIF; returns the accepted name, or null when it cannot be confirmed.
    public final String matchAcceptedName(String name) throws ErrorCodeException, IOException, JSONException {
        // The name is URL-encoded as UTF-8 and the checklist key is fixed, so every lookup queries
        // the same checklist.
        String endpointUrl = "https://api.gbif.org/v2/species/match?scientificName=" + URLEncoder.encode(name, "UTF-8")
                + "&checklistKey=7ddf754f-d193-4cc9-b351-99906754a03b";
        URL url = new URL(endpointUrl);
        // Before connecting, the URL must use https, a listed host and the default port, and must
        // carry no user info. Otherwise an IOException is thrown, which handleRequest reports as
        // internet_unavailable.
        if (!url.getProtocol().equals("https")
                || !Arrays.asList("my-api.plantnet.org", "api.gbif.org").contains(url.getHost())
                || url.getPort() != -1 || url.getUserInfo() != null) {
            throw new IOException("Blocked endpoint");
        }
        // The connection bypasses any proxy and does not follow redirects, so a 3xx reply reaches
        // the status check below and fails it.
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection(Proxy.NO_PROXY);
        HttpResult response;
        try {
            connection.setConnectTimeout(10000);
            // The read timeout is 8 seconds for the GBIF host and 45 seconds for any other host.
            connection.setReadTimeout(url.getHost().equals("api.gbif.org") ? 8000 : 45000);
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            int responseCode = connection.getResponseCode();
            // Error replies are read from the error stream; a reply with no stream gets the body
            // "{}", and after that only its status matters.
            InputStream inputStream = responseCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (inputStream == null) {
                response = new HttpResult(responseCode, "{}");
            } else {
                // Both streams are closed on exit, including when the size cap throws.
                try (InputStream in = inputStream; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        // Responses are capped at 1 MiB
                        if (out.size() + read > 1048576) {
                            throw new IOException("Oversized response");
                        }
                        out.write(buffer, 0, read);
                    }
                    response = new HttpResult(responseCode, new String(out.toByteArray(), StandardCharsets.UTF_8));
                }
            }
        } finally {
            // Disconnect runs even when reading throws.
            connection.disconnect();
        }
        // Any status but 200, a GBIF 4xx reply included, becomes internet_unavailable.
        if (response.status != 200) {
            throw new ErrorCodeException("internet_unavailable");
        }
        JSONObject match = new JSONObject(response.body);
        JSONObject usage = match.optJSONObject("usage");
        JSONObject diagnostics = match.optJSONObject("diagnostics");
        // A reply without usage or diagnostics counts as unconfirmed, not as an error.
        if (usage == null || diagnostics == null) {
            return null;
        }
        JSONArray classification = match.optJSONArray("classification");
        boolean inPlantae = false;
        // Kingdom Plantae must appear somewhere in the classification list; a missing list counts
        // as not a plant.
        if (classification != null) {
            for (int i = 0; i < classification.length(); i++) {
                JSONObject entry = classification.optJSONObject(i);
                if (entry != null && "KINGDOM".equals(entry.optString("rank")) && "Plantae".equals(entry.optString("name"))) {
                    inPlantae = true;
                }
            }
        }
        // An exact match under the botanical code with confidence of at least 90 is required, so a
        // fuzzy match or a confidence of 89.9 returns null.
        if (!inPlantae || !"EXACT".equals(diagnostics.optString("matchType")) || diagnostics.optDouble("confidence", 0.0d) < 90.0d || !"BOTANICAL".equals(usage.optString("code"))) {
            return null;
        }
        String rank = usage.optString("rank");
        // After normalizeName, the matched canonical name must equal the submitted name. A match
        // that differs only in author text passes, but a different epithet does not.
        if (!infraspecificRanks.contains(rank) || !normalizeName(name).equals(normalizeName(usage.optString("canonicalName")))) {
            return null;
        }
        String status = usage.optString("status");
        // An accepted usage returns the submitted name unchanged.
        if ("ACCEPTED".equals(status)) {
            return name;
        }
        if (!synonymStatuses.contains(status)) {
            return null;
        }
        JSONObject acceptedUsage = match.optJSONObject("acceptedUsage");
        if (acceptedUsage == null) {
            return null;
        }
        String acceptedName = acceptedUsage.optString("canonicalName");
        // A synonym resolves to its accepted canonical name only when that name has an allowed
        // rank and is a binomial with at most one rank and epithet. Anything else yields null, and
        // the candidate stays unverified.
        return (infraspecificRanks.contains(acceptedUsage.optString("rank")) && acceptedName.matches("[A-Z][a-z-]+ (?:× ?)?[a-z][a-z-]+(?: (?:subsp\\.|var\\.|f\\.) [a-z][a-z-]+)?")) ? acceptedName : null;
    }

    /**
     * Every Exception is caught at the end and mapped to an error body, so callers always get an
     * HttpResult.
     */
    public final HttpResult handleRequest(String path, String method, String body) {
        try {
            // The status GET must come with an empty body.
            if (path.equals("/api/identification") && method.equals("GET") && body.isEmpty()) {
                return new HttpResult(200, new JSONObject()
                        .put("configured", true)
                        .put("provider", "Pl@ntNet")
                        .put("photoDestinations", new JSONArray().put("Pl@ntNet"))
                        .toString());
            }
            // Any other path or method is refused with 403 before the body is parsed.
            if (!path.equals("/api/identify") || !method.equals("POST")) {
                return errorResponse(403, "route_not_allowed");
            }
            // The body is capped at 15 MiB of UTF-8 bytes before JSON parsing.
            if (body.getBytes(StandardCharsets.UTF_8).length > 15728640) {
                return errorResponse(413, "invalid_photos");
            }
            JSONObject request = new JSONObject(body);
            // Consent must be the JSON boolean true; the string "true" or a missing key is
            // refused.
            if (!Boolean.TRUE.equals(request.opt("consent"))) {
                throw new ErrorCodeException("consent_required");
            }
            // The request must name the same provider and destination list that the GET
            // advertises; a missing or different list gives service_changed.
            if (!"Pl@ntNet".equals(request.optString("provider")) || !"[\"Pl@ntNet\"]".equals(request.optJSONArray("photoDestinations") != null ? request.getJSONArray("photoDestinations").toString() : "")) {
                throw new ErrorCodeException("service_changed");
            }
            JSONArray photos = request.optJSONArray("photos");
            if (photos == null || photos.length() < 2 || photos.length() > 5) {
                throw new ErrorCodeException("required_views");
            }
            ArrayList images = new ArrayList();
            ArrayList organs = new ArrayList();
            HashSet imageHashes = new HashSet();
            boolean hasLeaf = false;
            int total = 0;
            boolean hasWholeTree = false;
            for (int i = 0; i < photos.length(); i++) {
                JSONObject photo = photos.getJSONObject(i);
                String part = photo.getString("part");
                String url = photo.getString("url");
                // Unknown part labels are refused; the label later decides the organ sent with
                // each image.
                if (!Arrays.asList("Leaf", "Whole tree", "Auto", "Flower", "Fruit / pod", "Twig / thorns", "Bark").contains(part)) {
                    throw new ErrorCodeException("invalid_photos");
                }
                hasLeaf |= part.equals("Leaf");
                hasWholeTree |= part.equals("Whole tree");
                // Only JPEG or PNG data URLs with a plain base64 body pass, and the whole URL is
                // at most 7 MiB of characters.
                if (!url.matches("data:image/(jpeg|png);base64,[A-Za-z0-9+/=]+") || url.length() > 7340032) {
                    throw new ErrorCodeException("invalid_photos");
                }
                // Everything after the first comma is taken as the base64 payload; one that does not
                // decode is refused like any other invalid photo.
                byte[] decoded;
                // Everything after the first comma is decoded; for these accepted URLs that is
                // exactly the base64 body.
                try { decoded = Base64.getDecoder().decode(url.substring(url.indexOf(',') + 1)); } catch (IllegalArgumentException e) { throw new ErrorCodeException("invalid_photos"); }
                // The decoded image must be between 1 byte and 5 MiB.
                if (decoded.length == 0 || decoded.length > 5242880) {
                    throw new ErrorCodeException("invalid_photos");
                }
                // The limits apply again to the re-encoded bytes: each image up to 5 MiB, with a
                // running total of 10 MiB. For example, three 4 MiB images fail on the third,
                // since 12 MiB exceeds the total.
                byte[] reencoded = PhotoCodec.reencode(decoded);
                total += reencoded.length;
                if (reencoded.length == 0 || reencoded.length > 5242880 || total > 10485760) {
                    throw new ErrorCodeException("invalid_photos");
                }
                // The SHA-256 of the re-encoded bytes detects identical photos. Duplicates are
                // still sent, but two copies of one image count as one view in the check below.
                imageHashes.add(Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(reencoded)));
                images.add(reencoded);
                // Whole tree, Auto and Twig / thorns are all sent with the organ auto.
                organs.add(part.equals("Leaf") ? "leaf" : part.equals("Flower") ? "flower" : part.equals("Fruit / pod") ? "fruit" : part.equals("Bark") ? "bark" : "auto");
            }
            // A leaf view, a whole tree view and at least two distinct images are all required.
            if (!hasLeaf || !hasWholeTree || imageHashes.size() < 2) {
                throw new ErrorCodeException("required_views");
            }
            HttpResult recognition = this.scanClient.recognizePhotos(images, organs);
            // A 404 from recognition means no match: it returns an empty insufficient result
            // instead of an error.
            if (recognition.status == 404) {
                return buildResult(new JSONArray(), true, null);
            }
            checkStatus(recognition);
            JSONArray results = new JSONObject(recognition.body).getJSONArray("results");
            ArrayList ranked = new ArrayList();
            HashSet seenNames = new HashSet();
            for (int i = 0; i < results.length(); i++) {
                JSONObject result = results.optJSONObject(i);
                if (result != null && result.optJSONObject("species") != null) {
                    String name = result.getJSONObject("species").optString("scientificNameWithoutAuthor");
                    double score = result.optDouble("score", -1.0d);
                    // A result needs a species name of at most 200 characters that matches the
                    // pattern, and a score from 0 to 1. A missing score defaults to -1 and is
                    // dropped. seenNames is checked last, so only valid entries claim a normalized
                    // name, and later duplicates are skipped.
                    if (name != null && name.length() <= 200 && name.matches("[A-Z][A-Za-z-]+ [A-Za-z×][A-Za-z× .()\\-]*") && Double.isFinite(score) && score >= 0.0d && score <= 1.0d && seenNames.add(normalizeName(name))) {
                        ranked.add(new JSONObject().put("scientificName", name).put("score", score));
                    }
                }
            }
            // Sorted by descending score, then cut to the top three.
            ranked.sort(new SortKeyComparator(0));
            if (ranked.size() > 3) {
                ranked = new ArrayList(ranked.subList(0, 3));
            }
            // Evidence is insufficient when nothing ranks, the top score is under 0.5, or the top
            // two scores are less than 0.15 apart. For example, 0.62 and 0.50 differ by 0.12 and
            // count as insufficient.
            boolean insufficient = ranked.isEmpty() || ((JSONObject) ranked.get(0)).optDouble("score") < 0.5d || (ranked.size() > 1 && ((JSONObject) ranked.get(0)).optDouble("score") - ((JSONObject) ranked.get(1)).optDouble("score") < 0.15d);
            JSONArray candidates = new JSONArray();
            // The index is read once, so every candidate in this request uses the same index.
            JSONObject index = this.treeCodeIndex;
            Iterator iterator = ranked.iterator();
            while (iterator.hasNext()) {
                JSONObject scored = (JSONObject) iterator.next();
                String name = scored.getString("scientificName");
                // Each candidate costs one GBIF request, and a failure there ends the whole
                // request with an error.
                String acceptedName = matchAcceptedName(name);
                boolean verified = acceptedName != null;
                JSONArray treeCodes = verified ? index.optJSONArray(normalizeName(acceptedName)) : null;
                // When the accepted name has no codes and differs from the submitted name, the
                // submitted name is looked up instead.
                if (verified && (treeCodes == null || treeCodes.length() == 0) && !normalizeName(acceptedName).equals(normalizeName(name))) {
                    treeCodes = index.optJSONArray(normalizeName(name));
                }
                if (treeCodes == null) {
                    treeCodes = new JSONArray();
                }
                // One code gives available, several give ambiguous and none gives unavailable;
                // unverified names skip the index and get an empty list.
                JSONObject candidate = new JSONObject()
                        .put("scientificName", verified ? acceptedName : name)
                        .put("score", scored.getDouble("score"))
                        .put("internetCheck", verified ? "verified" : "unverified")
                        .put("status", verified ? treeCodes.length() == 1 ? "available" : treeCodes.length() > 1 ? "ambiguous" : "unavailable" : "unverified")
                        .put("treeCodes", treeCodes);
                // submittedName is added only when GBIF replaced the name with a different
                // accepted name.
                if (verified && !normalizeName(acceptedName).equals(normalizeName(name))) {
                    candidate.put("submittedName", name);
                }
                candidates.put(candidate);
            }
            // The lookalike hint is set only when evidence is insufficient and both top-ranked
            // submitted names are in this group. Both hybrid spellings are listed because
            // normalizeName does not turn x into ×.
            List purpureaGroup = Arrays.asList("bauhinia monandra", "bauhinia purpurea", "bauhinia × blakeana", "bauhinia x blakeana");
            return buildResult(candidates, insufficient, (insufficient && ranked.size() > 1 && purpureaGroup.contains(normalizeName(((JSONObject) ranked.get(0)).optString("scientificName"))) && purpureaGroup.contains(normalizeName(((JSONObject) ranked.get(1)).optString("scientificName")))) ? "bauhinia_purpurea_group" : null);
        } catch (ErrorCodeException e) {
            // quota_reached and busy map to 429; every other code maps to 400.
            return errorResponse(e.code.equals("quota_reached") || e.code.equals("busy") ? 429 : 400, e.code);
        } catch (Exception e) {
            // Other failures give 503, split by whether they are I/O failures; a malformed JSON
            // body, for instance, gives recognition_unavailable.
            return errorResponse(503, e instanceof IOException ? "internet_unavailable" : "recognition_unavailable");
        }
    }
}
