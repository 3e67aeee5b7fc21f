/*
 * Hands threat-detection broadcasts to IDSEventService by copying every extra onto a new service
 * intent. SilentSmsSensor is one sender, and it supplies sensorId, name, severity and type extras.
 */
package com.vellerio.ips.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.vellerio.ips.services.IDSEventService;

/**
 * Handles threat detection events
 */

public class ThreatsEventReceiver extends BroadcastReceiver {

    private static final String TAG = "ThreatsEventReceiver";
    public static final String ACTION_VELLERIO_THREAD_DETECTED = "com.vellerio.intent.THREAT_DETECTED";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            Log.d(TAG, action + " RECEIVED");
            if (ACTION_VELLERIO_THREAD_DETECTED.equals(action)) {
                Intent serviceIntent = new Intent(context, IDSEventService.class);
                // The service intent has no action, so IDSEventService has only the copied extras
                // to go on.
                serviceIntent.putExtras(intent);
                context.startService(serviceIntent);
            }
        }
    }
}
