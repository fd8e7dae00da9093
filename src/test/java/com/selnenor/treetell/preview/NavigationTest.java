/*
 * Tests how the activity takes list links from view intents, handles back and routes page
 * navigation. A list link from the launching intent is held until the shell posts READY and is
 * then opened once. Later intents open straight away when their link passes listUrlFromIntent.
 * Back first asks the page through a script, and the task moves to the background only when the
 * page answers false.
 */
package com.selnenor.treetell.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Page;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    static Intent view(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    static long opened(TestApp app) {
        // Counts injected scripts that call the list opener, which is how many list links reached
        // the page.
        return app.scripts().stream().filter(script -> script.contains("TreeTellOpenList(")).count();
    }

    @Test
    public void listLinkWaitsForReadyAndIsDeliveredOnce() throws Exception {
        TestApp app = new TestApp(view("https://app.plantguide.example/list?trees=QURO"));
        assertEquals(0, opened(app));
        // The second READY must not reopen the held link, so the count stays at 1.
        app.page.post("{\"id\":1,\"path\":\"/native/shell-ready\",\"method\":\"READY\",\"body\":\"\"}");
        app.page.post("{\"id\":2,\"path\":\"/native/shell-ready\",\"method\":\"READY\",\"body\":\"\"}");
        assertEquals(1, opened(app));
        // Once the shell is ready, a new list link opens at once.
        app.controller.newIntent(view("https://app.plantguide.example/list/2"));
        assertEquals(2, opened(app));
        // A link on another host fails the check and is dropped.
        app.controller.newIntent(view("https://elsewhere.example/list/3"));
        assertEquals(2, opened(app));
    }

    @Test
    public void listLinksAreCheckedStrictly() {
        assertEquals("https://app.plantguide.example/list", MainActivity.listUrlFromIntent(view("https://app.plantguide.example/list")));
        // Refused: plain http, a path other than /list, an action other than VIEW, and a link with
        // a 4000-character query.
        assertNull(MainActivity.listUrlFromIntent(view("http://app.plantguide.example/list")));
        assertNull(MainActivity.listUrlFromIntent(view("https://app.plantguide.example/about")));
        assertNull(MainActivity.listUrlFromIntent(new Intent(Intent.ACTION_SEND, Uri.parse("https://app.plantguide.example/list"))));
        assertNull(MainActivity.listUrlFromIntent(view("https://app.plantguide.example/list?" + String.join("", Collections.nCopies(4000, "x")))));
    }

    @Test
    public void backAsksThePageFirst() throws Exception {
        TestApp app = TestApp.start();
        // The predictive-back callback sends the page its back question; the script count is taken
        // after that.
        app.activity.backCallback.callback.onBackInvoked();
        int scripts = app.scripts().size();
        // While the page's answer is pending, a second back press sends no new script.
        app.activity.onBackPressed();
        assertEquals("a pending back is not asked again", scripts, app.scripts().size());
        // true means the page handled back itself, so the task stays in front.
        shadowOf(app.activity.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(shadowOf(app.activity).isTaskMovedToBack());
        app.activity.onBackPressed();
        assertTrue(app.scripts().get(app.scripts().size() - 1).contains("window.TreeTellApp.back()"));
        // false means the page had nothing to go back to, so the activity moves its task to the
        // background.
        shadowOf(app.activity.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(shadowOf(app.activity).isTaskMovedToBack());
    }

    @Test
    public void pageLinksStayOpenOutsideOrAreBlocked() {
        TestApp app = TestApp.start();
        android.webkit.WebViewClient client = shadowOf(app.activity.webView).getWebViewClient();
        // Returning false keeps the app's own page inside the WebView.
        assertFalse(client.shouldOverrideUrlLoading(app.activity.webView, Page.request("https://appassets.androidplatform.net/assets/index.html#trees", "GET")));
        // Other https links are handed to an outside activity.
        assertTrue(client.shouldOverrideUrlLoading(app.activity.webView, Page.request("https://www.gbif.org/species/1", "GET")));
        assertEquals("https://www.gbif.org/species/1", shadowOf(app.activity).getNextStartedActivity().getDataString());
        // An intent: link is consumed without starting anything.
        assertTrue(client.shouldOverrideUrlLoading(app.activity.webView, Page.request("intent://scan/#Intent;end", "GET")));
        assertNull(shadowOf(app.activity).getNextStartedActivity());
    }
}
