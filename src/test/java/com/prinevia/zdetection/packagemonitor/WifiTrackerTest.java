package com.prinevia.zdetection.packagemonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.TestHelper.idleSdk;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiConfiguration.KeyMgmt;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import com.prinevia.zdetection.api.v1.ZDetection;
import com.prinevia.zdetection.service.ZcloudRunnerService;
import com.prinevia.zips.ZIAPAndroidInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubs.libzcloud.ShadowZcloud;
import stubs.libzcloud.ShadowZips;

import support.TestHelper;

/**
 * Wi-Fi tracking as Android starts it: the connectivity broadcast reaches the SDK's receiver,
 * which hands the network the device joined or left to WifiTracker on the service's thread.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiTrackerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    private ServiceController<ZcloudRunnerService> service;

    @Before
    public void startService() {
        ShadowZcloud.reset();
        ShadowZips.reset();
        shadowOf((RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(new Bundle());
        service = Robolectric.buildService(ZcloudRunnerService.class).create();
        // The SDK's bindService on this component gets this service instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ZcloudRunnerService.class),
                service.get().onBind(new Intent(app, ZcloudRunnerService.class)));
        wifi.setWifiEnabled(true);
        idleSdk();
        // Drops the events sent while the service started, so each test counts only what its own
        // steps cause.
        ShadowZcloud.getSentEvents().clear();
    }

    @After
    public void shutdown() {
        ZDetection.shutdownZIAPEngine();
        idleSdk();
        service.destroy();
    }

    @Test
    public void keepsEachNetworkAndReportsItsGatewayAndDnsChanges() {
        connect("a4:2b:b0:11:22:33", "Office", "192.168.1.1", "192.168.1.53 192.168.1.54", KeyMgmt.WPA_PSK);
        assertEquals(Collections.emptyList(), takeSent());
        // The first join of a network raises nothing. Its row starts with disconnect time 0.
        assertEquals(Arrays.asList("\"Office\"", "192.168.1.1", "192.168.1.53", "0"), storedNetwork());

        connect("a4:2b:b0:11:22:33", "Office", "192.168.1.66", "203.0.113.53 203.0.113.54", KeyMgmt.WPA_PSK);
        // Rejoining the same BSSID with a new lease reports each changed value once: the gateway
        // first, then the first DNS server, then the second, each with its old and new address.
        assertEquals(Arrays.asList("GATEWAY_CHANGE 192.168.1.1 192.168.1.66", "DNS_CHANGE 192.168.1.53 203.0.113.53",
                "DNS_CHANGE 192.168.1.54 203.0.113.54"), takeSent());
        // The row is updated in place, since storedNetwork() requires exactly one row. Only the
        // first DNS server is stored.
        assertEquals(Arrays.asList("\"Office\"", "192.168.1.66", "203.0.113.53", "0"), storedNetwork());

        disconnect();
        // Leaving the network stamps a disconnect time. It comes from the clock, so the test
        // checks only that it is no longer 0.
        assertTrue(Long.parseLong(storedNetwork().get(3)) > 0);
    }

    @Test
    public void openNetworkIsReportedOnce() {
        connect("a4:2b:b0:44:55:66", "Cafe", "10.1.1.1", "10.1.1.1", KeyMgmt.NONE);
        assertEquals(Collections.singletonList("UNSECURED_WIFI_NETWORK"), takeSent());

        connect("a4:2b:b0:44:55:66", "Cafe", "10.1.1.1", "10.1.1.1", KeyMgmt.NONE);
        // The same open network again raises nothing, so the warning is given once per network,
        // not once per join.
        assertEquals(Collections.emptyList(), takeSent());
    }

    @Test
    public void wpa3AndEnhancedOpenNetworksAreNotOpen() {
        // Only KeyMgmt.NONE counts as open. SAE and OWE are protected, so neither raises
        // UNSECURED_WIFI_NETWORK.
        connect("a4:2b:b0:77:88:99", "Home", "10.2.2.1", "10.2.2.1", KeyMgmt.SAE);
        connect("a4:2b:b0:aa:bb:cc", "Airport", "10.3.3.1", "10.3.3.1", KeyMgmt.OWE);
        assertEquals(Collections.emptyList(), takeSent());
    }

    /**
     * The device joins the network: Wi-Fi reports it and its DHCP lease (dns: its first DNS server,
     * and a second after a space), the network is the one configured, with its key management, and
     * current, and Android broadcasts the connectivity change.
     */
    private void connect(String bssid, String ssid, String gateway, String dns, int keyManagement) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setBSSID(bssid);
        shadowOf(info).setSSID(ssid);
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo lease = new DhcpInfo();
        lease.gateway = address(gateway);
        // With a single server, dns2 stays 0.
        String[] servers = dns.split(" ");
        lease.dns1 = address(servers[0]);
        if (servers.length > 1) {
            lease.dns2 = address(servers[1]);
        }
        shadowOf(wifi).setDhcpInfo(lease);
        // Earlier configurations are removed, so the only network marked CURRENT is the one being
        // joined.
        for (WifiConfiguration configured : wifi.getConfiguredNetworks()) {
            wifi.removeNetwork(configured.networkId);
        }
        WifiConfiguration network = new WifiConfiguration();
        network.SSID = "\"" + ssid + "\"";
        network.status = WifiConfiguration.Status.CURRENT;
        network.allowedKeyManagement.set(keyManagement);
        wifi.addNetwork(network);
        broadcast(NetworkInfo.DetailedState.CONNECTED);
    }

    private void disconnect() {
        broadcast(NetworkInfo.DetailedState.DISCONNECTED);
    }

    private void broadcast(NetworkInfo.DetailedState state) {
        boolean connected = state == NetworkInfo.DetailedState.CONNECTED;
        NetworkInfo info = ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI, 0, true, connected);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
        // With Wi-Fi down there is no active network, as Android reports it.
        shadowOf(connectivity).setActiveNetworkInfo(connected ? info : null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
        idleSdk();
    }

    /** DhcpInfo's form of an address: the first octet in the lowest byte. */
    private static int address(String dotted) {
        String[] octets = dotted.split("\\.");
        int value = 0;
        for (int i = 3; i >= 0; i--) {
            value = (value << 8) | Integer.parseInt(octets[i]);
        }
        return value;
    }

    /** The one stored network's SSID (as Android gives it, in quotes), gateway and first DNS server, decrypted, and its disconnect time. */
    private List<String> storedNetwork() {
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("zdetection.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor rows = db.rawQuery("SELECT ssid, gw, dns1, disconnectTime FROM WifiConnection", null)) {
            // Exactly one row is expected. Rejoining a network must update its row, not add one.
            assertEquals(1, rows.getCount());
            rows.moveToFirst();
            return Arrays.asList(decrypt(rows.getString(0)), decrypt(rows.getString(1)), decrypt(rows.getString(2)), rows.getString(3));
        }
    }

    private static String decrypt(String stored) {
        // The stored columns are encrypted with this key, so they are compared in plain text.
        return new String(ZIAPAndroidInterface.decrypt(stored.getBytes(), "znetworkkey"));
    }

    /** The threats sent to the engine since the last call, each by its type and the addresses before and after. */
    private List<String> takeSent() {
        return TestHelper.takeSent(threat -> threat.getProxyConf().getIpBefore() + " " + threat.getProxyConf().getIpAfter());
    }
}
