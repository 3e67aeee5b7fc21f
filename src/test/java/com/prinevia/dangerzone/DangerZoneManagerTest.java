package com.prinevia.dangerzone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.TestHelper.loginResponse;
import static support.TestHelper.zipsCommand;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import com.prinevia.position.ZPosition;
import com.prinevia.protocol.zips.ZipsProto;
import com.prinevia.protocol.zips.ZipsProto.ZipsEventEnvelope;
import com.prinevia.zdetection.api.v1.ZDetection;
import com.prinevia.zdetection.api.v1.dangerzone.DangerZoneController;
import com.prinevia.zdetection.api.v1.dangerzone.DangerZoneListener;
import com.prinevia.zdetection.api.v1.dangerzone.DangerZoneLocation;
import com.prinevia.zdetection.api.v1.dangerzone.DangerZonePoint;
import com.prinevia.zdetection.api.v1.dangerzone.DangerZoneRequestListener;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.packagemonitor.WifiTracker;
import com.prinevia.zdetection.service.ZcloudRunnerService;
import com.prinevia.zips.zcloud.ZipsZcloud;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import stubs.libzcloud.ShadowZcloud;
import stubs.libzcloud.ShadowZips;
import stubs.servers.DangerZoneServer;
import stubs.servers.LocalServer;
import stubs.servers.SdkTrust;

/**
 * The Danger-Zone checks, started and stopped by the cloud's app settings and asking the Danger
 * Zone server (its stand-in) about the connected network, the access points near the device and
 * the points in a region.
 */
