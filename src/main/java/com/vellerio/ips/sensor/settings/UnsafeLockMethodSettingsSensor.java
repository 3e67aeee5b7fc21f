/*
 * Flags the device when the lock screen is not protected by a secure method, as reported by
 * KeyguardManager. Its action opens security settings so the user can set a PIN, pattern or
 * password.
 */
package com.vellerio.ips.sensor.settings;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.vellerio.ips.R;

public class UnsafeLockMethodSettingsSensor extends BaseSettingsSensor {


    public UnsafeLockMethodSettingsSensor(Context context) {
        super(context);
    }

    @Override
    public boolean isVulnerable() {
        // Inverted: a secure keyguard means no finding, and an unprotected lock screen means the
        // device is flagged.
        return !isSecure();
    }

    @Override
    public void doAction() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_SECURITY_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
    }

    private boolean isSecure() {
        KeyguardManager keyguardManager = (KeyguardManager)getContext().getSystemService(Context.KEYGUARD_SERVICE);
        // isKeyguardSecure is true when a PIN, pattern or password is set, or when the SIM is
        // locked, so a locked SIM alone also clears the flag.
        return keyguardManager.isKeyguardSecure();
    }

    @Override
    public int getDescriptionResId() {
        return R.string.device_definitions_unsafe_lock_method_description;
    }

    @Override
    public int getTitleResId() {
        return R.string.device_definitions_unsafe_lock_method_title;
    }
}
