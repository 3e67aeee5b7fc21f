/*
 * Represents the visible-password entry. Its action opens the system security settings screen
 * through the standard action, in a new task, and its title and description come from string
 * resources via the base class.
 */
package com.vellerio.ips.sensor.settings;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.vellerio.ips.R;

public class VisiblePasswordSettingsSensor extends BaseSettingsSensor {


    public VisiblePasswordSettingsSensor(Context context) {
        super(context);
    }

    @Override
    public boolean isVulnerable() {
        return false;
    }

    @Override
    public void doAction() {
        Intent intent = new Intent();
        // Resolved by the system from the action, and NEW_TASK lets a non-Activity Context start
        // it.
        intent.setAction(Settings.ACTION_SECURITY_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
    }

    @Override
    public int getDescriptionResId() {
        return R.string.device_definitions_visible_password_description;
    }

    @Override
    public int getTitleResId() {
        return R.string.device_definitions_visible_password_title;
    }
}
