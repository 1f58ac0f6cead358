// Stand-in for the Capacitor bridge (see README): a WebView on the app's page and the plugins. The page calls
// androidBridge.postMessage({pluginId, methodName, options, callbackId}); answers go to Capacitor.fromNative.
package com.getcapacitor;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Bridge {
    final Activity activity;
    final WebView webView;
    private final Map<String, Plugin> plugins = new HashMap<>();
    private final List<Runnable> permissionAnswers = new ArrayList<>();

    Bridge(Activity activity, List<Class<? extends Plugin>> pluginClasses) {
        this.activity = activity;
        webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(this, "androidBridge");
        for (Class<? extends Plugin> type : pluginClasses) {
            try {
                Plugin plugin = type.getDeclaredConstructor().newInstance();
                plugin.bridge = this;
                plugins.put(type.getAnnotation(CapacitorPlugin.class).name(), plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        webView.loadUrl(getScheme() + "://" + getHost() + "/");
    }

    /**
     * Always https in this stub; Capacitor's Bridge reads the scheme, like the host below, from
     * the app's configuration.
     */
    public String getScheme() {
        return "https";
    }

    public String getHost() {
        return "localhost";
    }

    public void setWebViewClient(WebViewClient client) {
        webView.setWebViewClient(client);
    }

    @JavascriptInterface
    public void postMessage(String message) throws JSONException {
        JSONObject json = new JSONObject(message);
        activity.runOnUiThread(() -> {
            PluginCall call = new PluginCall(this, json.optString("callbackId"), json.optJSONObject("options"));
            Plugin plugin = plugins.get(json.optString("pluginId"));
            if (plugin != null) run(plugin, json.optString("methodName"), PluginMethod.class, call);
        });
    }

    /** Runs the plugin's own method of that name, if it has one with that mark. */
    static void run(Plugin plugin, String name, Class<? extends Annotation> mark, PluginCall call) {
        try {
            Method method = plugin.getClass().getDeclaredMethod(name, PluginCall.class);
            if (!method.isAnnotationPresent(mark)) return;
            method.setAccessible(true);
            method.invoke(plugin, call);
        } catch (NoSuchMethodException ignored) {
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    void send(JSONObject message) {
        webView.evaluateJavascript("window.Capacitor.fromNative(" + message + ")", null);
    }

    void requestPermissions(String[] permissions, Runnable answer) {
        permissionAnswers.add(answer);
        activity.requestPermissions(permissions, permissionAnswers.size() - 1);
    }

    void onRequestPermissionsResult(int requestCode) {
        Runnable answer = permissionAnswers.set(requestCode, null);
        if (answer != null) answer.run();
    }

    void onDestroy() {
        for (Plugin plugin : plugins.values()) plugin.handleOnDestroy();
    }
}
