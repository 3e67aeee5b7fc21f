/*
 * Turns numeric threat-type codes into display text using two lookup tables held by one shared
 * enum instance. One table maps each code to a category label resource (host, network,
 * configuration, or a network-threat label), and the other maps it to a specific threat name
 * resource. getThreatName and getThreatTypeName look the code up in their own table and resolve
 * the resource id through the application context from ZDetectionInternal. When the code is not in
 * the table they fall back to an unknown label, and when no context is available they return the
 * code's decimal digits. Every lookup is logged through ZLog, including successful ones.
 */
package com.prinevia.zdetection.threat;

import android.util.SparseIntArray;

import com.prinevia.zdetection.R;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.utils.ZLog;
import com.prinevia.zips.zcloud.ZipsZcloud;

/**
 * An enum with a single constant gives one shared instance, created when the class is initialized.
 * Both tables are therefore filled once and reused by every caller through INSTANCE.
 */
public enum HumanReadableThreatMapper {
    INSTANCE;

    /**
     * Keys are the protobuf getNumber() values of ZipsZcloud.threat_type, not enum ordinals, so
     * callers must pass the wire number. Values are string resource ids for the category label.
     * The double-brace form creates an anonymous SparseIntArray subclass whose instance
     * initializer runs these put calls once, when INSTANCE is built. For a code that is not
     * listed, get returns 0, and the getters treat 0 as not found.
     */
    private SparseIntArray threatTypeNames = new SparseIntArray() {
        {
            put(ZipsZcloud.threat_type.ABNORMAL_PROCESS_ACTIVITY.getNumber(), R.string.threat_type_host);
            put(ZipsZcloud.threat_type.ACCESS_POINT_CHANGE.getNumber(), R.string.threat_type_network);
            put(ZipsZcloud.threat_type.ACCESSED_BLOCKED_DOMAIN.getNumber(), R.string.threat_type_host);
            put(ZipsZcloud.threat_type.APK_SUSPECTED.getNumber(), R.string.threat_type_host);
            put(ZipsZcloud.threat_type.COGITO_APK_DETECTION.getNumber(), R.string.threat_type_host);
            put(ZipsZcloud.threat_type.ARP_MITM.getNumber(), R.string.threat_type_network);
            put(ZipsZcloud.threat_type.ARP_SCAN.getNumber(), R.string.threat_type_network);
            // Category follows this table, not the threat's subject. DNS, gateway and proxy
            // changes are labelled configuration even though they concern networking, so moving an
            // entry changes the category text shown for that code.
            put(ZipsZcloud.threat_type.DNS_CHANGE.getNumber(), R.string.threat_type_configuration);
            put(ZipsZcloud.threat_type.EMAIL_SUSPECTED.getNumber(), R.string.threat_type_host);
            put(ZipsZcloud.threat_type.FILE_SUSPECTED.getNumber(), R.string.threat_type_host);
            put(ZipsZcloud.threat_type.FILES_SYSTEM_CHANGED.getNumber(), R.string.threat_type_host);
            put(ZipsZcloud.threat_type.GATEWAY_CHANGE.getNumber(), R.string.threat_type_configuration);
            put(ZipsZcloud.threat_type.ICMP_REDIR_MITM.getNumber(), R.string.threat_type_network);
            put(ZipsZcloud.threat_type.IP_SCAN.getNumber(), R.string.threat_type_network);
            // The IPv6 scan variants carry the same network label as their IPv4 counterparts.
            put(ZipsZcloud.threat_type.IP_SCAN6.getNumber(), R.string.threat_type_network);
            put(ZipsZcloud.threat_type.MALICIOUS_WEBSITE.getNumber(), R.string.threat_type_host);
            put(ZipsZcloud.threat_type.MALICIOUS_WEBSITE_OPENED.getNumber(), R.string.threat_type_host);
            put(ZipsZcloud.threat_type.PROXY_CHANGE.getNumber(), R.string.threat_type_configuration);
            put(ZipsZcloud.threat_type.ROGUE_CELLULAR_TOWER_MITM.getNumber(), R.string.threat_type_network);
            put(ZipsZcloud.threat_type.RUNNING_AS_ROOT.getNumber(), R.string.threat_type_host);
            put(ZipsZcloud.threat_type.SMS_CONFIG_CHANGED.getNumber(), R.string.threat_type_host);
            put(ZipsZcloud.threat_type.SSL_STRIP.getNumber(), R.string.threat_type_network);
            put(ZipsZcloud.threat_type.SUSPICIOUS_CELLULAR_TOWER_CHANGE.getNumber(), R.string.threat_type_network);
            put(ZipsZcloud.threat_type.SUSPICIOUS_PROFILE.getNumber(), R.string.threat_type_configuration);
            put(ZipsZcloud.threat_type.UNTRUSTED_PROFILE.getNumber(), R.string.threat_type_configuration);
            put(ZipsZcloud.threat_type.SUSPICIOUS_SMS.getNumber(), R.string.threat_type_host);
            put(ZipsZcloud.threat_type.SYN_SCAN.getNumber(), R.string.threat_type_network);
            put(ZipsZcloud.threat_type.TCP_SCAN.getNumber(), R.string.threat_type_network);
            put(ZipsZcloud.threat_type.TCP_SCAN6.getNumber(), R.string.threat_type_network);
            put(ZipsZcloud.threat_type.UDP_SCAN.getNumber(), R.string.threat_type_network);
            put(ZipsZcloud.threat_type.UDP_SCAN6.getNumber(), R.string.threat_type_network);
            put(ZipsZcloud.threat_type.UNKNOWN_SOURCES_ON.getNumber(), R.string.threat_type_configuration);
            put(ZipsZcloud.threat_type.APPLICATION_CLOSED_BY_USER.getNumber(), R.string.threat_type_host);
            put(ZipsZcloud.threat_type.TRAFFIC_TAMPERING.getNumber(), R.string.threat_type_network);
            put(ZipsZcloud.threat_type.SYSTEM_TAMPERING.getNumber(), R.string.threat_type_host);
            put(ZipsZcloud.threat_type.SSL_MITM.getNumber(), R.string.threat_type_network);
            put(ZipsZcloud.threat_type.NETWORK_HANDOFF.getNumber(), R.string.threat_type_network);
            put(ZipsZcloud.threat_type.STAGEFRIGHT_EXPLOIT.getNumber(), R.string.threat_type_host);
            put(ZipsZcloud.threat_type.MEDIASERVER_ANOMALY.getNumber(), R.string.threat_type_host);
            put(ZipsZcloud.threat_type.ROGUE_ACCESS_POINT.getNumber(), R.string.threat_type_network);
            put(ZipsZcloud.threat_type.ROGUE_ACCESS_POINT_NEARBY.getNumber(), R.string.threat_type_network);
            put(ZipsZcloud.threat_type.DEVICE_ROOTED.getNumber(), R.string.threat_type_host);
            put(ZipsZcloud.threat_type.STAGEFRIGHT_VULNERABLE.getNumber(), R.string.threat_type_host);
            put(ZipsZcloud.threat_type.VULNERABILITY_MITIGATION.getNumber(), R.string.threat_type_host);
            put(ZipsZcloud.threat_type.DAEMON_ANOMALY.getNumber(), R.string.threat_type_host);
            put(ZipsZcloud.threat_type.USB_DEBUGGING_ON.getNumber(), R.string.threat_type_configuration);
            put(ZipsZcloud.threat_type.GOOGLE_PLAY_PROTECT_DISABLED.getNumber(), R.string.threat_type_configuration);
            put(ZipsZcloud.threat_type.DEVELOPER_OPTIONS_ON.getNumber(), R.string.threat_type_configuration);
            put(ZipsZcloud.threat_type.INTERNAL_NETWORK_ACCESS.getNumber(), R.string.threat_type_host);
            put(ZipsZcloud.threat_type.ENCRYPTION_NOT_ENABLED.getNumber(), R.string.threat_type_configuration);
            put(ZipsZcloud.threat_type.PASSCODE_NOT_ENABLED.getNumber(), R.string.threat_type_configuration);
            put(ZipsZcloud.threat_type.KERNEL_ANOMALY.getNumber(), R.string.threat_type_host);
            put(ZipsZcloud.threat_type.ANDROID_NOT_UPDATED.getNumber(), R.string.threat_type_host);
            put(ZipsZcloud.threat_type.VULNERABLE_NON_UPGRADEABLE_ANDROID_VERSION.getNumber(), R.string.threat_type_host);
            put(ZipsZcloud.threat_type.UNSECURED_WIFI_NETWORK.getNumber(), R.string.threat_type_network);
            put(ZipsZcloud.threat_type.SELINUX_DISABLED.getNumber(), R.string.threat_type_host);
            put(ZipsZcloud.threat_type.SUSPICIOUS_ROOT_PROCESS.getNumber(), R.string.threat_type_host);
            // INTERNAL_NETWORK_ACCESS, SUSPICIOUS_NETWORK_CONNECTION and CAPTIVE_PORTAL are mapped
            // to the host label rather than the network label.
            put(ZipsZcloud.threat_type.SUSPICIOUS_NETWORK_CONNECTION.getNumber(), R.string.threat_type_host);
            put(ZipsZcloud.threat_type.FINGERPRINT_MISMATCH.getNumber(), R.string.threat_type_host);
            put(ZipsZcloud.threat_type.CAPTIVE_PORTAL.getNumber(), R.string.threat_type_host);
            put(ZipsZcloud.threat_type.BLUEBORNE_VULNERABLE.getNumber(), R.string.threat_type_host);
            put(ZipsZcloud.threat_type.ZIPS_NOT_RUNNING_ON_CONTAINER.getNumber(), R.string.threat_type_host);
            // The two DANGERZONE entries and TEST_THREAT_ROGUE_SSL use R.string.network_threat, a
            // different resource from the threat_type_network used by the other network entries.
            // Their category text therefore comes from that string.
            put(ZipsZcloud.threat_type.DANGERZONE_CONNECTED.getNumber(), R.string.network_threat);
            put(ZipsZcloud.threat_type.DANGERZONE_NEARBY.getNumber(), R.string.network_threat);
            put(ZipsZcloud.threat_type.TLS_DOWNGRADE.getNumber(), R.string.threat_type_network);
            put(ZipsZcloud.threat_type.ANDROID_COMPATIBILITY_TESTING.getNumber(), R.string.threat_type_host);
            put(ZipsZcloud.threat_type.ANDROID_BASIC_INTEGRITY.getNumber(), R.string.threat_type_host);
            put(ZipsZcloud.threat_type.SIDELOADED_APP.getNumber(), R.string.threat_type_host);
            // Uses the same network_threat resource as the two DANGERZONE entries above.
            put(ZipsZcloud.threat_type.TEST_THREAT_ROGUE_SSL.getNumber(), R.string.network_threat);
        }
    };

