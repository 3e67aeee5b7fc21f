// Stand-in for the Samsung Knox SDK class com.samsung.android.knox.restriction.RestrictionPolicy.
// Nothing in the project reads a restriction back, so its calls change nothing here.
package com.samsung.android.knox.restriction;

public class RestrictionPolicy {

    public void allowVpn(boolean allow) {
    }

    public void allowBluetooth(boolean allow) {
    }

    public void setCellularData(boolean allow) {
    }
}
