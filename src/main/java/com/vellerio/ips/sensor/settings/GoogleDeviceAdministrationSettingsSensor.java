/*
 * Represents the device-administrators entry in the sensor list. Its action opens the Settings
 * app's device admin list by explicit component, in a new task. A DevicePolicyManager is fetched
 * from the given context at construction and kept in a field, and public constants name component
 * classes. The title and description come from string resources through the base class.
 */
package com.vellerio.ips.sensor.settings;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;

import com.vellerio.ips.R;

public class GoogleDeviceAdministrationSettingsSensor extends BaseSettingsSensor {

    private DevicePolicyManager mDPM;

    public static final String SETTINGS_PACKAGE = "com.android.settings";
    public static final String DEVICE_ADMIN_CLASS = "com.android.settings.Settings$DeviceAdminSettingsActivity";
    public static final String MDM_PACKAGE = "com.google.android.gms";
    public static final String MDM_CLASS = "com.google.android.gms.mdm.receivers.MdmDeviceAdminReceiver";

    public GoogleDeviceAdministrationSettingsSensor(Context context) {
        super(context);
        // Looked up once, from the Context passed to the constructor; the cast relies on the
        // platform returning a DevicePolicyManager for DEVICE_POLICY_SERVICE.
        mDPM = (DevicePolicyManager)context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    @Override
    public boolean isVulnerable() {
        return false;
    }

    @Override
    public void doAction() {
        Intent intent = new Intent();
        // Explicit component: if the device's Settings app has no such activity, startActivity
        // throws ActivityNotFoundException.
        intent.setClassName(SETTINGS_PACKAGE, DEVICE_ADMIN_CLASS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
    }

    @Override
    public int getDescriptionResId() {
        return R.string.device_definitions_google_device_administration_description;
    }

    @Override
    public int getTitleResId() {
        return R.string.device_definitions_google_device_administration_title;
    }
}
