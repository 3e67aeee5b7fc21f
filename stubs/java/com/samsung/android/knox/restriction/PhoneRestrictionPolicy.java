// Stand-in for the Samsung Knox SDK class com.samsung.android.knox.restriction.PhoneRestrictionPolicy.
// Nothing in the project reads a restriction back, so its calls change nothing here.
package com.samsung.android.knox.restriction;

public class PhoneRestrictionPolicy {

    public void setEmergencyCallOnly(boolean enable) {
    }

    public void allowIncomingSms(boolean allow) {
    }

    public void allowIncomingMms(boolean allow) {
    }

    public void allowOutgoingSms(boolean allow) {
    }

    public void allowOutgoingMms(boolean allow) {
    }
}
