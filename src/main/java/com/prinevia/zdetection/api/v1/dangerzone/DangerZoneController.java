package com.prinevia.zdetection.api.v1.dangerzone;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;

/**
 * Controls the Danger-Zone checks, which ask the Danger-Zone server whether the Wi-Fi network the
 * device connects to, or the access points near it, are known for attacks.
 */
public interface DangerZoneController {

    /**
     * Asks the server about the given network; the answer goes to the listener.
     */
    void checkWiFi(WifiInfo wifiInfo, DangerZoneRequestListener listener);

    /**
     * Asks the server for the known points inside the rectangle between the two corners; a
     * newer request cancels one still running.
     */
    void getPointsByBounds(DangerZoneLocation southWest, DangerZoneLocation northEast, DangerZoneRequestListener listener);

    /**
     * Whether nearby access points are checked, from location updates, while not connected.
     */
    boolean getRequestProximityMode();

    /**
     * Turns the nearby checks on or off; see getRequestProximityMode.
     */
    void setRequestProximityMode(boolean enable);

    /**
     * Whether each newly connected network is checked.
     */
    boolean getRequestConnectMode();

    /**
     * Turns the check of each newly connected network on or off.
     */
    void setRequestConnectMode(boolean enable);

    boolean getIsPrimaryProfile();

    /**
     * Nearby checks run only on the primary profile.
     */
    void setIsPrimaryProfile(boolean isPrimary);

    /**
     * The access point with this lowercase BSSID in the last Wi-Fi scan, or null.
     */
    ScanResult getScanResult(String bssid);

    /**
     * Receives dangerous connections and dangerous nearby points.
     */
    void setListener(DangerZoneListener listener);

    void start();

    void stop();
}
