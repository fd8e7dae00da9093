/*
 * Checks that a fresh start loads the app's index page from the asset host and serves it as HTML
 * containing TreeTellScanner. The same path over http is refused with 403. System window insets
 * are turned into padding on the WebView's parent.
 */
package com.selnenor.treetell.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.WebResourceResponse;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startsAndServesTheStartPage() throws Exception {
        TestApp app = TestApp.start();
        assertEquals("https://appassets.androidplatform.net/assets/index.html", shadowOf(app.activity.webView).getLastLoadedUrl());
        WebResourceResponse page = app.get("https://appassets.androidplatform.net/assets/index.html");
        assertEquals("text/html", page.getMimeType());
        assertTrue(new String(page.getData().readAllBytes(), StandardCharsets.UTF_8).contains("TreeTellScanner"));
        // Only https is served; the http form of the same URL is refused.
        assertEquals(403, app.get("http://appassets.androidplatform.net/assets/index.html").getStatusCode());
        View content = (View) app.activity.webView.getParent();
        // Insets of 24 at the top and 48 at the bottom must reach the content view as the same
        // padding, so page content stays clear of the system bars.
        content.dispatchApplyWindowInsets(new WindowInsets.Builder().setSystemWindowInsets(Insets.of(0, 24, 0, 48)).build());
        assertEquals(24, content.getPaddingTop());
        assertEquals(48, content.getPaddingBottom());
    }
}
