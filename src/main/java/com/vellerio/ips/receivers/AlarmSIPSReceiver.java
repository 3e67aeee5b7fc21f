/*
 * Forwards the settings-recheck alarm broadcast to SettingsService. The same action is set on the
 * service intent so the service can tell why it was started. A null intent or any other action is
 * ignored.
 */
package com.vellerio.ips.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.vellerio.ips.services.SettingsService;

/**
 * A Broadcast receiver that handles alarms
 */

public class AlarmSIPSReceiver extends BroadcastReceiver {
    public static final String ACTION_ALARM_CHECK_VALIDATION = "com.vellerio.ips.RECHECK_SETTINGS";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            // The action is matched ignoring case, and calling equalsIgnoreCase on the constant
            // means a null action gives false instead of throwing.
            if (ACTION_ALARM_CHECK_VALIDATION.equalsIgnoreCase(intent.getAction())) {
                Intent settingIntent = new Intent(context, SettingsService.class);
                settingIntent.setAction(intent.getAction());
                context.startService(settingIntent);
            }
        }
    }
}
