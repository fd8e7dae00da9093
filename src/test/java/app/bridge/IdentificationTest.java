/*
 * Drives the identify and identification routes through TestApp using generated photos. Each photo
 * is a solid JPEG in a palette colour, and the colour selects the species reported for it, so how
 * many photos share a colour sets the vote shares. Tests check refused requests, candidate order,
 * scores, checklist verification, renamed synonyms, tree codes from the name index and the overall
 * verdict. The expected scores fit 0.9 × votes / photos: for example, 2 of 5 photos gives 0.36,
 * and 1 of 5 gives 0.18.
 */
package app.bridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.selnenor.treetell.preview.TestApp;

import java.io.ByteArrayOutputStream;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.media.PhotoCodec;

/** Issue 6: photo identification through the bridge, against the stand-in services. */
@RunWith(RobolectricTestRunner.class)
public class IdentificationTest {
    // Palette colours of stubs/standin/data/checklist.json
    static final int ROBUR = 0xff2e7d32, PEDUNCULATA = 0xff556b2f, PURPUREA = 0xff8e24aa, MONANDRA = 0xfff06292,
            DELONIX = 0xffd32f2f, TILIA = 0xfffbc02d, ACER = 0xffef6c00, FICUS = 0xff1e88e5;

    TestApp app;

    @Before
    public void start() throws Exception {
        app = TestApp.start();
        app.settle(); // the catalogue update swaps in the stand-in name index
    }

    /**
     * eraseColor fills every pixel, so the image is one colour; quality 90 keeps that colour close
     * to the palette value after compression.
     */
    static byte[] jpeg(int colour, int w, int h) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    static JSONObject photo(String part, int colour, int size) throws Exception {
        return new JSONObject().put("part", part)
                .put("url", "data:image/jpeg;base64," + Base64.getEncoder().encodeToString(jpeg(colour, size, size * 3 / 4)));
    }

    /**
     * Builds an otherwise valid request, so a test can change one field and expect one specific
     * error.
     */
    static JSONObject request(JSONObject... photos) throws Exception {
        return new JSONObject().put("consent", true).put("provider", "Pl@ntNet")
                .put("photoDestinations", new JSONArray().put("Pl@ntNet")).put("photos", new JSONArray(photos));
    }

    /**
     * Parses the body after checking the status, using the whole reply as the failure message.
     */
    JSONObject post(JSONObject body, int status) throws Exception {
        JSONObject reply = app.call("/api/identify", "POST", body.toString());
        assertEquals(reply.toString(), status, reply.getInt("status"));
        return new JSONObject(reply.getString("body"));
    }

    JSONObject identify(JSONObject... photos) throws Exception {
        return post(request(photos), 200);
    }

    static void assertCandidate(JSONObject c, String name, double score, String check, String status, String codes) throws Exception {
        assertEquals(name, c.getString("scientificName"));
        // Scores are doubles such as 0.36, so they are compared within 1e-9.
        assertEquals(score, c.getDouble("score"), 1e-9);
        assertEquals(check, c.getString("internetCheck"));
        // A null status skips that check, for unverified names that carry no status.
        if (status != null) assertEquals(status, c.getString("status"));
        // Codes are compared as JSON text, so their order matters.
        assertEquals(codes, c.getJSONArray("treeCodes").toString());
    }

    @Test
    public void identificationAnswersTheConfiguredProvider() throws Exception {
        JSONObject reply = app.call("/api/identification", "GET", "");
        assertEquals(200, reply.getInt("status"));
        JSONObject body = new JSONObject(reply.getString("body"));
        assertTrue(body.getBoolean("configured"));
        assertEquals("Pl@ntNet", body.getString("provider"));
        assertEquals("[\"Pl@ntNet\"]", body.getJSONArray("photoDestinations").toString());
    }

    @Test
    public void identifyAnswersVerifiedCandidateWithTreeCodes() throws Exception {
        JSONObject body = identify(photo("Leaf", ROBUR, 64), photo("Whole tree", ROBUR, 80));
        assertEquals("tentative", body.getString("identification"));
        assertEquals("Pl@ntNet", body.getString("recognitionProvider"));
        assertTrue(body.isNull("reviewedLookalike"));
        assertTrue(body.isNull("visualClues"));
        JSONArray candidates = body.getJSONArray("candidates");
        assertEquals(1, candidates.length());
        // Two photos of one species score 0.9, not 1.0.
        assertCandidate(candidates.getJSONObject(0), "Quercus robur", 0.9, "verified", "available", "[\"QURO\"]");
        // submittedName appears only when the reported name was renamed.
        assertFalse(candidates.getJSONObject(0).has("submittedName"));
    }

