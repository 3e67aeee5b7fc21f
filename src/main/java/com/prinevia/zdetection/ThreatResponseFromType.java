/*
 * Entry variant built from an integer type that swaps in a different default severity table.
 * Against the base table, TCP_SCAN, UDP_SCAN and UDP_SCAN6 become LOW, while GATEWAY_CHANGE,
 * PROXY_CHANGE, DNS_CHANGE, NETWORK_HANDOFF, FILES_SYSTEM_CHANGED and ROGUE_ACCESS_POINT become
 * HIDDEN; every other listed type keeps its level. The table is applied by the superclass
 * constructor and by setSeverity(null). No JSON constructor is declared here, so instances are
 * only created from a type number.
 */
package com.prinevia.zdetection;

import com.prinevia.zdetection.api.v1.enums.ThreatSeverity;
import com.prinevia.zdetection.utils.ZLog;
import com.prinevia.zips.zcloud.ZipsZcloud;

public class ThreatResponseFromType extends ThreatResponseEntry {
    /**
     * Static, so it is already initialized when getDefaultSeverity runs from the superclass
     * constructor.
     */
    private final static String logTag = "a";

    /**
     * Severity is resolved in the superclass constructor through the overridden
     * getDefaultSeverity, so this subclass only changes which default table is used. Entries read
     * from JSON still keep any stored severity.
     */
    ThreatResponseFromType(Integer threatType) {
        super(threatType);
    }

    /**
     * A separate method from the base's private log, so messages from this class carry only the
     * tag and not the threat type.
     */
    private static void log(String text) {
        ZLog.i(logTag + ": " + text);
    }

