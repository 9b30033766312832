package com.jalvemex.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.getcapacitor.Bridge;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startBuildsTheBridgeWithTheAppsPageAndPlugins() throws Exception {
        MainActivity activity = AppHarness.start();
        Bridge bridge = activity.getBridge();

        assertNotNull(bridge);
        assertNotNull(bridge.getWebView());
        assertEquals("com.jalvemex.recorder", bridge.getConfig().getString("appId"));
        // The loaded URL has no trailing slash; the page itself is fetched below at the root path.
        assertEquals("https://localhost", shadowOf(bridge.getWebView()).getLastLoadedUrl());
        assertTrue(readPage(bridge, "https://localhost/").contains("<title>Recorder</title>"));
        assertNotNull(bridge.getPlugin("InstallSource"));
        assertNotNull(bridge.getPlugin("RalriBex"));

        JSONObject answer = AppHarness.call(activity, "InstallSource", "getInstaller", "{}");
        assertTrue(answer.getBoolean("success"));
    }

    private static String readPage(Bridge bridge, String url) throws Exception {
        // The request carries only what a GET for the main frame needs, with no headers.
        WebResourceResponse response = bridge.getLocalServer().shouldInterceptRequest(new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        });
        // Reads the whole body and decodes it as UTF-8; try-with-resources closes both streams.
        try (InputStream in = response.getData(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }
}
