// Stand-in for the Samsung Knox SDK class com.samsung.android.knox.net.wifi.WifiPolicy. Nothing in
// the project reads a Wi-Fi policy back, so its calls change nothing here.
package com.samsung.android.knox.net.wifi;

public class WifiPolicy {

    public void setMinimumRequiredSecurity(int level) {
    }

    public void addBlockedNetwork(String ssid) {
    }

    public void removeBlockedNetwork(String ssid) {
    }
}
