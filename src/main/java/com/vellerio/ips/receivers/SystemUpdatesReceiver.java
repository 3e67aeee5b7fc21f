/*
 * Keeps a system-update flag in the shared preferences file "vellerioPrefs". A new-update
 * broadcast sets it to true and an update-session-end broadcast sets it to false. Other actions
 * are logged and leave the flag unchanged.
 */
package com.vellerio.ips.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * A Broadcast Receiver that tracks System Update intents
 * and sets up the relevant shared preferences for UI indications.
 */
public class SystemUpdatesReceiver extends BroadcastReceiver {

    private static final String TAG = "SystemUpdatesReceiver";
    private static final String ACTION_NEW_UPDATE_AVAILABLE = "SwmClient.NEW_UPDATE_AVAILABLE";
    private static final String ACTION_UPDATE_SESSION_END = "SwmClient.UPDATE_SESSION_END";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            Log.i(TAG, "got intent, action=" + action);
            if (ACTION_NEW_UPDATE_AVAILABLE.equals(action)) {
                setSystemUpdateAvailable(context, true);
            } else if (ACTION_UPDATE_SESSION_END.equals(action)) {
                setSystemUpdateAvailable(context, false);
            }
        }
    }


    private void setSystemUpdateAvailable(Context context, boolean isAvailable){
        // Mode 0 is MODE_PRIVATE. IDSSensorManager stores its is_init flag in this same file.
        // apply() writes asynchronously, so the method returns before the value reaches disk.
        SharedPreferences settings = context.getSharedPreferences("vellerioPrefs", 0);
        settings.edit().putBoolean("is_system_update_available", isAvailable).apply();
    }

}
