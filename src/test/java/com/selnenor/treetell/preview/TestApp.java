/*
 * Starts a MainActivity under Robolectric and speaks for its page. The constructor runs setup and
 * wraps the WebView in a Page. call and session post bridge messages numbered from one shared
 * counter and wait for the reply with that id. get asks the app's WebViewClient for a URL.
 */
package com.selnenor.treetell.preview;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebResourceResponse;

import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

import standin.Page;
import standin.ShadowGlueWebView;

/**
 * A MainActivity started through its own onCreate, with the page's side of the bridge.
 */
public final class TestApp {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final Page page;
    private int nextId = 1;

    public TestApp(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        page = new Page(activity.webView);
    }

    public static TestApp start() {
        return new TestApp(null);
    }

    public void settle() throws Exception {
        Page.settle(activity);
    }

    /**
     * Posts a bridge message with the current session csrf and returns the reply.
     */
    public JSONObject call(String path, String method, String body) throws Exception {
        // Arguments run left to right: with nextId 1 this call takes id 1, then csrf() posts and
        // awaits the session request as id 2 before the call itself is posted.
        return page.request(nextId++, path, method, body, csrf());
    }

    public String csrf() throws Exception {
        return session().getString("csrf");
    }

    public JSONObject session() throws Exception {
        return new JSONObject(page.request(nextId++, "/api/account/session", "GET", "", "").getString("body"));
    }

    public List<String> scripts() {
        return ((ShadowGlueWebView) Shadow.extract(activity.webView)).scripts;
    }

    public WebResourceResponse get(String url) {
        // A null response means the client leaves the load to the WebView.
        return shadowOf(activity.webView).getWebViewClient().shouldInterceptRequest(activity.webView, Page.request(url, "GET"));
    }
}
