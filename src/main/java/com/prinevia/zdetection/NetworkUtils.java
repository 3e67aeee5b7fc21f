package com.prinevia.zdetection;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * Static helpers that read the Wi-Fi state and the current Wi-Fi connection's details from the
 * system services of the given Context.
 */
public class NetworkUtils {

    private static WifiManager wifiManager(Context context) {
        // The application context, since a WifiManager taken from an activity context can keep
        // that activity alive on older Android versions.
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    private static ConnectivityManager connectivityManager(Context context) {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * True when the Wi-Fi radio is on, connected or not.
     */
    public static boolean isWifiEnabled(Context context) {
        WifiManager wm = wifiManager(context);
        return wm != null && wm.isWifiEnabled();
    }

    /**
     * True when the device's active (default) network is a connected Wi-Fi network.
     */
    public static boolean isOnWifi(Context context) {
        // Only the default network counts here. A connected Wi-Fi that is not the default gives
        // false; isWifiConnected covers that case.
        NetworkInfo active = connectivityManager(context).getActiveNetworkInfo();
        return active != null && active.isConnected() && active.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * True when a Wi-Fi network is connected, whether or not it is the default network.
     */
    public static boolean isWifiConnected(Context context) {
        NetworkInfo wifi = connectivityManager(context).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return wifi != null && wifi.isConnected();
    }

    /**
     * The current network's name without the quotes Android puts around it, or "" when there is
     * no connection.
     */
    public static String getWifiSsid(Context context) {
        WifiInfo info = connectionInfo(context);
        String ssid = info == null ? null : info.getSSID();
        // UNKNOWN_SSID is reported when there is no network or its name is not available, and both
        // give "".
        if (ssid == null || WifiManager.UNKNOWN_SSID.equals(ssid)) {
            return "";
        }
        // Only a name quoted at both ends is unquoted: "\"Cafe\"" becomes Cafe. The length check
        // keeps a lone quote, which both starts and ends with one, from reaching substring(1, 0).
        if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /**
     * The current access point's MAC address, or "" when there is no connection.
     */
    public static String getWifiBssid(Context context) {
        WifiInfo info = connectionInfo(context);
        String bssid = info == null ? null : info.getBSSID();
        // The BSSID is returned in the case WifiInfo gives it.
        return bssid == null ? "" : bssid;
    }

    /**
     * The current connection's frequency in MHz, or -1 when there is no connection.
     */
    public static int getWifiFrequency(Context context) {
        WifiInfo info = connectionInfo(context);
        return info == null ? -1 : info.getFrequency();
    }

    private static WifiInfo connectionInfo(Context context) {
        WifiManager wm = wifiManager(context);
        return wm == null ? null : wm.getConnectionInfo();
    }
}
