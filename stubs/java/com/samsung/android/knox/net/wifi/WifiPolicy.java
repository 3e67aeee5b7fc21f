// Stand-in for the Samsung Knox SDK class com.samsung.android.knox.net.wifi.WifiPolicy.
package com.samsung.android.knox.net.wifi;

import java.util.HashSet;
import java.util.Set;

public class WifiPolicy {
    private final Set<String> blockedNetworks = new HashSet<>();
    private int minimumRequiredSecurity;

    public synchronized void setMinimumRequiredSecurity(int level) {
        minimumRequiredSecurity = level;
    }

    public synchronized int getMinimumRequiredSecurity() {
        return minimumRequiredSecurity;
    }

    public synchronized void addBlockedNetwork(String ssid) {
        blockedNetworks.add(ssid);
    }

    public synchronized void removeBlockedNetwork(String ssid) {
        blockedNetworks.remove(ssid);
    }

    public synchronized Set<String> getBlockedNetworks() {
        return new HashSet<>(blockedNetworks);
    }
}
