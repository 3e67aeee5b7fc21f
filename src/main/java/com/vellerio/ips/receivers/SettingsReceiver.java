/*
 * Routes two external setting actions to services. The set-settings action goes to SettingsService
 * with the action and every extra copied. The set-state action starts VellerioIPSService with its
 * init action and drops the incoming extras. Any other action is only logged.
 */
package com.vellerio.ips.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.vellerio.ips.services.SettingsService;
import com.vellerio.ips.services.VellerioIPSService;

/**
 * A Broadcast receiver that handles Settings Intents from external apps
 */
public class SettingsReceiver extends BroadcastReceiver {

    private static final String TAG = "SettingsReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            Log.d(TAG, "got intent, action=" + action);
            if ("sirinlabs.intent.action.SET_IPS_SETTINGS".equals(action)) {
                Intent settingIntent = new Intent(context, SettingsService.class);
                settingIntent.setAction(action);
                // Copying the caller's extras lets the service read the settings values carried by
                // the broadcast.
                settingIntent.putExtras(intent);
                context.startService(settingIntent);
            } else if ("sirinlabs.intent.action.SET_IPS_STATE".equals(action)) {
                context.startService(new Intent(context, VellerioIPSService.class).setAction(VellerioIPSService.ACTION_INIT));
            }
        }

    }
}
