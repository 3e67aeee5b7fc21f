/*
 * Runs one decoy check on a background thread. It makes sure a hidden WPA2 decoy network with the
 * given name is configured, starts a Wi-Fi scan, waits up to 5 seconds for results, and looks for
 * an entry carrying the decoy SSID or one of the fixed BSSID prefixes. The broadcast receiver and
 * the ConditionVariable link the system's scan broadcast to the blocked worker thread. A single
 * DetectionResult goes to the listener at the end, if one was given. KarmaDetector also calls
 * findDecoyNetworkId on its own, without running the task.
 */
package com.prinevia.zdetection.karma;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.ConditionVariable;
import android.text.TextUtils;

import com.prinevia.zdetection.NetworkUtils;
import com.prinevia.zdetection.utils.ZLog;
import com.prinevia.zdetection.utils.ZipsStatistics;

import java.security.SecureRandom;
import java.util.List;
import java.util.Random;

class KarmaScanTask extends AsyncTask<Void, Integer, Void> {

    interface ResultListener {
        void onResult(DetectionResult result);
    }

    private final WifiManager wifiManager;
    /**
     * Starts closed and is opened by the receiver once results exist or on an exception, which
     * releases the block in doInBackground.
     */
    private final ConditionVariable scanCompleted = new ConditionVariable(false);
    private Context context;
    private String decoyName;
    private ResultListener listener;

    KarmaScanTask(final Context context, final String decoyName, final ResultListener listener) {
        this.context = context;
        this.wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        this.decoyName = decoyName;
        this.listener = listener;
    }

    /**
     * Picks each character uniformly from 36 upper-case letters and digits using SecureRandom.
     * With len 63 the result is the longest passphrase WPA-PSK accepts in text form.
     */
    private String randomString( final int len ){
        final char nums[] = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
        final Random rnd = new SecureRandom();
        final StringBuilder sb = new StringBuilder( len );
        for( int i = 0; i < len; i++ )
            sb.append( nums[rnd.nextInt(nums.length)] );
        return sb.toString();
    }

