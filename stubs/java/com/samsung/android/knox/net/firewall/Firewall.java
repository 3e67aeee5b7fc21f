// Stand-in for the Samsung Knox SDK class com.samsung.android.knox.net.firewall.Firewall. Nothing in
// the project reads the firewall back, so its calls change nothing here.
package com.samsung.android.knox.net.firewall;

public class Firewall {
    /**
     * Only IPV4 here, unlike Knox, which also has IPV6 and IPV4_IPV6.
     */
    public enum AddressType { IPV4 }

    public void addRules(FirewallRule[] newRules) {
    }

    public void removeRules(FirewallRule[] oldRules) {
    }

    public void enableFirewall(boolean enable) {
    }
}
