/*
 * Reads the device's current network state from Android system services: which connection type is
 * up, and the BSSID, SSID and IPv4 address of the Wi-Fi connection. Every call queries the
 * services afresh, and the class keeps no state between calls.
 */
package com.prinevia.zdetection;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class ZcloudInfoFetcher {

    public static final int CONNECTION_STATE_WIFI = 0;
    public static final int CONNECTION_STATE_DATA = 1;
    public static final int CONNECTION_STATE_NONE = 2;

    /**
     * Returns the connection state of the device.
     *
     * @return ZcloudInfoFetcher.CONNECTION_STATE_* values.
     */
    public static int getConnectionStateType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo data = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        // Wi-Fi is checked first, so a device with both links connected reports
        // CONNECTION_STATE_WIFI.
        if ((info != null) && info.isConnected()) {
            return ZcloudInfoFetcher.CONNECTION_STATE_WIFI;
        } else if ((data != null) && data.isConnected()) {
            return ZcloudInfoFetcher.CONNECTION_STATE_DATA;
        }

        return ZcloudInfoFetcher.CONNECTION_STATE_NONE;
    }

    static public String getCurrentBSSID(Context context) {
        String bssid = "";
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // The empty string is returned only when no WifiManager is available; otherwise the
        // platform's value is passed through unchanged.
        if (wm != null) {
            WifiInfo wi = wm.getConnectionInfo();
            bssid = wi.getBSSID();
        }

        return bssid;
    }

    static public String getCurrentNetwork(Context context) {
        String ssid = "";
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if (wm != null) {
            WifiInfo wi = wm.getConnectionInfo();
            ssid = wi.getSSID();
        }

        return ssid;
    }


    public static String getOwnIP(Context context) {
        String ownIP = "";
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if (wm != null) {
            WifiInfo wi = wm.getConnectionInfo();
            int ipInt = wi.getIpAddress();
            // The address arrives packed in an int, which intToIp turns into dotted text.
            ownIP = intToIp(ipInt);
        }

        return ownIP;
    }

    public static String intToIp( int i ) {
        return ( i & 0xFF) + "." +
                (( i >> 8 ) & 0xFF) + "." +
                (( i >> 16 ) & 0xFF) + "." +
                (( i >> 24 ) & 0xFF);
    }

}
