/*
 * Sorts threats into five categories, each with a numeric code and a name, and translates the
 * external detection API's ThreatType values into these categories. Gson maps a constant through
 * its annotated code string, and getFromString resolves it from its text name.
 * getPrineviaThreatType looks an external value up in a static table that is filled once, when the
 * enum class initializes. Only the network, host and configuration categories appear as targets in
 * that table.
 */
package com.vellerio.ips.policy.model;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

public enum ThreatType {

    /**
     * The serialized names are the numeric codes as strings, so the JSON value "1" reads as
     * TYPE_NETWORK; the text names, including camel-case ones like "deviceHost", are used by
     * getFromString.
     */
    @SerializedName("1") TYPE_NETWORK(1, "network"),
    @SerializedName("2") TYPE_HOST(2, "host"),
    @SerializedName("3") TYPE_CONFIGURATION(3, "configuration"),
    @SerializedName("4") TYPE_DEVICE_HOST(4, "deviceHost"),
    @SerializedName("5") TYPE_DEVICE_NETWORK(5, "deviceNetwork");

    private int mTypeCode;
    private String mName;

    ThreatType(int typeCode, String name) {
        this.mTypeCode = typeCode;
        this.mName = name;

    }

    /**
     * Matches names ignoring case, so "DEVICEHOST" and "devicehost" both give TYPE_DEVICE_HOST; a
     * null or unmatched name gives null.
     */
    public static ThreatType getFromString(String typeName) {
        if (typeName != null) {
            for (ThreatType typeCode : ThreatType.values()) {
                if (typeName.equalsIgnoreCase(typeCode.mName))
                    return typeCode;
            }
        }
        return null;
    }

    public int getTypeCode() {
        return mTypeCode;
    }

    public String getName() {
        return mName;
    }

