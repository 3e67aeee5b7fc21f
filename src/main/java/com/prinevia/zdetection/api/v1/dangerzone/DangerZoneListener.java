package com.prinevia.zdetection.api.v1.dangerzone;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;

import com.prinevia.position.ZPosition;

import java.util.List;

/**
 * Told when the Danger-Zone checks find a dangerous network.
 */
public interface DangerZoneListener {

    /**
     * The network the device is connected to is dangerous.
     */
    void onDangerousConnection(WifiInfo wifiInfo);

    /**
     * Dangerous access points are in range of the device at this position.
     */
    void onDangerousProximity(ZPosition position, List<ScanResult> zones);
}
