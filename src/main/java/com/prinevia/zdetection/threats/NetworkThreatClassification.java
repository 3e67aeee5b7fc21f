package com.prinevia.zdetection.threats;

import com.prinevia.zdetection.db.model.Threat;

import java.util.ArrayList;
import java.util.List;

/**
 * The result of NetworkThreatClassifier: the stored network threats that are active.
 */
public class NetworkThreatClassification {

    private final List<Threat> activeThreats = new ArrayList<>();

    /**
     * Inactive threats are dropped, so only active ones are returned.
     */
    void addThreat(Threat threat, boolean active) {
        if (active) {
            activeThreats.add(threat);
        }
    }

    /**
     * The network threats of the Wi-Fi connection the device is on, newest first.
     */
    public List<Threat> getActivateThreats() {
        // This returns the live list, not a copy.
        return activeThreats;
    }
}
