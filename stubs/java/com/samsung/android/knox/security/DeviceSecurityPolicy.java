// Stand-in for the Samsung Knox SDK class com.samsung.android.knox.security.DeviceSecurityPolicy.
// Nothing in the project reads the encryption settings back, so its calls change nothing here.
package com.samsung.android.knox.security;

public class DeviceSecurityPolicy {

    public void setExternalStorageEncryption(boolean enable) {
    }

    public void setInternalStorageEncryption(boolean enable) {
    }
}
