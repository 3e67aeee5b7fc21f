/*
 * Starts decoy-network scans and checks the current Wi-Fi connection, then reports matches to
 * Zcloud as threat events. detect passes several gates under a shared lock: TRM download date,
 * login, no pending or running task, a 5-second throttle and Wi-Fi on. It then launches a
 * KarmaScanTask whose result comes back through resultListener. detectConnection uses fewer gates
 * and only tests the joined network. Both share the static lastDetectionTime, which is set when a
 * run starts and set again, or reset to 0, when a scan result arrives. Nearby and connected
 * reports are each skipped when the BSSID equals the one last stored in ZipsStatistics.
 */
package com.prinevia.zdetection.karma;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.prinevia.zdetection.NetworkUtils;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.utils.ZLog;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.zcloud.ZipsZcloud;

public class KarmaDetector {
    /**
     * Serializes detect and detectConnection so the checks and the update of lastDetectionTime
     * happen together.
     */
    private static final Object detectionLock = new Object();

    private final WifiManager wifiManager;
    /**
     * Holds only the last task started by detect; it is used to refuse a second scan while this
     * one is pending or running.
     */
    private static KarmaScanTask detectionTask = null;
    private final Context context;
    /**
     * Milliseconds since the epoch of the last start or accepted result; 0 means none, so the
     * 5-second check passes at once. Being static, it is shared by every KarmaDetector instance.
     */
    private static long lastDetectionTime = 0l;

    public KarmaDetector(final Context context) {
        this.context = context;
        this.wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }


    /**
     * Called on the scan task's background thread, because doInBackground invokes it directly, and
     * outside detectionLock. EMPTY_SCAN_LIST refreshes the timestamp like a success, while any
     * other error resets it to 0, so the next detect is not throttled.
     */
    private final KarmaScanTask.ResultListener resultListener = new KarmaScanTask.ResultListener() {
        @Override
        public void onResult(final DetectionResult result) {
            log("onResult(): " + result.toString());

            if(!result.isError() || result.errorCode == DetectionResult.ErrorCode.EMPTY_SCAN_LIST) {
                lastDetectionTime = System.currentTimeMillis();

                if (result.hasBssid()) {
                    log("\tDetected a nearby Rogue Access Point.");

                    log("\tLast Rogue AP: " + ZipsStatistics.getStat("STAT_ROGUE_NEARBY_WIFI_BSSID").toUpperCase());

                    // The comparison ignores case, so a result of aa:bb:cc:dd:ee:ff against a
                    // stored AA:BB:CC:DD:EE:FF is skipped. A new BSSID is stored before notifying,
                    // so repeated scans of the same access point report it once.
                    if(!TextUtils.equals(result.bssid.toUpperCase(), ZipsStatistics.getStat("STAT_ROGUE_NEARBY_WIFI_BSSID").toUpperCase())) {
                        ZipsStatistics.setStat("STAT_ROGUE_NEARBY_WIFI_BSSID", result.bssid);

                        notifyNearby(result);
                    } else {
                        log("\tBypassing the NEARBY notification since we already detected and reported: " + result.bssid);
                    }
                }

                // Runs after every accepted result, even one with no scan match, because the
                // joined network is tested on its own terms and not through the scan list.
                if (isConnectedToRogue()) {
                    log("\tConnected to a Rogue Access Point.");

                    // The joined network is reported, not the scan's match, and duplicate
                    // suppression follows the BSSID of the current connection.
                    final DetectionResult joined = DetectionResult.ofNetwork(
                            NetworkUtils.getWifiBssid(context), NetworkUtils.getWifiSsid(context), NetworkUtils.getWifiFrequency(context));
                    if(!TextUtils.equals(joined.bssid.toUpperCase(), ZipsStatistics.getStat("STAT_ROGUE_CONNECTED_WIFI_BSSID").toUpperCase())) {

                        ZipsStatistics.setStat("STAT_ROGUE_CONNECTED_WIFI_BSSID", joined.bssid);

                        notifyConnected(joined);
                    } else {
                        log("\tBypassing the CONNECTED notification since we already detected and reported: " + joined.bssid);
                    }
                }
            } else {
                lastDetectionTime = 0l;
            }
        }
    };

