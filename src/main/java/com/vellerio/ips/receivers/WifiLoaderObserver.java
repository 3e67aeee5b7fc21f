/*
 * Turns Wi-Fi whitelist added and removed broadcasts into change notifications for a
 * ContentObserverListener. The constructor registers the receiver on the application context, so
 * creating an instance starts listening. Every matching broadcast calls onContentChanged without
 * reading the intent.
 */
package com.vellerio.ips.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.vellerio.ips.loaders.ContentObserverListener;

public class WifiLoaderObserver extends BroadcastReceiver {

    private static final String TAG = "WiFiLoaderObserver";

    public static final String WIFI_ADDED = "com.vellerio.ips.WIFI_ADDED_2_WL";
    public static final String WIFI_REMOVED = "com.vellerio.ips.WIFI_REMOVED_2_WL";

    private ContentObserverListener mObserver;

    public WifiLoaderObserver(Context context, ContentObserverListener observer) {
        mObserver = observer;
        IntentFilter filter = new IntentFilter(WIFI_ADDED);
        filter.addAction(WIFI_REMOVED);
        context.getApplicationContext().registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Both actions lead to the same call, so the listener must reload the whitelist to see
        // what changed.
        mObserver.onContentChanged();
    }

}
