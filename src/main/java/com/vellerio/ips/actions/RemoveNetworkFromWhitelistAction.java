/*
 * Removes a Wi-Fi network, named by its BSSID, from a sensor's whitelist and broadcasts the
 * change. Unlike the app variant it triggers no rescan.
 */
package com.vellerio.ips.actions;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.vellerio.ips.VellerioIPSApplication;
import com.vellerio.ips.sensor.IDSSensorManager;

public class RemoveNetworkFromWhitelistAction extends EventActionBase {
    private static final String TAG = RemoveNetworkFromWhitelistAction.class.getSimpleName();

    private static final int IX_BSSID = 0; // Expects String
    private static final int IX_SENSOR = 1; // Expects Integer

    @Override
    public void execute(Context context, Object... args) {
        // Requires two arguments, BSSID then sensor number, because the check is against the
        // sensor index of 1.
        if (args != null && args.length > IX_SENSOR) {

            String BSSID = (String) args[IX_BSSID];
            int sensor = (Integer) args[IX_SENSOR];

            IDSSensorManager sensorManager = VellerioIPSApplication.getInstance().getSensorManager();
            sensorManager.removeWifiFromWhitelist(sensor, BSSID);

            // Sent only after the whitelist has been updated, so receivers see the new state.
            context.sendBroadcast(new Intent("com.vellerio.ips.WIFI_REMOVED_2_WL"));
        } else {
            Log.w(TAG, "empty args, more than 0 args expected");
        }
    }
}
