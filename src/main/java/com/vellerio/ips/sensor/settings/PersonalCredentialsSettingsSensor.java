/*
 * Represents the trusted-credentials entry. Its action opens the Settings app's trusted
 * credentials activity by explicit component, in a new task, and its text comes from string
 * resources through the base class.
 */
package com.vellerio.ips.sensor.settings;

import android.content.Context;
import android.content.Intent;

import com.vellerio.ips.R;

public class PersonalCredentialsSettingsSensor extends BaseSettingsSensor {

    private static final String SETTINGS_PACKAGE = "com.android.settings";
    private static final String TRUSTED_CREDENTIALS_CLASS = "com.android.settings.Settings$TrustedCredentialsSettingsActivity";

    public PersonalCredentialsSettingsSensor(Context context) {
        super(context);
    }

    @Override
    public boolean isVulnerable() {
        return false;
    }

    @Override
    public void doAction() {
        Intent intent = new Intent();
        // If the device's Settings app has no activity with this class name, startActivity throws
        // ActivityNotFoundException, which is not caught here.
        intent.setClassName(SETTINGS_PACKAGE, TRUSTED_CREDENTIALS_CLASS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
    }

    @Override
    public int getDescriptionResId() {
        return R.string.device_definitions_personal_credentials_description;
    }

    @Override
    public int getTitleResId() {
        return R.string.device_definitions_personal_credentials_title;
    }
}
