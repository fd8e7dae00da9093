package com.selnenor.treetell.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
        assertEquals(403, app.get("http://appassets.androidplatform.net/assets/index.html").getStatusCode());
    }
}
