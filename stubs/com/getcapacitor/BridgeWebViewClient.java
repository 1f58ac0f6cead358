// Stand-in for the Capacitor bridge's WebView client (see README): it serves no files of its own.
package com.getcapacitor;

import android.webkit.WebViewClient;

public class BridgeWebViewClient extends WebViewClient {
    public BridgeWebViewClient(Bridge bridge) {}
}
