/*
 * Drives MainActivity under Robolectric by posting the page's JSON messages to the bridge's
 * androidBridge interface and reading back each script the bridge sends through
 * evaluateJavascript. The shadow RecordingWebView collects those scripts in the static sent list,
 * which launch clears before each test. The message and idle helpers parse entries from the end of
 * that list back into the JSON handed to window.Capacitor.fromNative. Bluetooth is Robolectric's
 * shadow adapter: tests enable it, grant or answer permission prompts, and feed fake adverts
 * straight to the scan callbacks, while timed events appear only when idle moves the main looper's
 * clock on.
 */
package org.solvirix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowWebView;

/** Each job, run as Android and the app's page run it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JobsTest.RecordingWebView.class)
public class JobsTest {
    private static final String BEACONS = "e2c56db5-dffb-48d2-b060-d0f5a71096e0";
    /**
     * The permissions start asks for, in the order the prompt must list them.
     */
    private static final String[] PERMISSIONS = { "android.permission.ACCESS_FINE_LOCATION", "android.permission.BLUETOOTH_SCAN" };
    /**
     * Static because Robolectric, not the test, creates the shadow; launch clears it so each test
     * sees only its own scripts.
     */
    private static final List<String> sent = new ArrayList<>();
    private Intent launch;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private BluetoothAdapter adapter;

    /** Keeps every script that the bridge sends to the page. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // Scripts are only recorded, never run, and the callback is dropped, so nothing
            // answers back from a page.
            sent.add(script);
        }
    }

    @Before
    public void launch() {
        sent.clear();
        // Starting from the package's launcher intent lets the first test check what the launcher
        // opens.
        launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("org.solvirix.app");
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        adapter = activity.getSystemService(BluetoothManager.class).getAdapter();
    }

    @Test
    public void startLaunchesMainActivityWithTheBridge() throws Exception {
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals("Alpha", activity.getTitle().toString());
        int[] background = { android.R.attr.windowBackground };
        assertEquals(R.drawable.splash, activity.getTheme().obtainStyledAttributes(background).getResourceId(0, 0));
        assertEquals("https://localhost/", shadowOf(webView).getLastLoadedUrl());
        // The WebView client must be a class nested in MainActivity.
        assertEquals(MainActivity.class, shadowOf(webView).getWebViewClient().getClass().getEnclosingClass());
        assertTrue(call("readSchedule").getBoolean("success"));
    }

    @Test
    public void saveScheduleKeepsAJsonObjectAndRejectsTheRest() throws Exception {
        // 6 + (500 * 1024 - 8) + 2 = 512000 characters, the longest text accepted; one added space
        // makes it fail.
        String longest = "{\"a\":\"" + "x".repeat(500 * 1024 - 8) + "\"}";
        assertTrue(call("saveSchedule", "schedule", longest).getBoolean("success"));
        // "[1]" parses as JSON but is an array, not an object.
        for (String bad : Arrays.asList(longest + " ", "[1]")) {
            assertEquals("Invalid schedule.", call("saveSchedule", "schedule", bad).getJSONObject("error").getString("message"));
        }
        // Rejected saves leave the last good text in the alpha preferences as it was.
        assertEquals(longest, activity.getSharedPreferences("alpha", 0).getString("public-schedule", null));
    }

    @Test
    public void readScheduleGivesNullThenTheSavedText() throws Exception {
        assertTrue(call("readSchedule").getJSONObject("data").isNull("schedule"));
        call("saveSchedule", "schedule", "{}");
        assertEquals("{}", call("readSchedule").getJSONObject("data").getString("schedule"));
    }

    @Test
    public void savedScheduleJsonIsServedToThePage() throws Exception {
        String url = "https://localhost/saved-schedule.json";
        var client = shadowOf(webView).getWebViewClient();
        assertEquals("{}", new String(client.shouldInterceptRequest(webView, request("GET", url)).getData().readAllBytes()));
        call("saveSchedule", "schedule", "{\"a\":1}");
        var response = client.shouldInterceptRequest(webView, request("GET", url));
        assertEquals("application/json", response.getMimeType());
        assertEquals("{\"a\":1}", new String(response.getData().readAllBytes()));
        // A null response lets the WebView load the request itself, so only a GET for this exact
        // path is answered.
        assertNull(client.shouldInterceptRequest(webView, request("POST", url)));
        assertNull(client.shouldInterceptRequest(webView, request("GET", "https://localhost/a.json")));
    }

    @Test
    public void startRejectsAMissingUuidOrBluetoothOffElseScansOnce() throws Exception {
        // Nothing is granted yet and still the answer comes at once, so the UUID is checked before
        // any permission prompt.
        assertEquals("A beacon UUID is required.", call("start", "uuid", "1-2-3").getJSONObject("error").getString("message"));
        grant();
        assertEquals("BLUETOOTH_OFF", start().getJSONObject("error").getString("code"));
        adapter.enable();
        assertTrue(start().getBoolean("success"));
        // A second start while scanning still succeeds but leaves a single active scan.
        assertTrue(start().getBoolean("success"));
        var scans = scanner().getActiveScans();
        assertEquals(1, scans.size());
        assertEquals(ScanSettings.SCAN_MODE_LOW_LATENCY, scans.get(0).scanSettings().getScanMode());
        assertEquals(0x4C, scans.get(0).scanFilters().get(0).getManufacturerId());
    }

    @Test
    public void startAsksForPermissionsAndReportsARefusal() throws Exception {
        // No answer comes at once: the call waits on the permission prompt.
        assertNull(start());
        assertArrayEquals(PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // -1 is PackageManager.PERMISSION_DENIED, given for both permissions.
        answerPrompt(-1);
        // A denied event goes out just before the start call is rejected with DENIED.
        assertEquals("denied", message(2).getString("eventName"));
        assertEquals("DENIED", idle(0).getJSONObject("error").getString("code"));
    }

    @Test
    public void nearestEventsCarryTheBeaconThatTheFilterPicks() throws Exception {
        scanning();
        advertise(BEACONS, 3, -60);
        // This advert is louder but carries another UUID, so it must not win.
        advertise(BEACONS.replace('e', 'f'), 2, -40);
        JSONObject nearest = idle(1).getJSONObject("data");
        assertEquals(3, nearest.getInt("minor"));
        assertEquals(-60, nearest.getDouble("rssi"), 0);
        // Six seconds after its only advert the beacon has been quiet too long, so the latest
        // event's minor is null.
        assertTrue(idle(5).getJSONObject("data").isNull("minor"));
    }

    @Test
    public void stopEndsScanningEventsAndSamples() throws Exception {
        scanning();
        advertise(BEACONS, 3, -60);
        assertTrue(call("stop").getBoolean("success"));
        assertTrue(scanner().getActiveScans().isEmpty());
        // Two seconds after stop the last script is still stop's answer, so no events follow it.
        assertEquals("stop", idle(2).getString("callbackId"));
        start();
        // After a fresh start the advert from before stop no longer counts.
        assertTrue(idle(1).getJSONObject("data").isNull("minor"));
        controller.pause().stop().destroy();
        assertTrue(scanner().getActiveScans().isEmpty());
    }

    @Test
    public void stopDuringThePromptLetsStartResolveWithoutScanning() throws Exception {
        adapter.enable();
        start();
        // stop arrives while start still waits on the prompt.
        call("stop");
        grant();
        // 0 is PERMISSION_GRANTED; start still resolves, but no scan begins because stop came
        // first.
        answerPrompt(0);
        assertEquals("start", idle(0).getString("callbackId"));
        assertTrue(idle(0).getBoolean("success"));
        assertTrue(scanner().getActiveScans().isEmpty());
    }

    /** The page's call, with at most one option; gives what came back at once, if anything. */
    private JSONObject call(String method, String... option) throws Exception {
        // Only one option fits, as option[0] and option[1]; a call with none sends an empty
        // options object.
        JSObject options = option.length == 0 ? new JSObject() : new JSObject().put(option[0], option[1]);
        // The bridge answers on the UI thread, which is this test's thread, so a reply given at
        // once grows sent before postMessage returns.
        int before = sent.size();
        ((Bridge) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(new JSObject().put("pluginId", "AlphaBeacons")
            .put("methodName", method).put("callbackId", method).put("options", options).toString());
        // The method name doubles as callbackId; a call left waiting on a prompt gives null.
        return sent.size() > before ? idle(0) : null;
    }

    private JSONObject start() throws Exception {
        return call("start", "uuid", BEACONS);
    }

    /** The message sent to the page that stands that far from the end. */
    private static JSONObject message(int fromEnd) throws Exception {
        String script = sent.get(sent.size() - fromEnd);
        // Keeps the text between the first '(' and the last character, which is the JSON passed to
        // window.Capacitor.fromNative.
        return new JSONObject(script.substring(script.indexOf('(') + 1, script.length() - 1));
    }

    /** Moves the main looper on; gives the last message sent to the page. */
    private static JSONObject idle(int seconds) throws Exception {
        // Runs the main-looper tasks due within that time, so 0 flushes only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        return message(1);
    }

    private void scanning() throws Exception {
        grant();
        adapter.enable();
        start();
    }

    private void grant() {
        shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
    }

    private void answerPrompt(int result) {
        var request = shadowOf(activity).getLastRequestedPermission();
        // Feeds one result to both permissions through the activity, which passes the request code
        // on to the bridge.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { result, result });
    }

    private ShadowBluetoothLeScanner scanner() {
        return shadowOf(adapter.getBluetoothLeScanner());
    }

    /** Hands an iBeacon advert to the running scan, as the Bluetooth stack does. */
    private void advertise(String uuid, int minor, int rssi) {
        // The dashes are dropped so the UUID goes in as raw hex, and %04x writes the minor as four
        // hex digits.
        byte[] advert = HexFormat.of().parseHex(String.format("1aff4c000215%s0001%04xc5", uuid.replace("-", ""), minor));
        var result = new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), ScanRecord.parseFromBytes(advert), rssi, 0);
        // Delivered to each callback the shadow scanner holds, with no real scanning.
        for (ScanCallback callback : scanner().getScanCallbacks()) callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
    }

    private static WebResourceRequest request(String method, String url) {
        // The proxy answers getMethod with the method and any other method with the parsed URL, so
        // only getMethod and getUrl give fitting values.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
            new Class<?>[] { WebResourceRequest.class }, (proxy, invoked, args) -> invoked.getName().equals("getMethod") ? method : Uri.parse(url));
    }
}
