/*
 * Robolectric tests that drive the account API through TestApp. Each test posts JSON to the
 * /api/account routes, checks the status and the error code, and inspects the returned session for
 * saved trees, notes, projects, history and served photos. A new app is started before every test.
 */
package app.bridge;

import static org.junit.Assert.*;

import android.webkit.WebResourceResponse;
import com.selnenor.treetell.preview.TestApp;
import java.util.Base64;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountDataTest {
  /**
   * Two distinct small byte arrays used as photo payloads; the photo test checks that the served
   * bytes match them exactly.
   */
  static final byte[] A = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 1}, B = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, 2};
  static final String JPEG = url(A);
  TestApp app;

  @Before public void start() { app = TestApp.start(); }

  static String url(byte[] b) { return "data:image/jpeg;base64," + Base64.getEncoder().encodeToString(b); }
  static JSONArray arr(Object... v) { return new JSONArray(java.util.Arrays.asList(v)); }
  /**
   * Builds a JSON body from alternating key and value arguments and posts it. For example,
   * ("tree", "oak") becomes {"tree":"oak"}. The result holds the status and the body.
   */
  JSONObject post(String route, Object... kv) throws Exception {
    JSONObject b = new JSONObject();
    for (int i = 0; i < kv.length; i += 2) b.put((String) kv[i], kv[i + 1]);
    return app.call("/api/account/" + route, "POST", b.toString());
  }
  /**
   * Asserts a 200 answer and parses its body, using the whole response as the failure message.
   */
  static JSONObject ok(JSONObject r) throws Exception { assertEquals(r.toString(), 200, r.getInt("status")); return new JSONObject(r.getString("body")); }
  /**
   * Asserts a 400 answer whose body has an error field equal to the given code.
   */
  static void fails(String code, JSONObject r) throws Exception { assertEquals(r.toString(), 400, r.getInt("status")); assertEquals(code, new JSONObject(r.getString("body")).getString("error")); }
  String create(String name) throws Exception {
    // The new project is taken to be the last one in the returned list.
    JSONArray p = ok(post("projects/create", "name", name, "description", "")).getJSONArray("projects");
    return p.getJSONObject(p.length() - 1).getString("id");
  }
  /**
   * Returns project i's tree list as JSON text, for exact comparison.
   */
  static String trees(JSONObject s, int i) throws Exception { return s.getJSONArray("projects").getJSONObject(i).getJSONArray("trees").toString(); }
  JSONObject save(String id, Object... urls) throws Exception {
    JSONArray photos = new JSONArray();
    for (Object u : urls) photos.put(new JSONObject().put("part", "leaf").put("url", u));
    // Each url becomes one leaf photo on a history entry for the same tree.
    return post("history/save", "id", id, "tree", "oak", "scientificName", "Quercus robur", "photos", photos);
  }

  @Test public void savedTreesAndNotes() throws Exception {
    ok(post("saved", "tree", "oak", "saved", true));
    ok(post("projects/create", "name", "Park", "description", "", "tree", "oak"));
    // The note comes back with its surrounding spaces trimmed.
    assertEquals("big", ok(post("saved/note", "tree", "oak", "note", " big ")).getJSONObject("savedNotes").getString("oak"));
    fails("not_found", post("saved/note", "tree", "elm", "note", "x"));
    // The string "false" is rejected, so saved must be a JSON boolean.
    fails("invalid_request", post("saved", "tree", "oak", "saved", "false"));
    // Unsaving removes the tree from saved and from the project, and drops its note.
    JSONObject s = ok(post("saved", "tree", "oak", "saved", false));
    assertEquals("[]", s.getJSONArray("saved").toString());
    assertEquals("[]", trees(s, 0));
    assertFalse(s.getJSONObject("savedNotes").has("oak"));
  }

  @Test public void projectsCreateUpdateDelete() throws Exception {
    String park = create("Park");
    // Creating a project with a tree and a list of existing projects puts the tree in both the new
    // project and the listed one.
    JSONObject s = ok(post("projects/create", "name", "Street", "description", "d", "tree", "oak", "projects", arr(park)));
    assertEquals("[\"oak\"]", trees(s, 0));
    assertEquals("[\"oak\"]", trees(s, 1));
    assertEquals("Garden", ok(post("projects/update", "id", park, "name", " Garden ", "description", "")).getJSONArray("projects").getJSONObject(0).getString("name"));
    // A name made only of spaces is rejected as missing.
    fails("project_name_required", post("projects/update", "id", park, "name", "  ", "description", ""));
    // Deletion needs confirmed to be the boolean true; the string "true" is rejected.
    fails("invalid_request", post("projects/delete", "id", park, "confirmed", "true"));
    s = ok(post("projects/delete", "id", park, "confirmed", true));
    assertEquals("Street", s.getJSONArray("projects").getJSONObject(0).getString("name"));
    // Deleting a project keeps its trees saved.
    assertEquals("[\"oak\"]", s.getJSONArray("saved").toString());
  }

  @Test public void projectTreeMoves() throws Exception {
    String a = create("A"), b = create("B");
    JSONObject s = ok(post("projects/save-tree", "tree", "oak", "projects", arr(a)));
    assertEquals("[\"oak\"]", trees(s, 0));
    // memberships replaces the tree's whole project set, so the tree leaves A and joins B.
    s = ok(post("projects/memberships", "tree", "oak", "projects", arr(b)));
    assertEquals("[]", trees(s, 0));
    assertEquals("[\"oak\"]", trees(s, 1));
    // Duplicates in the request are merged: adding elm, oak and elm to a project that holds oak
    // gives [elm, oak].
    assertEquals("[\"elm\",\"oak\"]", trees(ok(post("projects/add-trees", "project", a, "trees", arr("elm", "oak", "elm"))), 0));
    s = ok(post("projects/tree", "project", a, "tree", "elm", "included", false));
    assertEquals("[\"oak\"]", trees(s, 0));
    // Removing a tree from a project still leaves it saved.
    assertTrue(s.getJSONArray("saved").toString().contains("elm"));
  }

  @Test public void rejectedProjectChangesRollBackAndLimitsHold() throws Exception {
    String a = create("A");
    // One bad id rejects the whole batch, so elm is not added either.
    fails("invalid_request", post("projects/add-trees", "project", a, "trees", arr("elm", "bad id")));
    fails("project_not_found", post("projects/create", "name", "N", "description", "", "tree", "oak", "projects", arr("nope")));
    // The session shows that neither failed call left any change.
    JSONObject s = app.session();
    assertEquals("[]", s.getJSONArray("saved").toString());
    assertEquals(1, s.getJSONArray("projects").length());
    assertEquals("[]", trees(s, 0));
    JSONArray many = new JSONArray();
    // The 301 ids t0 to t300 exceed the batch limit, and removing one leaves 300, which is
    // accepted.
    for (int i = 0; i <= 300; i++) many.put("t" + i);
    fails("invalid_request", post("projects/add-trees", "project", a, "trees", many));
    many.remove(300);
    ok(post("projects/add-trees", "project", a, "trees", many));
    // With 300 trees saved, a new tree hits saved_limit, while a tree that is already saved is
    // still accepted.
    fails("saved_limit", post("projects/tree", "project", a, "tree", "t300", "included", true));
    ok(post("projects/tree", "project", a, "tree", "t5", "included", true));
  }

  @Test public void historyLifecycle() throws Exception {
    ok(post("history/settings", "enabled", false));
    // With history disabled, a save succeeds but records nothing.
    assertEquals(0, ok(save("h0", JPEG)).getJSONArray("history").length());
    ok(post("history/settings", "enabled", true));
    ok(save("h1", JPEG));
    // The newest entry comes first, and photoCount counts its photos.
    JSONArray h = ok(save("h2", JPEG, JPEG)).getJSONArray("history");
    assertEquals("h2", h.getJSONObject(0).getString("id"));
    assertEquals(2, h.getJSONObject(0).getInt("photoCount"));
    ok(post("history/keep", "id", "h1", "kept", true));
    // Clear soft-deletes the entries that are not kept: h2 gets a deleted value, and the kept h1
    // does not.
    h = ok(post("history/clear")).getJSONArray("history");
    assertFalse(h.getJSONObject(0).isNull("deleted"));
    assertTrue(h.getJSONObject(1).isNull("deleted"));
    // Restore clears the deleted mark again.
    assertTrue(ok(post("history/restore", "id", "h2")).getJSONArray("history").getJSONObject(0).isNull("deleted"));
    ok(post("history/delete", "id", "h2"));
    // Purge needs confirmation and works only on a deleted entry, so both the unconfirmed call and
    // the call on h1 fail.
    fails("invalid_request", post("history/purge", "id", "h2"));
    fails("invalid_request", post("history/purge", "id", "h1", "confirmed", true));
    h = ok(post("history/purge", "id", "h2", "confirmed", true)).getJSONArray("history");
    assertEquals("h1", h.getJSONObject(0).getString("id"));
    assertEquals(1, h.length());
  }

  @Test public void historyPhotoRules() throws Exception {
    // A save needs 1 to 5 photos. No photos, six photos and a payload that is not an accepted
    // image are all rejected, and none of them leaves an entry.
    fails("invalid_photos", save("h1"));
    fails("invalid_photos", save("h1", JPEG, JPEG, JPEG, JPEG, JPEG, JPEG));
    fails("invalid_photos", save("h1", "data:image/jpeg;base64,iVBORw0KGgo="));
    assertEquals(0, app.session().getJSONArray("history").length());
    // Five photos, the maximum, are accepted.
    assertEquals(5, ok(save("h1", JPEG, JPEG, JPEG, JPEG, JPEG)).getJSONArray("history").getJSONObject(0).getInt("photoCount"));
  }

  @Test public void photosAreServedFromTheAccount() throws Exception {
    String base = "https://appassets.androidplatform.net/api/account/";
    // Registers an account and sets an avatar, so both can be read back over the asset host.
    ok(post("register", "email", "ana@example.org", "name", "Ana", "password", "twelve chars"));
    ok(post("profile", "name", "Ana", "email", "ana@example.org", "avatar", JPEG));
    ok(save("h1", JPEG, url(B)));
    WebResourceResponse r = app.get(base + "avatar");
    // Photos are served as image/jpeg with Cache-Control no-store, so the WebView keeps no copy.
    assertEquals("200 image/jpeg no-store", r.getStatusCode() + " " + r.getMimeType() + " " + r.getResponseHeaders().get("Cache-Control"));
    assertArrayEquals(A, r.getData().readAllBytes());
    // Photo indexes start at 0, so index 2 of a two-photo entry gives 404.
    assertArrayEquals(B, app.get(base + "photo/h1/1").getData().readAllBytes());
    assertEquals(404, app.get(base + "photo/h1/2").getStatusCode());
    // Posting a JSON null avatar removes the avatar.
    ok(post("profile", "name", "Ana", "email", "ana@example.org", "avatar", JSONObject.NULL));
    assertEquals("no avatar", 404, app.get(base + "avatar").getStatusCode());
  }
}
