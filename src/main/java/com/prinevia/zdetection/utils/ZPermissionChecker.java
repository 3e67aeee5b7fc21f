package com.prinevia.zdetection.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Counts how often each permission has been requested from the user, runtime and mock permissions
 * ("prinevia.mock.permission.knox", "prinevia.mock.permission.deviceadmin") alike. The counts are
 * kept in the "permission_requests" preferences.
 */
public class ZPermissionChecker {

    private final SharedPreferences preferences;
    private final boolean recordRequests;

    public ZPermissionChecker(Context context) {
        this(context, true);
    }

    /**
     * A checker made with recordRequests false only reads the counts: its
     * incrementPermissionRequestCount leaves them as they are.
     */
    public ZPermissionChecker(Context context, boolean recordRequests) {
        // Every checker reads and writes this one file, so a read-only checker sees counts
        // recorded by any other.
        this.preferences = context.getSharedPreferences("permission_requests", Context.MODE_PRIVATE);
        this.recordRequests = recordRequests;
    }

    /**
     * 0 for a permission never requested.
     */
    public int getPermissionRequestCount(String permission) {
        // The key is the permission string exactly as passed, so runtime and mock names share one
        // set of keys.
        return preferences.getInt(permission, 0);
    }

    public void incrementPermissionRequestCount(String permission) {
        if (recordRequests) {
            // commit() so the count is on disk before the permission dialog can end the process.
            preferences.edit().putInt(permission, getPermissionRequestCount(permission) + 1).commit();
        }
    }
}
