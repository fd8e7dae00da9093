/*
 * Covers Google sign-in over the account routes, with ShadowCredentialService supplying the
 * account, a cancellation or a wrong audience. A Google account whose email matches an existing
 * password account is linked to that account, which keeps its name and password. An unknown email
 * creates a new account. Missing, cancelled and foreign credentials are each refused with their
 * own error.
 */
package app.ref;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selnenor.treetell.preview.TestApp;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ShadowCredentialService;

@RunWith(RobolectricTestRunner.class)
public class GoogleSignInTest {
    @Test
    public void linksTheGoogleAccount() throws Exception {
        TestApp app = TestApp.start();
        // Registered with a mixed-case email, so the later match with the lower-case Google email
        // shows the lookup ignores case.
        assertEquals(200, app.call("/api/account/register", "POST", "{\"email\":\"Ann@Example.org\",\"name\":\"Ann\",\"password\":\"twelve chars!\"}").getInt("status"));
        // Signed out first, so the Google call is a fresh sign-in.
        app.call("/api/account/sign-out", "POST", "{}");
        ShadowCredentialService.setAccount("ann@example.org", "Ann G", "g-1001");
        JSONObject reply = app.call("/api/account/google", "POST", "{}");
        assertEquals(200, reply.getInt("status"));
        JSONObject user = new JSONObject(reply.getString("body")).getJSONObject("user");
        assertEquals("ann@example.org", user.getString("email"));
        // The stored name wins over the Google display name Ann G.
        assertEquals("Ann", user.getString("name"));
        assertTrue(user.getBoolean("google"));
        assertTrue("the existing account was linked, not a new one made", user.getBoolean("hasPassword"));
        ShadowCredentialService.setAccount("bo@example.org", "Bo", "g-1002");
        // An email with no account creates a new account named from the Google profile.
        JSONObject created = new JSONObject(app.call("/api/account/google", "POST", "{}").getString("body")).getJSONObject("user");
        assertEquals("Bo", created.getString("name"));
        assertTrue(created.getBoolean("google"));
    }

    @Test
    public void refusesMissingCancelledAndForeignCredentials() throws Exception {
        TestApp app = TestApp.start();
        assertEquals("{\"error\":\"google_no_account\"}", app.call("/api/account/google", "POST", "{}").getString("body"));
        ShadowCredentialService.setAccount("ann@example.org", "Ann", "g-1001");
        // Cancels only the next request; the account stays set for the checks that follow.
        ShadowCredentialService.cancelNext();
        assertEquals("{\"error\":\"google_cancelled\"}", app.call("/api/account/google", "POST", "{}").getString("body"));
        // A token issued for another client id must be refused even though an account is
        // available.
        ShadowCredentialService.audience = "another-client.apps.googleusercontent.com";
        JSONObject foreign = app.call("/api/account/google", "POST", "{}");
        assertEquals(400, foreign.getInt("status"));
        assertEquals("{\"error\":\"google_failed\"}", foreign.getString("body"));
        // A stale csrf token is refused with 403 on this route too.
        assertEquals(403, app.page.request(99, "/api/account/google", "POST", "{}", "stale").getInt("status"));
    }
}
