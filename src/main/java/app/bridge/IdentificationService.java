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
     * Ranks that a GBIF match or its accepted usage must have before the name is used.
     */
    public static final List infraspecificRanks = Arrays.asList("SPECIES", "SUBSPECIES", "VARIETY", "FORM");

    public static final List synonymStatuses = Arrays.asList("SYNONYM", "HETEROTYPIC_SYNONYM", "HOMOTYPIC_SYNONYM");

    /**
     * Volatile so another thread can swap the index. handleRequest reads it once per request, so a
     * single request never mixes two indexes.
     */
    public volatile JSONObject treeCodeIndex;

    public final ScanClient scanClient;

    public IdentificationService(PhotoCodec catalog, PhotoCodec gbif, EmptyBridgeListener emptyBridgeListener, JSONObject treeCodeIndex, ScanClient scanClient) {
        this.treeCodeIndex = treeCodeIndex;
        this.scanClient = scanClient;
    }

    /**
     * Reduces a name to genus, epithet and one infraspecific rank, then lowercases it. For
     * example, "Quercus robur L. subsp. pedunculiflora (K.Koch)" becomes "quercus robur subsp.
     * pedunculiflora". Null input throws.
     */
    public static String normalizeName(String str) {
        String strNormalize = Normalizer.normalize(str.trim(), Normalizer.Form.NFKC);
        // The epithet needs at least two letters, so "Bauhinia x blakeana" does not match. It is
        // only lowercased, keeping the "x".
        Matcher matcher = Pattern.compile("^([A-Z][a-z-]+\\s+(?:×\\s*)?[a-z][a-z-]+)(.*)$").matcher(strNormalize);
        if (matcher.matches()) {
            String strTrim = matcher.group(2).trim();
            Matcher matcher2 = Pattern.compile("\\b(subsp\\.|var\\.|f\\.)\\s+([a-z][a-z-]+)").matcher(strTrim);
            if (matcher2.find()) {
                strNormalize = matcher.group(1) + " " + matcher2.group(1) + " " + matcher2.group(2);
            } else if (strTrim.isEmpty() || !Character.isLowerCase(strTrim.charAt(0))) {
                strNormalize = matcher.group(1);
            }
        }
        // Locale.ROOT keeps lowercasing the same on devices with, for example, a Turkish locale.
        return strNormalize.toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
    }

    /**
     * str is inserted without JSON escaping, so it must hold only plain code characters.
     */
    public static HttpResult errorResponse(int i, String str) {
        return new HttpResult(i, "{\"error\":\"" + str + "\"}");
    }

    public static void checkStatus(HttpResult response) throws ErrorCodeException {
        int i = response.status;
        if (i == 401 || i == 403) {
            throw new ErrorCodeException("service_credentials");
        }
        if (i == 429) {
            throw new ErrorCodeException("quota_reached");
        }
        if (i < 200 || i >= 300) {
            throw new ErrorCodeException("recognition_unavailable");
        }
    }

    /**
     * When z is true, the result is marked insufficient and asks for a flower or pod view. A null
     * str becomes JSON null.
     */
    public static HttpResult buildResult(JSONArray jSONArray, boolean z, String str) throws JSONException {
        return new HttpResult(200, new JSONObject()
                .put("candidates", jSONArray)
                .put("identification", z ? "insufficient_evidence" : "tentative")
                .put("recognitionProvider", "Pl@ntNet")
                .put("taxonomyProvider", "GBIF Catalogue of Life")
                .put("reviewedLookalike", str == null ? JSONObject.NULL : str)
                .put("visualClues", z ? new JSONObject().put("nextView", "flower_or_pod") : JSONObject.NULL)
                .toString());
    }

    // Checks the name against GBIF; returns the accepted name, or null when it cannot be confirmed.
    public final String matchAcceptedName(String str) throws ErrorCodeException, IOException, JSONException {
        String endpointUrl = "https://api.gbif.org/v2/species/match?scientificName=" + URLEncoder.encode(str, "UTF-8")
                + "&checklistKey=7ddf754f-d193-4cc9-b351-99906754a03b";
        URL url = new URL(endpointUrl);
        // Only HTTPS to the two listed hosts on the default port with no user info is allowed.
        if (!url.getProtocol().equals("https")
                || !Arrays.asList("my-api.plantnet.org", "api.gbif.org").contains(url.getHost())
                || url.getPort() != -1 || url.getUserInfo() != null) {
            throw new IOException("Blocked endpoint");
        }
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection(Proxy.NO_PROXY);
        HttpResult response;
        try {
            connection.setConnectTimeout(10000);
            // GBIF lookups get 8 seconds to read. The other host gets 45.
            connection.setReadTimeout(url.getHost().equals("api.gbif.org") ? 8000 : 45000);
            // Redirects are not followed, so a 3xx response is never chased off the allowed host.
            // It fails the 200 check below instead.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            int responseCode = connection.getResponseCode();
            InputStream inputStream = responseCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
            // The error stream can be null. In that case the body becomes "{}".
            if (inputStream == null) {
                response = new HttpResult(responseCode, "{}");
            } else {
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
            connection.disconnect();
        }
        // Any status other than 200 aborts the whole identify request. This is not treated as an
        // unconfirmed name.
        if (response.status != 200) {
            throw new ErrorCodeException("internet_unavailable");
        }
        JSONObject jSONObject = new JSONObject(response.body);
        JSONObject jSONObjectOptJSONObject = jSONObject.optJSONObject("usage");
        JSONObject jSONObjectOptJSONObject2 = jSONObject.optJSONObject("diagnostics");
        if (jSONObjectOptJSONObject == null || jSONObjectOptJSONObject2 == null) {
            return null;
        }
        JSONArray jSONArrayOptJSONArray = jSONObject.optJSONArray("classification");
        boolean z = false;
        if (jSONArrayOptJSONArray != null) {
            boolean z2 = false;
            for (int i = 0; i < jSONArrayOptJSONArray.length(); i++) {
                JSONObject jSONObjectOptJSONObject3 = jSONArrayOptJSONArray.optJSONObject(i);
                // It is enough for any classification entry to be kingdom Plantae.
                if (jSONObjectOptJSONObject3 != null && "KINGDOM".equals(jSONObjectOptJSONObject3.optString("rank")) && "Plantae".equals(jSONObjectOptJSONObject3.optString("name"))) {
                    z2 = true;
                }
            }
            z = z2;
        }
        // Fuzzy or low-confidence matches, and names outside the botanical code, count as
        // unconfirmed.
        if (!z || !"EXACT".equals(jSONObjectOptJSONObject2.optString("matchType")) || jSONObjectOptJSONObject2.optDouble("confidence", 0.0d) < 90.0d || !"BOTANICAL".equals(jSONObjectOptJSONObject.optString("code"))) {
            return null;
        }
        String strOptString = jSONObjectOptJSONObject.optString("rank");
        List list = infraspecificRanks;
        // The matched canonical name must normalize to the submitted one. This rejects matches to
        // a different taxon.
        if (!list.contains(strOptString) || !normalizeName(str).equals(normalizeName(jSONObjectOptJSONObject.optString("canonicalName")))) {
            return null;
        }
        String strOptString2 = jSONObjectOptJSONObject.optString("status");
        if ("ACCEPTED".equals(strOptString2)) {
            // Returns the submitted spelling, not GBIF's canonicalName.
            return str;
        }
        if (!synonymStatuses.contains(strOptString2)) {
            return null;
        }
        JSONObject jSONObjectOptJSONObject4 = jSONObject.optJSONObject("acceptedUsage");
        if (jSONObjectOptJSONObject4 == null) {
            return null;
        }
        String strOptString3 = jSONObjectOptJSONObject4.optString("canonicalName");
        // The accepted name must be well formed with single spaces. Otherwise it is discarded.
        return (list.contains(jSONObjectOptJSONObject4.optString("rank")) && strOptString3.matches("[A-Z][a-z-]+ (?:× ?)?[a-z][a-z-]+(?: (?:subsp\\.|var\\.|f\\.) [a-z][a-z-]+)?")) ? strOptString3 : null;
    }

    public final HttpResult handleRequest(String str, String str2, String str3) {
        try {
            // The GET status route only answers when the body is empty.
            if (str.equals("/api/identification") && str2.equals("GET") && str3.isEmpty()) {
                return new HttpResult(200, new JSONObject()
                        .put("configured", true)
                        .put("provider", "Pl@ntNet")
                        .put("photoDestinations", new JSONArray().put("Pl@ntNet"))
                        .toString());
            }
            if (!str.equals("/api/identify") || !str2.equals("POST")) {
                return errorResponse(403, "route_not_allowed");
            }
            // The limit is measured in UTF-8 bytes: 15728640, which is 15 MiB.
            if (str3.getBytes(StandardCharsets.UTF_8).length > 15728640) {
                return errorResponse(413, "invalid_photos");
            }
            JSONObject jSONObject = new JSONObject(str3);
            // Consent must be the JSON boolean true. The string "true" is refused.
            if (!Boolean.TRUE.equals(jSONObject.opt("consent"))) {
                throw new ErrorCodeException("consent_required");
            }
            // The destination list must serialize exactly to ["Pl@ntNet"]. Any extra or different
            // destination is refused.
            if (!"Pl@ntNet".equals(jSONObject.optString("provider")) || !"[\"Pl@ntNet\"]".equals(jSONObject.optJSONArray("photoDestinations") != null ? jSONObject.getJSONArray("photoDestinations").toString() : "")) {
                throw new ErrorCodeException("service_changed");
            }
            JSONArray jSONArrayOptJSONArray = jSONObject.optJSONArray("photos");
            if (jSONArrayOptJSONArray == null || jSONArrayOptJSONArray.length() < 2 || jSONArrayOptJSONArray.length() > 5) {
                throw new ErrorCodeException("required_views");
            }
            ArrayList arrayList = new ArrayList();
            ArrayList arrayList2 = new ArrayList();
            HashSet hashSet = new HashSet();
            boolean hasLeaf = false;
            int tc = 0;
            boolean hasWholeTree = false;
            for (int i = 0; i < jSONArrayOptJSONArray.length(); i++) {
                JSONObject jSONObject2 = jSONArrayOptJSONArray.getJSONObject(i);
                String string = jSONObject2.getString("part");
                String string2 = jSONObject2.getString("url");
                if (!Arrays.asList("Leaf", "Whole tree", "Auto", "Flower", "Fruit / pod", "Twig / thorns", "Bark").contains(string)) {
                    throw new ErrorCodeException("invalid_photos");
                }
                hasLeaf |= string.equals("Leaf");
                hasWholeTree |= string.equals("Whole tree");
                // The data URL is limited to 7340032 characters, which is 7 MiB.
                if (!string2.matches("data:image/(jpeg|png);base64,[A-Za-z0-9+/=]+") || string2.length() > 7340032) {
                    throw new ErrorCodeException("invalid_photos");
                }
                // Everything after the first comma is taken as the base64 payload; one that does not
                // decode is refused like any other invalid photo.
                byte[] bArrDecode;
                try { bArrDecode = Base64.getDecoder().decode(string2.substring(string2.indexOf(44) + 1)); } catch (IllegalArgumentException e) { throw new ErrorCodeException("invalid_photos"); }
                if (bArrDecode.length == 0 || bArrDecode.length > 5242880) {
                    throw new ErrorCodeException("invalid_photos");
                }
                byte[] reencoded = PhotoCodec.reencode(bArrDecode);
                // The running total caps all re-encoded photos together at 10 MiB. Each single
                // photo is capped at 5 MiB.
                tc += reencoded.length;
                if (reencoded.length == 0 || reencoded.length > 5242880 || tc > 10485760) {
                    throw new ErrorCodeException("invalid_photos");
                }
                // Hashes of the re-encoded bytes let the check below catch the same image sent
                // twice.
                hashSet.add(Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(reencoded)));
                arrayList.add(reencoded);
                // "Whole tree", "Auto" and "Twig / thorns" are all sent as "auto".
                arrayList2.add(string.equals("Leaf") ? "leaf" : string.equals("Flower") ? "flower" : string.equals("Fruit / pod") ? "fruit" : string.equals("Bark") ? "bark" : "auto");
            }
            // A leaf view, a whole-tree view and at least two distinct images are all required.
            if (!hasLeaf || !hasWholeTree || hashSet.size() < 2) {
                throw new ErrorCodeException("required_views");
            }
            HttpResult recognition = this.scanClient.recognizePhotos(arrayList, arrayList2);
            // A 404 from recognition means no match. It gives an empty, insufficient result, not
            // an error.
            if (recognition.status == 404) {
                return buildResult(new JSONArray(), true, null);
            }
            checkStatus(recognition);
            JSONArray jSONArray = new JSONObject(recognition.body).getJSONArray("results");
            ArrayList arrayList3 = new ArrayList();
            HashSet hashSet2 = new HashSet();
            for (int i2 = 0; i2 < jSONArray.length(); i2++) {
                JSONObject jSONObjectOptJSONObject = jSONArray.optJSONObject(i2);
                if (jSONObjectOptJSONObject != null && jSONObjectOptJSONObject.optJSONObject("species") != null) {
                    String string3 = jSONObjectOptJSONObject.getJSONObject("species").optString("scientificNameWithoutAuthor");
                    double dOptDouble = jSONObjectOptJSONObject.optDouble("score", -1.0d);
                    // Deduplication happens before sorting. Of two entries with the same
                    // normalized name, the one listed first is kept, not the higher-scored one.
                    if (string3 != null && string3.length() <= 200 && string3.matches("[A-Z][A-Za-z-]+ [A-Za-z×][A-Za-z× .()\\-]*") && Double.isFinite(dOptDouble) && dOptDouble >= 0.0d && dOptDouble <= 1.0d && hashSet2.add(normalizeName(string3))) {
                        arrayList3.add(new JSONObject().put("scientificName", string3).put("score", dOptDouble));
                    }
                }
            }
            arrayList3.sort(new SortKeyComparator(0));
            if (arrayList3.size() > 3) {
                arrayList3 = new ArrayList(arrayList3.subList(0, 3));
            }
            // Evidence is insufficient when there are no candidates, the top score is below 0.5,
            // or the top two are within 0.15. For example, 0.62 against 0.50 gives a gap of 0.12.
            boolean z = arrayList3.isEmpty() || ((JSONObject) arrayList3.get(0)).optDouble("score") < 0.5d || (arrayList3.size() > 1 && ((JSONObject) arrayList3.get(0)).optDouble("score") - ((JSONObject) arrayList3.get(1)).optDouble("score") < 0.15d);
            JSONArray jSONArray2 = new JSONArray();
            JSONObject jSONObject3 = this.treeCodeIndex;
            Iterator it = arrayList3.iterator();
            while (it.hasNext()) {
                JSONObject jSONObject4 = (JSONObject) it.next();
                String string4 = jSONObject4.getString("scientificName");
                // Makes one GBIF request per candidate, so at most three.
                String strMatchAcceptedName = matchAcceptedName(string4);
                boolean z2 = strMatchAcceptedName != null;
                JSONArray jSONArrayOptJSONArray2 = z2 ? jSONObject3.optJSONArray(normalizeName(strMatchAcceptedName)) : null;
                // Tree codes are looked up under the accepted name first. The submitted name is
                // used only when the accepted name differs and yields nothing.
                if (z2 && (jSONArrayOptJSONArray2 == null || jSONArrayOptJSONArray2.length() == 0) && !normalizeName(strMatchAcceptedName).equals(normalizeName(string4))) {
                    jSONArrayOptJSONArray2 = jSONObject3.optJSONArray(normalizeName(string4));
                }
                if (jSONArrayOptJSONArray2 == null) {
                    jSONArrayOptJSONArray2 = new JSONArray();
                }
                JSONObject jSONObject5 = new JSONObject()
                        .put("scientificName", z2 ? strMatchAcceptedName : string4)
                        .put("score", jSONObject4.getDouble("score"))
                        .put("internetCheck", z2 ? "verified" : "unverified")
                        .put("status", z2 ? jSONArrayOptJSONArray2.length() == 1 ? "available" : jSONArrayOptJSONArray2.length() > 1 ? "ambiguous" : "unavailable" : "unverified")
                        .put("treeCodes", jSONArrayOptJSONArray2);
                // submittedName is added only when GBIF renamed the candidate.
                if (z2 && !normalizeName(strMatchAcceptedName).equals(normalizeName(string4))) {
                    jSONObject5.put("submittedName", string4);
                }
                jSONArray2.put(jSONObject5);
            }
            // Both the "×" and "x" spellings are listed because normalizeName keeps each one as
            // written.
            List listAsList = Arrays.asList("bauhinia monandra", "bauhinia purpurea", "bauhinia × blakeana", "bauhinia x blakeana");
            return buildResult(jSONArray2, z, (z && arrayList3.size() > 1 && listAsList.contains(normalizeName(((JSONObject) arrayList3.get(0)).optString("scientificName"))) && listAsList.contains(normalizeName(((JSONObject) arrayList3.get(1)).optString("scientificName")))) ? "bauhinia_purpurea_group" : null);
        } catch (ErrorCodeException e) {
            // Only quota_reached and busy map to 429. Every other code maps to 400.
            return errorResponse(e.code.equals("quota_reached") || e.code.equals("busy") ? 429 : 400, e.code);
        } catch (Exception e2) {
            // Network and size failures report internet_unavailable. Parse and other failures
            // report recognition_unavailable.
            return errorResponse(503, e2 instanceof IOException ? "internet_unavailable" : "recognition_unavailable");
        }
    }
}
