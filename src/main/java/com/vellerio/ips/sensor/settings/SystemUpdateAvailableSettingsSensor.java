/*
 * Flags the device when a stored preference says a system update is available. Its action opens
 * the device information settings screen in a new task.
 */
package com.vellerio.ips.sensor.settings;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.vellerio.ips.R;

public class SystemUpdateAvailableSettingsSensor extends BaseSettingsSensor {

    public static final String SYSTEM_UPDATES_PACKAGE_NAME = "com.redbend.client";
    public static final String SYSTEM_UPDATES_CLASS_NAME = "com.redbend.client.StartupActivity";
    public static final String ACTION_ANDROID_SETTINGS_SYSTEM_UPDATE_SETTINGS = "android.settings.SYSTEM_UPDATE_SETTINGS";

    public SystemUpdateAvailableSettingsSensor(Context context) {
        super(context);
    }

    /**
     * Reads a flag stored elsewhere in "vellerioPrefs"; absent means no update, so not flagged.
     */
    @Override
    public boolean isVulnerable() {
        boolean isSystemUpdateAvailable =
                getContext().getSharedPreferences("vellerioPrefs", 0).getBoolean("is_system_update_available", false);

        return isSystemUpdateAvailable;
    }

    @Override
    public void doAction() {
        Intent intent = new Intent();
        // A standard action, so the system picks whichever app handles it; if none does,
        // startActivity throws ActivityNotFoundException.
        intent.setAction(Settings.ACTION_DEVICE_INFO_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        getContext().startActivity(intent);
    }

    @Override
    public int getDescriptionResId() {
        return R.string.device_definitions_system_update_available_description;
    }

    @Override
    public int getTitleResId() {
        return R.string.device_definitions_system_update_available_title;
    }
}
