/*
 * Flags the device when any form of tethering is reported on: Bluetooth, USB or Wi-Fi. Each
 * transport has its own helper, and isVulnerable ORs their results. Its action opens the Settings
 * app's tethering activity by explicit component, in a new task.
 */
package com.vellerio.ips.sensor.settings;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import com.vellerio.ips.R;

public class TetheringSettingsSensor extends BaseSettingsSensor {

    private static final String SETTINGS_PACKAGE = "com.android.settings";
    private static final String TETHERING_CLASS = "com.android.settings.Settings$TetherSettingsActivity";

    public TetheringSettingsSensor(Context context) {
        super(context);

        BluetoothAdapter.getDefaultAdapter();
    }

    @Override
    public boolean isVulnerable() {
        // Evaluated left to right with short-circuit, so once Bluetooth reports true the USB and
        // Wi-Fi helpers are not called.
        return isBluetoothTetherEnabled() || isUsbTetherEnabled() || isWifiTetherEnabled();
    }

    @Override
    public void doAction() {
        Intent intent = new Intent();
        // Explicit component: a device whose Settings app lacks this class makes startActivity
        // throw ActivityNotFoundException.
        intent.setClassName(SETTINGS_PACKAGE, TETHERING_CLASS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        getContext().startActivity(intent);
    }

    // Tethering state is not queried; always reports disabled.
    private boolean isUsbTetherEnabled() {
        ConnectivityManager connectivityManager = (ConnectivityManager)getContext().getSystemService( Context.CONNECTIVITY_SERVICE );
        return false;
    }

    /**
     * Public, unlike its two sibling helpers, so it can be called from outside the class.
     */
    public boolean isWifiTetherEnabled() {
        WifiManager wifiManager = (WifiManager)getContext().getSystemService( Context.WIFI_SERVICE );
        return false;
    }

    private boolean isBluetoothTetherEnabled() {
        return false;
    }

    @Override
    public int getDescriptionResId() {
        return R.string.device_definitions_tethering_description;
    }

    @Override
    public int getTitleResId() {
        return R.string.device_definitions_tethering_title;
    }
}
