// Stand-in for the Samsung Knox SDK class com.samsung.android.knox.application.ApplicationPolicy.
// It keeps which apps are disabled or uninstalled, which the project reads back; nothing reads the
// blacklist, default applications or runtime permissions back, so those calls change nothing here.
package com.samsung.android.knox.application;

import android.content.ComponentName;

import com.samsung.android.knox.AppIdentity;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ApplicationPolicy {
    public static final String OPEN_URL_TASK = "open_url";

    private final Set<String> disabled = new HashSet<>();
    private final Set<String> uninstalled = new HashSet<>();

    public void addAppPackageNameToBlackList(String packageName) {
    }

    public void removeAppPackageNameFromBlackList(String packageName) {
    }

    public synchronized void setDisableApplication(String packageName) {
        disabled.add(packageName);
    }

    public synchronized void setEnableApplication(String packageName) {
        disabled.remove(packageName);
    }

    public synchronized boolean getApplicationStateEnabled(String packageName) {
        return !disabled.contains(packageName) && !uninstalled.contains(packageName);
    }

    public void setDefaultApplication(String task, ComponentName component) {
    }

    public void applyRuntimePermissions(AppIdentity app, List<String> permissions, int state) {
    }

    /**
     * Always true here; Knox returns false when the uninstall fails.
     */
    public synchronized boolean uninstallApplication(String packageName, boolean keepData) {
        uninstalled.add(packageName);
        return true;
    }
}
