/*
 * Gives each feature one bit, from 1 to 128, as a BigInteger mask that
 * ConfigController.isFeatureEnabled ANDs with the hex entitlements value.
 */
package com.prinevia.config;

import java.math.BigInteger;

public enum EntitlementFeature {
    DETECTION_ONLY_AFTER_LOGIN(1),
    DONT_SEND_ZBLB_QUERY(2),
    DEFAULT_TRM_CONSUMER(4),
    CONSUMER_EVENT(8),
    DONT_SEND_THREAT(16),
    DEFAULT_TRM_PRIVCY(32),
    DONT_COGITO(64),
    RUN_APP_SCAN_LOCAL_ONLY(128);

    private final BigInteger mask;

    EntitlementFeature(int value){
        mask = BigInteger.valueOf(value);
    }

    public BigInteger getMask() {
        return  mask;
    }
}
