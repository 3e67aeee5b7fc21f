/*
 * Holds one danger-zone Wi-Fi point with its network identity, text coordinates and threat
 * counters. Each recordThreat call adds to the counters, classifying the threat by the severity
 * the threat response manager gives its type. Once the point counts as dangerous, recordThreat
 * also tracks the latest attack time. isDangerous combines those counters with a flag that can
 * force the point dangerous.
 */
package com.prinevia.dangerzone;

import com.prinevia.zdetection.api.v1.dangerzone.DangerZonePoint;
import com.prinevia.zdetection.api.v1.enums.ThreatSeverity;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.utils.ZLog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DangerZoneWifiPoint implements DangerZonePoint {
    private String ssid;
    private String bssid;
    private String capabilities;

    private String id;
    /**
     * Coordinates are kept as text and parsed on each getLat or getLng call; non-numeric text
     * makes those throw NumberFormatException.
     */
    private String latitude;
    private String longitude;

    /**
     * totalCount includes every recorded threat; only elevated and critical counts affect
     * isDangerous.
     */
    private int totalCount = 0;
    private int elevatedCount = 0;
    private int criticalCount = 0;

    /**
     * Latest parsed attack time; stays null until a dangerous point records a parseable time.
     */
    private Date lastAttackDate = null;

    private boolean open;
    private boolean forcedDangerous = false;

    DangerZoneWifiPoint(String ssid, String bssid, String capabilities, String id, String latitude, String longitude, boolean open) {
        this.ssid = ssid;
        this.bssid = bssid;
        this.capabilities = capabilities;
        this.id = id;
        this.latitude = latitude;
        this.longitude = longitude;
        this.open = open;
    }

    static void log(String message) {
        ZLog.i("DangerZoneWifiPoint: " + message);
    }

    private boolean isCritical(int threatType) {
        return ZDetectionInternal.getThreatResponseManager().getThreatSeverity(threatType) == ThreatSeverity.CRITICAL;
    }

    /**
     * IMPORTANT severity counts as elevated.
     */
    private boolean isElevated(int threatType) {
        return ZDetectionInternal.getThreatResponseManager().getThreatSeverity(threatType) == ThreatSeverity.IMPORTANT;
    }

    /**
     * Adds count to the counters: two calls with 3 and 2 give totalCount 5. Each call goes to at
     * most one of elevated or critical.
     */
    void recordThreat(int count, String time, String event, int threatType) {
        // The pattern has no zone, so parsing uses the default time zone; text not starting in
        // this shape fails, is logged and leaves the date unchanged.
        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        totalCount += count;

        if (isElevated(threatType)) {
            elevatedCount += count;
        } else if (isCritical(threatType)) {
            criticalCount += count;
        }

        // This check already includes this call's counts, so the first elevated report records its
        // own date; a low-severity report on a point that is neither forced nor dangerous leaves
        // lastAttackDate null.
        if (isDangerous()) {
            try {
                Date date = sdf.parse(time);
                if (lastAttackDate == null || date.after(lastAttackDate)) {
                    lastAttackDate = date;
                }
            } catch (Exception ex) {
                log("\tException: " + ex);
            }
        }
    }

    /**
     * Makes isDangerous true whatever the counts, without touching lastAttackDate.
     */
    void setForcedDangerous(boolean forcedDangerous) {
        this.forcedDangerous = forcedDangerous;
    }

    @Override
    public String getBssid() {
        return bssid;
    }

    @Override
    public String getCapabilities() {
        return capabilities;
    }

    @Override
    public int getCriticalCount() {
        return criticalCount;
    }

    @Override
    public int getElevatedCount() {
        return elevatedCount;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public Date getLastAttackDate() {
        return lastAttackDate;
    }

    @Override
    public double getLat() {
        return Double.valueOf(latitude);
    }

    @Override
    public double getLng() {
        return Double.valueOf(longitude);
    }

    @Override
    public String getSsid() {
        return ssid;
    }

    @Override
    public boolean isDangerous() {
        // A point with only low-severity threats, such as total 4, elevated 0 and critical 0, is
        // not dangerous unless forced.
        return forcedDangerous || elevatedCount > 0 || criticalCount > 0;
    }

    @Override
    public boolean isOpen() {
        return open;
    }

    @Override
    public String toString() {
        return "DangerZoneWifiPoint: [" + ssid + "," + bssid + "," + capabilities + "," + id + ",elevated=" + elevatedCount + ",critical=" + criticalCount + "]";
    }
}
