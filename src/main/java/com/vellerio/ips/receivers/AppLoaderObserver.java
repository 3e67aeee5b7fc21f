/*
 * Turns app-whitelist added and removed broadcasts into change notifications for a
 * ContentObserverListener. The constructor registers the receiver itself, so creating an instance
 * is enough to start listening. Every matching broadcast calls onContentChanged without reading
 * the intent.
 */
package com.vellerio.ips.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.vellerio.ips.loaders.ContentObserverListener;

public class AppLoaderObserver extends BroadcastReceiver {

    private static final String TAG = "AppLoaderObserver";
    public static final String APP_ADDED = "com.vellerio.ips.APP_ADDED_2_WL";
    public static final String APP_REMOVED = "com.vellerio.ips.APP_REMOVED_2_WL";

    private ContentObserverListener mObserver;

    public AppLoaderObserver(Context context, ContentObserverListener observer) {
        mObserver = observer;
        IntentFilter filter = new IntentFilter(APP_ADDED);
        filter.addAction(APP_REMOVED);
        // Registration goes through the application context rather than the caller's context, so
        // it is tied to the application and not to the caller.
        context.getApplicationContext().registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Both actions lead to the same call, so the listener has to reload to learn what changed.
        mObserver.onContentChanged();
    }


}
