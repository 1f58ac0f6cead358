// Stand-in for the Capacitor bridge (see README): one call from the page, answered once.
package com.getcapacitor;

import org.json.JSONObject;

public class PluginCall {
    private final Bridge bridge;
    private final String callbackId;
    private final JSONObject data;

    PluginCall(Bridge bridge, String callbackId, JSONObject data) {
        this.bridge = bridge;
        this.callbackId = callbackId;
        this.data = data == null ? new JSONObject() : data;
    }

    public String getString(String key) {
        Object value = data.opt(key);
        return value instanceof String ? (String) value : null;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    /**
     * Unlike Capacitor, which answers through its message handler with a PluginResult, this stub
     * hands one JSON reply straight to Bridge.send.
     */
    public void resolve(JSObject data) {
        bridge.send(new JSObject().put("callbackId", callbackId).put("data", data).put("success", (Object) true));
    }

    public void reject(String message) {
        reject(message, null);
    }

    public void reject(String message, String code) {
        JSObject error = new JSObject().put("message", message).put("code", code);
        bridge.send(new JSObject().put("callbackId", callbackId).put("error", error).put("success", (Object) false));
    }
}
