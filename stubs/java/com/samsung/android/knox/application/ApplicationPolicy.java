// Stand-in for the Samsung Knox SDK class com.samsung.android.knox.application.ApplicationPolicy.
package com.samsung.android.knox.application;

import android.content.ComponentName;

import com.samsung.android.knox.AppIdentity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ApplicationPolicy {
    public static final String OPEN_URL_TASK = "open_url";

    private final Set<String> blackList = new HashSet<>();
    private final Set<String> disabled = new HashSet<>();
    private final Set<String> uninstalled = new HashSet<>();
    private final Map<String, ComponentName> defaultApplications = new HashMap<>();
    private final Map<AppIdentity, Map<String, Integer>> runtimePermissions = new HashMap<>();

    public synchronized void addAppPackageNameToBlackList(String packageName) {
        blackList.add(packageName);
    }

    public synchronized void removeAppPackageNameFromBlackList(String packageName) {
        blackList.remove(packageName);
    }

    public synchronized Set<String> getAppPackageNamesFromBlackList() {
        return new HashSet<>(blackList);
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

    public synchronized void setDefaultApplication(String task, ComponentName component) {
        defaultApplications.put(task, component);
    }

    public synchronized ComponentName getDefaultApplication(String task) {
        return defaultApplications.get(task);
    }

    public synchronized void applyRuntimePermissions(AppIdentity app, List<String> permissions, int state) {
        Map<String, Integer> states = runtimePermissions.get(app);
        if (states == null) {
            states = new HashMap<>();
            runtimePermissions.put(app, states);
        }
        for (String permission : permissions) {
            states.put(permission, state);
        }
    }

    public synchronized Map<String, Integer> getRuntimePermissions(AppIdentity app) {
        Map<String, Integer> states = runtimePermissions.get(app);
        return states == null ? new HashMap<String, Integer>() : new HashMap<>(states);
    }

    public synchronized boolean uninstallApplication(String packageName, boolean keepData) {
        uninstalled.add(packageName);
        return true;
    }
}
