/*
 * Launches the app as the launcher would and checks that the Capacitor bridge has the KeepAlive
 * and ContinuousSpeech plugins and serves assets/public/index.html for its start URL. The document
 * is fetched by handing a built GET request straight to the WebView client's
 * shouldInterceptRequest, and the response body is compared with the asset file.
 */
package com.welvibex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** J1: the launcher's start brings the bridge up with both plugins and the page from assets. */
    @Test
    public void launchLoadsThePageWithBothPlugins() throws Exception {
        Page page = Page.launch();
        Bridge bridge = page.activity.getBridge();
        assertNotNull(bridge.getPlugin("KeepAlive"));
        assertNotNull(bridge.getPlugin("ContinuousSpeech"));

        String url = shadowOf(page.webView()).getLastLoadedUrl();
        assertEquals("https://localhost", url);
        // The WebView asks the bridge's client for the document, as it does on a device.
        WebResourceResponse served = shadowOf(page.webView()).getWebViewClient()
            .shouldInterceptRequest(page.webView(), get(url + "/"));
        assertEquals("text/html", served.getMimeType());
        String html = read(served.getData());
        String asset = read(page.activity.getAssets().open("public/index.html"));
        // Only the asset from its <body> tag onward must appear in the served HTML, so the served
        // head may differ; on failure the served HTML is shown.
        assertTrue(html, html.contains(asset.substring(asset.indexOf("<body>"))));

        System.out.println("MainActivity up: page " + url + " served from assets/public/index.html"
            + "; plugins KeepAlive, ContinuousSpeech registered");
    }

    private static WebResourceRequest get(String url) {
        // A main-frame GET with no headers, no redirect and no user gesture.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads the stream to its end and decodes it as UTF-8; the stream is left open.
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }
}
