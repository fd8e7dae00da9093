package app.bridge;

import com.selnenor.treetell.preview.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import standin.Page;

@RunWith(RobolectricTestRunner.class)
public class ProbeTest {
    @Test
    public void probe() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Page page = new Page(activity.webView);
        System.out.println("LISTENER " + page.listener("TreeTellScanner"));
        System.out.println("R1 " + page.request(1, "/api/identification", "GET", "", ""));
        System.out.println("R2 " + page.request(2, "/nope", "GET", "", ""));
        System.out.println("R3 " + page.request(3, "/api/account/session", "GET", "", ""));
        String csrf = page.request(4, "/api/account/session", "GET", "", "").getString("body");
        System.out.println("R4 " + csrf);
        csrf = new org.json.JSONObject(csrf).getString("csrf");
        System.out.println("R5 " + page.request(5, "/api/account/register", "POST", "{\"email\":\"a@b.example\",\"name\":\"Ann\",\"password\":\"correct horse battery\"}", csrf));
        System.out.println("R6 " + page.request(6, "/api/feedback", "POST", "{\"a\":1}", csrf));
        Thread.sleep(1500);
        System.out.println("CAT " + activity.catalogueCache.revision + " " + activity.shellCache.activeRevision);
        System.out.println("SCRIPTS " + ((standin.ShadowGlueWebView) org.robolectric.shadow.api.Shadow.extract(activity.webView)).scripts);
    }
}
