// Stand-in for the Samsung Knox SDK class com.samsung.android.knox.security.DeviceSecurityPolicy.
package com.samsung.android.knox.security;

public class DeviceSecurityPolicy {
    private volatile boolean externalStorageEncryption;
    private volatile boolean internalStorageEncryption;

    public void setExternalStorageEncryption(boolean enable) {
        externalStorageEncryption = enable;
    }

    public boolean getExternalStorageEncryption() {
        return externalStorageEncryption;
    }

    public void setInternalStorageEncryption(boolean enable) {
        internalStorageEncryption = enable;
    }

    public boolean getInternalStorageEncryption() {
        return internalStorageEncryption;
    }
}
