/*
 * Receives unlock, wifi-state, connectivity and proxy-change broadcasts and, once past its guards,
 * queues all of the work as one runnable on ZcloudRunnerService. Each queued run passes the same
 * intent through three handlers in a fixed order. Each handler checks the action itself and skips
 * actions it does not handle, but ACTION_USER_PRESENT is acted on by both the unlock handler and
 * the wifi handler. Wifi being enabled starts a KarmaDetector scan, and wifi being disabled clears
 * the two stored rogue AP BSSID stats. Wifi connect and disconnect events are passed to the
 * WifiTracker singleton, which keeps the per-network state.
 */
package com.prinevia.zdetection.packagemonitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import com.prinevia.zdetection.ZcloudInfoFetcher;
import com.prinevia.zdetection.api.v1.ZDetection;
import com.prinevia.zdetection.NetworkUtils;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.internal.internalevent.vulnerabilities.DeveloperMode;
import com.prinevia.zdetection.internal.internalevent.vulnerabilities.EncryptionState;
import com.prinevia.zdetection.internal.internalevent.vulnerabilities.GoogleVerifyApps;
import com.prinevia.zdetection.internal.internalevent.vulnerabilities.PasscodeEnabled;
import com.prinevia.zdetection.internal.internalevent.vulnerabilities.UnknownSources;
import com.prinevia.zdetection.internal.internalevent.vulnerabilities.UsbDebugging;
import com.prinevia.zdetection.karma.KarmaDetector;
import com.prinevia.zdetection.service.ZcloudRunnerService;
import com.prinevia.zdetection.utils.ZLog;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.zcloud.ZipsZcloud;

/**
 * Handles Wifi enable/disable and detects Rogue APs.
 *
 */
public class UnlockAndWifiReceiver extends BroadcastReceiver {

