/*
 * Contract for sensors that keep an app whitelist by package name and can scan apps.
 * IDSSensorManager casts a sensor to this type after looking it up by id.
 */
package com.vellerio.ips.sensor;

import com.vellerio.ips.ui.whitelist.WLAppInfo;

import java.util.List;

/**
 * Interface for handling the IDS whitelist operations.
 */
public interface IDSHost {
    interface OnScanAppsListener {
        void onScanStarted(int appCount, int totalApps);
    }
    void addAppToWhitelist(String packageName);
    void removeAppFromWhitelist(String packageName);
    List<WLAppInfo> getApplicationWhitelist();
    void scanApps(OnScanAppsListener OnScanAppsListener, Object... extras);
}
