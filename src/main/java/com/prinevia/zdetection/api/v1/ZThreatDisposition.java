package com.prinevia.zdetection.api.v1;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.threats.HostThreatClassifier;
import com.prinevia.zdetection.threats.MalwareThreatClassifier;
import com.prinevia.zdetection.threats.NetworkThreatClassifier;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The Threat Disposition API allows clients to get a list of active threats found on
 * the device. It also provides direct access to malware threats that have been downloaded
 * or are still installed on the device.
 */
public class ZThreatDisposition {
    private final Context context;

    private final MalwareThreatClassifier malwareThreatClassifier;

    private final HostThreatClassifier hostThreatClassifier;
    private final NetworkThreatClassifier networkThreatClassifier;

    /**
     * The threat response manager is initialized before the classifiers are built from the same
     * context.
     */
    public ZThreatDisposition(final Context context) {
        this.context = context;

        ZDetectionInternal.initThreatResponseManager(context);

        malwareThreatClassifier = new MalwareThreatClassifier(context);
        hostThreatClassifier = new HostThreatClassifier(context);
        networkThreatClassifier = new NetworkThreatClassifier(context);
    }

    /**
     * Calculates the classification of every classifier.
     */
    public void calculateAll() {
        // Results are only as fresh as the last calculate. The getters below read the stored
        // classification without recalculating.
        malwareThreatClassifier.calculate();
        hostThreatClassifier.calculate();
        networkThreatClassifier.calculate();
    }

    /**
     * Gets the active threats.
     *
     * @return the list of active malware, host and network threats
     */
    public List<Threat> getActiveThreats() {
        // A new list is built on each call, so changing it does not affect the classifiers. A
        // threat reported by more than one classifier appears more than once.
        List<Threat> activeThreats = new ArrayList<>();
        activeThreats.addAll(malwareThreatClassifier.getClassification().getActiveThreats());
        activeThreats.addAll(hostThreatClassifier.getClassification().getActiveThreats());
        // The network classification exposes its list through getActivateThreats, not
        // getActiveThreats.
        activeThreats.addAll(networkThreatClassifier.getClassification().getActivateThreats());
        return activeThreats;
    }

    /**
     * Gets any malware that have been downloaded.
     *
     * @return the list of malware that have been downloaded
     */
    public List<File> getDownloadedMalware() {
        return malwareThreatClassifier.getClassification().getDownloadedMalware();
    }

    /**
     * Gets any malware that have been installed.
     *
     * @return the list of malware that have been installed
     */
    public List<String> getInstalledMalware() {
        return malwareThreatClassifier.getClassification().getInstalledMalware();
    }

    /**
     * Gets the timestamp of when the last time a scan completed.
     *
     * @return the last malware scan timestamp
     */
    public long getLastScanTimestamp() {
        // Reads a value stored elsewhere. It returns 0 when no scan has ever been recorded.
        SharedPreferences preferences = context.getSharedPreferences("zcore_stats", Context.MODE_PRIVATE);
        return preferences.getLong("STAT_MALWARE_DATE", 0);
    }

    /**
     * Checks if the device has any malware threat types that are critical.
     *
     * @return true if a critical threat has been detected, false otherwise
     */
    public boolean hasMalwareThreat() {
        return malwareThreatClassifier.getClassification().hasActiveCriticalThreat();
    }

    /**
     * Checks if the device is vulnerable to blueborne.
     *
     * @return true is the threat is active, false otherwise
     */
    public boolean isBlueBorneVulnerable() {
        return hostThreatClassifier.getClassification().isBlueBorneVulnerable();
    }

    /**
     * Checks if the device is compromised.
     *
     * @return true if a compromised threat is active, false otherwise
     */
    public boolean isCompromised() {
        return hostThreatClassifier.getClassification().isCompromised();
    }

    /**
     * Checks if the device OS is vulnerable.
     *
     * @return true if an OS vulnerable threat is active, false otherwise
     */
    public boolean isOsVulnerable() {
        return hostThreatClassifier.getClassification().isOSVulnerable();
    }

    /**
     * Checks if the device is rooted or jailbroken.
     *
     * @return true if a rooted or jailbroken threat is active, false otherwise
     */
    public boolean isRooted() {
        return hostThreatClassifier.getClassification().isRooted();
    }

    /**
     * Checks if the device is vulnerable to stagefright.
     *
     * @return true is the threat is active, false otherwise
     */
    public boolean isStageFrightVulnerable() {
        return hostThreatClassifier.getClassification().isStageFrightVulnerable();
    }

    /**
     * Returns whether or not the threat with the supplied UUID is still active.
     *
     * @param uuid the UUID of the threat
     * @return true if the threat is still active
     */
    public boolean isThreatActive(String uuid) {
        // Null or empty ids return false before any classifier is searched.
        if (TextUtils.isEmpty(uuid)) {
            return false;
        }
        // The search stops at the first match in malware, then host, then network threats.
        for (Threat threat : malwareThreatClassifier.getClassification().getActiveThreats()) {
            if (TextUtils.equals(threat.getThreatUUID(), uuid)) {
                return true;
            }
        }
        for (Threat threat : hostThreatClassifier.getClassification().getActiveThreats()) {
            if (TextUtils.equals(threat.getThreatUUID(), uuid)) {
                return true;
            }
        }
        for (Threat threat : networkThreatClassifier.getClassification().getActivateThreats()) {
            if (TextUtils.equals(threat.getThreatUUID(), uuid)) {
                return true;
            }
        }
        return false;
    }
}