    @Test
    public void harmlessMistakesAreRefused() throws Exception {
        JSONObject leaf = photo("Leaf", ROBUR, 64), whole = photo("Whole tree", ROBUR, 80);
        // Consent must be the boolean true; the string "true" is refused like false.
        assertEquals("consent_required", post(request(leaf, whole).put("consent", "true"), 400).getString("error"));
        assertEquals("consent_required", post(request(leaf, whole).put("consent", false), 400).getString("error"));
        assertEquals("required_views", post(request(leaf), 400).getString("error"));
        // Two whole-tree photos still lack a leaf view.
        assertEquals("required_views", post(request(whole, photo("Whole tree", ROBUR, 48)), 400).getString("error"));
        // The leaf image relabelled as Whole tree does not count as a second view.
        assertEquals("required_views", post(request(leaf, new JSONObject(leaf.toString()).put("part", "Whole tree")), 400).getString("error"));
        JSONObject garbage = new JSONObject().put("part", "Whole tree").put("url", "data:image/jpeg;base64,AAECAwQFBgcICQ==");
        // Bytes that do not decode as an image are refused as invalid_photos.
        assertEquals("invalid_photos", post(request(leaf, garbage), 400).getString("error"));
        // PhotoCodec: the same input gives the same bytes, undecodable input an empty array
        byte[] input = jpeg(ROBUR, 64, 48);
        byte[] once = PhotoCodec.reencode(input);
        assertTrue(once.length > 0);
        // The clone is a separate array with the same content, so equal output shows the result
        // depends only on the bytes.
        assertArrayEquals(once, PhotoCodec.reencode(input.clone()));
        assertEquals(0, PhotoCodec.reencode(new byte[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9}).length);
    }

    @Test
    public void keepsTopThreeRenamesSynonymsAndFlagsLowScore() throws Exception {
        // Votes: Tilia 2 (0.36), Q. pedunculata, Acer, Ficus 1 each (0.18): Ficus is fourth and dropped
        JSONObject body = identify(photo("Leaf", TILIA, 40), photo("Whole tree", TILIA, 56), photo("Bark", PEDUNCULATA, 48),
                photo("Flower", ACER, 48), photo("Fruit / pod", FICUS, 48));
        JSONArray candidates = body.getJSONArray("candidates");
        assertEquals(3, candidates.length());
        // Tilia cordata carries two codes and the status ambiguous.
        assertCandidate(candidates.getJSONObject(0), "Tilia cordata", 0.36, "verified", "ambiguous", "[\"TICO1\",\"TICO2\"]");
        assertCandidate(candidates.getJSONObject(1), "Quercus robur", 0.18, "verified", "available", "[\"QURO\"]");
        // The synonym is reported under its accepted name, with the original kept in
        // submittedName.
        assertEquals("Quercus pedunculata", candidates.getJSONObject(1).getString("submittedName"));
        // Acer is only in the catalogue update's name index, not in the bundled one
        assertCandidate(candidates.getJSONObject(2), "Acer platanoides", 0.18, "verified", "available", "[\"ACPL\"]");
        // A top score of 0.36 does not reach 0.5, so the verdict is insufficient_evidence.
        assertEquals("insufficient_evidence", body.getString("identification"));
        assertEquals("flower_or_pod", body.getJSONObject("visualClues").getString("nextView"));
        assertTrue(body.isNull("reviewedLookalike"));
    }

    @Test
    public void clearScoreGapIsTentativeAndUnknownNameUnverified() throws Exception {
        // 0.54 against 0.36: top above 0.5 and a gap of 0.18
        JSONObject body = identify(photo("Leaf", ROBUR, 40), photo("Whole tree", ROBUR, 48), photo("Bark", ROBUR, 56),
                photo("Auto", FICUS, 40), photo("Twig / thorns", FICUS, 48));
        assertEquals("tentative", body.getString("identification"));
        JSONArray candidates = body.getJSONArray("candidates");
        assertEquals(2, candidates.length());
        assertCandidate(candidates.getJSONObject(0), "Quercus robur", 0.54, "verified", "available", "[\"QURO\"]");
        // A name the checklist lacks is unverified and gets no codes.
        assertCandidate(candidates.getJSONObject(1), "Ficus imaginaria", 0.36, "unverified", null, "[]");
        assertFalse(candidates.getJSONObject(1).has("submittedName"));
    }

    @Test
    public void bauhiniaLookalikesAreReviewedAsOneGroup() throws Exception {
        // One photo each gives 0.45 and 0.45, a tie between the two lookalikes, which is reported
        // as one reviewed group.
        JSONObject body = identify(photo("Leaf", PURPUREA, 64), photo("Whole tree", MONANDRA, 64));
        assertEquals("insufficient_evidence", body.getString("identification"));
        assertEquals("bauhinia_purpurea_group", body.getString("reviewedLookalike"));
        JSONArray candidates = body.getJSONArray("candidates");
        assertCandidate(candidates.getJSONObject(0), "Bauhinia purpurea", 0.45, "verified", "available", "[\"BAPU\"]");
        assertCandidate(candidates.getJSONObject(1), "Bauhinia monandra", 0.45, "verified", "available", "[\"BAMO\"]");
    }

    @Test
    public void treeCodesFallBackToTheSubmittedSynonym() throws Exception {
        // The replacement index has only the synonym as a key, so the accepted name finds nothing
        // and the lookup must fall back to the submitted name.
        app.activity.identificationService.treeCodeIndex = new JSONObject("{\"quercus pedunculata\":[\"QUPE\"]}");
        JSONObject body = identify(photo("Leaf", PEDUNCULATA, 40), photo("Whole tree", PEDUNCULATA, 56), photo("Bark", DELONIX, 48));
        JSONArray candidates = body.getJSONArray("candidates");
        // Two of three votes give 0.6.
        assertCandidate(candidates.getJSONObject(0), "Quercus robur", 0.6, "verified", "available", "[\"QUPE\"]");
        assertEquals("Quercus pedunculata", candidates.getJSONObject(0).getString("submittedName"));
        // Delonix regia is verified but has no codes in this index, and its status is unavailable.
        assertCandidate(candidates.getJSONObject(1), "Delonix regia", 0.3, "verified", "unavailable", "[]");
    }
}
