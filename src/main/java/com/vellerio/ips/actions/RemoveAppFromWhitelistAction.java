/*
 * Removes a package from a sensor's whitelist, broadcasts that the whitelist changed and then
 * rescans that one package with the same sensor.
 */
package com.vellerio.ips.actions;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.vellerio.ips.VellerioIPSApplication;
import com.vellerio.ips.sensor.IDSSensorManager;

public class RemoveAppFromWhitelistAction extends EventActionBase {
    private static final String TAG = RemoveAppFromWhitelistAction.class.getSimpleName();

    private static final int IX_PACKAGE_NAME = 0; // Expects String
    private static final int IX_SENSOR = 1; // Expects Integer

    @Override
    public void execute(Context context, Object... args) {
        // Checking the length against the higher index means both the package name and the sensor
        // are present; an argument of the wrong type throws ClassCastException.
        if (args != null && args.length > IX_SENSOR) {
            String pkgName = (String) args[IX_PACKAGE_NAME];
            int sensor = (Integer) args[IX_SENSOR];

            IDSSensorManager sensorManager = VellerioIPSApplication.getInstance().getSensorManager();
            sensorManager.removeAppFromWhitelist(sensor, pkgName);

            context.sendBroadcast(new Intent("com.vellerio.ips.APP_REMOVED_2_WL"));

            // The rescan runs after the removal and the broadcast, so it sees the package as no
            // longer whitelisted.
            sensorManager.scanApps(sensor, null, pkgName);
        } else {
            Log.w(TAG, "Args expected");
        }
    }
}
