package com.prinevia.zdetection.common;

import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.api.v1.enums.ThreatCategory;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.json.ZdsJsonConverter;
import com.prinevia.zips.internal.ZipsInternal;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

/**
 * Threat internal ids (threat_type numbers): the id sets of each threat category, and the threat
 * row made from the engine's attack report.
 */
public class ThreatInternalIds {

    /**
     * Each call returns a new set, which the caller may change.
     */
    public static Set<Integer> getNetworkThreatIds() {
        return idsOf(ThreatCategory.NETWORK);
    }

    public static Set<Integer> getAppThreatIds() {
        return idsOf(ThreatCategory.APPLICATION);
    }

    public static Set<Integer> getDeviceThreatIds() {
        return idsOf(ThreatCategory.DEVICE);
    }

    /**
     * The ids whose threats Threat.getThreatCategory() puts in the category, so the provider's
     * threats/network, /apps and /device lists hold the same threats as the categories.
     */
    private static Set<Integer> idsOf(ThreatCategory category) {
        // One Threat is reused with only its id changed, so the category depends on the id alone.
        // Types whose category is UNKNOWN are in none of the three sets.
        Set<Integer> ids = new HashSet<>();
        Threat threat = new Threat();
        for (ThreatType type : ThreatType.values()) {
            threat.threatInternalId = type.getValue();
            if (threat.getThreatCategory() == category) {
                ids.add(type.getValue());
            }
        }
        return ids;
    }

    /**
     * The threat row for an attack report. Every attack-information field that is set goes into
     * the forensic JSON under its PascalCase name (see ZdsJsonConverter), along with the uuid
     * ("ThreatUuid") and the threat type's name ("Threat").
     */
    public static Threat toThreat(ZipsInternal.zEventReportAttack attack) {
        Threat threat = new Threat();
        threat.threatUUID = attack.getThreatUuid();
        threat.threatTime = attack.getAttackTime();
        // The proto number goes in the field that idsOf fills from ThreatType.getValue, so the two
        // numberings must agree.
        threat.threatInternalId = attack.getThreatType().getNumber();

        JSONObject forensics = ZdsJsonConverter.convert(attack.getAttackInformation());
        try {
            // Put after the conversion, so these two overwrite any converted field of the same
            // name.
            forensics.put("ThreatUuid", threat.threatUUID);
            forensics.put("Threat", attack.getThreatType().name());
        } catch (JSONException e) {
            // put only refuses a null key or a non-finite number.
            throw new IllegalStateException(e);
        }
        threat.threatForensicJSON = forensics.toString();
        return threat;
    }
}
