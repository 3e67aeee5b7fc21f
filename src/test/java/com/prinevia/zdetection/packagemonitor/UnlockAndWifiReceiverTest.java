package com.prinevia.zdetection.packagemonitor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static support.TestHelper.idleSdk;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.net.ProxyInfo;
import android.os.Bundle;

import com.prinevia.zdetection.ZcloudInfoFetcher;
import com.prinevia.zdetection.api.v1.ZDetection;
import com.prinevia.zdetection.service.ZcloudRunnerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Collections;
import java.util.List;

import stubs.libzcloud.ShadowZcloud;
import stubs.libzcloud.ShadowZips;

import support.TestHelper;

/**
 * The connectivity and proxy broadcasts as ZcloudRunnerService's receiver takes them (the unlock's
 * posture checks are PostureChecksTest's; a Wi-Fi connection's tracking is WifiTrackerTest's).
 */
@RunWith(RobolectricTestRunner.class)
public class UnlockAndWifiReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    private ServiceController<ZcloudRunnerService> service;

    @Before
    public void startService() {
        ShadowZcloud.reset();
        ShadowZips.reset();
        // The service starts with no app restrictions set.
        shadowOf((RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(new Bundle());
        service = Robolectric.buildService(ZcloudRunnerService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ZcloudRunnerService.class),
                service.get().onBind(new Intent(app, ZcloudRunnerService.class)));
        // Lets startup finish, and drops its events, so each test sees only what its broadcast
        // caused.
        idleSdk();
        ShadowZcloud.getSentEvents().clear();
    }

    @After
    public void shutdown() {
        ZDetection.shutdownZIAPEngine();
        idleSdk();
        // Destroyed after the engine has shut down and the SDK has idled.
        service.destroy();
    }

    @Test
    public void connectivityChangeTellsTheEngineTheConnectionState() {
        // Both networks are down and none is active, which the receiver reports as no connection.
        NetworkInfo mobile = network(ConnectivityManager.TYPE_MOBILE, NetworkInfo.DetailedState.DISCONNECTED);
        network(ConnectivityManager.TYPE_WIFI, NetworkInfo.DetailedState.DISCONNECTED);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, mobile));
        idleSdk();
        assertEquals(ZcloudInfoFetcher.CONNECTION_STATE_NONE, ShadowZcloud.getSetting("setConnectionState"));

        // Only mobile connected and active is reported as data. getSetting gives the last value
        // set.
        mobile = network(ConnectivityManager.TYPE_MOBILE, NetworkInfo.DetailedState.CONNECTED);
        shadowOf(connectivity).setActiveNetworkInfo(mobile);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, mobile));
        idleSdk();
        assertEquals(ZcloudInfoFetcher.CONNECTION_STATE_DATA, ShadowZcloud.getSetting("setConnectionState"));
    }

    @Test
    public void proxyChangeIsReported() {
        app.sendBroadcast(new Intent(Proxy.PROXY_CHANGE_ACTION)
                .putExtra(Proxy.EXTRA_PROXY_INFO, ProxyInfo.buildDirectProxy("10.9.8.7", 3128)));
        idleSdk();

        assertEquals(Collections.singletonList("PROXY_CHANGE 10.9.8.7"), takeSent());
    }

    private NetworkInfo network(int type, NetworkInfo.DetailedState state) {
        boolean connected = state == NetworkInfo.DetailedState.CONNECTED;
        // Both networks are available, and connected only when the state is CONNECTED.
        NetworkInfo info = ShadowNetworkInfo.newInstance(state, type, 0, true, connected);
        shadowOf(connectivity).setNetworkInfo(type, info);
        return info;
    }

    /** The threats sent to the engine since the last call, each by its type and the address it names. */
    private List<String> takeSent() {
        return TestHelper.takeSent(threat -> threat.getProxyConf().getIpAfter());
    }
}
