/*
 * Watches Wi-Fi state and device position and asks a background request task whether the connected
 * network or nearby networks are known danger zones. start registers a scan receiver that keeps a
 * BSSID-to-scan-result map and checks the connected network. When disconnected with proximity mode
 * on, start also subscribes to position updates; stop undoes all of this. While connected, a
 * changed BSSID triggers a CURRENT request whose first dangerous point fires onDangerousConnection
 * and a cloud threat event. While disconnected, each position update triggers a NEAR request whose
 * points are matched against the scan map. Settings live in the dangerzone_pref shared
 * preferences, and most entry points do nothing until start has set initialized.
 */
package com.prinevia.dangerzone;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.prinevia.position.ZPosition;
import com.prinevia.position.ZPositionListener;
import com.prinevia.position.ZPositionManager;
import com.prinevia.zdetection.api.v1.dangerzone.DangerZoneController;
import com.prinevia.zdetection.api.v1.dangerzone.DangerZoneListener;
import com.prinevia.zdetection.api.v1.dangerzone.DangerZoneLocation;
import com.prinevia.zdetection.api.v1.dangerzone.DangerZonePoint;
import com.prinevia.zdetection.api.v1.dangerzone.DangerZoneRequestListener;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.utils.ZLog;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.zcloud.ZipsZcloud;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class DangerZoneManager implements DangerZoneController {
    private Context context;

    /**
     * Receives dangerous-connection and dangerous-proximity callbacks; may be null, and each use
     * checks for that.
     */
    private DangerZoneListener listener;

    /**
     * Latest REGION request from getPointsByBounds, kept so a newer bounds query can cancel one
     * still running.
     */
    private DangerZoneRequestTask pendingRequest;

    private WifiManager wifiManager;

    /**
     * True only while positionListener is registered with the position manager; prevents a second
     * registration and skips removal when nothing is registered.
     */
    private boolean proximityInitialized = false;
    /**
     * Set by start and cleared by stop; processWifiChange, checkCurrentWiFi and checkWiFi return
     * early while it is false.
     */
    private boolean initialized = false;
    /**
     * BSSID of the last connection handled by processWifiChange, so repeated events for the same
     * access point issue only one request.
     */
    private String lastBssid = "";

    /**
     * When false, position updates are ignored; see setIsPrimaryProfile.
     */
    private boolean isPrimary = true;

    /**
     * Latest Wi-Fi scan keyed by lowercase BSSID; replaced as a whole by wifiScanReceiver and read
     * by getScanResult.
     */
    private Map<String, ScanResult> scanResultsByBssid = new HashMap<>();

    public DangerZoneManager(Context context) {
        log("DangerZoneManager()");

        this.context = context;
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Reacts to a network change: connected means check the new BSSID once, disconnected means
     * switch to location-based checks. WifiTracker calls it when Wi-Fi connects or disconnects.
     */
    public void processWifiChange() {
        log("processWifiChange()");

        if (!initialized) {
            log("\tNot initialized - skipping");
            return;
        }

        // The connected branch falls through to disableProximity, so position updates stop while
        // on Wi-Fi whatever the connect mode.
        if (isConnected()) {
            if (getRequestConnectMode()) {
                final String bssid = getCurrentBssid();
                if (!TextUtils.equals(bssid, lastBssid)) {
                    log("BSSID changed. check current network DZ matches.");
                    checkCurrentWiFi();
                } else {
                    log("BSSID did not change on this network event. Bypassing search.");
                }
                lastBssid = bssid;
            }
        } else {
            // Cleared on disconnect so the next connection, even to the same access point, is
            // checked again.
            lastBssid = "";
            if (getRequestProximityMode()) {
                enableProximity();

                // Returning here skips the disableProximity call below, which would undo the
                // registration just made.
                return;
            }
        }

        disableProximity();
    }

    private final ZPositionListener positionListener = new ZPositionListener() {
        @Override
        public void onPositionChanged(final ZPosition position) {
            log("onLocationChanged: " + position);

            boolean isConnected = isConnected();

            log("\tisPrimary=" + isPrimary);
            log("\tisConnected=" + isConnected);
            // Nearby checks run only while off Wi-Fi and in the primary profile; the connection
            // check covers the connected case.
            if (isConnected || !isPrimary) {
                log("\tIgnoring the location changed event.");

                return;
            }

            checkPosition(position);
        }

        @Override
        public void onProviderDisabled(String provider) {
            log("onProviderDisabled: " + provider);
        }

        @Override
        public void onProviderEnabled(String provider) {
            log("onProviderEnabled: " + provider);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            log("onStatusChanged: " + provider);
        }
    };

    /**
     * Sends a NEAR request for the position and warns only about returned points whose BSSID
     * appears in the latest scan.
     */
    private void checkPosition(final ZPosition position) {
        log("checkPosition(): location=" + position);

        DangerZoneRequestListener requestListener = new DangerZoneRequestListener() {
            @Override
            public void onRequestComplete(DZ_REQUEST_TYPE requestType, List<DangerZonePoint> results) {
                log("onRequestComplete: " + results.size());

                List<ScanResult> dangerousZones = new ArrayList<>();
                for (DangerZonePoint p : results) {
                    // Returned BSSIDs are lowercased to match the scan map keys; points missing
                    // from the last scan are dropped, so an empty scan map means no warning.
                    ScanResult result = getScanResult(p.getBssid().toLowerCase());
                    if (result != null) {
                        dangerousZones.add(result);
                    }
                }

                // With no matches, neither the listener nor the cloud hears anything.
                if (dangerousZones.size() > 0) {
                    ZipsStatistics.logEvent("DangerZone nearby warning: " + dangerousZones.size() + " results.");

                    if (listener != null) {
                        listener.onDangerousProximity(position, dangerousZones);
                    }

                    reportNearbyWifi(dangerousZones);
                }
            }

            @Override
            public void onRequestError(DZ_REQUEST_TYPE requestType) {
                log("onRequestError: ");
            }
        };

        DangerZoneRequestTask asyncTask = new DangerZoneRequestTask(DangerZoneRequestListener.DZ_REQUEST_TYPE.NEAR, getFilterMode(), requestListener);
        asyncTask.setNearLocation(position.getLatitude(), position.getLongitude());
        // The request task is an AsyncTask, so the result arrives later on requestListener and
        // checkPosition returns at once.
        asyncTask.execute();
    }

    /**
     * Joins the non-empty SSIDs with commas, so SSIDs "Cafe", "" and "Lobby" give "Cafe,Lobby",
     * and sends them in a DANGERZONE_NEARBY threat event; failures are logged, not thrown.
     */
    private void reportNearbyWifi(List<ScanResult> zones) {
        try {
            //Send a ZIPS event notification to Zcloud
            String ssidString = "";
            for (ScanResult s : zones) {
                if (!TextUtils.isEmpty(s.SSID)) {
                    // A comma goes in only between entries, never before the first.
                    if (!TextUtils.isEmpty(ssidString)) {
                        ssidString += ",";
                    }
                    ssidString += s.SSID;
                }
            }

            ZipsZcloud.zEventThreatDetected threatDetected = ZipsZcloud.zEventThreatDetected.newBuilder().setType(ZipsZcloud.threat_type.DANGERZONE_NEARBY)
                    .setDangerzoneNearbyWifi(ssidString)
                    .build();

            ZipsZcloud.zIPSEvent ipsEvent = ZipsZcloud.zIPSEvent.newBuilder().setThreatDetected(threatDetected).build();

            Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, ipsEvent);
        } catch (Exception ex) {
            ZLog.errorException("Error sending event", ex);
            ex.printStackTrace();
        }

    }

    /**
     * Reread on every request, so a changed preference applies to the next query; a missing key
     * gives PARANOID.
     */
    private DangerZoneFilterMode getFilterMode() {
        String stringMode = context.getSharedPreferences("dangerzone_pref", Context.MODE_PRIVATE).getString("filter_mode", "paranoid");
        log("getRequestFilterMode(): " + stringMode);

        return DangerZoneFilterMode.fromString(stringMode);
    }

    private static void log(String message) {
        ZLog.i("DangerZoneManager: " + message);
    }

    /**
     * Can be called repeatedly; when nothing is registered it only clears the flag.
     */
    private void disableProximity() {
        log("disableProximityService()");
        log("\tproximityInitialized=" + proximityInitialized);

        if (proximityInitialized) {
            ZPositionManager zPositionManager = ZDetectionInternal.getZPositionManager(context);
            if (zPositionManager == null) {
                log("\tNo location service.");
            } else {
                try {
                    zPositionManager.removeUpdates(positionListener);
                } catch (SecurityException e) {
                    log("\tException:" + e);
                }
            }
        }

        // Cleared even when no position manager exists or removal threw, so a later
        // enableProximity registers afresh.
        proximityInitialized = false;
    }

    /**
     * Sends a DANGERZONE_CONNECTED threat event to the cloud, logging rather than throwing on
     * failure.
     */
    private void reportConnected(String bssid) {
        try {
            //Send a ZIPS event notification to Zcloud
            ZipsZcloud.zEventThreatDetected threatDetected = ZipsZcloud.zEventThreatDetected.newBuilder().setType(ZipsZcloud.threat_type.DANGERZONE_CONNECTED)
                    .build();

            ZipsZcloud.zIPSEvent ipsEvent = ZipsZcloud.zIPSEvent.newBuilder().setThreatDetected(threatDetected).build();

            Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, ipsEvent);
        } catch (Exception ex) {
            ZLog.errorException("Error sending event", ex);
            ex.printStackTrace();
        }
    }

    /**
     * Registers positionListener at most once, and only when proximity mode is on and a best
     * provider exists; an empty provider leaves proximityInitialized false, so a later call tries
     * again.
     */
    private void enableProximity() {
        log("enableProximity()");
        log("\tproximityInitialized=" + proximityInitialized);
        log("\tgetRequestProximityMode=" + getRequestProximityMode());

        if (getRequestProximityMode()) {
            if (!proximityInitialized) {
                ZPositionManager zPositionManager = ZDetectionInternal.getZPositionManager(context);
                if (zPositionManager == null) {
                    log("\tNo location service.");
                } else {
                    try {
                        String provider = zPositionManager.getBestProvider();
                        log("\tprovider:" + provider);
                        if (!TextUtils.isEmpty(provider)) {
                            // TimeUnit turns ten minutes into 600000 ms for requestUpdates; the
                            // flag is set only after the call returns without throwing.
                            zPositionManager.requestUpdates(positionListener, TimeUnit.MINUTES.toMillis(10), 500);

                            proximityInitialized = true;
                        }
                    } catch (SecurityException e) {
                        log("\tException:" + e);
                        // A SecurityException is also shown to the user as a short toast; other
                        // exceptions are only logged.
                        Toast.makeText(context, "Location Exception: " + e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        log("\tException: " + e);
                    }
                }
            }
        }
    }

    /**
     * Looks up WifiManager afresh rather than using the field, and returns whatever BSSID the
     * connection info reports, which may be null.
     */
    private String getCurrentBssid() {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager != null ? wifiManager.getConnectionInfo() : null;
        log("getCurrentSSBID(): wifiInfo=" + wifiInfo);
        if (wifiInfo == null) {
            // An empty string is treated by isConnected as not connected.
            return "";
        }
        return wifiInfo.getBSSID();
    }

    private boolean isConnected() {
        final String bssid = getCurrentBssid();
        log("isConnected(): bssid=" + bssid);
        // An empty or null BSSID and the all-zero BSSID both count as not connected.
        return !TextUtils.isEmpty(bssid) && !TextUtils.equals("00:00:00:00:00:00", bssid);
    }

    /**
     * Checks the connected network; on the first dangerous point in the result, it passes the
     * connection info captured before the request to the listener and sends one
     * DANGERZONE_CONNECTED event.
     */
    public void checkCurrentWiFi() {
        final WifiInfo currentInfo = wifiManager != null ? wifiManager.getConnectionInfo() : null;

        if (!initialized) {
            log("\tNot initialized - skipping");
            return;
        }

        if (currentInfo != null) {
            checkWiFi(currentInfo, new DangerZoneRequestListener() {
                @Override
                public void onRequestComplete(DZ_REQUEST_TYPE requestType, List<DangerZonePoint> results) {
                    log("onRequestComplete: " + results.size());

                    for (DangerZonePoint p : results) {
                        // Non-dangerous points are skipped, and the break below stops after the
                        // first dangerous one, so a response with several gives one warning.
                        if (!p.isDangerous()) {
                            continue;
                        }

                        ZipsStatistics.logEvent("DangerZone connection warning: " + p.getSsid());

                        if (listener != null) {
                            listener.onDangerousConnection(currentInfo);
                        }

                        reportConnected(p.getBssid());

                        break;
                    }
                }

                @Override
                public void onRequestError(DZ_REQUEST_TYPE requestType) {
                    log("onRequestError:");
                }
            });
        }
    }

    /**
     * Sends a CURRENT request for the given network; before start, or when the info is null or has
     * an empty SSID or BSSID, it returns without ever calling requestListener.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void checkWiFi(WifiInfo wifiInfo, DangerZoneRequestListener requestListener) {
        log("checkWiFi(): " + wifiInfo);

        if (!initialized) {
            log("\tNot initialized - skipping");
            return;
        }

        if (wifiInfo == null || TextUtils.isEmpty(wifiInfo.getSSID()) || TextUtils.isEmpty(wifiInfo.getBSSID())) {
            return;
        }

        try {
            DangerZoneRequestTask asyncTask = new DangerZoneRequestTask(DangerZoneRequestListener.DZ_REQUEST_TYPE.CURRENT, getFilterMode(), requestListener);
            // The BSSID is sent uppercase; checkPosition lowercases returned BSSIDs before
            // matching scan keys.
            asyncTask.setNetwork(wifiInfo.getSSID(), wifiInfo.getBSSID().toUpperCase());
            asyncTask.execute();
        } catch (Exception e) {
            log("\tCaught " + e);
        }
    }

    @SuppressLint("ApplySharedPref")
    @Override
    public boolean getRequestProximityMode() {
        return context.getSharedPreferences("dangerzone_pref", Context.MODE_PRIVATE).getBoolean("proximity_mode", false);
    }

    @SuppressLint("ApplySharedPref")
    @Override
    public void setRequestProximityMode(boolean enable) {
        log("setRequestProximityMode(): " + enable);
        // The preference is written before enabling so enableProximity, which rereads it, sees
        // the new value.
        context.getSharedPreferences("dangerzone_pref", Context.MODE_PRIVATE).edit().putBoolean("proximity_mode", enable).apply();

        // Enabling while on Wi-Fi only stores the flag; processWifiChange registers updates on the
        // next disconnect.
        if (enable) {
            if (!isConnected()) {
                enableProximity();
            }
        } else {
            disableProximity();
        }
    }

    @SuppressLint("ApplySharedPref")
    @Override
    public boolean getRequestConnectMode() {
        return context.getSharedPreferences("dangerzone_pref", Context.MODE_PRIVATE).getBoolean("check_on_connect_mode", true);
    }

    @SuppressLint("ApplySharedPref")
    @Override
    public void setRequestConnectMode(boolean enable) {
        log("setRequestConnectMode(): " + enable);
        SharedPreferences sharedPreferences = context.getSharedPreferences("dangerzone_pref", Context.MODE_PRIVATE);
        boolean connectedModeOld = sharedPreferences.getBoolean("check_on_connect_mode", false);
        sharedPreferences.edit().putBoolean("check_on_connect_mode", enable).apply();
        // Only a switch from off to on triggers an immediate check; with no stored key the old
        // value reads as false, so the first enable also checks.
        if (enable && enable != connectedModeOld) {
            checkCurrentWiFi();
        }
    }

    @Override
    public boolean getIsPrimaryProfile() {
        return isPrimary;
    }

    @Override
    public void setIsPrimaryProfile(boolean isPrimary) {
        log("setIsPrimaryProfile(" + isPrimary + ")");
        // Only a false-to-true switch reruns the check; the field is updated afterwards, so
        // processWifiChange still sees the old value.
        if (!this.isPrimary && isPrimary) {
            log("\tisPrimary toggled from false to true.. Running a check.");
            processWifiChange();
        }

        this.isPrimary = isPrimary;
    }

    /**
     * Synchronized so that cancelling the previous unfinished REGION task and starting a new one
     * happen as one step; only the newest request from here is left uncancelled.
     */
    @Override
    public void getPointsByBounds(DangerZoneLocation southWest, DangerZoneLocation northEast, DangerZoneRequestListener requestListener) {
        synchronized (this) {
            if (pendingRequest != null && pendingRequest.getStatus() != AsyncTask.Status.FINISHED) {
                log("\tcancelling previous request.");
                pendingRequest.cancel(true);
            }

            pendingRequest = new DangerZoneRequestTask(DangerZoneRequestListener.DZ_REQUEST_TYPE.REGION, getFilterMode(), requestListener);
            pendingRequest.setRegion(southWest, northEast);
            pendingRequest.execute();
        }
    }

    @SuppressLint("MissingPermission")
    @Override
    @SuppressWarnings("deprecation")
    public ScanResult getScanResult(String bssid) {
        log("getScanResults: " + bssid);
        log("\tscan count: " + scanResultsByBssid.size());

        ScanResult result = scanResultsByBssid.get(bssid);
        log("\tresult: " + result);
        return result;
    }

    /**
     * On each SCAN_RESULTS_AVAILABLE broadcast, clears the map and refills it with lowercase BSSID
     * keys; a duplicate BSSID keeps the last entry.
     */
    private final BroadcastReceiver wifiScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            try {
                if (wifiManager != null) {
                    log("Got ScanResults: " + scanResultsByBssid.size());
                    scanResultsByBssid.clear();
                    List<ScanResult> scanResults = wifiManager.getScanResults();
                    for (ScanResult r : scanResults) {
                        log("\tResult: " + r.BSSID);
                        scanResultsByBssid.put(r.BSSID.toLowerCase(), r);
                    }
                }
            } catch (Throwable t) {
                log("WifiScanReceiver: " + t.toString());
            }
        }
    };

    @Override
    public void setListener(DangerZoneListener l) {
        listener = l;
    }

    @Override
    public void start() {
        log("start()");

        if (!initialized) {
            // Set first because checkCurrentWiFi and processWifiChange skip work until this is
            // true.
            initialized = true;
            try {
                context.registerReceiver(wifiScanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            } catch (Exception ex) {
                log("Error adding SCAN_RESULTS_AVAILABLE_ACTION recevier: " + ex);
            }
            // Results arrive later through wifiScanReceiver; until then getScanResult finds
            // nothing.
            wifiManager.startScan();
            if ((getRequestConnectMode() && isConnected())) {
                log("\tChecking current network as part of initialization");
                checkCurrentWiFi();
            } else {
                log("\tBypassing current network check.");
            }

            if (getRequestProximityMode() && !isConnected()) {
                log("\tEnabling proximity check from init.");
                enableProximity();
            } else {
                log("\tDisabling proximity check from init.");
                disableProximity();
            }
        }
    }

    @Override
    public void stop() {
        log("stop()");

        if (initialized) {
            disableProximity();

            try {
                context.unregisterReceiver(wifiScanReceiver);
            } catch (Exception ex) {

            }

            // Clearing the map keeps nearby matching from using an old scan after a restart.
            scanResultsByBssid.clear();
        }

        initialized = false;
    }
}
