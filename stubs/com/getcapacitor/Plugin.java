// Stand-in for the Capacitor bridge (see README): a plugin's activity, events and permissions.
package com.getcapacitor;

import android.content.Context;
import android.content.pm.PackageManager;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Plugin {
    Bridge bridge;

    public Context getContext() {
        return bridge.activity;
    }

    protected void notifyListeners(String eventName, JSObject data) {
        String name = getClass().getAnnotation(CapacitorPlugin.class).name();
        bridge.send(new JSObject().put("pluginId", name).put("eventName", eventName).put("data", data));
    }

    public PermissionState getPermissionState(String alias) {
        for (String permission : permissions(alias)) {
            // Any ungranted permission gives PROMPT here; Capacitor's own method can also report
            // DENIED.
            if (getContext().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) return PermissionState.PROMPT;
        }
        return PermissionState.GRANTED;
    }

    protected void requestPermissionForAliases(String[] aliases, PluginCall call, String callbackName) {
        bridge.requestPermissions(permissions(aliases), () -> Bridge.run(this, callbackName, PermissionCallback.class, call));
    }

    protected void handleOnDestroy() {}

    private String[] permissions(String... aliases) {
        List<String> strings = new ArrayList<>();
        for (Permission permission : getClass().getAnnotation(CapacitorPlugin.class).permissions()) {
            if (Arrays.asList(aliases).contains(permission.alias())) strings.addAll(Arrays.asList(permission.strings()));
        }
        return strings.toArray(new String[0]);
    }
}
