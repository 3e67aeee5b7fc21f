/*
 * Supplies the regular device responses for reported attacks using standard Android APIs. These
 * are turning Wi-Fi off and recording the network, killing an app's background processes or a
 * given pid, turning Bluetooth off, and starting the VPN sinkhole service.
 * ReportAttackHandler.handle calls each method, and each acts on the device at once.
 */
package com.prinevia.zdetection.internal.internalevent;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;

import com.prinevia.zdetection.ZcloudInfoFetcher;
import com.prinevia.zdetection.service.ZVpnService;
import com.prinevia.zdetection.utils.ZLog;
import com.prinevia.zdetection.utils.ZipsStatistics;

public class ReportAttackResponder extends ReportAttackHandler {


    /**
     * Duplicates the parent's helper, because that one is private and not visible here.
     */
    private static void logReportMessage(String fmt, Object... args){
        ZLog.i("ReportAttack: " + fmt, args);
    }

    @Override
    void disconnectWifi(Context context) {
        logReportMessage("Running command: Disconnecting wifi");
        WifiManager wifi = ((WifiManager)(context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)));
        wifi.setWifiEnabled(false);
        // Counts each forced disconnect in the statistics store.
        ZipsStatistics.incStat("STAT_WIFI_FORCE_DISCONNECT", 1L);
        //for these in app changes, persist bssid
        final String bssid = ZcloudInfoFetcher.getCurrentBSSID(context);
        if(bssid != null){
            // The BSSID is stored as a key with the value true in a private preferences file, so
            // repeated disconnects from the same access point keep a single entry; commit writes
            // synchronously.
            final String PERSIST_NAME = "disconnected_wifi";
            final SharedPreferences sp = context.getSharedPreferences(PERSIST_NAME, Context.MODE_PRIVATE);
            sp.edit().putBoolean(bssid, true).commit();
        }
    }

    @Override
    void killProcess(Context context, String packageName, int pid) {
        logReportMessage("killProcess: " + packageName);
        // A null or empty name skips only this step; a positive pid is still handled below.
        if( packageName != null && !packageName.equals("")) {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            logReportMessage("\tTrying to kill application : ", packageName);
            activityManager.killBackgroundProcesses(packageName);
        }

        // A pid of 0 or below is treated as absent.
        if( pid > 0 ) {
            logReportMessage("\tTrying to kill PID : ", pid);
            android.os.Process.killProcess(pid);
        }
    }

    @Override
    void disableBluetooth() {
        logReportMessage("Running command: Disconnecting BT");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A device without Bluetooth returns a null adapter here, and an adapter that is already
        // off needs no action.
        if( adapter != null && adapter.isEnabled()){
            adapter.disable();
        }
    }

    @Override
    void startNetworkSinkhole(Context context) {
        logReportMessage("applyNetworkSinkhole");
        context.startService(new Intent(context, ZVpnService.class));
    }

}