@RunWith(RobolectricTestRunner.class)
public class DangerZoneManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    /**
     * Written by the listener and read by await's polling, which may happen on different threads.
     */
    private final List<String> warnings = new CopyOnWriteArrayList<>();
    private HttpsServer server;

    /**
     * Each warning becomes one string, so a test can assert the whole sequence at once.
     */
    private final DangerZoneListener listener = new DangerZoneListener() {
        @Override
        public void onDangerousConnection(WifiInfo wifiInfo) {
            warnings.add("connected " + wifiInfo.getBSSID());
        }

        @Override
        public void onDangerousProximity(ZPosition position, List<ScanResult> zones) {
            List<String> ssids = new ArrayList<>();
            for (ScanResult zone : zones) {
                ssids.add(zone.SSID);
            }
            // Produces strings such as "near 52.3731,4.8922 [Cafe Centraal, Library Guest]", with
            // SSIDs in the order given.
            warnings.add("near " + position.getLatitude() + "," + position.getLongitude() + " " + ssids);
        }
    };

    @Before
    public void startSdk() throws Exception {
        ShadowZcloud.reset();
        ShadowZips.reset();
        SdkTrust.trustStandIns();
        // The SDK makes its Danger-Zone and position managers once, from the first context it is
        // given; each test has a new application.
        ReflectionHelpers.setStaticField(ZDetection.class, "instance", null);
        ReflectionHelpers.setStaticField(ZDetectionInternal.class, "positionManager", null);
        shadowOf((RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(new Bundle());
        // The runner service is created in-process, and its binder is what a bind to
        // ZcloudRunnerService receives.
        ZcloudRunnerService service = Robolectric.buildService(ZcloudRunnerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ZcloudRunnerService.class), service.onBind(new Intent(app, ZcloudRunnerService.class)));
        // Started before any command, because the threat response carries this server's address.
        server = DangerZoneServer.start();

        // A login's session token, as the engine passes it on.
        loginResponse("session-token");
    }

    @After
    public void shutdown() {
        // Stops the checks that the test's app settings turned on, then the server, then the
        // engine.
        ZDetection.getDangerZoneController(app).stop();
        server.stop(0);
        ZDetection.shutdownZIAPEngine();
        SdkTrust.reset();
    }

    /** The cloud's threat response settings: the server's address, and whether to check nearby points. */
    private void sendThreatResponse(boolean checkNearby) {
        // Carries the server's URL. checkNearby decides whether DANGERZONE_NEARBY is collected.
        zipsCommand(ZipsZcloud.zips_command_names.COMMAND_SET_THREAT_RESPONSE, ZipsZcloud.zIPSCommand.newBuilder()
                .setTrmUpdate(ZipsZcloud.TRMUpdate.newBuilder()
                        .setDangerZoneUrl(LocalServer.url(server) + "dangerzone")
                        .addThreatCollect(ZipsZcloud.ThreatCollect.newBuilder()
                                .setThreat(ZipsZcloud.threat_type.DANGERZONE_NEARBY).setCollect(checkNearby)))
                .build());
    }

    /** The cloud's app settings, turning Danger Zone on or off. */
    private static void sendAppSettings(boolean dangerZoneEnabled) {
        zipsCommand(ZipsZcloud.zips_command_names.COMMAND_UPDATE_APP_SETTINGS, ZipsZcloud.zIPSCommand.newBuilder()
                .setUpdateAppSettings(ZipsZcloud.zCommandUpdateAppSettings.newBuilder()
                        .setDetectionEngineState(true)
                        .setDangerzoneEnabled(dangerZoneEnabled))
                .build());
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls for up to 10 seconds, idling the main looper so posted callbacks run. Fails if the
        // condition is still false.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("done in time", done.getAsBoolean());
    }

    private static WifiInfo network(String ssid, String bssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        return info;
    }

    private static List<ZipsZcloud.zEventThreatDetected> threatsSent() {
        List<ZipsZcloud.zEventThreatDetected> threats = new ArrayList<>();
        for (ZipsEventEnvelope event : ShadowZcloud.getSentEvents()) {
            // Only threat-detected events are kept; other sent events are skipped.
            if (event.getEvent().getZipsEventName() == ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED) {
                threats.add(event.getZipsEvent().getThreatDetected());
            }
        }
        return threats;
    }

    /** What a request's listener was given. */
    private static class Answer implements DangerZoneRequestListener {
        /**
         * Set on whichever thread delivers the answer and read by the test thread. Both stay unset
         * while no answer has come.
         */
        volatile List<DangerZonePoint> points;
        volatile boolean failed;

        @Override
        public void onRequestComplete(DZ_REQUEST_TYPE requestType, List<DangerZonePoint> results) {
            points = results;
        }

        @Override
        public void onRequestError(DZ_REQUEST_TYPE requestType) {
            failed = true;
        }
    }

    @Test
    public void aDangerousConnectedNetworkIsReportedUntilStopped() throws Exception {
        shadowOf(wifi).setConnectionInfo(network("Cafe Centraal", "02:1a:11:f0:00:01"));
        DangerZoneController controller = ZDetection.getDangerZoneController(app);
        controller.setListener(listener);
        // Nearby checks are off, so only the connected network can raise a warning.
        sendThreatResponse(false);

        sendAppSettings(true);
        await(() -> !warnings.isEmpty());

        assertEquals(Collections.singletonList("connected 02:1a:11:f0:00:01"), warnings);
        // One warning must match exactly one DANGERZONE_CONNECTED threat event.
        assertEquals(1, threatsSent().size());
        assertEquals(ZipsZcloud.threat_type.DANGERZONE_CONNECTED, threatsSent().get(0).getType());

        sendAppSettings(false);
        Answer answer = new Answer();
        controller.checkWiFi(wifi.getConnectionInfo(), answer);
        // This is a fixed wait because the expected outcome is that nothing arrives. Once Danger
        // Zone is off, a check gives neither points nor an error.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, answer.points);
        assertEquals(false, answer.failed);
    }

    @Test
    public void dangerousAccessPointsNearTheDeviceAreReported() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // An empty WifiInfo means no network is connected, so only the nearby check can warn.
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance());
        shadowOf(wifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("Cafe Centraal", "02:1a:11:f0:00:01", "[WPA2-PSK-CCMP][ESS]", -50, 2412),
                ShadowScanResult.newInstance("Library Guest", "02:1a:11:f0:00:02", "[ESS]", -70, 2437),
                ShadowScanResult.newInstance("Home Net", "02:1a:11:f0:00:04", "[WPA2-PSK-CCMP][ESS]", -60, 2462)));
        DangerZoneController controller = ZDetection.getDangerZoneController(app);
        controller.setListener(listener);
        sendThreatResponse(true);
        sendAppSettings(true);

        arriveInAmsterdam();
        await(() -> !warnings.isEmpty());

        assertEquals(Collections.singletonList("near 52.3731,4.8922 [Cafe Centraal, Library Guest]"), warnings);
        assertEquals(1, threatsSent().size());
        assertEquals(ZipsZcloud.threat_type.DANGERZONE_NEARBY, threatsSent().get(0).getType());
        // The event lists nearby SSIDs joined by a bare comma, in scan order.
        assertEquals("Cafe Centraal,Library Guest", threatsSent().get(0).getDangerzoneNearbyWifi());
    }

    @Test
    public void leavingTheNetworkTurnsTheNearbyCheckOn() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Home Net is connected and not dangerous, so no warning comes before the disconnect.
        shadowOf(wifi).setConnectionInfo(network("Home Net", "02:1a:11:f0:00:04"));
        shadowOf(wifi).setScanResults(Collections.singletonList(
                ShadowScanResult.newInstance("Cafe Centraal", "02:1a:11:f0:00:01", "[WPA2-PSK-CCMP][ESS]", -50, 2412)));
        ZDetection.getDangerZoneController(app).setListener(listener);
        sendThreatResponse(true);
        sendAppSettings(true);

        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance());
        // The tracker is called directly to deliver the disconnect.
        WifiTracker.instance.onWifiDisconnect(app);
        arriveInAmsterdam();
        await(() -> !warnings.isEmpty());

        // Only the scanned access point is reported.
        assertEquals(Collections.singletonList("near 52.3731,4.8922 [Cafe Centraal]"), warnings);
    }

    /** The device's location provider reports a fresh fix in the middle of Amsterdam. */
    private void arriveInAmsterdam() {
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The fix comes from the best enabled provider.
        Location here = new Location(locationManager.getBestProvider(new Criteria(), true));
        here.setLatitude(52.3731);
        here.setLongitude(4.8922);
        here.setAccuracy(10);
        // Wall-clock and elapsed times are both set to now, so the fix counts as fresh.
        here.setTime(System.currentTimeMillis());
        here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(here);
    }

    @Test
    public void pointsInARegionAreJudgedByTheFilterMode() throws Exception {
        // Sent only for the server address. No listener is set, since region requests answer
        // through their own listener.
        sendThreatResponse(false);
        DangerZoneController controller = ZDetection.getDangerZoneController(app);

        // commit writes synchronously, so the mode is stored before the next request.
        app.getSharedPreferences("dangerzone_pref", Context.MODE_PRIVATE).edit().putString("filter_mode", "normal").commit();
        List<String> normal = region(controller);
        app.getSharedPreferences("dangerzone_pref", Context.MODE_PRIVATE).edit().putString("filter_mode", "paranoid").commit();
        List<String> paranoid = region(controller);

        // Station Wifi and Cafe Centraal saw critical attacks; the Library's one ARP scan makes it
        // dangerous only to a paranoid filter.
        assertEquals(Arrays.asList("Cafe Centraal dangerous", "Library Guest", "Station Wifi dangerous", "Home Net"), normal);
        assertEquals(Arrays.asList("Cafe Centraal dangerous", "Library Guest dangerous", "Station Wifi dangerous", "Home Net"), paranoid);
    }

    private static List<String> region(DangerZoneController controller) throws InterruptedException {
        final Answer answer = new Answer();
        // The south-west and north-east corners bound a box that contains the Amsterdam fix used
        // above.
        controller.getPointsByBounds(new DangerZoneLocation(52.36, 4.88), new DangerZoneLocation(52.39, 4.91), answer);
        await(() -> answer.points != null || answer.failed);
        List<String> points = new ArrayList<>();
        for (DangerZonePoint point : answer.points) {
            // Points keep the order the server returned them in.
            points.add(point.getSsid() + (point.isDangerous() ? " dangerous" : ""));
        }
        return points;
    }
}
