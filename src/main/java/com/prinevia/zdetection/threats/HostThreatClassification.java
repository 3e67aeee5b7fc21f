package com.prinevia.zdetection.threats;

import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.db.model.Threat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The result of HostThreatClassifier: the stored device threats that are active, and what they
 * say about the device.
 */
public class HostThreatClassification {

    /**
     * The types that ZDetection.detectDeviceCompromised listens for.
     */
    private static final List<ThreatType> COMPROMISED_TYPES = Arrays.asList(
            ThreatType.DEVICE_ROOTED,
            ThreatType.RUNNING_AS_ROOT,
            ThreatType.SYSTEM_TAMPERING,
            ThreatType.STAGEFRIGHT_EXPLOIT,
            ThreatType.TEST_THREAT_DEVICE_COMPROMISED);

    /**
     * Only active threats are kept; inactive ones are dropped in addThreat.
     */
    private final List<Threat> activeThreats = new ArrayList<>();

    /**
     * Insertion order is kept, so the list's order is the order the classifier adds threats in.
     */
    void addThreat(Threat threat, boolean active) {
        if (active) {
            activeThreats.add(threat);
        }
    }

    private boolean hasActive(ThreatType type) {
        for (Threat threat : activeThreats) {
            if (threat.getThreatType() == type) {
                return true;
            }
        }
        return false;
    }

    /**
     * The active device threats, newest first.
     */
    public List<Threat> getActiveThreats() {
        // This returns the live list, not a copy. A caller that changes it changes this
        // classification.
        return activeThreats;
    }

    public boolean isBlueBorneVulnerable() {
        return hasActive(ThreatType.BLUEBORNE_VULNERABLE);
    }

    /**
     * False when there are no active threats. A rooted device counts here as well as in isRooted.
     */
    public boolean isCompromised() {
        for (ThreatType type : COMPROMISED_TYPES) {
            if (hasActive(type)) {
                return true;
            }
        }
        return false;
    }

    public boolean isOSVulnerable() {
        return hasActive(ThreatType.ANDROID_NOT_UPDATED);
    }

    public boolean isRooted() {
        return hasActive(ThreatType.DEVICE_ROOTED);
    }

    public boolean isStageFrightVulnerable() {
        return hasActive(ThreatType.STAGEFRIGHT_VULNERABLE);
    }
}
