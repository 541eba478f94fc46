package com.welvibex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The page's part in the tests: launches MainActivity as the launcher does, posts the page's
 * messages to the bridge's JavaScript interface and reads what the bridge sends back.
 */
final class Page {
    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";
    /** Every script the bridge evaluated; ShadowWebView keeps only the last. */
    private static final List<String> SCRIPTS = new ArrayList<>();

    final MainActivity activity;
    private int lastCallbackId = 0;

    private Page(MainActivity activity) {
        this.activity = activity;
    }

    static Page launch() throws ClassNotFoundException {
        SCRIPTS.clear();
        // Robolectric's host has no WebView package; Capacitor checks its version.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.43";
        ShadowWebView.setCurrentWebViewPackage(webView);

        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> launcher =
            Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Page page = new Page((MainActivity) Robolectric.buildActivity(launcher, launch).setup().get());
        page.idle();
        return page;
    }

    WebView webView() {
        return activity.getBridge().getWebView();
    }

    /** Posts the page's call of pluginId.methodName and returns its callbackId. */
    String call(String pluginId, String methodName, String options) throws JSONException {
        String callbackId = String.valueOf(++lastCallbackId);
        JSONObject message = new JSONObject()
            .put("type", "message")
            .put("callbackId", callbackId)
            .put("pluginId", pluginId)
            .put("methodName", methodName)
            .put("options", new JSONObject(options));
        ((MessageHandler) shadowOf(webView()).getJavascriptInterface("androidBridge"))
            .postMessage(message.toString());
        idle();
        return callbackId;
    }

    /** Adds a listener as the page does; its events come back under the returned callbackId. */
    String listen(String pluginId, String eventName) throws JSONException {
        return call(pluginId, "addListener", "{eventName: '" + eventName + "'}");
    }

    /** The data of everything sent back under callbackId, oldest first. */
    List<JSONObject> answers(String callbackId) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        for (String script : SCRIPTS) {
            if (!script.startsWith(FROM_NATIVE)) continue;
            JSONObject result =
                new JSONObject(script.substring(FROM_NATIVE.length(), script.length() - 1));
            if (!callbackId.equals(result.getString("callbackId"))) continue;
            JSONObject data = result.optJSONObject("data");
            found.add(data != null ? data : new JSONObject());
        }
        return found;
    }

    /** The one answer to a call. */
    JSONObject answer(String callbackId) throws JSONException {
        List<JSONObject> found = answers(callbackId);
        if (found.size() != 1) throw new AssertionError("answers to " + callbackId + ": " + found);
        return found.get(0);
    }

    /** Runs what the plugin thread and the main thread have due now. */
    void idle() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("CapacitorPlugins")) shadowOf(looper).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets ms pass on the main thread's clock, running what falls due. */
    void later(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            SCRIPTS.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    /** Robolectric's ServiceWorkerController throws; the bridge only hands it a client. */
    @Implements(ServiceWorkerController.class)
    public static class NoServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }
}
