/*
 * Carries the outcome of one decoy scan: either a matched network's BSSID, SSID and frequency, or
 * an error code with an optional exception, and it is built only through the two static factories.
 */
package com.prinevia.zdetection.karma;

import android.text.TextUtils;

class DetectionResult {
    enum ErrorCode {
        WIFI_DISABLED,
        CANT_CREATE_DECOY_NETWORK,
        EXCEPTION,
        EMPTY_SCAN_LIST,
        NONE
    }

    public String bssid = "";
    public String ssid = "";
    protected int frequency = -1;

    private DetectionResult(final String bssid, final String ssid, final int frequency, final ErrorCode error, final Exception exception) {
        this.bssid = bssid;
        this.ssid = ssid;
        this.frequency = frequency;
        this.errorCode = error;
        this.exception = exception;
    }

    /**
     * Field initializers run before any constructor body, so the values passed to the constructor
     * always replace these defaults.
     */
    public ErrorCode errorCode = ErrorCode.NONE;
    public Exception exception = null;

    public static DetectionResult ofError(final ErrorCode error, final Exception exception) {
        return new DetectionResult("", "", -1, error, exception);
    }

    public static DetectionResult ofNetwork(final String bssid, final String ssid, final int frequency) {
        return new DetectionResult(bssid, ssid, frequency, ErrorCode.NONE, null);
    }

    /**
     * Returns false for the empty BSSID that ofError sets. A non-error result with no BSSID, such
     * as ofError(NONE, null), therefore means a completed scan with no match.
     */
    boolean hasBssid() {
        return !TextUtils.isEmpty(bssid);
    }

    public boolean isError() {
       return errorCode != ErrorCode.NONE;
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        // Error text leaves out the network fields, which ofError fills with empty strings and -1.
        if (isError()) {
            builder.append("ERROR ");
            builder.append(errorCode.toString());
            if(exception != null) {
                builder.append(" : ");
                builder.append(exception.toString());
            }
        } else {
            builder.append(" isKarmaAttackRunning=");
            builder.append(hasBssid());
            builder.append(" Network:");
            builder.append(" SSID=");
            builder.append(ssid);
            builder.append(" BSSID=");
            builder.append(bssid);
            builder.append(" Frequency=");
            builder.append(frequency);
        }
        return builder.toString();
    }
}
