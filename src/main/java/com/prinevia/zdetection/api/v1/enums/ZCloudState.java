package com.prinevia.zdetection.api.v1.enums;

/**
 * The state of the connection to the detection cloud: RUNNING means logged in.
 */
public enum ZCloudState {
    /**
     * AUTHENTICATING lies between stopped and logged in.
     */
    NOT_RUNNING,
    AUTHENTICATING,
    RUNNING
}
