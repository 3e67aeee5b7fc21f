/*
 * Turns Wi-Fi on or off, depending on the Boolean first argument. When turning Wi-Fi on with a
 * BSSID as the second argument, it first adds a network built from the first configured network,
 * with that BSSID set on it.
 */
package com.vellerio.ips.actions;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

public class WifiAction extends EventActionBase {
    private static final String TAG = WifiAction.class.getSimpleName();

    private static final int IX_ENABLE_OR_DISABLE = 0; // Expects Boolean
    private static final int IX_BSSID = 1; // Expects String

    @Override
    public void execute(Context context, Object... args) {
        if (args != null && args.length > IX_ENABLE_OR_DISABLE) {

            WifiManager wifiManager = (WifiManager) context
                    .getSystemService(Context.WIFI_SERVICE);

            Boolean enableOrDisable = (Boolean) args[IX_ENABLE_OR_DISABLE];

            // The length check runs first, so a call with only the Boolean skips the BSSID read.
            // Passing false skips the network step even when a BSSID is present.
            if (args.length > IX_BSSID && enableOrDisable) { // If WIFI is to be enabled and got BSSID
                String BSSID = (String) args[IX_BSSID];

                // This changes the configuration object taken from the configured list and passes
                // it to addNetwork; the list's other entries are left untouched.
                WifiConfiguration wifiConfiguration = wifiManager.getConfiguredNetworks()
                        .get(0);
                wifiConfiguration.BSSID = BSSID;

                wifiManager.addNetwork(wifiConfiguration);
            }

            // WIFI will be disabled if enableOrDisable is false
            wifiManager.setWifiEnabled(enableOrDisable);
        } else {
            Log.w(TAG, "empty args, more than 0 args expected");
        }
    }
}
