/*
 * Keeps a per-access-point history of wifi connections and raises threats when a known network's
 * gateway or DNS servers change, or when the current network is open. UnlockAndWifiReceiver drives
 * it through the single shared instance. onNewWifi encrypts the BSSID, SSID and addresses, and
 * looks the network up in the ZDetection content provider by encrypted BSSID. It then compares the
 * stored addresses with the new ones, runs the open-network and rogue AP connection checks, saves
 * the row, and remembers the encrypted BSSID in lastWifiBSSID. onWifiDisconnect uses that
 * remembered BSSID to stamp the row's disconnect time, which a reconnect within five seconds uses
 * to skip the comparisons; disconnect also stops the zVPN service when wifi is really down.
 */
package com.prinevia.zdetection.packagemonitor;

import nl.qbusict.cupboard.CupboardFactory;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Base64;

import com.prinevia.dangerzone.DangerZoneManager;
import com.prinevia.zdetection.api.v1.ZDetection;
import com.prinevia.zdetection.db.contentprovider.ZDetectionProvider;
import com.prinevia.zdetection.db.model.WifiConnection;
import com.prinevia.zdetection.NetworkUtils;
import com.prinevia.zdetection.karma.KarmaDetector;
import com.prinevia.zdetection.service.ZVpnService;
import com.prinevia.zdetection.utils.ZLog;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zips.ZIAPAndroidInterface;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.zcloud.ZipsZcloud;

import java.util.List;

public class WifiTracker {
    /**
     * The constructor is private, so lastWifiBSSID and lastReportedUnsecureWifi are state shared
     * by every caller of this one instance.
     */
    public final static WifiTracker instance = new WifiTracker();

    /**
     * Holds the encrypted BSSID, the same form used as the database key. It is set at the end of
     * onNewWifi and cleared by onWifiDisconnect after the row is updated; null means no connection
     * is being tracked.
     */
    private String lastWifiBSSID = null; // the last wifi bssid we were connected to
    /**
     * BSSID of the last network reported as open, used so each open network is reported once. It
     * is set back to null whenever the current network turns out to be secure.
     */
    private String lastReportedUnsecureWifi = null;

    /**
     * Finds the configured network whose status is CURRENT, tests it with isWifiSecure, and stops
     * at the first match. Example: connecting to open network X reports it and stores X;
     * reconnecting to X returns early with no second report; connecting to a secure network in
     * between resets the value to null, so X would be reported again. Any exception, including one
     * from a null configured-network list, ends the check without a report.
     */
    private void checkWifiSecurity(Context context, WifiConnection wifiConnection) {
        log("checkWifiSecurity: " + wifiConnection.bssid);

        // send open wifi connection and reset current open wifi connection bssid
        try {
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            List<WifiConfiguration> configList = wm.getConfiguredNetworks();
            for (WifiConfiguration config : configList) {
                if (config.status == WifiConfiguration.Status.CURRENT) {
                    String openWifiBSSID = null;
                    if (!isWifiSecure(config)) {
                        log("\tWifi is NOT secure! Report threat.");
                        log("\tConfig: " + config.toString());

                        log("\tlastReportedUnsecureWifi=" + lastReportedUnsecureWifi + " ; wifiConnection.bssid=" + wifiConnection.bssid);
                        if (lastReportedUnsecureWifi != null && lastReportedUnsecureWifi.equals(wifiConnection.bssid)) {
                            log("\tUnsecure Wifi already reported for network " + wifiConnection.bssid);
                            return;
                        }
                        alertOpenConnection(wifiConnection);
                        openWifiBSSID = wifiConnection.bssid;
                    } else {
                        log("\tWifi is secure.");
                    }

                    lastReportedUnsecureWifi = openWifiBSSID;

                    break;
                }
            }
        } catch (Exception e) {
            // failures here are ignored
        }
    }