    /**
     * Runs inside the superclass constructor before any code of this class's constructor, which
     * works because it reads only threatType, already set by the base, and the static logTag.
     * Example: ROGUE_ACCESS_POINT returns HIDDEN here but CRITICAL in the base, so isHidden
     * becomes true for it.
     */
    @Override
    protected ThreatSeverity getDefaultSeverity() {
        log("getDefaultSeverity()");

        if ((threatType == ZipsZcloud.threat_type.UNSECURED_WIFI_NETWORK)
                || (threatType == ZipsZcloud.threat_type.CAPTIVE_PORTAL)
                || (threatType == ZipsZcloud.threat_type.DANGERZONE_NEARBY)
                || (threatType == ZipsZcloud.threat_type.ANDROID_COMPATIBILITY_TESTING)
                || (threatType == ZipsZcloud.threat_type.SIDELOADED_APP)
                || (threatType == ZipsZcloud.threat_type.TCP_SCAN)
                || (threatType == ZipsZcloud.threat_type.IP_SCAN)
                || (threatType == ZipsZcloud.threat_type.IP_SCAN6)
                || (threatType == ZipsZcloud.threat_type.UDP_SCAN)
                || (threatType == ZipsZcloud.threat_type.UDP_SCAN6)
                || (threatType == ZipsZcloud.threat_type.ARP_SCAN)
                || (threatType == ZipsZcloud.threat_type.MALICIOUS_WEBSITE)) {
            log("\tLOW");
            return ThreatSeverity.LOW;
        } else if ((threatType == ZipsZcloud.threat_type.TCP_SCAN6)
                || (threatType == ZipsZcloud.threat_type.EMAIL_SUSPECTED)
                || (threatType == ZipsZcloud.threat_type.FILE_SUSPECTED)
                || (threatType == ZipsZcloud.threat_type.ABNORMAL_PROCESS_ACTIVITY)
                || (threatType == ZipsZcloud.threat_type.UNKNOWN_SOURCES_ON)
                || (threatType == ZipsZcloud.threat_type.SMS_CONFIG_CHANGED)
                || (threatType == ZipsZcloud.threat_type.STAGEFRIGHT_ANOMALY)
                || (threatType == ZipsZcloud.threat_type.USB_DEBUGGING_ON)
                || (threatType == ZipsZcloud.threat_type.GOOGLE_PLAY_PROTECT_DISABLED)
                || (threatType == ZipsZcloud.threat_type.DEVELOPER_OPTIONS_ON)
                || (threatType == ZipsZcloud.threat_type.PASSCODE_NOT_ENABLED)
                || (threatType == ZipsZcloud.threat_type.ENCRYPTION_NOT_ENABLED)
                || (threatType == ZipsZcloud.threat_type.ANDROID_NOT_UPDATED)
                || (threatType == ZipsZcloud.threat_type.VULNERABLE_NON_UPGRADEABLE_ANDROID_VERSION)
                || (threatType == ZipsZcloud.threat_type.ZIPS_NOT_RUNNING_ON_CONTAINER)
                || (threatType == ZipsZcloud.threat_type.DANGERZONE_CONNECTED)
                || (threatType == ZipsZcloud.threat_type.ANDROID_BASIC_INTEGRITY)) {
            log("\tIMPORTANT");
            return ThreatSeverity.IMPORTANT;
        } else if ((threatType == ZipsZcloud.threat_type.ARP_MITM)
                || (threatType == ZipsZcloud.threat_type.ICMP_REDIR_MITM)
                || (threatType == ZipsZcloud.threat_type.MALICIOUS_WEBSITE_OPENED)
                || (threatType == ZipsZcloud.threat_type.ACCESSED_BLOCKED_DOMAIN)
                || (threatType == ZipsZcloud.threat_type.RUNNING_AS_ROOT)
                || (threatType == ZipsZcloud.threat_type.APK_SUSPECTED)
                || (threatType == ZipsZcloud.threat_type.SSL_STRIP)
                || (threatType == ZipsZcloud.threat_type.SUSPICIOUS_CELLULAR_TOWER_CHANGE)
                || (threatType == ZipsZcloud.threat_type.ROGUE_CELLULAR_TOWER_MITM)
                || (threatType == ZipsZcloud.threat_type.APPLICATION_CLOSED_BY_USER)
                || (threatType == ZipsZcloud.threat_type.TRAFFIC_TAMPERING)
                || (threatType == ZipsZcloud.threat_type.SYSTEM_TAMPERING)
                || (threatType == ZipsZcloud.threat_type.SSL_MITM)
                || (threatType == ZipsZcloud.threat_type.STAGEFRIGHT_EXPLOIT)
                || (threatType == ZipsZcloud.threat_type.DEVICE_ROOTED)
                || (threatType == ZipsZcloud.threat_type.STAGEFRIGHT_VULNERABLE)
                || (threatType == ZipsZcloud.threat_type.TEST_THREAT_DEVICE_COMPROMISED)
                || (threatType == ZipsZcloud.threat_type.TEST_THREAT_MALICIOUS_APP)
                || (threatType == ZipsZcloud.threat_type.TEST_THREAT_ROGUE_NETWORK)
                || (threatType == ZipsZcloud.threat_type.TEST_THREAT_ROGUE_SSL)) {
            log("\tCRITICAL");
            return ThreatSeverity.CRITICAL;
        } else if ((threatType == ZipsZcloud.threat_type.SELINUX_DISABLED)
                || (threatType == ZipsZcloud.threat_type.GATEWAY_CHANGE)
                || (threatType == ZipsZcloud.threat_type.PROXY_CHANGE)
                || (threatType == ZipsZcloud.threat_type.DNS_CHANGE)
                || (threatType == ZipsZcloud.threat_type.FILES_SYSTEM_CHANGED)
                || (threatType == ZipsZcloud.threat_type.NETWORK_HANDOFF)
                || (threatType == ZipsZcloud.threat_type.ROGUE_ACCESS_POINT)
                || (threatType == ZipsZcloud.threat_type.SUSPICIOUS_ROOT_PROCESS)
                || (threatType == ZipsZcloud.threat_type.SUSPICIOUS_NETWORK_CONNECTION)
                || (threatType == ZipsZcloud.threat_type.FINGERPRINT_MISMATCH)
                || (threatType == ZipsZcloud.threat_type.BLUEBORNE_VULNERABLE)
                || (threatType == ZipsZcloud.threat_type.SYN_SCAN)
                || (threatType == ZipsZcloud.threat_type.ACCESS_POINT_CHANGE)
                || (threatType == ZipsZcloud.threat_type.COGITO_APK_DETECTION)
                || (threatType == ZipsZcloud.threat_type.SUSPICIOUS_PROFILE)
                || (threatType == ZipsZcloud.threat_type.UNTRUSTED_PROFILE)
                || (threatType == ZipsZcloud.threat_type.SUSPICIOUS_SMS)
                || (threatType == ZipsZcloud.threat_type.BENEVOLENT_PENTESTING_APP)
                || (threatType == ZipsZcloud.threat_type.VULNERABILITY_MITIGATION)
                || (threatType == ZipsZcloud.threat_type.DAEMON_ANOMALY)
                || (threatType == ZipsZcloud.threat_type.ROGUE_ACCESS_POINT_NEARBY)
                || (threatType == ZipsZcloud.threat_type.INTERNAL_NETWORK_ACCESS)
                || (threatType == ZipsZcloud.threat_type.KERNEL_ANOMALY)) {
            log("\tHIDDEN");
            return ThreatSeverity.HIDDEN;
        }
        // Same HIDDEN result as the fourth list, so any type absent from all lists is hidden by
        // default.
        log("\tNo explicit default Severity set. Using HIDDEN.");
        return ThreatSeverity.HIDDEN;
    }
}