    /**
     * Built with double-brace initialization: an anonymous HashMap subclass whose instance
     * initializer runs the puts below once. Enum constants are created before this static field,
     * so TYPE_NETWORK and the others already exist when the puts run. The field is public, static
     * and not final, so other code can read it and change its entries.
     */
    public static Map<com.prinevia.zdetection.api.v1.ThreatType, ThreatType> prineviaTypesMap =
            new HashMap<com.prinevia.zdetection.api.v1.ThreatType, ThreatType>() {{
                // TCP, UDP, IP and ARP scans, together with ARP man-in-the-middle and SYN scans,
                // count as network threats.
                put(com.prinevia.zdetection.api.v1.ThreatType.TCP_SCAN, TYPE_NETWORK);
                put(com.prinevia.zdetection.api.v1.ThreatType.UDP_SCAN, TYPE_NETWORK);
                put(com.prinevia.zdetection.api.v1.ThreatType.IP_SCAN,TYPE_NETWORK);
                put(com.prinevia.zdetection.api.v1.ThreatType.ARP_SCAN,TYPE_NETWORK);
                put(com.prinevia.zdetection.api.v1.ThreatType.ARP_MITM,TYPE_NETWORK);
                put(com.prinevia.zdetection.api.v1.ThreatType.SYN_SCAN,TYPE_NETWORK);
                // Suspected emails and files, and the external UNKNOWN value, are also filed under
                // network, so an unclassified external threat still gets a category.
                put(com.prinevia.zdetection.api.v1.ThreatType.EMAIL_SUSPECTED,TYPE_NETWORK);
                put(com.prinevia.zdetection.api.v1.ThreatType.FILE_SUSPECTED,TYPE_NETWORK);
                put(com.prinevia.zdetection.api.v1.ThreatType.UNKNOWN,TYPE_NETWORK);
                put(com.prinevia.zdetection.api.v1.ThreatType.MALICIOUS_WEBSITE,TYPE_NETWORK);
                // Abnormal process activity is the first host entry; the entries below mix
                // categories, so each line must be read on its own and not by its position.
                put(com.prinevia.zdetection.api.v1.ThreatType.ABNORMAL_PROCESS_ACTIVITY,TYPE_HOST);
                put(com.prinevia.zdetection.api.v1.ThreatType.ICMP_REDIR_MITM,TYPE_NETWORK);
                put(com.prinevia.zdetection.api.v1.ThreatType.RUNNING_AS_ROOT,TYPE_HOST);
                put(com.prinevia.zdetection.api.v1.ThreatType.APK_SUSPECTED,TYPE_HOST);
                put(com.prinevia.zdetection.api.v1.ThreatType.SSL_STRIP,TYPE_NETWORK);
                // Proxy, gateway and DNS changes are network threats, and so are the IPv6 scan
                // variants on the following lines.
                put(com.prinevia.zdetection.api.v1.ThreatType.PROXY_CHANGE,TYPE_NETWORK);
                put(com.prinevia.zdetection.api.v1.ThreatType.GATEWAY_CHANGE,TYPE_NETWORK);
                put(com.prinevia.zdetection.api.v1.ThreatType.DNS_CHANGE,TYPE_NETWORK);
                put(com.prinevia.zdetection.api.v1.ThreatType.TCP_SCAN6,TYPE_NETWORK);
                put(com.prinevia.zdetection.api.v1.ThreatType.UDP_SCAN6,TYPE_NETWORK);
                put(com.prinevia.zdetection.api.v1.ThreatType.IP_SCAN6,TYPE_NETWORK);
                put(com.prinevia.zdetection.api.v1.ThreatType.ACCESS_POINT_CHANGE,TYPE_NETWORK);
                // Suspicious SMS and file system changes are host threats, while an untrusted
                // profile and enabled unknown sources count as configuration.
                put(com.prinevia.zdetection.api.v1.ThreatType.SUSPICIOUS_SMS,TYPE_HOST);
                put(com.prinevia.zdetection.api.v1.ThreatType.FILES_SYSTEM_CHANGED,TYPE_HOST);
                put(com.prinevia.zdetection.api.v1.ThreatType.UNTRUSTED_PROFILE,TYPE_CONFIGURATION);
                put(com.prinevia.zdetection.api.v1.ThreatType.UNKNOWN_SOURCES_ON,TYPE_CONFIGURATION);
                put(com.prinevia.zdetection.api.v1.ThreatType.SUSPICIOUS_CELLULAR_TOWER_CHANGE,TYPE_NETWORK);
                put(com.prinevia.zdetection.api.v1.ThreatType.TRAFFIC_TAMPERING,TYPE_NETWORK);
                // A benevolent pentesting app is filed under host, and a changed SMS configuration
                // under configuration.
                put(com.prinevia.zdetection.api.v1.ThreatType.BENEVOLENT_PENTESTING_APP,TYPE_HOST);
                put(com.prinevia.zdetection.api.v1.ThreatType.SMS_CONFIG_CHANGED,TYPE_CONFIGURATION);
                put(com.prinevia.zdetection.api.v1.ThreatType.ROGUE_CELLULAR_TOWER_MITM,TYPE_NETWORK);
                // DORMANT maps to network, while the application-closed-by-user value maps to
                // host.
                put(com.prinevia.zdetection.api.v1.ThreatType.DORMANT,TYPE_NETWORK);
                put(com.prinevia.zdetection.api.v1.ThreatType.APPLICATION_CLOSED_BY_USER,TYPE_HOST);
                // The stagefright and mediaserver anomaly and exploit entries are host threats,
                // but STAGEFRIGHT_VULNERABLE further down maps to network.
                put(com.prinevia.zdetection.api.v1.ThreatType.STAGEFRIGHT_ANOMALY,TYPE_HOST);
                put(com.prinevia.zdetection.api.v1.ThreatType.MEDIASERVER_ANOMALY,TYPE_HOST);
                put(com.prinevia.zdetection.api.v1.ThreatType.STAGEFRIGHT_EXPLOIT,TYPE_HOST);
                put(com.prinevia.zdetection.api.v1.ThreatType.SSL_MITM,TYPE_NETWORK);
                put(com.prinevia.zdetection.api.v1.ThreatType.NETWORK_HANDOFF,TYPE_NETWORK);
                put(com.prinevia.zdetection.api.v1.ThreatType.SYSTEM_TAMPERING,TYPE_HOST);
                put(com.prinevia.zdetection.api.v1.ThreatType.ROGUE_ACCESS_POINT,TYPE_NETWORK);
                put(com.prinevia.zdetection.api.v1.ThreatType.DEVICE_ROOTED,TYPE_HOST);
                // Both vulnerability-related entries here map to network, unlike
                // BLUEBORNE_VULNERABLE below, which maps to host.
                put(com.prinevia.zdetection.api.v1.ThreatType.STAGEFRIGHT_VULNERABLE,TYPE_NETWORK);
                put(com.prinevia.zdetection.api.v1.ThreatType.VULNERABILITY_MITIGATION,TYPE_NETWORK);
                put(com.prinevia.zdetection.api.v1.ThreatType.SUSPICIOUS_IPA,TYPE_HOST);
                put(com.prinevia.zdetection.api.v1.ThreatType.DAEMON_ANOMALY,TYPE_HOST);
                // Enabled USB debugging and developer options are configuration threats, as are
                // missing encryption, a missing passcode and the not-updated operating system
                // entries on the lines below.
                put(com.prinevia.zdetection.api.v1.ThreatType.USB_DEBUGGING_ON,TYPE_CONFIGURATION);
                put(com.prinevia.zdetection.api.v1.ThreatType.SUSPICIOUS_PROFILE,TYPE_HOST);
                put(com.prinevia.zdetection.api.v1.ThreatType.UNCLASSIFIED_CERTIFICATE,TYPE_NETWORK);
                put(com.prinevia.zdetection.api.v1.ThreatType.DEVELOPER_OPTIONS_ON,TYPE_CONFIGURATION);
                put(com.prinevia.zdetection.api.v1.ThreatType.INTERNAL_NETWORK_ACCESS,TYPE_NETWORK);
                put(com.prinevia.zdetection.api.v1.ThreatType.ENCRYPTION_NOT_ENABLED,TYPE_CONFIGURATION);
                put(com.prinevia.zdetection.api.v1.ThreatType.PASSCODE_NOT_ENABLED,TYPE_CONFIGURATION);
                put(com.prinevia.zdetection.api.v1.ThreatType.ANDROID_NOT_UPDATED,TYPE_CONFIGURATION);
                put(com.prinevia.zdetection.api.v1.ThreatType.IOS_NOT_UPDATED,TYPE_CONFIGURATION);
                put(com.prinevia.zdetection.api.v1.ThreatType.WINDOWS_NOT_UPDATED,TYPE_CONFIGURATION);
                put(com.prinevia.zdetection.api.v1.ThreatType.KERNEL_ANOMALY,TYPE_HOST);
                // The four TEST_THREAT values map rogue SSL and rogue network to network, and
                // device compromised and malicious app to host.
                put(com.prinevia.zdetection.api.v1.ThreatType.TEST_THREAT_ROGUE_SSL,TYPE_NETWORK);
                put(com.prinevia.zdetection.api.v1.ThreatType.TEST_THREAT_ROGUE_NETWORK,TYPE_NETWORK);
                put(com.prinevia.zdetection.api.v1.ThreatType.TEST_THREAT_DEVICE_COMPROMISED,TYPE_HOST);
                put(com.prinevia.zdetection.api.v1.ThreatType.TEST_THREAT_MALICIOUS_APP,TYPE_HOST);
                put(com.prinevia.zdetection.api.v1.ThreatType.DYNAMIC_LIBRARY_INJECTION,TYPE_HOST);
                put(com.prinevia.zdetection.api.v1.ThreatType.COGITO_APK_DETECTION,TYPE_HOST);
                // SELINUX_DISABLED maps to configuration, whereas the kernel anomaly entry above
                // and the suspicious root process entry below map to host.
                put(com.prinevia.zdetection.api.v1.ThreatType.SELINUX_DISABLED,TYPE_CONFIGURATION);
                put(com.prinevia.zdetection.api.v1.ThreatType.SUSPICIOUS_ROOT_PROCESS,TYPE_HOST);
                put(com.prinevia.zdetection.api.v1.ThreatType.SUSPICIOUS_NETWORK_CONNECTION,TYPE_NETWORK);
                put(com.prinevia.zdetection.api.v1.ThreatType.FINGERPRINT_MISMATCH,TYPE_HOST);
                // A nearby rogue access point, unsecured Wi-Fi, captive portals and traceroute
                // man-in-the-middle all resolve to network.
                put(com.prinevia.zdetection.api.v1.ThreatType.ROGUE_ACCESS_POINT_NEARBY,TYPE_NETWORK);
                put(com.prinevia.zdetection.api.v1.ThreatType.UNSECURED_WIFI_NETWORK,TYPE_NETWORK);
                put(com.prinevia.zdetection.api.v1.ThreatType.CAPTIVE_PORTAL,TYPE_NETWORK);
                put(com.prinevia.zdetection.api.v1.ThreatType.TRACEROUTE_MITM,TYPE_NETWORK);
                put(com.prinevia.zdetection.api.v1.ThreatType.BLUEBORNE_VULNERABLE,TYPE_HOST);
                put(com.prinevia.zdetection.api.v1.ThreatType.ANDROID_COMPATIBILITY_TESTING,TYPE_HOST);
                // Compatibility testing and basic integrity results are host threats.
                put(com.prinevia.zdetection.api.v1.ThreatType.ANDROID_BASIC_INTEGRITY,TYPE_HOST);
                put(com.prinevia.zdetection.api.v1.ThreatType.MALICIOUS_WEBSITE_OPENED,TYPE_NETWORK);
                put(com.prinevia.zdetection.api.v1.ThreatType.ACCESSED_BLOCKED_DOMAIN,TYPE_NETWORK);
                put(com.prinevia.zdetection.api.v1.ThreatType.DEVICE_SERVICE_COMPROMISED,TYPE_HOST);
                put(com.prinevia.zdetection.api.v1.ThreatType.APP_COMPROMISED,TYPE_HOST);
                put(com.prinevia.zdetection.api.v1.ThreatType.SIDELOADED_APP,TYPE_HOST);
                put(com.prinevia.zdetection.api.v1.ThreatType.TLS_DOWNGRADE,TYPE_NETWORK);
                // ZIPS_NOT_RUNNING_ON_CONTAINER is configuration, and the two DANGERZONE entries
                // that close the table are network.
                put(com.prinevia.zdetection.api.v1.ThreatType.ZIPS_NOT_RUNNING_ON_CONTAINER,TYPE_CONFIGURATION);
                put(com.prinevia.zdetection.api.v1.ThreatType.DANGERZONE_CONNECTED,TYPE_NETWORK);
                put(com.prinevia.zdetection.api.v1.ThreatType.DANGERZONE_NEARBY,TYPE_NETWORK);
            }};

    /**
     * Returns the mapped category, or null for an external value with no entry, including null
     * itself; callers must handle null before using the result.
     */
    public static ThreatType getPrineviaThreatType(com.prinevia.zdetection.api.v1.ThreatType threatType) {
        return prineviaTypesMap.get(threatType);
    }


}