    /**
     * Keyed by the same wire numbers as threatTypeNames, this table maps each code to the resource
     * id of its specific threat name. Several codes share one resource, so distinct detections can
     * display identical text: SYN_SCAN, TCP_SCAN and TCP_SCAN6 all show the tcp_scan text. Each
     * getter consults only its own table, so a new threat type needs an entry here and in
     * threatTypeNames, or one of the two getters will fall back to its unknown label.
     */
    private SparseIntArray threatNames = new SparseIntArray() {
        {
            put(ZipsZcloud.threat_type.ABNORMAL_PROCESS_ACTIVITY.getNumber(), R.string.abnormal_process_activity);
            put(ZipsZcloud.threat_type.ACCESS_POINT_CHANGE.getNumber(), R.string.access_point_change);
            put(ZipsZcloud.threat_type.ACCESSED_BLOCKED_DOMAIN.getNumber(), R.string.access_blocked_domain);
            put(ZipsZcloud.threat_type.APK_SUSPECTED.getNumber(), R.string.malicious_app);
            put(ZipsZcloud.threat_type.ARP_MITM.getNumber(), R.string.arp_mitm);
            put(ZipsZcloud.threat_type.ARP_SCAN.getNumber(), R.string.arp_scan);
            put(ZipsZcloud.threat_type.DNS_CHANGE.getNumber(), R.string.dns_changed);
            put(ZipsZcloud.threat_type.EMAIL_SUSPECTED.getNumber(), R.string.email_suspected);
            put(ZipsZcloud.threat_type.FILE_SUSPECTED.getNumber(), R.string.file_suspected);
            put(ZipsZcloud.threat_type.FILES_SYSTEM_CHANGED.getNumber(), R.string.file_system_change);
            put(ZipsZcloud.threat_type.GATEWAY_CHANGE.getNumber(), R.string.gateway_change);
            put(ZipsZcloud.threat_type.ICMP_REDIR_MITM.getNumber(), R.string.icmp_redir_mitm);
            put(ZipsZcloud.threat_type.IP_SCAN.getNumber(), R.string.ip_scan);
            // IP_SCAN6 reuses the ip_scan text, so IPv4 and IPv6 scans read the same.
            put(ZipsZcloud.threat_type.IP_SCAN6.getNumber(), R.string.ip_scan);
            put(ZipsZcloud.threat_type.MALICIOUS_WEBSITE.getNumber(), R.string.malicious_website);
            put(ZipsZcloud.threat_type.MALICIOUS_WEBSITE_OPENED.getNumber(), R.string.malicious_website_opened);
            put(ZipsZcloud.threat_type.PROXY_CHANGE.getNumber(), R.string.proxy_change);
            // This entry and SUSPICIOUS_CELLULAR_TOWER_CHANGE both show the generic network_threat
            // text. That is the same resource the other table uses as a category label for the
            // DANGERZONE entries.
            put(ZipsZcloud.threat_type.ROGUE_CELLULAR_TOWER_MITM.getNumber(), R.string.network_threat);
            put(ZipsZcloud.threat_type.RUNNING_AS_ROOT.getNumber(), R.string.elevation_of_privileges);
            put(ZipsZcloud.threat_type.SMS_CONFIG_CHANGED.getNumber(), R.string.sms_configuration_changed);
            put(ZipsZcloud.threat_type.SSL_STRIP.getNumber(), R.string.ssl_strip);
            put(ZipsZcloud.threat_type.SUSPICIOUS_CELLULAR_TOWER_CHANGE.getNumber(), R.string.network_threat);
            put(ZipsZcloud.threat_type.SUSPICIOUS_PROFILE.getNumber(), R.string.suspicious_profile);
            put(ZipsZcloud.threat_type.UNTRUSTED_PROFILE.getNumber(), R.string.untrusted_profile);
            put(ZipsZcloud.threat_type.SUSPICIOUS_SMS.getNumber(), R.string.suspicious_sms);
            put(ZipsZcloud.threat_type.SYN_SCAN.getNumber(), R.string.tcp_scan);
            put(ZipsZcloud.threat_type.TCP_SCAN.getNumber(), R.string.tcp_scan);
            put(ZipsZcloud.threat_type.TCP_SCAN6.getNumber(), R.string.tcp_scan);
            put(ZipsZcloud.threat_type.UDP_SCAN.getNumber(), R.string.udp_scan);
            put(ZipsZcloud.threat_type.UDP_SCAN6.getNumber(), R.string.udp_scan);
            put(ZipsZcloud.threat_type.UNKNOWN_SOURCES_ON.getNumber(), R.string.unknown_sources_enabled);
            put(ZipsZcloud.threat_type.APPLICATION_CLOSED_BY_USER.getNumber(), R.string.zips_closed_by_user);
            put(ZipsZcloud.threat_type.TRAFFIC_TAMPERING.getNumber(), R.string.traffic_tampering);
            put(ZipsZcloud.threat_type.SYSTEM_TAMPERING.getNumber(), R.string.system_tampering);
            put(ZipsZcloud.threat_type.SSL_MITM.getNumber(), R.string.ssl_mitm);
            put(ZipsZcloud.threat_type.NETWORK_HANDOFF.getNumber(), R.string.network_handoff);
            put(ZipsZcloud.threat_type.STAGEFRIGHT_EXPLOIT.getNumber(), R.string.stagefright_exploit);
            put(ZipsZcloud.threat_type.MEDIASERVER_ANOMALY.getNumber(), R.string.mediaserver_anomaly);
            put(ZipsZcloud.threat_type.ROGUE_ACCESS_POINT.getNumber(), R.string.rogue_access_point);
            put(ZipsZcloud.threat_type.ROGUE_ACCESS_POINT_NEARBY.getNumber(), R.string.rogue_access_point_nearby);
            put(ZipsZcloud.threat_type.DEVICE_ROOTED.getNumber(), R.string.device_rooted);
            put(ZipsZcloud.threat_type.STAGEFRIGHT_VULNERABLE.getNumber(), R.string.stagefright_vulnerability);
            put(ZipsZcloud.threat_type.VULNERABILITY_MITIGATION.getNumber(), R.string.vulnerability_mitigation);
            put(ZipsZcloud.threat_type.DAEMON_ANOMALY.getNumber(), R.string.daemon_anomaly);
            put(ZipsZcloud.threat_type.USB_DEBUGGING_ON.getNumber(), R.string.usb_debugging_on);
            // GOOGLE_PLAY_PROTECT_DISABLED displays the verify_apps_disabled text.
            put(ZipsZcloud.threat_type.GOOGLE_PLAY_PROTECT_DISABLED.getNumber(), R.string.verify_apps_disabled);
            put(ZipsZcloud.threat_type.DEVELOPER_OPTIONS_ON.getNumber(), R.string.developer_mode_on);
            put(ZipsZcloud.threat_type.INTERNAL_NETWORK_ACCESS.getNumber(), R.string.internal_network_access);
            put(ZipsZcloud.threat_type.ENCRYPTION_NOT_ENABLED.getNumber(), R.string.encryption_not_enabled);
            put(ZipsZcloud.threat_type.PASSCODE_NOT_ENABLED.getNumber(), R.string.passcode_not_enabled);
            put(ZipsZcloud.threat_type.KERNEL_ANOMALY.getNumber(), R.string.kernel_anomaly);
            put(ZipsZcloud.threat_type.ANDROID_NOT_UPDATED.getNumber(), R.string.vulnerable_android_version);
            put(ZipsZcloud.threat_type.VULNERABLE_NON_UPGRADEABLE_ANDROID_VERSION.getNumber(), R.string.vulnerable_nonupgradable_android_version);
            // Shares malicious_app with APK_SUSPECTED, so both kinds of app detection show the
            // same threat name.
            put(ZipsZcloud.threat_type.COGITO_APK_DETECTION.getNumber(), R.string.malicious_app);
            put(ZipsZcloud.threat_type.SELINUX_DISABLED.getNumber(), R.string.selinux_disabled);
            put(ZipsZcloud.threat_type.SUSPICIOUS_ROOT_PROCESS.getNumber(), R.string.suspicious_root_process);
            put(ZipsZcloud.threat_type.SUSPICIOUS_NETWORK_CONNECTION.getNumber(), R.string.suspicious_network_connection);
            put(ZipsZcloud.threat_type.FINGERPRINT_MISMATCH.getNumber(), R.string.fingerprint_mismatch);
            put(ZipsZcloud.threat_type.UNSECURED_WIFI_NETWORK.getNumber(), R.string.unsecured_wifi_network);
            put(ZipsZcloud.threat_type.CAPTIVE_PORTAL.getNumber(), R.string.captive_portal);
            put(ZipsZcloud.threat_type.BLUEBORNE_VULNERABLE.getNumber(), R.string.blueborne);
            put(ZipsZcloud.threat_type.ZIPS_NOT_RUNNING_ON_CONTAINER.getNumber(), R.string.zips_not_running_on_container);
            put(ZipsZcloud.threat_type.DANGERZONE_CONNECTED.getNumber(), R.string.dangerzone_connected);
            put(ZipsZcloud.threat_type.DANGERZONE_NEARBY.getNumber(), R.string.dangerzone_nearby);
            put(ZipsZcloud.threat_type.TLS_DOWNGRADE.getNumber(), R.string.zips_tls_downgrade);
            put(ZipsZcloud.threat_type.ANDROID_BASIC_INTEGRITY.getNumber(), R.string.android_integrity);
            put(ZipsZcloud.threat_type.ANDROID_COMPATIBILITY_TESTING.getNumber(), R.string.android_compatibility);
            put(ZipsZcloud.threat_type.SIDELOADED_APP.getNumber(), R.string.sideloaded_app);
            // TEST_THREAT_ROGUE_SSL displays the same ssl_strip text as SSL_STRIP.
            put(ZipsZcloud.threat_type.TEST_THREAT_ROGUE_SSL.getNumber(), R.string.ssl_strip);
        }
    };

