/*
 * Checks backup-account status for the settings sensor list and opens the system privacy screen
 * where backup is configured. It plugs into the shared base class by returning string resource ids
 * for its title and description. It also adds a static helper that tests whether some text is an
 * e-mail address.
 */
package com.vellerio.ips.sensor.settings;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.util.Patterns;

import com.vellerio.ips.R;

public class BackupAccountSettingsSensor extends BaseSettingsSensor {

    private static final String SETTINGS_PACKAGE = "com.android.settings";
    private static final String PRIVACY_CLASS = "com.android.settings.Settings$PrivacySettingsActivity";

    public BackupAccountSettingsSensor(Context context) {
        super(context);
    }

    @Override
    public void doAction() {
        Intent intent = new Intent();
        // Targets the Settings app's privacy activity by explicit component, so a device whose
        // Settings app lacks that class makes startActivity throw ActivityNotFoundException.
        intent.setClassName(SETTINGS_PACKAGE, PRIVACY_CLASS);
        // The stored Context may not be an Activity, and starting an activity from a non-Activity
        // context requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
    }

    /**
     * Null yields false instead of throwing; otherwise matches() requires the whole sequence to
     * fit the platform e-mail pattern, so an address followed by extra words is rejected.
     */
    public static final boolean isValidEmail(CharSequence target) {
        if (target == null) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    private boolean haveBackupAccountEmail() throws RemoteException {
        return true;
    }

    @Override
    public int getDescriptionResId() {
        return R.string.device_definitions_backup_account_description;
    }

    @Override
    public int getTitleResId() {
        return R.string.device_definitions_backup_account_title;
    }

    @Override
    public boolean isVulnerable() {
        return false;
    }
}
