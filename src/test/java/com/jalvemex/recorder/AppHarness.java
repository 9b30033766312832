/*
 * Starts MainActivity under Robolectric and makes Capacitor plugin calls the way the web page
 * would, so tests can check the JSON the bridge sends back. start must run before call: it sets a
 * WebView package, clears FileProvider's root cache, builds the activity and drains the main
 * looper. call numbers each request with a counter that start resets, posts it to the
 * androidBridge interface, then polls the WebView's last evaluated script until an answer with the
 * same callback id appears.
 */
package com.jalvemex.recorder;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.getcapacitor.MessageHandler;

import java.util.Map;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** Starts the app as Android does and plays the web page's part on the Capacitor bridge. */
final class AppHarness {

    /**
     * Id of the latest request, shared by all calls in a test; an answer is matched to its call by
     * this id.
     */
    private static int lastCallbackId = 0;

    private AppHarness() {
    }

    static MainActivity start() {
        // Robolectric has no WebView provider; the bridge checks its version at start.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        lastCallbackId = 0;
        // FileProvider caches its roots for the process's life, but each Robolectric test has new
        // app folders.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // setup() takes the activity through create, start and resume; idling then runs whatever
        // the bridge posted to the main thread while starting.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Posts a call as Capacitor's native-bridge.js does and returns the object that the bridge
     * hands to window.Capacitor.fromNative.
     */
    static JSONObject call(MainActivity activity, String pluginId, String methodName, String options) throws Exception {
        // Pre-increment, so the first call of each test gets id "1".
        String callbackId = String.valueOf(++lastCallbackId);
        WebView webView = activity.getBridge().getWebView();
        MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        handler.postMessage(
            "{\"callbackId\":\"" + callbackId + "\",\"pluginId\":\"" + pluginId + "\",\"methodName\":\"" + methodName
                + "\",\"options\":" + options + "}"
        );
        String prefix = "window.Capacitor.fromNative(";
        // If no matching answer arrives within ten seconds, the loop ends and the AssertionError
        // below is thrown.
        long deadline = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < deadline) {
            // Plugin methods run on Capacitor's own thread; the answer is posted back to the WebView.
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            if (js != null && js.startsWith(prefix)) {
                // The script reads window.Capacitor.fromNative({...}); cutting the prefix and the
                // final ")" leaves the JSON, e.g. window.Capacitor.fromNative({"callbackId":"1"})
                // gives {"callbackId":"1"}.
                JSONObject answer = new JSONObject(js.substring(prefix.length(), js.length() - 1));
                // Only the last script is visible, so another script or an older answer is skipped
                // and polling goes on.
                if (callbackId.equals(answer.optString("callbackId"))) {
                    return answer;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no answer to call " + callbackId);
    }
}