    /**
     * Builds a ROGUE_ACCESS_POINT threat event from the result's network fields and sends it.
     * notifyNearby differs only in using the ROGUE_ACCESS_POINT_NEARBY type.
     */
    private void notifyConnected(final DetectionResult result) {
        log("notifyZCloudConnected()");

        final ZipsZcloud.zEventThreatDetected threadEvent = ZipsZcloud.zEventThreatDetected.newBuilder()
                .setType(ZipsZcloud.threat_type.ROGUE_ACCESS_POINT)
                .setRogueAccessPoint(ZipsZcloud.AccessPointEntry.newBuilder()
                        .setBSSID(result.bssid)
                        .setSSID(result.ssid)
                        .setFrequency(result.frequency)
                        .build())
                .build();

        final ZipsZcloud.zIPSEvent event = ZipsZcloud.zIPSEvent.newBuilder()
                .setThreatDetected(threadEvent)
                .build();

        Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, event);
    }

    private void notifyNearby(final DetectionResult result) {
        log("notifyZCloudNearby()");

        final ZipsZcloud.zEventThreatDetected threadEvent = ZipsZcloud.zEventThreatDetected.newBuilder()
                .setType(ZipsZcloud.threat_type.ROGUE_ACCESS_POINT_NEARBY)
                .setRogueAccessPoint(ZipsZcloud.AccessPointEntry.newBuilder()
                        .setBSSID(result.bssid)
                        .setSSID(result.ssid)
                        .setFrequency(result.frequency)
                        .build())
                .build();

        final ZipsZcloud.zIPSEvent event = ZipsZcloud.zIPSEvent.newBuilder()
                .setThreatDetected(threadEvent)
                .build();

        Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, event);
    }

    private static void log(final String message) {
        ZLog.i("KarmaDetect", message);
    }

    public static long getLastDetectionTime() {
        return lastDetectionTime;
    }

    /**
     * Returns true only while on Wi-Fi, and only when the SSID equals the decoy name ignoring case
     * or the BSSID starts with one of the four fixed prefixes as written.
     */
    private boolean isConnectedToRogue() {
        if(NetworkUtils.isOnWifi(context)) {
            final String currentSSID = NetworkUtils.getWifiSsid(context);
            final String currentBSSID = NetworkUtils.getWifiBssid(context);
            final String decoyNetwork = getDecoyNetworkName();

            log("\tCurrentSSID: " + currentSSID);
            log("\tCurrentBSSID: " + currentBSSID);
            log("\tdecoyNetwork: " + decoyNetwork);
            if (TextUtils.equals(currentSSID.toLowerCase(), decoyNetwork.toLowerCase()) ||
                    currentBSSID.startsWith("02:13:37") ||
                    currentBSSID.startsWith("0:13:37") ||
                    currentBSSID.startsWith("00:13:37") ||
                    currentBSSID.startsWith("00:c0:ca"))
                return true;
        }

        return false;
    }

    /**
     * On first use, or when the stored name is empty, the device id from the configuration becomes
     * the decoy name and is saved. Later calls and the scan task therefore get the same name.
     */
    private String getDecoyNetworkName() {
        final SharedPreferences preferences = context.getSharedPreferences("KARMA_DETECT_PREFS", Context.MODE_PRIVATE);
        String decoy = preferences.getString("KARMA_DETECT_PREF_DECOY_NETWORK_NAME", "");
        if (TextUtils.isEmpty(decoy)) {
            decoy = ZDetectionInternal.getConfiguration().getDeviceId(context);
            preferences.edit().putString("KARMA_DETECT_PREF_DECOY_NETWORK_NAME", decoy).apply();
        }
        return decoy;
    }

    /**
     * Removes only the first configured network whose SSID matches the decoy exactly. A negative
     * id means not found; 0 is a valid network id.
     */
    public void removeDecoyNetwork() {
        log("removeDecoyNetwork()");

        // The task is built with no listener and is never executed; it only supplies its
        // configured-network lookup.
        final KarmaScanTask task = new KarmaScanTask(context, getDecoyNetworkName(), null);

        final int networkId = task.findDecoyNetworkId();

        if (networkId >= 0) {
            // The configuration is saved only after a successful remove; a failed remove is just
            // logged.
            if (wifiManager.removeNetwork(networkId)) {
                log("\tRemoved Network: " + networkId);
                wifiManager.saveConfiguration();
            } else {
                log("\tRemoved Network Failed: " + networkId);
            }
        }
    }

    /**
     * Checks only the current connection and does not scan. It still sets lastDetectionTime, so
     * detect is throttled for 5 seconds afterwards.
     */
    public boolean detectConnection() {
        log("detectConnection()");

        synchronized (detectionLock) {
          if (!ZDetectionInternal.isLoggedIn()) {
            log("\tNot logged in yet. Do not run check.");
            return false;
          }

            if (!NetworkUtils.isWifiEnabled(context)) {
                log("WiFI is not enabled, can't start ...");
                return false;
            }

            // Same window as detect. With lastDetectionTime at 10,000 and now at 14,000, the
            // difference of 4,000 is within it and the call returns false; at 15,001 it goes
            // ahead.
            if (System.currentTimeMillis() - getLastDetectionTime() <= 5000) {
                log("\tDetection task ran less than 5 seconds ago. Bypassing this.");
                return false;
            }


            log("\tStarting detection task.");
            // Stamped before the check, so a quick second call, or a detect right after, is
            // refused by the 5-second window.
            lastDetectionTime = System.currentTimeMillis();

            // Unlike onResult, this reports on every call that passes the gates, without the
            // stored-BSSID duplicate check.
            if (isConnectedToRogue()) {
                notifyConnected(DetectionResult.ofNetwork(
                        NetworkUtils.getWifiBssid(context), NetworkUtils.getWifiSsid(context),NetworkUtils.getWifiFrequency(context)));
            }

            return true;
        }
    }

    public boolean detect() {

        log("detect()");

        synchronized (detectionLock) {
            // A TRM download date of 0 or less counts as not downloaded. The scan task checks the
            // same value again before creating the decoy.
            if (ZipsStatistics.getLStat("STAT_TRM_DOWNLOAD_DATE") <= 0) {
                log("\tTRM is not downloaded yet.. Do not run check.");
                return false;
            }

            if (!ZDetectionInternal.isLoggedIn()) {
                log("\tNot logged in yet. Do not run check.");
                return false;
            }

            // A task that has FINISHED is simply replaced; only PENDING or RUNNING blocks a new
            // one.
            if (detectionTask != null && (detectionTask.getStatus() == AsyncTask.Status.RUNNING || detectionTask.getStatus() == AsyncTask.Status.PENDING)) {
                log("\tdetection task is running already..");
                return false;
            }

            if (System.currentTimeMillis() - getLastDetectionTime() <= 5000) {
                log("\tDetection task ran less than 5 seconds ago. Bypassing this.");
                return false;
            }

            if (!NetworkUtils.isWifiEnabled(context)) {
                log("WiFI is not enabled, can't start ...");
                return false;
            }

            log("\tStarting detection task.");
            // Stamped at launch, so calls made during the scan are also turned away by the
            // throttle. onResult later overwrites the value or resets it to 0.
            lastDetectionTime = System.currentTimeMillis();

            detectionTask = new KarmaScanTask(context, getDecoyNetworkName(), resultListener);
            // THREAD_POOL_EXECUTOR runs this task in parallel with other AsyncTasks instead of
            // queuing it on the default serial executor.
            detectionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            return true;
        }
    }
}