    /**
     * Branches on the action. For WIFI_STATE_CHANGED_ACTION, the state extra defaults to
     * WIFI_STATE_UNKNOWN, so a missing extra ends up in the final logging branch. For
     * CONNECTIVITY_ACTION, Zcloud's connection state is updated for every network type, but only
     * wifi events are passed on to WifiTracker.
     */
    private void handleWifiAndConnectivity(Context context, Intent intent) {
        if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
            if (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN) == WifiManager.WIFI_STATE_ENABLED) {
                log("\tRunning Rogue AP check since wifi enabled.");

                KarmaDetector detector = new KarmaDetector(context);
                detector.detect();

            } else if (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN) == WifiManager.WIFI_STATE_DISABLED) {

                log("\tWifi is now disabled. Resetting rogue AP BSSID.");

                // Both stored rogue AP BSSIDs are overwritten with empty strings, because with
                // wifi off neither a connected nor a nearby rogue AP applies.
                ZipsStatistics.setStat("STAT_ROGUE_CONNECTED_WIFI_BSSID", "");
                ZipsStatistics.setStat("STAT_ROGUE_NEARBY_WIFI_BSSID", "");


            } else {
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
                log("\tUnknown State: " + wifiState);
            }
        } else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            // The network info comes from the intent extra rather than a live query, so the type
            // and connected flag describe the network this broadcast is about.
            NetworkInfo nInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            boolean connected = nInfo.isConnected();
            log("Type=" + nInfo.getType() + " isConnected=" + nInfo.isConnected() + nInfo);

            Zcloud.setConnectionState(ZcloudInfoFetcher.getConnectionStateType(context));

            if (nInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                if (!connected) {
                    WifiTracker.instance.onWifiDisconnect(context);
                } else {
                    // For a connected wifi network, the BSSID, SSID, gateway and both DNS servers
                    // are read from WifiManager. DhcpInfo holds the addresses as ints, which
                    // intToIp turns into strings before WifiTracker compares them with the stored
                    // values.
                    WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

                    String currentBSSID = wifiManager.getConnectionInfo().getBSSID();

                    String ssid = wifiManager.getConnectionInfo().getSSID();
                    String gw = ZcloudInfoFetcher.intToIp(wifiManager.getDhcpInfo().gateway);
                    String dns1 = ZcloudInfoFetcher.intToIp(wifiManager.getDhcpInfo().dns1);
                    String dns2 = ZcloudInfoFetcher.intToIp(wifiManager.getDhcpInfo().dns2);
                    WifiTracker.instance.onNewWifi(context, currentBSSID, ssid, gw, dns1, dns2);
                }
            }
        }

        // screen unlocked - check wifi if it's enabled
        if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
            // skip if a rogue AP check ran within the last five seconds
            if ((System.currentTimeMillis() - KarmaDetector.getLastDetectionTime()) > 5000) {
                // The scan runs only when wifi is on but not connected, because a connected device
                // gets its rogue AP check through onNewWifi instead.
                if (NetworkUtils.isWifiEnabled(context) && !NetworkUtils.isOnWifi(context)) {
                    KarmaDetector detector = new KarmaDetector(context);
                    detector.detect();
                }
            }
        }
    }

    /**
     * The proxy extra's class is never named. Instead, each non-null bundle value is tried by
     * reflection for a getHost method, and the first value that answers supplies the host and ends
     * the loop. Values without getHost throw, print their stack trace and are skipped.
     */
    private void handleProxyChange(Intent intent) {
        if (intent.getAction().equals(android.net.Proxy.PROXY_CHANGE_ACTION)) {
            java.lang.String host = "";
            log("Proxy changed event");
            Bundle b = intent.getExtras();
            for (String key : b.keySet()) {
                Object value = b.get(key);
                if (value == null) continue;
                try {
                    host = value.getClass().getMethod("getHost").invoke(value).toString();
                    log("Proxy changed event", "host", host);
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (WifiTracker.isValidAddress(host)) {
                ZipsZcloud.zEventThreatDetected threat = ZipsZcloud.zEventThreatDetected.newBuilder()
                        .setType(ZipsZcloud.threat_type.PROXY_CHANGE)
                        .setProxyConf(
                                ZipsZcloud.zEventThreatDetected.IpAddressChange.newBuilder()
                                        .setIpAfter(host))
                        .build();
                ZipsZcloud.zIPSEvent _event = ZipsZcloud.zIPSEvent.newBuilder()
                        .setThreatDetected(threat)
                        .build();
                Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, _event);
            }
        }
    }

    /**
     * On unlock, Zcloud is told the screen is on, and the six device-setting checks (unknown
     * sources, USB debugging, verify apps, developer mode, encryption and passcode) are run again.
     */
    private void handleUserPresent(Context context, Intent intent) {
        // screen unlocked
        if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
            log("\tcheckUserPresent()");

            Zcloud.notifyScreenOn();

            UnknownSources.checkUnknownSources(context);
            UsbDebugging.checkUsbDebugging(context);
            GoogleVerifyApps.checkVerifyApps(context);
            DeveloperMode.checkDeveloperMode(context);
            new EncryptionState().checkEncryption(context);
            new PasscodeEnabled().checkPasscode(context);

            // When the push-token stat is false or unset, the unlock also triggers an immediate
            // command poll with delay 0. Once the stat is true, this step is skipped.
            boolean pushRegistered = ZipsStatistics.getBooleanStat("STAT_PUSH_TOKEN_REGISTERED", false);
            if (!pushRegistered) {
                log("\t\tReading commands URL on user active.");
                ZcloudRunnerService.queueCommandPoll(0);
            }
        }
    }

    /*
     * Simplifies logging.
     */
    private static void log(String pattern, Object... args) {
        ZLog.i("UnlockAndWifiReceiver: " + pattern, args);
    }

    /**
     * Handles unlock, wifi, connectivity and proxy broadcasts.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        log("onReceive: intent=" + intent + " hashCode=" + hashCode());
        // The three guards return before anything is queued. A null action, an emulator, or
        // ZDetection not yet started each drops the broadcast with only a log line.
        if (intent.getAction() == null) {
            log("Intent action is null, ignoring");
            return;
        }

        if (ZDetection.isEmulator(context)) {
            log("Device is emulator, ignoring");
            return;
        }

        if (!ZDetectionInternal.hasZDetectionStarted()) {
            log("UnlockAndWifiReceiver received intent but zdetection not yet started, ignoring");
            return;
        }

        // The handlers share one try block, so an exception in the unlock checks skips the wifi
        // and proxy handling for that broadcast. context and intent are final so the runnable can
        // capture them.
        Runnable communicate = new Runnable() {
            public void run() {
                log("check start.");
                try {
                    handleUserPresent(context, intent);
                    handleWifiAndConnectivity(context, intent);
                    handleProxyChange(intent);
                } catch (Exception e) {
                    ZLog.errorException("UnlockAndWifiReceiver: Error receiving broadcast intent", e);
                }
                log("check exit.");
            }
        };

        // The checks run from the service queue with delay 0 rather than inline in onReceive.
        ZcloudRunnerService.queueRunnable(communicate, 0);
    }
}
