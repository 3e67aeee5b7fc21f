package com.prinevia.zdetection.karma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.TestHelper.idleSdk;
import static support.TestHelper.zipsCommand;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;

import com.prinevia.config.ConfigController;
import com.prinevia.zdetection.api.v1.ZDetection;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.service.ZcloudRunnerService;
import com.prinevia.zips.zcloud.ZipsZcloud;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import stubs.libzcloud.ShadowZcloud;
import stubs.libzcloud.ShadowZips;

import support.TestHelper;

/**
 * Rogue access point detection in a logged-in session: the hidden decoy network, the scan for an
 * answer to it, the check of the network joined, and the decoy's removal when the service ends.
 */
@RunWith(RobolectricTestRunner.class)
public class KarmaDetectorTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    /** Runs the scan task on a thread the test can wait for. */
    private final ExecutorService scanThread = Executors.newSingleThreadExecutor();
    private ServiceController<ZcloudRunnerService> service;
    /**
     * Set once endSessionAndService has run, so the teardown doesn't log out and destroy the
     * service a second time.
     */
    private boolean serviceEnded;

    @Before
    public void loggedIn() {
        ShadowZcloud.reset();
        ShadowZips.reset();
        ShadowZcloud.acceptLogins(true);
        // AsyncTasks run on scanThread, which finishScan can wait on.
        ShadowPausedAsyncTask.overrideExecutor(scanThread);
        Bundle restrictions = new Bundle();
        // A tenant id in the restrictions, with logins accepted, lets startCommand log in.
        restrictions.putString("tenantid", "tenant-1");
        shadowOf((RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(restrictions);
        wifi.setWifiEnabled(true);
        service = Robolectric.buildService(ZcloudRunnerService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ZcloudRunnerService.class),
                service.get().onBind(new Intent(app, ZcloudRunnerService.class)));
        service.startCommand(0, 1);
        idleSdk();
        assertTrue(ZDetectionInternal.isLoggedIn());
        // The events sent while logging in are dropped, so takeSent returns only this test's.
        ShadowZcloud.getSentEvents().clear();
    }

    @After
    public void shutdown() throws InterruptedException {
        if (!serviceEnded) {
            endSessionAndService();
        }
        ZDetection.shutdownZIAPEngine();
        idleSdk();
        scanThread.shutdownNow();
        scanThread.awaitTermination(10, TimeUnit.SECONDS);
        // Put back after the SDK has idled and the thread has stopped, so no task of this test is
        // handed to the default executor.
        ShadowPausedAsyncTask.overrideExecutor(null);
        // The next test starts with no tenant id.
        ConfigController.setTenantId(null);
    }

    @Test
    public void answerForTheDecoyIsReportedAndTheDecoyGoesWithTheService() throws InterruptedException {
        // The decoy's SSID is the device id. A scan result with that SSID is an access point
        // answering for a network it cannot know.
        String decoy = ZDetectionInternal.getConfiguration().getDeviceId(app);
        ScanResult answer = new ScanResult();
        answer.SSID = decoy;
        answer.BSSID = "62:45:b1:0c:7d:e2";
        answer.frequency = 2437;
        shadowOf(wifi).setScanResults(Collections.singletonList(answer));
        // Sent after the scan results are in place, since the checks may start with it.
        threatResponseCollectingRogueAccessPoints();
        lastCheckLongAgo();

        // Wi-Fi turning on adds the decoy and starts the scan.
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        idleSdk();
        finishScan();

        // WifiConfiguration keeps an SSID in double quotes.
        WifiConfiguration added = configured("\"" + decoy + "\"");
        assertTrue(added.hiddenSSID);
        assertTrue(added.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
        // Each entry is the threat type, the access point's BSSID and the SSID.
        assertEquals(Collections.singletonList("ROGUE_ACCESS_POINT_NEARBY 62:45:b1:0c:7d:e2 " + decoy), takeSent());

        endSessionAndService();
        // Logging out and destroying the service removes the decoy from the configured networks.
        assertNull(configured("\"" + decoy + "\""));
    }

    @Test
    public void joiningARogueAccessPointIsReported() throws InterruptedException {
        lastCheckLongAgo();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setBSSID("00:13:37:a1:b2:c3");
        shadowOf(info).setSSID("FreeWifi");
        shadowOf(wifi).setConnectionInfo(info);
        shadowOf(wifi).setDhcpInfo(new DhcpInfo());
        // The arguments are the state, the type, subtype 0, available and connected. The check
        // runs on this broadcast without a scan.
        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, connected);
        shadowOf(connectivity).setActiveNetworkInfo(connected);

        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, connected));
        idleSdk();

        assertEquals(Collections.singletonList("ROGUE_ACCESS_POINT 00:13:37:a1:b2:c3 FreeWifi"), takeSent());
    }

    @Test
    public void aRogueAccessPointJoinedIsReportedWhenTheScanMatchesAnotherNetwork() throws InterruptedException {
        // The scan finds only "Home Net". The joined FreeWifi access point is still the one
        // reported.
        ScanResult home = new ScanResult();
        home.SSID = "Home Net";
        home.BSSID = "02:1a:11:f0:00:04";
        home.frequency = 2462;
        shadowOf(wifi).setScanResults(Collections.singletonList(home));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setBSSID("00:13:37:a1:b2:c3");
        shadowOf(info).setSSID("FreeWifi");
        shadowOf(wifi).setConnectionInfo(info);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        threatResponseCollectingRogueAccessPoints();
        lastCheckLongAgo();

        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        idleSdk();
        finishScan();

        assertEquals(Collections.singletonList("ROGUE_ACCESS_POINT 00:13:37:a1:b2:c3 FreeWifi"), takeSent());
    }

    /** The user logs out and the service stops. */
    private void endSessionAndService() {
        ZDetectionInternal.logout(app);
        idleSdk();
        service.destroy();
        serviceEnded = true;
    }

    /** The cloud's threat response, which turns on the rogue access point checks; one may start with it, so the tests set the networks around first. */
    private static void threatResponseCollectingRogueAccessPoints() {
        zipsCommand(ZipsZcloud.zips_command_names.COMMAND_SET_THREAT_RESPONSE, ZipsZcloud.zIPSCommand.newBuilder()
                .setTrmUpdate(ZipsZcloud.TRMUpdate.newBuilder()
                        .addThreatCollect(ZipsZcloud.ThreatCollect.newBuilder()
                                .setThreat(ZipsZcloud.threat_type.ROGUE_ACCESS_POINT_NEARBY)
                                .setCollect(true)))
                .build());
    }

    /** Checks less than five seconds apart are skipped: waits until the last one is older. */
    private static void lastCheckLongAgo() throws InterruptedException {
        // For example, if the last check was 2000 ms ago, this sleeps 3001 ms, and the gap becomes
        // 5001 ms.
        long since = System.currentTimeMillis() - KarmaDetector.getLastDetectionTime();
        if (since <= 5000) {
            Thread.sleep(5001 - since);
        }
    }

    /**
     * The scan runs on its own thread; its results come as Android's broadcast, delivered on the
     * main thread once the task listens for it. A broadcast sent before that is missed and the task
     * waits out its bound, which Robolectric's paused clock measures: the wait moves the clock on as
     * a device's time passes. Ends when the task has reported and finished, which it may have done already.
     */
    private void finishScan() throws InterruptedException {
        // One 20-second bound covers both waits.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        // After shutdown, isTerminated turns true once the task ends.
        scanThread.shutdown();
        // Idling the main looper before the task listens would deliver the results broadcast to no
        // one.
        while (!listensForScanResults() && !scanThread.isTerminated() && System.nanoTime() < deadline) {
            Thread.sleep(10);
        }
        while (!scanThread.awaitTermination(10, TimeUnit.MILLISECONDS) && System.nanoTime() < deadline) {
            // Each step moves the paused clock on 10 ms, so the task's bound can pass without real
            // waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        idleSdk();
    }

    private boolean listensForScanResults() {
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            if (receiver.getIntentFilter().hasAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                return true;
            }
        }
        return false;
    }

    private WifiConfiguration configured(String ssid) {
        for (WifiConfiguration network : wifi.getConfiguredNetworks()) {
            if (ssid.equals(network.SSID)) {
                return network;
            }
        }
        return null;
    }

    /** The threats sent to the engine since the last call: type, access point and network name. */
    private static List<String> takeSent() {
        return TestHelper.takeSent(threat -> threat.getRogueAccessPoint().getBSSID() + " " + threat.getRogueAccessPoint().getSSID());
    }
}
