/*
 * Flags the device when developer options are switched on, by reading the global
 * development-settings value. Its action opens the developer options screen so the user can turn
 * them off.
 */
package com.vellerio.ips.sensor.settings;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.vellerio.ips.R;

public class DeveloperOptionsSettingsSensor extends BaseSettingsSensor {

    public DeveloperOptionsSettingsSensor(Context context) {
        super(context);
    }

    @Override
    public boolean isVulnerable() {
        // Falls back to 0 when the value was never written, so such a device is not flagged; any
        // non-zero value counts as enabled, not just 1.
        int devSettingsEnabled = Settings.Global.getInt(getContext().getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0);
        return (devSettingsEnabled != 0);
    }

    @Override
    public void doAction() {
        Intent intent = new Intent();
        // A standard settings action rather than a component name, so the system resolves
        // whichever app handles it.
        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        getContext().startActivity(intent);
    }

    @Override
    public int getDescriptionResId() {
        return R.string.device_definitions_development_option_description;
    }

    @Override
    public int getTitleResId() {
        return R.string.device_definitions_development_option_title;
    }
}
