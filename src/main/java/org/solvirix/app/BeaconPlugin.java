/*
 * Exposes beacon ranging and schedule storage to the web layer through Capacitor. start checks the
 * UUID and permissions, then begin launches a low-latency BLE scan whose callback parses matching
 * advertisements into the filter, while a main-thread tick reads the filter once a second and
 * emits a "nearest" event. halt, reached from stop and on destroy, stops both and clears the
 * filter. The schedule methods store and read a JSON string in private shared preferences.
 */
package org.solvirix.app;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.UUID;

import org.json.JSONObject;

@CapacitorPlugin(
    name = "AlphaBeacons",
    permissions = {
        @Permission(alias = "location", strings = { "android.permission.ACCESS_FINE_LOCATION" }),
        @Permission(alias = "bluetooth", strings = { "android.permission.BLUETOOTH_SCAN" })
    }
)
public class BeaconPlugin extends Plugin {
    private static final int APPLE = 0x4C;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BeaconFilter filter = new BeaconFilter();
    private BluetoothLeScanner scanner;
    // wanted records that the caller still wants scanning, so a stop during the permission prompt
    // makes begin resolve without scanning; running gates the callback and the tick.
    private volatile boolean wanted;
    private volatile boolean running;
    private UUID uuid;
    private final ScanCallback callback = new ScanCallback() {
        @Override
        public void onScanResult(int type, ScanResult result) {
            if (!running || result.getScanRecord() == null) return;
            byte[] data = result.getScanRecord().getManufacturerSpecificData(APPLE);
            // Requires 23 bytes: a two-byte prefix, then 21 bytes read below as a 16-byte UUID,
            // major and minor, plus one unread byte.
            if (data == null || data.length < 23 || data[0] != 0x02 || data[1] != 0x15) return;
            ByteBuffer buffer = ByteBuffer.wrap(data, 2, 21);
            UUID id = new UUID(buffer.getLong(), buffer.getLong());
            if (!id.equals(uuid)) return;
            buffer.getShort(); // skip major
            // Minor is read as unsigned 16-bit, so values above 32767 stay positive and are then
            // dropped by the filter's range check.
            int minor = Short.toUnsignedInt(buffer.getShort());
            filter.record(minor, result.getRssi(), SystemClock.elapsedRealtime());
        }
    };
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!running) return;
            BeaconFilter.Reading reading = filter.nearest(SystemClock.elapsedRealtime());
            JSObject event = new JSObject();
            // A null minor tells listeners that no beacon is selected, and rssi is then omitted.
            event.put("minor", reading == null ? JSObject.NULL : reading.minor);
            if (reading != null) event.put("rssi", reading.rssi);
            notifyListeners("nearest", event);
            // Reschedules itself every second until halt removes it; the running check ends a tick
            // already queued.
            handler.postDelayed(this, 1_000L);
        }
    };
    @PluginMethod
    public void saveSchedule(PluginCall call) {
        String schedule = call.getString("schedule");
        try {
            // Null or over 500 KiB is thrown into the same rejection path as a parse failure.
            if (schedule == null || schedule.length() > 500 * 1024) throw new Exception();
            // Parsed only as a check; the original string is what gets stored.
            new JSONObject(schedule);
        } catch (Exception ignored) {
            call.reject("Invalid schedule.");
            return;
        }
        getContext().getSharedPreferences("alpha", Context.MODE_PRIVATE).edit().putString("public-schedule", schedule).apply();
        call.resolve();
    }

    @PluginMethod
    public void readSchedule(PluginCall call) {
        String saved = getContext().getSharedPreferences("alpha", Context.MODE_PRIVATE).getString("public-schedule", null);
        JSObject result = new JSObject();
        result.put("schedule", saved == null ? JSObject.NULL : saved);
        call.resolve(result);
    }

    @PluginMethod
    public void start(PluginCall call) {
        try {
            // A missing or malformed UUID makes fromString throw and rejects the call.
            uuid = UUID.fromString(call.getString("uuid"));
        } catch (Exception ignored) {
            call.reject("A beacon UUID is required.");
            return;
        }
        wanted = true;
        if (!granted()) {
            // The same call resumes in permissionsDone once the user answers.
            requestPermissionForAliases(aliases(), call, "permissionsDone");
            return;
        }
        begin(call);
    }

    @PluginMethod
    public void stop(PluginCall call) {
        halt();
        call.resolve();
    }

    @PermissionCallback
    private void permissionsDone(PluginCall call) {
        if (!granted()) {
            notifyListeners("denied", new JSObject());
            call.reject("Location permission is off.", "DENIED");
            return;
        }
        begin(call);
    }

    private String[] aliases() {
        // Android 12 (S) and later also need the scan permission.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? new String[] { "location", "bluetooth" } : new String[] { "location" };
    }

    private boolean granted() {
        for (String alias : aliases()) {
            if (getPermissionState(alias) != PermissionState.GRANTED) return false;
        }
        return true;
    }

    private void begin(PluginCall call) {
        if (!wanted) {
            call.resolve();
            return;
        }
        BluetoothManager manager = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            call.reject("Bluetooth is off.", "BLUETOOTH_OFF");
            return;
        }
        // Repeat starts while scanning resolve without a second scan.
        if (running) {
            call.resolve();
            return;
        }
        scanner = adapter.getBluetoothLeScanner();
        // Passes only this manufacturer's data beginning with the prefix bytes checked in the
        // callback; UUID matching is left to the callback.
        ScanFilter iBeacon = new ScanFilter.Builder()
            .setManufacturerData(APPLE, new byte[] { 0x02, 0x15 }, new byte[] { (byte) 0xFF, (byte) 0xFF })
            .build();
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        scanner.startScan(Collections.singletonList(iBeacon), settings, callback);
        running = true;
        handler.postDelayed(tick, 1_000L);
        call.resolve();
    }

    private void halt() {
        wanted = false;
        // stopScan is called only if a scan was started, since scanner stays set after a halt.
        boolean wasRunning = running;
        running = false;
        handler.removeCallbacks(tick);
        if (wasRunning && scanner != null) scanner.stopScan(callback);
        // Clearing samples and selection means the next start begins with no history.
        filter.reset();
    }

    @Override
    protected void handleOnDestroy() {
        halt();
    }
}
