package com.prinevia.zdetection.api.v1.enums;

/**
 * The broad group a threat belongs to: the network, the device itself, or an application.
 */
public enum ThreatCategory {
    /**
     * UNKNOWN is for types in none of the other three groups.
     */
    NETWORK,
    DEVICE,
    APPLICATION,
    UNKNOWN
}
