/*
 * Decides, for each stored network threat, whether it is active right now, and collects the
 * results into a NetworkThreatClassification. calculate() reads the connected BSSID and DHCP
 * gateway from WifiManager and looks up the stored WifiConnection for that access point. It then
 * queries every network threat and passes each one through isActiveThreat, which relies on the
 * wifiConnection and connectedBssid fields that calculate() has just set. getClassification() runs
 * calculate() only when nothing is cached yet.
 */
package com.prinevia.zdetection.threats;

import nl.qbusict.cupboard.CupboardFactory;

import android.content.Context;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Base64;

import com.prinevia.zdetection.ZcloudInfoFetcher;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.db.contentprovider.ZDetectionProvider;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.db.model.WifiConnection;
import com.prinevia.zdetection.packagemonitor.WifiTracker;
import com.prinevia.zdetection.utils.ZLog;
import com.prinevia.zips.ZIAPAndroidInterface;

import java.util.List;

public class NetworkThreatClassifier {

    private static final String TAG = "NetworkThreatClassifier";

    private final Context context;

    /**
     * Result of the last calculate(). It stays null until the first run, and getClassification
     * uses that null to start a lazy calculation.
     */
    private NetworkThreatClassification networkThreatClassification;

    /**
     * Set by calculate() before any threat is checked, and null when no stored record matches;
     * isActiveThreat treats null as having no connection.
     */
    private WifiConnection wifiConnection;
    private String connectedBssid;

    public NetworkThreatClassifier(Context context) {
        this.context = context;
    }

    private static void info(String format, Object... args) {
        ZLog.i(TAG + ": " + format, args);
    }

    /**
     * A threat can be active only if it was recorded on the BSSID connected now. Unsecured-wifi
     * threats are settled by the configured network marked CURRENT; if none is found or the lookup
     * throws, they fall through to the time check. Captive-portal threats always stay active. All
     * other threats are active when their attack time lies between connect and disconnect time,
     * both ends included.
     */
    private boolean isActiveThreat(Threat threat) {

        if (wifiConnection == null || connectedBssid == null) {
            return false;
        }

        if (!connectedBssid.equals(threat.getBSSID())) {
            return false;
        }

        if (threat.getThreatType() == ThreatType.UNSECURED_WIFI_NETWORK) {
            try {
                WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                List<WifiConfiguration> currentNetworks = wifiManager.getConfiguredNetworks();
                for (WifiConfiguration network : currentNetworks) {
                    // Only the network in use decides the outcome, and the first CURRENT entry
                    // found returns at once.
                    if (network.status != WifiConfiguration.Status.CURRENT) {
                        continue;
                    }

                    if (WifiTracker.isWifiSecure(network)) {
                        info("\tWifi is NOT secure! Make threat inactive");
                        return false;
                    }

                    info("\tWifi is NOT secure! Keep threat as active");
                    return true;
                }
            } catch (Exception e) {
                ZLog.infoException("Exception fetching wifi secure status", e);
            }
        }

        if (threat.getThreatType() == ThreatType.CAPTIVE_PORTAL) {
            info("\tCaptive portal for network is never mitigated");
            return true;
        }

        long threatTime = threat.getAttackTime();
        long connectTime = wifiConnection.connectTime;
        // A disconnectTime of 0 means the connection is still open, so the current time ends the
        // window. For example, with connect 1000 and disconnect 0, an attack at 1500 is active and
        // an attack at 500 is not.
        long disconnectTime = wifiConnection.disconnectTime == 0 ? System.currentTimeMillis() : wifiConnection.disconnectTime;
        if (threatTime >= connectTime) {
            return threatTime <= disconnectTime;
        }
        return false;
    }

    public NetworkThreatClassification calculate() {
        info("\tcalculate()");

        long startTimeMS = System.currentTimeMillis();

        networkThreatClassification = new NetworkThreatClassification();

        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // The BSSID is null when Wi-Fi is not connected, and then no connection record is looked
        // up.
        connectedBssid = wifiManager.getConnectionInfo().getBSSID();
        String gatewayIp = ZcloudInfoFetcher.intToIp(wifiManager.getDhcpInfo().gateway);

        if (connectedBssid != null) {

            // WifiTracker derives the lookup key from the BSSID together with the gateway IP.
            String safeBssid = WifiTracker.getSafeBSSID(connectedBssid, gatewayIp);

            // Wifi connections are stored under the encrypted, Base64-encoded BSSID
            byte[] encryptedBssid = ZIAPAndroidInterface.aes_encrypt("znetworkkey".getBytes(), 11,
                "AES_KEY_PLACEHOLDER".getBytes(), safeBssid.getBytes(), safeBssid.length());
            // The encrypted, encoded key must match the stored form exactly, or the path lookup
            // below finds no record.
            String encryptedBssidStr = new String(Base64.encode(encryptedBssid, Base64.DEFAULT));

            Uri uri = ZDetectionProvider.getContentUriWifi(context);
            Uri.Builder uriBuilder = uri.buildUpon();
            // Cupboard's get() returns the first matching row, or null when there is none.
            wifiConnection = CupboardFactory.getInstance().withContext(context).query(uriBuilder.
                appendPath("bssid").appendPath(encryptedBssidStr).build(), WifiConnection.class).get();
        }

        Uri uri = ZDetectionProvider.getContentUriThreatsNetwork(context);

        // Every network threat is added to the classification, and the flag records whether it is
        // active.
        for (Threat networkThreat : CupboardFactory.getInstance().withContext(context).query(uri, Threat.class).list()) {

            boolean active = isActiveThreat(networkThreat);

            info("    ***************************************************");
            info("    * Threat: isActiveThreat=" + active);
            info("    *         severity=" + networkThreat.getSeverity());
            info("    *         wifiConnection=" + wifiConnection);
            info("    *         connectedBssid=" + connectedBssid);
            info("    *         threatBSSID=" + networkThreat.getBSSID());
            info("    *         attackTime: " + networkThreat.getAttackTime());
            info("    *         connectTime: " + (wifiConnection != null ? wifiConnection.connectTime : "null"));
            info("    *         disconnectTime: " + (wifiConnection != null ? wifiConnection.disconnectTime : "null"));
            info("    ***************************************************");

            networkThreatClassification.addThreat(networkThreat, active);
        }

        info("\tTime to calculate: " + (System.currentTimeMillis() - startTimeMS) + "ms");

        return networkThreatClassification;
    }

    /**
     * Later calls return the cached classification even if the Wi-Fi state has changed; call
     * calculate() to refresh it.
     */
    public NetworkThreatClassification getClassification() {
        if (networkThreatClassification == null) {
            calculate();
        }
        return networkThreatClassification;
    }
}