    /**
     * Sends an UNSECURED_WIFI_NETWORK threat with no network details attached; the bssid is only
     * logged. Send errors are logged and swallowed, so the caller carries on.
     */
    private void alertOpenConnection(WifiConnection wifiConnection) {
        log("alertOpenConnection(): " + wifiConnection.bssid);
        try {
            // send the threat!
            ZipsZcloud.zEventThreatDetected threat = ZipsZcloud.zEventThreatDetected.newBuilder()
                    .setType(ZipsZcloud.threat_type.UNSECURED_WIFI_NETWORK)
                    .build();
            ZipsZcloud.zIPSEvent _event = ZipsZcloud.zIPSEvent.newBuilder()
                    .setThreatDetected(threat)
                    .build();
            Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, _event);
        } catch (Exception e) {
            ZLog.errorException("Error sending event", e);
            e.printStackTrace();
        }
    }

    /**
     * The before-value is the changed server's stored address, decrypted by onNewWifi before it
     * overwrites the stored fields.
     */
    private void alertDnsChange(String before, String dns) {
        // DNS1 and DNS2 changes both use this single DNS_CHANGE type, so the event does not say
        // which server changed. The addresses travel as before and after in the proxyConf field.
        try {
            ZLog.i("Changed DNS to : " + dns);
            ZipsZcloud.zEventThreatDetected threat = ZipsZcloud.zEventThreatDetected.newBuilder()
                    .setType(ZipsZcloud.threat_type.DNS_CHANGE)
                    .setProxyConf(ZipsZcloud.zEventThreatDetected.IpAddressChange.newBuilder()
                            .setIpBefore(before)
                            .setIpAfter(dns))
                    .build();
            ZipsZcloud.zIPSEvent _event = ZipsZcloud.zIPSEvent.newBuilder()
                    .setThreatDetected(threat)
                    .build();
            Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, _event);
        } catch (Exception e) {
            ZLog.errorException("Error sending event", e);
            e.printStackTrace();
        }
    }

    /**
     * Checks whether a network is secure or open.
     * Returns true if it's secure, false if open.
     */
    public static boolean isWifiSecure(WifiConfiguration config) {
        // A network counts as secure if it allows any WPA (WPA3's SAE too), enhanced open (OWE) or
        // 802.1X key management, or has a WEP key in slot 0; otherwise it is open.
        if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) { // WPA encryption
            return true;
        }
        if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.SAE)) { // WPA3 personal encryption
            return true;
        }
        if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.OWE)) { // enhanced open encryption
            return true;
        }
        if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP)) { // WPA enterprise encryption
            return true;
        }
        if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X)) { // WPA enterprise encryption with 802.1x
            return true;
        }
        // Only wepKeys[0] is checked; a null or empty array falls through to the open result.
        if (config.wepKeys != null && config.wepKeys.length > 0 && config.wepKeys[0] != null) { // WEP encryption
            return true;
        }

        return false;
    }

    public static boolean isValidAddress(String ip) {
        if (ip == null) return false;
        ip = ip.trim();
        if (ip.equals("")) return false;
        if (ip.equals("0.0.0.0")) return false;
        return true;
    }

    /**
     * Stops the zVPN service.
     */
    private void stopVpnService(Context context) {
        log("\tWifi disconnected - sending zVPN a notification to stop");

        // zVPN is not running so we shouldn't be trying to stop it
        if (!ZVpnService.running) {
            log("\tZVpnService not running, ignoring call to stop");
            return;
        }

        ServiceConnection serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder binder) {
                log("\tConnected to zVPN service");

                // Gets the current wifi.
                NetworkUtils.getWifiBssid(context);

                try {
                    // Gets the service and stops it.
                    ZVpnService vpnService = ((ZVpnService.LocalBinder) binder).getService();
                    if (vpnService != null) {
                        vpnService.stopVpn();
                    }

                    context.unbindService(this);
                } catch (Exception e) {
                    ZLog.infoException("Error stopping vpn", e);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                log("\tDisconnected from zVPN service");
            }
        };

        Intent intent = new Intent(context, ZVpnService.class);
        if (!context.bindService(intent, serviceConnection, 0)) {
            context.unbindService(serviceConnection);
        }
    }

    /**
     * Unlike alertDnsChange, the before-address is decrypted here from the row's gw field, so this
     * must be called before onNewWifi overwrites wco.gw. A decrypt failure is caught along with
     * send failures, and then no event goes out.
     */
    private void alertGatewayChange(WifiConnection current, String gateway) {

        try {
            ZipsZcloud.zEventThreatDetected threat = ZipsZcloud.zEventThreatDetected.newBuilder()
                    .setType(ZipsZcloud.threat_type.GATEWAY_CHANGE)
                    .setProxyConf(ZipsZcloud.zEventThreatDetected.IpAddressChange.newBuilder()
                            .setIpBefore(new String(ZIAPAndroidInterface.decrypt(current.gw.getBytes(), "znetworkkey")))
                            .setIpAfter(gateway))
                    .build();
            ZipsZcloud.zIPSEvent _event = ZipsZcloud.zIPSEvent.newBuilder()
                    .setThreatDetected(threat)
                    .build();
            Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, _event);
        } catch (Exception e) {
            ZLog.errorException("Error sending event", e);
            e.printStackTrace();
        }
    }

    private static void log(String pattern, Object... args) {
        ZLog.i("WifiTracker: " + pattern, args);
    }

    private WifiTracker() {
    }

    private static boolean bothAddressesValid(String ip1, String ip2) {
        return isValidAddress(ip1) && isValidAddress(ip2);
    }

    /**
     * Null-safe string equality in which two nulls count as equal; callers reach it only after
     * bothAddressesValid has ruled nulls out.
     */
    private boolean addressesEqual(String ip1, String ip2) {
        if (ip1 == null || ip2 == null) {
            return ip1 == ip2;
        }
        return ip1.equals(ip2);
    }

    /**
     * Called when wifi is disconnected.
     */
    public void onWifiDisconnect(Context context) {

        // Even if the broadcast says we disconnected, confirm it to avoid
        // dropping the tunnel unnecessarily.
        if(NetworkUtils.isWifiConnected(context)) {
            log("onWifiDisconnect called, but Wifi is still connected. Not disabling ZVPN.");
        } else {
            log("onWifiDisconnect called, disabling ZVPN");
            // disable zIPS VPN
            stopVpnService(context);
        }

        log("Current Wifi disconnected: lastWifiBSSID=" + lastWifiBSSID);

        // Danger Zone switches to its nearby checks while disconnected.
        DangerZoneManager dzm = (DangerZoneManager) ZDetection.getDangerZoneController(context);
        if (dzm != null) {
            dzm.processWifiChange();
        }

        // A null value means no connection was recorded or an earlier disconnect already cleared
        // it, so repeated disconnect broadcasts skip the database update and the rogue AP scan.
        if (lastWifiBSSID == null) {
            return;
        }

        // find the wifi from the last disconnect
        WifiConnection wco = CupboardFactory.getInstance().withContext(context).query(
                ZDetectionProvider.getContentUriWifi(context).buildUpon().appendPath("bssid").appendPath(lastWifiBSSID).build(),
                WifiConnection.class).get();
        if (wco == null) {
            return;
        }

        // store disconnect time for this bssid
        wco.disconnectTime = System.currentTimeMillis();

        ZipsStatistics.setStat("STAT_WIFI_DISCONNECTED", wco.disconnectTime);
        ZipsStatistics.logEvent("WiFi Disconnect: " + wco.ssid);

        // update disconnect time
        ContentValues wcoValues = CupboardFactory.getInstance().withEntity(WifiConnection.class).toContentValues(wco);
        // The disconnect time written here is what onNewWifi reads on the next connect to this
        // BSSID to decide whether to skip its checks.
        CupboardFactory.getInstance().withContext(context).update(ZDetectionProvider.getContentUriWifi(context), wcoValues, "_id = ?", wco._id.toString());

        // do a rogue AP check here too
        if (NetworkUtils.isWifiEnabled(context)) {
            KarmaDetector detector = new KarmaDetector(context);
            detector.detect();
        }

        // Reached only when the row was found; if the lookup returned null, the early return
        // leaves the old value in place.
        lastWifiBSSID = null;
    }

    /**
     * Called when a new WiFi network has been detected.
     *
     * @param bssid  MAC address of the access point
     * @param ssid   Name of the network
     * @param gw     Default gateway
     * @param dns1   Primary DNS
     * @param dns2   Secondary DNS
     */
    public void onNewWifi( Context context, String bssid, String ssid, String gw, String dns1, String dns2 ) {
        log("onNewWifi()", "BSSID", bssid, "SSID", ssid, "GW", gw, "DNS1", dns1, "DNS2", dns2);

        // Fill zeroed trailing BSSID octets from the gateway address
        bssid = getSafeBSSID(bssid,gw);

        // The BSSID goes through aes_encrypt plus Base64, while the other fields use encrypt.
        // bssidEnc serves as both the lookup key and the value kept in lastWifiBSSID, so earlier
        // rows are found only if the same BSSID always encrypts to the same text.
        byte[] keyBytes = "AES_KEY_PLACEHOLDER".getBytes();
        byte[] bssidBytes = bssid.getBytes();
        byte[] bssidEncBytes = ZIAPAndroidInterface.aes_encrypt( "znetworkkey".getBytes(), 11, keyBytes, bssidBytes, bssid.length());

        String bssidEnc = new String( Base64.encode( bssidEncBytes, Base64.DEFAULT ) );
        String ssidEnc = ZIAPAndroidInterface.encrypt(ssid.getBytes(), "znetworkkey");
        String gwEnc = ZIAPAndroidInterface.encrypt(gw.getBytes(), "znetworkkey");
        String dns1Enc = ZIAPAndroidInterface.encrypt(dns1.getBytes(), "znetworkkey");
        String dns2Enc = ZIAPAndroidInterface.encrypt(dns2.getBytes(), "znetworkkey");

        // connecting to wifi - lastConnection
        WifiConnection wco = CupboardFactory.getInstance().withContext(context).query(
                ZDetectionProvider.getContentUriWifi(context).buildUpon().appendPath("bssid").appendPath(bssidEnc).build(),
                WifiConnection.class).get();

        log("lastConnection=" + wco);
        if( wco != null ) {
            log("disconnectTime=" + wco.disconnectTime);
        }

        if(wco != null) {
            // Skip the checks when reconnecting within five seconds of the last disconnect.
            long timeFromDisconnect = System.currentTimeMillis() - wco.disconnectTime;
            log("Time between disconnect: " + timeFromDisconnect);
            if (wco.disconnectTime == 0 || timeFromDisconnect >= 5000) {
                wco.disconnectTime = 0;
                wco.connectTime = System.currentTimeMillis();

                ZipsStatistics.setStat("STAT_WIFI_CONNECTED", wco.connectTime);
                ZipsStatistics.logEvent("WiFi Connected: " + ssidEnc);

                // The stored addresses are decrypted so they can be compared as plain text with
                // the incoming values.
                String currentGw = new String(ZIAPAndroidInterface.decrypt(wco.gw.getBytes(), "znetworkkey"));
                String currentDns1 = new String(ZIAPAndroidInterface.decrypt(wco.dns1.getBytes(), "znetworkkey"));
                String currentDns2 = new String(ZIAPAndroidInterface.decrypt(wco.dns2.getBytes(), "znetworkkey"));

                ZLog.i("Wifi connection known");
                if (bothAddressesValid(currentGw, gw)
                        && !addressesEqual(currentGw, gw)) {
                    ZLog.i("GW changed");
                    alertGatewayChange(wco, gw);
                }
                if (bothAddressesValid(currentDns1, dns1)
                        && !addressesEqual(currentDns1, dns1)) {
                    ZLog.i("DNS1 changed");
                    alertDnsChange(currentDns1, dns1);
                }
                if (bothAddressesValid(currentDns2, dns2)
                        && !addressesEqual(currentDns2, dns2)) {
                    ZLog.i("DNS2 changed");
                    alertDnsChange(currentDns2, dns2);
                }
                // wco still holds the old addresses at this point. Its bssid is the encrypted
                // form, which becomes lastReportedUnsecureWifi if the network is open.
                checkWifiSecurity(context, wco);

                // reconnect to wifi - do a rogue AP connection check
                KarmaDetector detector = new KarmaDetector(context);
                detector.detectConnection();

                // Danger Zone errors are logged and swallowed here, so they do not stop the row
                // from being saved.
                try {
                    DangerZoneManager dzm = (DangerZoneManager) ZDetection.getDangerZoneController(context);
                    if (dzm != null) {
                        dzm.processWifiChange();
                    }
                } catch (Exception e) {
                    log("Exception occurred: " + e.getMessage());
                }
            }
        } else {
            // First sight of this access point, so there is nothing to compare. Only the
            // open-network check, the Danger Zone update and the rogue AP connection check run.
            wco = new WifiConnection();
            wco.bssid = bssidEnc;
            wco.wasAttacked = false;

            // set connect time
            wco.connectTime = System.currentTimeMillis();
            wco.disconnectTime = 0;

            checkWifiSecurity(context, wco);

            ZipsStatistics.logEvent("WiFi Connected: " + ssidEnc);

            DangerZoneManager dzm = (DangerZoneManager) ZDetection.getDangerZoneController(context);
            if (dzm != null) {
                dzm.processWifiChange();
            }
            // do a rogue AP connection check
            KarmaDetector detector = new KarmaDetector( context );
            detector.detectConnection();
        }

        // set ssid,gw,dns1,dns2
        wco.ssid = ssidEnc;
        wco.dns1 = dns1Enc;
        wco.dns2 = dns2Enc;
        wco.gw = gwEnc;

        // save changes
        if(wco._id == null) {
            CupboardFactory.getInstance().withContext(context).put(ZDetectionProvider.getContentUriWifi(context), wco);
        } else {
            ContentValues wifiValues = CupboardFactory.getInstance().withEntity(WifiConnection.class).toContentValues(wco);
            CupboardFactory.getInstance().withContext(context).update(ZDetectionProvider.getContentUriWifi(context), wifiValues, "_id = ?", wco._id.toString());
        }

        // remember this current bssid
        lastWifiBSSID = bssidEnc;
    }

    public static String getSafeBSSID(String bssid, String gw) {
        try {
            // TextUtils.split takes a regex, and the brackets make ':' and '.' match literally.
            String[] bssidBytes = TextUtils.split(bssid, "[:]");
            String[] gwBytes = TextUtils.split(gw, "[.]");

            boolean changed = false;
            if (bssidBytes.length > 4 && gwBytes.length >= 4) {
                for (int i = 1; i <= 4; i++) {
                    if (bssidBytes[bssidBytes.length - i].equals("00")) {
                        bssidBytes[bssidBytes.length - i] = String.format("%02x", Integer.parseInt(gwBytes[gwBytes.length - i]));
                        changed = true;
                    }
                }
            }

            if (changed) {
                return TextUtils.join(":", bssidBytes);
            }
        } catch (Exception e) {
            ZLog.i("getSafeBSSID: exception occurred=" + e.getMessage());
        }

        return bssid;
    }
}
