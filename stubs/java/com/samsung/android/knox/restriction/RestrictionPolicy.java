// Stand-in for the Samsung Knox SDK class com.samsung.android.knox.restriction.RestrictionPolicy.
package com.samsung.android.knox.restriction;

public class RestrictionPolicy {
    private volatile boolean vpn = true;
    private volatile boolean bluetooth = true;
    private volatile boolean cellularData = true;

    public void allowVpn(boolean allow) {
        vpn = allow;
    }

    public boolean isVpnAllowed() {
        return vpn;
    }

    public void allowBluetooth(boolean allow) {
        bluetooth = allow;
    }

    public boolean isBluetoothAllowed() {
        return bluetooth;
    }

    public void setCellularData(boolean allow) {
        cellularData = allow;
    }

    public boolean isCellularDataAllowed() {
        return cellularData;
    }
}
