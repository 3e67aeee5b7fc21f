package com.prinevia.zdetection.api.v1.enums;

/**
 * A threat's severity, declared from the least to the most severe: filters compare ordinals.
 */
public enum ThreatSeverity {
    /**
     * Inserting a level shifts the ordinals that filters compare.
     */
    HIDDEN,
    LOW,
    IMPORTANT,
    CRITICAL
}
