package com.prinevia.zdetection.api.v1.enums;

/**
 * Where a malware scan checks the apps: on the device, on the server, or both.
 */
public enum ScanType {
    /**
     * Each scan uses one of these three places.
     */
    LOCAL,
    SERVER,
    LOCAL_AND_SERVER
}
