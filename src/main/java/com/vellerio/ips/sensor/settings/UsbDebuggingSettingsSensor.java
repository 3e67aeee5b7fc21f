/*
 * Flags the device when USB debugging is on, as read from the global ADB setting. Its action opens
 * developer options, where that toggle lives.
 */
package com.vellerio.ips.sensor.settings;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.vellerio.ips.R;

public class UsbDebuggingSettingsSensor extends BaseSettingsSensor {

    public UsbDebuggingSettingsSensor(Context context) {
        super(context);
    }

    @Override
    public boolean isVulnerable() {
        // An absent setting defaults to 0 (off); any non-zero value counts as enabled.
        int adbEnabled = Settings.Global.getInt(getContext().getContentResolver(), Settings.Global.ADB_ENABLED, 0);
        return (adbEnabled != 0);
    }

    @Override
    public void doAction() {
        Intent intent = new Intent();
        // Same destination as the developer-options sensor, because the debugging switch sits
        // inside developer options.
        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        getContext().startActivity(intent);
    }

    @Override
    public int getDescriptionResId() {
        return R.string.device_definitions_usb_debugging_description;
    }

    @Override
    public int getTitleResId() {
        return R.string.device_definitions_usb_debugging_title;
    }
}
