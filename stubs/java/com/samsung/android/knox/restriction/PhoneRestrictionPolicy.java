// Stand-in for the Samsung Knox SDK class com.samsung.android.knox.restriction.PhoneRestrictionPolicy.
package com.samsung.android.knox.restriction;

public class PhoneRestrictionPolicy {
    private volatile boolean emergencyCallOnly;
    private volatile boolean incomingSms = true;
    private volatile boolean incomingMms = true;
    private volatile boolean outgoingSms = true;
    private volatile boolean outgoingMms = true;

    public void setEmergencyCallOnly(boolean enable) {
        emergencyCallOnly = enable;
    }

    public boolean isEmergencyCallOnly() {
        return emergencyCallOnly;
    }

    public void allowIncomingSms(boolean allow) {
        incomingSms = allow;
    }

    public boolean isIncomingSmsAllowed() {
        return incomingSms;
    }

    public void allowIncomingMms(boolean allow) {
        incomingMms = allow;
    }

    public boolean isIncomingMmsAllowed() {
        return incomingMms;
    }

    public void allowOutgoingSms(boolean allow) {
        outgoingSms = allow;
    }

    public boolean isOutgoingSmsAllowed() {
        return outgoingSms;
    }

    public void allowOutgoingMms(boolean allow) {
        outgoingMms = allow;
    }

    public boolean isOutgoingMmsAllowed() {
        return outgoingMms;
    }
}
