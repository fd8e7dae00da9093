/*
 * Exercises the account routes end to end through TestApp: each test starts a fresh app, posts
 * JSON to routes under /api/account/, and checks the reply's status along with either the error
 * code or the session in its body. The helpers build a body from alternating key/value arguments,
 * unwrap a 200 reply into its parsed body, or assert a failure status and code. Registering also
 * signs the new account in, so later posts in the same test act as that user. Tests that sign in
 * again therefore sign out first.
 */
package app.bridge;

import static org.junit.Assert.*;

import com.selnenor.treetell.preview.TestApp;
import java.io.File;
import java.nio.file.Files;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
  static final String PW = "twelve chars", ANA = "ana@example.org";
  TestApp app;

  @Before public void start() { app = TestApp.start(); }

  JSONObject post(String route, Object... kv) throws Exception {
    JSONObject b = new JSONObject();
    // kv must alternate String keys and their values. An odd count throws at kv[i + 1]. For
    // example, post("sign-in", "email", e, "password", p) sends {"email":e,"password":p}.
    for (int i = 0; i < kv.length; i += 2) b.put((String) kv[i], kv[i + 1]);
    return app.call("/api/account/" + route, "POST", b.toString());
  }
  /**
   * The whole reply is the assertion message, so a wrong status shows the error body. The body
   * arrives as a JSON string inside the reply and is parsed a second time here.
   */
  static JSONObject ok(JSONObject r) throws Exception { assertEquals(r.toString(), 200, r.getInt("status")); return new JSONObject(r.getString("body")); }
  static void fails(int status, String code, JSONObject r) throws Exception { assertEquals(r.toString(), status, r.getInt("status")); assertEquals(code, new JSONObject(r.getString("body")).getString("error")); }
  /**
   * Most refusals here are 400. Only the wrong-method route (403) and the failed write (503) use
   * the three-argument form.
   */
  static void fails(String code, JSONObject r) throws Exception { fails(400, code, r); }
  JSONObject signIn(String email, String pw) throws Exception { return post("sign-in", "email", email, "password", pw); }
  JSONObject register(String email) throws Exception { return ok(post("register", "email", email, "name", "Ana", "password", PW)); }

  @Test public void sessionGivesTheCsrfEveryPostNeeds() throws Exception {
    JSONObject s = app.session();
    assertTrue(s.getBoolean("available") && s.isNull("user") && !s.getString("csrf").isEmpty());
    // A POST whose csrf token is not the session's own is refused as session_changed. That is why
    // this call goes through page.request with an explicit token instead of app.call.
    fails("session_changed", app.page.request(9000, "/api/account/sign-out", "POST", "{}", "wrong"));
    // A GET on a POST route is refused with 403 rather than handled.
    fails(403, "route_not_allowed", app.call("/api/account/sign-out", "GET", ""));
  }

  @Test public void registerSignsInTheNewAccount() throws Exception {
    String before = app.csrf();
    JSONObject s = register("Ana@Example.ORG");
    assertEquals(ANA, s.getJSONObject("user").getString("email"));
    // Registration rotates the csrf token, so a token read before it no longer matches.
    assertNotEquals(before, s.getString("csrf"));
    // The same address with a different name is still a duplicate.
    fails("account_exists", post("register", "email", ANA, "name", "B", "password", PW));
    fails("password_requirements", post("register", "email", "b@example.org", "name", "B", "password", "elevenchars"));
  }

  @Test public void signInChecksThePassword() throws Exception {
    register(ANA);
    ok(post("sign-out"));
    fails("invalid_credentials", signIn(ANA, "wrong password"));
    // Sign-in matches the address case-insensitively, as registration did.
    assertEquals("Ana", ok(signIn("ANA@example.org", PW)).getJSONObject("user").getString("name"));
  }

  @Test public void signOutReturnsToTheGuest() throws Exception {
    register(ANA);
    // A saved tree gives sign-out something to clear, so the empty saved list below proves it was
    // cleared.
    ok(post("saved", "tree", "oak", "saved", true));
    String old = app.csrf();
    JSONObject s = ok(post("sign-out"));
    assertTrue(s.isNull("user") && s.getJSONArray("saved").length() == 0);
    // The token from before sign-out is now refused, which shows that sign-out rotated it.
    fails("session_changed", app.page.request(9000, "/api/account/sign-out", "POST", "{}", old));
  }

  @Test public void profileChangesNameAndEmailWithPassword() throws Exception {
    register("bea@example.org");
    register(ANA);
    // The name is trimmed. Keeping the same email needs no currentPassword.
    assertEquals("Ann", ok(post("profile", "name", " Ann ", "email", ANA)).getJSONObject("user").getString("name"));
    // Changing the email without currentPassword is refused, even though the name alone would be
    // allowed.
    fails("current_password_incorrect", post("profile", "name", "Ann", "email", "new@example.org"));
    // bea was registered first, so its address is taken; this is reported only when the password
    // is present and correct.
    fails("account_exists", post("profile", "name", "Ann", "email", "bea@example.org", "currentPassword", PW));
    assertEquals("new@example.org", ok(post("profile", "name", "Ann", "email", "new@example.org", "currentPassword", PW)).getJSONObject("user").getString("email"));
  }

  @Test public void passwordNeedsCurrentAndMatchingConfirmation() throws Exception {
    register(ANA);
    String nw = "a new password";
    fails("current_password_incorrect", post("password", "currentPassword", "not the password", "newPassword", nw, "confirmation", nw));
    // A confirmation that differs from newPassword is reported as password_requirements, not as a
    // separate code.
    fails("password_requirements", post("password", "currentPassword", PW, "newPassword", nw, "confirmation", nw + "!"));
    ok(post("password", "currentPassword", PW, "newPassword", nw, "confirmation", nw));
    ok(post("sign-out"));
    // After the change the old password fails and only the new one signs in.
    fails("invalid_credentials", signIn(ANA, PW));
    ok(signIn(ANA, nw));
  }

  @Test public void stateSurvivesRestartEncrypted() throws Exception {
    register(ANA);
    ok(post("saved", "tree", "quercus-robur", "saved", true));
    // ISO-8859-1 maps every byte to exactly one char, so arbitrary ciphertext becomes a String
    // without decoding errors and contains() can search it for ASCII text.
    String raw = new String(Files.readAllBytes(new File(app.activity.getFilesDir(), "accounts-v1.enc").toPath()), "ISO-8859-1");
    // Field names such as passwordHash must be absent as well as the values, so no part of the
    // JSON is stored in plain form.
    for (String plain : new String[] {ANA, "quercus-robur", "passwordHash"}) assertFalse(plain, raw.contains(plain));
    // A second start reads the same files directory, so the signed-in user and saved list must
    // come back from the encrypted file.
    JSONObject s = TestApp.start().session();
    assertEquals(ANA, s.getJSONObject("user").getString("email"));
    assertEquals("quercus-robur", s.getJSONArray("saved").getString(0));
  }

  @Test public void fiveFailedSignInsLockForFifteenMinutes() throws Exception {
    register(ANA);
    ok(post("sign-out"));
    // Failures are counted even for an address that was never registered.
    for (int i = 0; i < 4; i++) fails("invalid_credentials", signIn("x@example.org", PW));
    // Four failures then a success leaves the count at zero, so the five below start fresh.
    ok(signIn(ANA, PW)); // a success resets the count
    ok(post("sign-out"));
    for (int i = 0; i < 5; i++) fails("invalid_credentials", signIn("x@example.org", PW));
    // After the fifth failure even the correct password is refused.
    fails("too_many_attempts", signIn(ANA, PW));
    // The lock also blocks registration, not just sign-in.
    fails("too_many_attempts", post("register", "email", "c@example.org", "name", "C", "password", PW));
    long left = app.activity.accountStore.lockoutUntil - System.currentTimeMillis();
    // lockoutUntil lies 15 minutes after the fifth failure; the lower bound allows up to a minute
    // for the test itself to run.
    assertTrue(left > 14 * 60_000 && left <= 15 * 60_000);
  }

  @Test public void failedChangeRollsBack() throws Exception {
    register(ANA);
    String csrf = app.csrf();
    // the email change rotates the csrf before the avatar is refused
    fails("invalid_photos", post("profile", "name", "Bea", "email", "bea@example.org", "currentPassword", PW, "avatar", "data:image/png;base64,iVBORw0KGgo="));
    // The token rotated during the refused change is restored, so the page's current token stays
    // valid.
    assertEquals(csrf, app.csrf());
    assertEquals("Ana", app.session().getJSONObject("user").getString("name"));
    // A directory at the .new path makes the store's next write fail.
    assertTrue(new File(app.activity.getFilesDir(), "accounts-v1.enc.new").mkdir()); // the next write fails
    // The refused save answers 503, and the name set in memory is rolled back to Ana.
    fails(503, "storage_unavailable", post("profile", "name", "Bea", "email", ANA));
    assertEquals("Ana", app.session().getJSONObject("user").getString("name"));
  }
}
