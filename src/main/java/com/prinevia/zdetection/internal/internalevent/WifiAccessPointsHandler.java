package com.prinevia.zdetection.internal.internalevent;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.prinevia.zdetection.internal.commandcontracts.ZipsEventHandler;
import com.prinevia.zdetection.utils.ZLog;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.internal.ZipsInternal;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Answers the list-access-points event with the last Wi-Fi scan results plus the connected hidden
 * network.
 */
public class WifiAccessPointsHandler implements ZipsEventHandler {

    public static ZipsInternal.zCommandListWifiAccessPoints listAccessPoints(Context context) {

        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        String connectedMacAddress = "";
        try {
            // This stays "" on failure; a null BSSID is also possible, and equalsIgnoreCase then
            // returns false for every result.
            connectedMacAddress = wifiManager.getConnectionInfo().getBSSID();
        } catch ( Exception e ) {
            // no connected mac address
        }

        // add scan results to list ...
        List<ScanResult> scanResults = new ArrayList<>();
        try {
            // Any Throwable, including a null scan list or a permission error, leaves the list
            // empty rather than failing the command.
            scanResults.addAll(wifiManager.getScanResults());
        } catch( Throwable e ) {
            ZLog.i("ListAccessPoints: " + e );
        }

        // generate the access point list payload
        final ZipsInternal.AccessPointList.Builder accessPointList = ZipsInternal.AccessPointList.newBuilder();
        for (final ScanResult result : scanResults) {
            final ZipsInternal.AccessPointList.AccessPoint.Builder builder = ZipsInternal.AccessPointList.AccessPoint.newBuilder();
            builder.setBssid(result.BSSID);
            builder.setCapabilities(result.capabilities);
            builder.setFrequency(result.frequency);
            builder.setLevel(result.level);
            builder.setSsid(result.SSID);
            // An access point is marked connected when its BSSID matches the current connection,
            // ignoring case.
            builder.setIsConnected(result.BSSID.equalsIgnoreCase(connectedMacAddress));
            final ZipsInternal.AccessPointList.AccessPoint accessPoint = builder.build();
            accessPointList.addAccesspoints(accessPoint);
        }

        // add the connected access point when its SSID is hidden
        try {
            // A hidden connected network is added as an extra entry with zero frequency and level,
            // even if the scan already listed it.
            if (wifiManager.getConnectionInfo().getHiddenSSID()) {
                final ZipsInternal.AccessPointList.AccessPoint.Builder builder = ZipsInternal.AccessPointList.AccessPoint.newBuilder();
                builder.setBssid(wifiManager.getConnectionInfo().getBSSID());
                builder.setCapabilities("");
                builder.setFrequency(0);
                builder.setLevel(0);
                builder.setSsid(wifiManager.getConnectionInfo().getSSID());
                builder.setIsConnected(true);
                final ZipsInternal.AccessPointList.AccessPoint accessPoint = builder.build();
                accessPointList.addAccesspoints(accessPoint);
            }
        } catch ( Exception e ){
            // no connected ap in hidden network
        }

        // generate payload...
        final ZipsInternal.zCommandListWifiAccessPoints.Builder builder = ZipsInternal.zCommandListWifiAccessPoints.newBuilder();
        builder.setTimestamp(System.currentTimeMillis());
        builder.setAplist(accessPointList.build());
        return builder.build();
    }

    @Override
    public ZipsInternal.zips_event_names getEventName() {
        return ZipsInternal.zips_event_names.EVENT_LIST_ACCESSPOINTS;
    }

    @Override
    public void handle(Context context, ZipsInternal.zIPSEvent event, String raw) {
        ZipsInternal.zEventListWifiAccessPoints eventListAccesspoints = event.getActionListWifiAccessPoints();
        // The event timestamp is used only for logging.
        ZLog.i("Running command: List Wifi Accesspoints", "timestamp", new Date(eventListAccesspoints.getTimestamp()));
        ZipsInternal.zCommandListWifiAccessPoints response = listAccessPoints(context);
        Zcloud.notifyZipsCommand(ZipsInternal.zips_command_names.COMMAND_LIST_ACCESSPOINTS, ZipsInternal.zIPSCommand.newBuilder().setResponseListWifiAccessPoints(response).build());
    }
}