    /**
     * Runs on the main thread when scan results are announced. A non-empty list wakes the worker,
     * while an empty one requests another scan, so waiting continues until results appear or the
     * 5-second block expires.
     */
    private final BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            log("onReceive(): " + intent);
            try {
                if (wifiManager.getScanResults() != null && wifiManager.getScanResults().size() > 0)
                {
                    scanCompleted.open();
                } else {
                    wifiManager.startScan();
                }
            } catch (final Exception ex) {
                log("\tException: " + ex);
                scanCompleted.open();
            }
        }
    };

    /**
     * Unlike findDecoyNetworkId, this removes every match and matches by length plus containment.
     * For decoy abc, the quoted form has length 5, so any stored SSID of length 5 that contains
     * abc is removed. The configuration is saved once, and only if at least one removal succeeded.
     */
    private void removeDecoyNetworks() {
        log("removeDecoyNetwork()");

        boolean removedAny = false;
        final List<WifiConfiguration> existingNetworks = wifiManager.getConfiguredNetworks();

        if (existingNetworks != null) {
            final String extendedDecoyName = "\"" + decoyName + "\"";

            for (final WifiConfiguration configuration : existingNetworks) {
                if (!TextUtils.isEmpty(configuration.SSID) &&
                        configuration.SSID.length() == extendedDecoyName.length() &&
                        configuration.SSID.contains(decoyName)) {
                    log("\tRemoving decoy: " + configuration.SSID);
                    wifiManager.disableNetwork(configuration.networkId);
                    final boolean result = wifiManager.removeNetwork(configuration.networkId);
                    log("\tResult = " + result);
                    if (!removedAny && result) {
                        removedAny = true;
                    }
                }
            }

            if (removedAny) {
                wifiManager.saveConfiguration();
            }
        }
    }

    private static void log(final String message) {
        ZLog.i("KarmaTask", message);
    }

    /**
     * Clears any decoys and returns false when nearby detection is off or the TRM date is not
     * positive, which makes doInBackground report CANT_CREATE_DECOY_NETWORK. Otherwise an existing
     * decoy is reused, or a new one is added, enabled and saved; any failed step returns false.
     */
    private boolean createDecoyNetwork() {
        // Create decoy network only if we have RAP detection enabled.

        final boolean rapDetectionEnabled = ZipsStatistics.getBooleanStat("STAT_ROGUE_ACCESS_NEARBY_ENABLED", false);
        final long trmDownloaded = ZipsStatistics.getLStat("STAT_TRM_DOWNLOAD_DATE");

        if(!rapDetectionEnabled || trmDownloaded <= 0) {
            log("Not creating decoy network - either TRM not download yet, or RAP nearby is disabled in TRM.");
            removeDecoyNetworks();
            return false;
        }

        if (findDecoyNetworkId() < 0) {
            log("Creating new decoy network '" + decoyName + "'.");

            final WifiConfiguration configuration = new WifiConfiguration();
            // The SSID and key are wrapped in double quotes, which WifiConfiguration reads as text
            // rather than hex. The key is freshly random each time a decoy is created and is not
            // kept by this code.
            configuration.SSID = "\"" + decoyName + "\"";
            configuration.preSharedKey = "\"".concat(randomString(63)).concat("\"");
            configuration.hiddenSSID = true;
            configuration.status = WifiConfiguration.Status.ENABLED;
            configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            configuration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            configuration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            configuration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);

            final int netId = wifiManager.addNetwork(configuration);
            if (netId == -1) {
                log("Error adding decoy network!");
                return false;
            } else {
                log("Network '" + decoyName + "' created with id: " + netId);
            }

            // Passing false leaves the other networks enabled, so the current connection is not
            // forced over to the decoy.
            if (!wifiManager.enableNetwork(netId, false)) {
                log("Error enabling the decoy network!");
                return false;
            }

            if (!wifiManager.saveConfiguration()) {
                log("Error saving the network configuration for the decoy network!");
                return false;
            }
        } else {
            log("Decoy network " + decoyName + " already exists...");
        }
        return true;
    }

    /**
     * Returns the id of the first configured network whose SSID equals the quoted decoy name
     * exactly. It returns -1 when nothing matches or the list is null.
     */
    int findDecoyNetworkId() {
        log("isDecoyConfigured(" + decoyName + ")");
        final List<WifiConfiguration> existingNetworks = wifiManager.getConfiguredNetworks();
        if (existingNetworks != null) {
            for (final WifiConfiguration configuration : existingNetworks) {
                log("\tWifiConfiguration: " + configuration.SSID);
                if (configuration.SSID.equals("\"" + decoyName + "\"")) {
                    log("\t\tisConfigured: true");
                    return configuration.networkId;
                }
            }
        }
        log("\tisConfigured:false");
        return -1;
    }

    @Override
    protected Void doInBackground(final Void... voids) {

        // This non-error result with no BSSID stays as the outcome when the scan list has entries
        // but none match.
        DetectionResult result = DetectionResult.ofError(DetectionResult.ErrorCode.NONE, null);

        log("doInBackground(): ");
        try {
            if (!NetworkUtils.isWifiEnabled(context)) {
                result = DetectionResult.ofError(DetectionResult.ErrorCode.WIFI_DISABLED, null);
            } else {
                if (createDecoyNetwork()) {
                    log("\tLooking for " + decoyName + " network.");

                    // When startScan is refused, the last cached scan list is checked instead.
                    if (wifiManager.startScan()) {
                        log("\tScanning ...");
                        final IntentFilter wifiScanFilter = new IntentFilter();
                        wifiScanFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
                        context.getApplicationContext().registerReceiver(scanReceiver, wifiScanFilter);
                        // Blocks this worker for up to 5,000 ms. A timeout is not treated as an
                        // error; the code just reads whatever scan list exists.
                        scanCompleted.block(5000);
                        // Unregistered right after waiting, so the receiver does not remain on the
                        // application context once the task moves on.
                        context.getApplicationContext().unregisterReceiver(scanReceiver);
                    } else {
                        log("\tUsing existing Scan list ...");
                    }

                    log("\tPerforming check ...");
                    final List<ScanResult> results = wifiManager.getScanResults();
                    log("\tGot " + (results != null ? results.size() : 0)    + " results ...");
                    if (results != null && results.size() != 0) {
                        for (final ScanResult scanResult : results) {
                            log("\t\tChecking " + scanResult.BSSID + " | " + scanResult.SSID + " ...");

                            // The first entry whose SSID equals the decoy name, or whose BSSID
                            // starts with a listed prefix, ends the loop. The last prefix is
                            // compared against the lower-cased BSSID, the others against it as
                            // written.
                            if ((scanResult.SSID.equals(decoyName)) ||
                                    (scanResult.BSSID.startsWith("02:13:37")) ||
                                    (scanResult.BSSID.startsWith("0:13:37")) ||
                                    (scanResult.BSSID.startsWith("00:13:37")) ||
                                    (scanResult.BSSID.toLowerCase().startsWith("00:c0:ca")))
                            {
                                result = DetectionResult.ofNetwork(scanResult.BSSID, scanResult.SSID, scanResult.frequency);
                                break;
                            }
                        }
                    } else {
                        // A null or empty list becomes EMPTY_SCAN_LIST, which KarmaDetector still
                        // treats as a completed run.
                        result = DetectionResult.ofError(DetectionResult.ErrorCode.EMPTY_SCAN_LIST, null);
                    }
                } else {
                    result = DetectionResult.ofError(DetectionResult.ErrorCode.CANT_CREATE_DECOY_NETWORK, null);
                }
            }
        } catch (Exception ex) {
            // Any exception, including from the scan calls or receiver registration, becomes an
            // EXCEPTION result, so the listener is still called.
            log(ex.toString());
            result = DetectionResult.ofError(DetectionResult.ErrorCode.EXCEPTION, ex);
        }

        // The listener runs here on the worker thread, not in onPostExecute. The task built by
        // removeDecoyNetwork has no listener and never runs.
        if (listener != null) {
            listener.onResult(result);
        }

         return null;
    }
}
