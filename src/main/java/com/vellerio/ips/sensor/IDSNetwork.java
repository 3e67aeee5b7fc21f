package com.vellerio.ips.sensor;

import com.vellerio.ips.ui.whitelist.WLWifiInfo;

import java.util.List;

/**
 * Interface for handling the IDS Wi-Fi whitelist
 */
public interface IDSNetwork {
    void addWifiToWhitelist(String bssid, String ssid);
    /**
     * Entries are removed by BSSID alone; the SSID is not needed.
     */
    void removeWifiFromWhitelist(String bssid);
    List<WLWifiInfo> getWifiWhitelist();
}
