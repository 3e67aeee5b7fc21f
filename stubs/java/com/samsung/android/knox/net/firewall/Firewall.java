// Stand-in for the Samsung Knox SDK class com.samsung.android.knox.net.firewall.Firewall.
package com.samsung.android.knox.net.firewall;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Firewall {
    public enum AddressType { IPV4 }

    private final List<FirewallRule> rules = new ArrayList<>();
    private boolean enabled;

    public synchronized void addRules(FirewallRule[] newRules) {
        rules.addAll(Arrays.asList(newRules));
    }

    public synchronized void removeRules(FirewallRule[] oldRules) {
        rules.removeAll(Arrays.asList(oldRules));
    }

    public synchronized List<FirewallRule> getRules() {
        return new ArrayList<>(rules);
    }

    public synchronized void enableFirewall(boolean enable) {
        enabled = enable;
    }

    public synchronized boolean isFirewallEnabled() {
        return enabled;
    }
}
