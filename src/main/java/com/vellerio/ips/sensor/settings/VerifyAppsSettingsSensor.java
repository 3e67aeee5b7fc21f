/*
 * Represents the verify-apps entry. Its action uses the base class helper to open the explicit
 * security settings component named by the two constants, and its text comes from string
 * resources.
 */
package com.vellerio.ips.sensor.settings;

import android.content.Context;

import com.vellerio.ips.R;

public class VerifyAppsSettingsSensor extends BaseSettingsSensor {

    public static final String GOOGLE_SECURITY_PACKAGE = "com.google.android.gms";
    public static final String GOOGLE_SECURITY_CLASS = "com.google.android.gms.security.settings.SecuritySettingsActivity";

    public VerifyAppsSettingsSensor(Context context) {
        super(context);
    }

    @Override
    public boolean isVulnerable() {
        return false;
    }

    @Override
    public void doAction() {
        // The helper sets NEW_TASK itself; if the named package or activity is missing on the
        // device, startActivity throws ActivityNotFoundException.
        startActivity(GOOGLE_SECURITY_PACKAGE, GOOGLE_SECURITY_CLASS);
    }

    @Override
    public int getDescriptionResId() {
        return R.string.device_definitions_verify_apps_description;
    }

    @Override
    public int getTitleResId() {
        return R.string.device_definitions_verify_apps_title;
    }
}
