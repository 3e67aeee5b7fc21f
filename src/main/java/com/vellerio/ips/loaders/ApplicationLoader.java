/*
 * Background loader that fetches the app whitelist for SENSOR_ZIPS and attaches each installed
 * app's icon from the PackageManager. It returns the list sorted by WLAppInfo's natural order. The
 * work runs under the static SYNC lock from AbstractSipsLoader, so it cannot overlap WifiLoader's
 * load, and sorting happens after the lock is released.
 */
package com.vellerio.ips.loaders;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.vellerio.ips.VellerioIPSApplication;
import com.vellerio.ips.sensor.IDSSensor;
import com.vellerio.ips.ui.whitelist.WLAppInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressLint("NewApi")
public class ApplicationLoader extends AbstractSipsLoader<List<WLAppInfo>> {
    private static final String TAG = "ApplicationLoader";

    public ApplicationLoader(Context context) {
        super(context);
    }

    @Override
    public List<WLAppInfo> loadInBackground() {
        PackageManager packageManager;
        List<WLAppInfo> entries = new ArrayList<WLAppInfo>();
        List<WLAppInfo> filtered = null;
        synchronized (SYNC) {

            filtered = VellerioIPSApplication.getInstance().getSensorManager().getApplicationWhitelist(IDSSensor.SENSOR_ZIPS);
            packageManager = getContext().getPackageManager();
            if (filtered != null) {
                for (WLAppInfo app : filtered) {
                    try {
                        // TODO: check if we need META data here
                        ApplicationInfo applicationInfo = packageManager.getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
                        // An app that is no longer installed throws NameNotFoundException and
                        // stays in the list without an icon.
                        if (applicationInfo != null) {
                            try {
                                // Decoding an icon can exhaust memory; the error is caught for
                                // each app, so the rest still load and only that app lacks an
                                // icon.
                                app.setIcon(applicationInfo.loadIcon(packageManager));
                            } catch (OutOfMemoryError e) {
                                Log.w(TAG, "Unable to load application icon");
                            }
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        // No longer installed: listed without its icon.
                        continue;
                    }
                }
            }
        }

        if (filtered != null) {
            Collections.sort(filtered);
        }

        // This is null when no whitelist came back; as mData, null makes each onStartLoading force
        // a fresh load.
        return filtered;
    }
}
