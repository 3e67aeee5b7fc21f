package com.prinevia.zdetection.api.v1;

import com.prinevia.zdetection.api.v1.enums.ThreatCategory;
import com.prinevia.zdetection.api.v1.enums.ThreatSeverity;

/**
 * A detected threat as handed to a {@link ThreatCallback}: what it is, when it happened, how
 * severe it is and the texts to show for it.
 */
public interface Threat {

    /**
     * The alert text configured for this threat type, with the threat's values filled in.
     */
    CharSequence getAlertText();

    /**
     * The time of the attack, in milliseconds since the epoch.
     */
    long getAttackTime();

    /**
     * The label of the alert's action button.
     */
    String getButtonText();

    String getHumanThreatName();

    CharSequence getHumanThreatSummary();

    /**
     * The localized name of the threat's family, for example network or host.
     */
    String getHumanThreatType();

    String getMalwareName();

    String getMoreInfoURL();

    String getSSID();

    /**
     * The name of {@link #getThreatSeverity()}.
     */
    String getSeverity();

    ThreatCategory getThreatCategory();

    /**
     * The threat's row id in the threats table.
     */
    Long getThreatId();

    /**
     * The threat type's wire number, see {@link ThreatType#getValue()}.
     */
    int getThreatInternalID();

    ThreatSeverity getThreatSeverity();

    ThreatType getThreatType();

    String getThreatUUID();

    boolean isAlertVisible();

    /**
     * The format with the threat's variables, such as [ssid], replaced by their values.
     */
    String toString(String format);
}
