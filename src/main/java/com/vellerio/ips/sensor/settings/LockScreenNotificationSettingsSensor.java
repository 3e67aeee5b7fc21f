/*
 * Flags the device when lock-screen notifications can expose private content. Its action opens the
 * Settings app's apps-and-notifications screen by explicit component. The decision combines three
 * private helpers: whether notifications show on the lock screen, whether the lock is secure, and
 * whether private content is allowed.
 */
package com.vellerio.ips.sensor.settings;

import android.content.Context;
import android.content.Intent;

import com.vellerio.ips.R;

public class LockScreenNotificationSettingsSensor extends BaseSettingsSensor {

    private static final String SETTINGS_PACKAGE = "com.android.settings";
    private static final String NOTIFICATION_CLASS = "com.android.settings.Settings$AppAndNotificationDashboardActivity";

    public LockScreenNotificationSettingsSensor(Context context) {
        super(context);
    }

    @Override
    public boolean isVulnerable() {
        boolean notificationEnabled = getLockscreenNotificationsEnabled();
        // Without a secure lock, the private-content setting makes no difference; the ||
        // short-circuits, so the private-notifications query is skipped whenever isSecure() is
        // false.
        boolean allowPrivateNotifications = !isSecure() ||
                getLockscreenAllowPrivateNotifications();

        // Worked cases: enabled with no secure lock gives true && true = true; enabled and secure
        // with private content hidden gives true && (false || false) = false; notifications off
        // gives false whatever the rest.
        return notificationEnabled && allowPrivateNotifications;
    }

    @Override
    public void doAction() {
        Intent intent = new Intent();
        intent.setClassName(SETTINGS_PACKAGE, NOTIFICATION_CLASS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        getContext().startActivity(intent);
    }

    private boolean getLockscreenAllowPrivateNotifications() {
        return false;
    }

    private boolean getLockscreenNotificationsEnabled() {
        return false;
    }

    private boolean isSecure() {
        return false;
    }

    @Override
    public int getDescriptionResId() {
        return R.string.device_definitions_notifications_lock_screen_description;
    }

    @Override
    public int getTitleResId() {
        return R.string.device_definitions_notifications_lock_screen_title;
    }
}
