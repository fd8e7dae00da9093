package com.selnenor.treetell.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    static WebResourceResponse get(MainActivity activity, String url) {
        WebResourceRequest request = new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
        return shadowOf(activity.webView).getWebViewClient().shouldInterceptRequest(activity.webView, request);
    }

    @Test
    public void startsAndServesTheStartPage() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("https://appassets.androidplatform.net/assets/index.html", shadowOf(activity.webView).getLastLoadedUrl());
        WebResourceResponse page = get(activity, "https://appassets.androidplatform.net/assets/index.html");
        assertEquals("text/html", page.getMimeType());
        assertNotNull(page.getData());
        String html = new String(page.getData().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(true, html.contains("TreeTellScanner"));
        assertEquals(403, get(activity, "http://appassets.androidplatform.net/assets/index.html").getStatusCode());
    }
}
