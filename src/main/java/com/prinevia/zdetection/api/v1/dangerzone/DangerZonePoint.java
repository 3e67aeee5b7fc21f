package com.prinevia.zdetection.api.v1.dangerzone;

import java.util.Date;

/**
 * An access point known to the Danger-Zone server, with its place and the attacks seen on it.
 */
public interface DangerZonePoint {

    String getBssid();

    String getSsid();

    String getCapabilities();

    String getId();

    /**
     * The number of critical-severity attacks recorded.
     */
    int getCriticalCount();

    /**
     * The number of important-severity attacks recorded.
     */
    int getElevatedCount();

    /**
     * The time of the latest attack, or null.
     */
    Date getLastAttackDate();

    /**
     * Together with getLng, the point's place on the map.
     */
    double getLat();

    double getLng();

    /**
     * A separate flag from the counts above.
     */
    boolean isDangerous();

    boolean isOpen();
}
