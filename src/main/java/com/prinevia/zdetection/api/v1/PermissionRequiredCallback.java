package com.prinevia.zdetection.api.v1;

/**
 * Called when ZDetection needs permissions that the app has not been granted yet.
 */
public interface PermissionRequiredCallback {

    /**
     * @param permissions the names of the permissions needed, for example
     *                    android.permission.ACCESS_FINE_LOCATION
     */
    void onPermissionsRequired(String... permissions);
}
