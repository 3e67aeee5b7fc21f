package com.prinevia.zdetection.api.v1.enums;

/**
 * Whether the detection engine is running.
 */
public enum ZEngineState {
    /**
     * Reordering these values changes their ordinals.
     */
    NOT_DETECTING,
    DETECTING
}
