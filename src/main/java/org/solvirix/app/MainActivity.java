/*
 * Starts the Capacitor app with the beacon plugin and serves the saved schedule to the web view as
 * a local JSON file.
 */
package org.solvirix.app;

import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before super.onCreate builds the bridge.
        registerPlugin(BeaconPlugin.class);
        super.onCreate(savedInstanceState);
        bridge.setWebViewClient(new BridgeWebViewClient(bridge) {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String url = bridge.getScheme() + "://" + bridge.getHost() + "/saved-schedule.json";
                // Exact match on the full URL, so a query string or another method falls through
                // to the bridge.
                if ("GET".equals(request.getMethod()) && url.equals(request.getUrl().toString())) {
                    // Returns "{}" when nothing has been saved yet.
                    String schedule = getSharedPreferences("alpha", MODE_PRIVATE).getString("public-schedule", "{}");
                    return new WebResourceResponse("application/json", "UTF-8", new ByteArrayInputStream(schedule.getBytes(StandardCharsets.UTF_8)));
                }
                return super.shouldInterceptRequest(view, request);
            }
        });
    }
}