    /**
     * Prefixes every message from this mapper with a fixed tag before passing it to ZLog.i, so
     * lines from both getters share one marker.
     */
    private static void logInfo(String message) {
        ZLog.i("HumanReadableThreat: " + message);
    }

    /**
     * Returns the specific name for a wire code by resolving the id from threatNames with
     * Context.getText, which yields localized text that may keep styling. With a context set, a
     * listed code gives its own string and an unlisted one gives the unknown_event text. With no
     * context, getThreatName(12) returns "12" whether or not 12 is listed.
     */
    public CharSequence getThreatName(int threatType) {
        logInfo("humanReadableThreatName(" + threatType + ")");
        // Both conditions must hold: get returns 0 for an absent key, and the context is needed to
        // turn the id into text. If the entry exists but the context is null, control still falls
        // to the else branch, which logs "not found" and then returns the digits.
        if (threatNames.get(threatType) > 0 && ZDetectionInternal.getAppContext() != null) {
            // The table is read a second time for the id. Both reads give the same value because
            // nothing in this class writes to the table after construction.
            return ZDetectionInternal.getAppContext().getText(threatNames.get(threatType));
        } else {
            logInfo("\tType " + threatType + " is not found in the names table");
            if (ZDetectionInternal.getAppContext() != null) {
                // unknown_event is the text shared by every code missing from threatNames.
                return ZDetectionInternal.getAppContext().getText(R.string.unknown_event);
            } else {
                // With no context no resource can be resolved, so the raw code is returned as its
                // decimal string.
                return Integer.toString(threatType);
            }
        }
    }

    /**
     * Follows the same lookup and fallback order as getThreatName, but reads threatTypeNames, so
     * it returns the category label rather than the specific name. For example, with a context
     * set, the code of SSL_STRIP gives the ssl_strip text from getThreatName and the
     * threat_type_network text from here.
     */
    public CharSequence getThreatTypeName(int threatType) {
        logInfo("humanReadableThreatType(" + threatType + ")");
        // A listed code still fails this test when the context is null, since the id cannot be
        // resolved without it.
        if (threatTypeNames.get(threatType) > 0 && ZDetectionInternal.getAppContext() != null) {
            return ZDetectionInternal.getAppContext().getText(threatTypeNames.get(threatType));
        } else {
            // Also logged when the code is listed but no context is set, so this message alone
            // does not prove the table lacks the code.
            logInfo("\tType " + threatType + " is not found in the threat type table");
            if (ZDetectionInternal.getAppContext() != null) {
                // A type missing from threatTypeNames gets the generic unknown category.
                return ZDetectionInternal.getAppContext().getText(R.string.threat_type_unknown);
            } else {
                // This matches the digits fallback in getThreatName, so with no context both
                // getters return the identical string for a given code.
                return Integer.toString(threatType);
            }
        }
    }
}
