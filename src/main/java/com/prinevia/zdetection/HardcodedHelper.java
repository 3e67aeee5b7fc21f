/*
 * Turns a stored Threat into user-facing alert and description text. Each of the two lookup
 * methods maps the threat's numeric internal ID to a threat_type and then to a string resource.
 * Several related threat types share one resource. The chosen template goes through
 * substituteVariables, which swaps bracketed placeholders for values taken from the threat, the
 * device or the host app. The HTML path escapes each inserted value and parses the result into a
 * Spanned. The plain-string path inserts values unescaped. Both depend on
 * ZDetectionInternal.getAppContext() for resources and PackageManager lookups.
 */
package com.prinevia.zdetection;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zips.zcloud.ZipsZcloud;

import java.util.Date;

/**
 * Holds static helpers only and keeps no state, so the methods can be called from any caller that
 * has a Threat.
 */
public class HardcodedHelper {
    /**
     * Returns the short alert text for a threat. It returns null when the type lookup yields null,
     * when no app context is available, or when the type has no alert string.
     */
    public static Spanned getHardcodedAlertText(Threat threat) {
        // The enum is resolved from the integer ID stored on the threat, so the result depends on
        // the numbering the threat_type enum defines.
        ZipsZcloud.threat_type type = ZipsZcloud.threat_type.valueOf(threat.getThreatInternalID());
        Context context = ZDetectionInternal.getAppContext();
        // Both checks are needed: the switch cannot run on a null type, and the resource lookup
        // needs a context.
        if (type != null && context != null) {
            int resID;
            switch(type) {
                case DEVELOPER_OPTIONS_ON:
                    resID = R.string.alert_developer_mode_on;
                    break;
                case SIDELOADED_APP:
                    resID = R.string.alert_sideloaded_app;
                    break;
                case USB_DEBUGGING_ON:
                    resID = R.string.alert_usb_debugging_on;
                    break;
                case UNKNOWN_SOURCES_ON:
                    resID = R.string.alert_unknown_sources;
                    break;
                case ENCRYPTION_NOT_ENABLED:
                    resID = R.string.alert_encryption_not_enabled;
                    break;
                case PASSCODE_NOT_ENABLED:
                    resID = R.string.alert_passcode_not_enabled;
                    break;
                // All eight scan variants, including the IPv6 ones, share one alert resource, so
                // the user sees the same wording for any of them.
                case SYN_SCAN:
                case ARP_SCAN:
                case IP_SCAN:
                case UDP_SCAN:
                case TCP_SCAN:
                case TCP_SCAN6:
                case UDP_SCAN6:
                case IP_SCAN6:
                    resID = R.string.alert_scan;
                    break;
                // The five interception-style threat types share one alert resource.
                case ARP_MITM:
                case ICMP_REDIR_MITM:
                case SSL_STRIP:
                case TRAFFIC_TAMPERING:
                case SSL_MITM:
                    resID = R.string.alert_mitm;
                    break;
                case ABNORMAL_PROCESS_ACTIVITY:
                    resID = R.string.alert_abnormal_process_activity;
                    break;
                case RUNNING_AS_ROOT:
                    resID = R.string.alert_eop;
                    break;
                // Three detection types share the malicious-app alert, but the wording depends on
                // how the app arrived.
                case COGITO_APK_DETECTION:
                case APK_SUSPECTED:
                case SUSPICIOUS_IPA:
                    // The match is exact and case-sensitive. A malware source of "DOWNLOADED"
                    // selects the downloaded variant, and any other value such as "downloaded" or
                    // "INSTALLED" falls back to the generic malicious-app text.
                    resID = threat.getMalwareSource().equals("DOWNLOADED") ? R.string.alert_malicious_app_downloaded : R.string.alert_malicious_app;
                    break;
                case PROXY_CHANGE:
                    resID = R.string.alert_proxy_change;
                    break;
                case GATEWAY_CHANGE:
                    resID = R.string.alert_gateway_changed;
                    break;
                case DNS_CHANGE:
                    resID = R.string.alert_dns_change;
                    break;
                case ACCESS_POINT_CHANGE:
                    resID = R.string.alert_access_point_change;
                    break;
                case FILES_SYSTEM_CHANGED:
                    resID = R.string.alert_file_system_changed;
                    break;
                case NETWORK_HANDOFF:
                    resID = R.string.alert_network_handoff;
                    break;
                case SYSTEM_TAMPERING:
                    resID = R.string.alert_system_tampering;
                    break;
                case ROGUE_ACCESS_POINT:
                    resID = R.string.alert_rogue_access_point;
                    break;
                case ROGUE_ACCESS_POINT_NEARBY:
                    resID = R.string.alert_rogue_access_point_nearby;
                    break;
                case DEVICE_ROOTED:
                    resID = R.string.alert_jailbroken;
                    break;
                case STAGEFRIGHT_VULNERABLE:
                    resID = R.string.alert_stagefright_vulnerable;
                    break;
                case ZIPS_NOT_RUNNING_ON_CONTAINER:
                    resID = R.string.alert_zips_not_running_on_container;
                    break;
                case DAEMON_ANOMALY:
                    resID = R.string.alert_daemon_anomaly;
                    break;
                case INTERNAL_NETWORK_ACCESS:
                    resID = R.string.alert_internal_network_access;
                    break;
                case KERNEL_ANOMALY:
                    resID = R.string.alert_kernel_anomaly;
                    break;
                case SUSPICIOUS_ROOT_PROCESS:
                    resID = R.string.alert_suspicious_root_process;
                    break;
                case SUSPICIOUS_NETWORK_CONNECTION:
                    resID = R.string.alert_suspicious_network_connection;
                    break;
                case FINGERPRINT_MISMATCH:
                    resID = R.string.alert_fingerprint_mismatch;
                    break;
                case UNSECURED_WIFI_NETWORK:
                    resID = R.string.alert_unsecured_wifi_network;
                    break;
                case CAPTIVE_PORTAL:
                    resID = R.string.alert_captive_portal;
                    break;
                case BLUEBORNE_VULNERABLE:
                    resID = R.string.alert_blueborne;
                    break;
                case MALICIOUS_WEBSITE:
                    resID = R.string.alert_malicious_website;
                    break;
                case GOOGLE_PLAY_PROTECT_DISABLED:
                    resID = R.string.alert_verify_apps_disabled;
                    break;
                case MALICIOUS_WEBSITE_OPENED:
                    resID = R.string.alert_malicious_website_opened;
                    break;
                case ACCESSED_BLOCKED_DOMAIN:
                    resID = R.string.alert_access_blocked_domain;
                    break;
                case TLS_DOWNGRADE:
                    resID = R.string.alert_zips_tls_downgrade;
                    break;
                case ANDROID_BASIC_INTEGRITY:
                    resID = R.string.alert_android_integrity;
                    break;
                case ANDROID_COMPATIBILITY_TESTING:
                    resID = R.string.alert_android_compatibility;
                    break;
                case ANDROID_NOT_UPDATED:
                    resID = R.string.alert_android_not_updated;
                    break;
                case VULNERABLE_NON_UPGRADEABLE_ANDROID_VERSION:
                    resID = R.string.alert_android_not_updated_unupgradable;
                    break;
                // Types with no case here return null instead of throwing. These include
                // DANGERZONE_CONNECTED, DANGERZONE_NEARBY and TEST_THREAT_ROGUE_SSL, which do have
                // description strings below.
                default:
                    return null;
            }

            // The template is loaded in the context's locale and then passed through the HTML
            // path, so markup in the resource string is rendered.
            return replaceVariables(threat, context.getString(resID));
        } else {
            return null;
        }
    }

    /**
     * Returns the longer description for a threat, or null under the same conditions as the alert
     * lookup. The two switches do not cover identical types, so a caller can get an alert but no
     * description, or the reverse.
     */
    public static Spanned getHardcodedDescription(Threat threat) {
        ZipsZcloud.threat_type type = ZipsZcloud.threat_type.valueOf(threat.getThreatInternalID());
        Context context = ZDetectionInternal.getAppContext();
        if (type != null && context != null) {
            int resID;
            switch(type) {
                case DEVELOPER_OPTIONS_ON:
                    resID = R.string.detail_developer_mode_on;
                    break;
                case SIDELOADED_APP:
                    resID = R.string.detail_sideloaded_app;
                    break;
                case USB_DEBUGGING_ON:
                    resID = R.string.detail_usb_debugging_on;
                    break;
                case UNKNOWN_SOURCES_ON:
                    resID = R.string.detail_unknown_sources;
                    break;
                case ENCRYPTION_NOT_ENABLED:
                    resID = R.string.detail_encryption_not_enabled;
                    break;
                case PASSCODE_NOT_ENABLED:
                    resID = R.string.detail_passcode_not_enabled;
                    break;
                case SYN_SCAN:
                case ARP_SCAN:
                case IP_SCAN:
                case UDP_SCAN:
                case TCP_SCAN:
                case TCP_SCAN6:
                case UDP_SCAN6:
                case IP_SCAN6:
                    // The description for every scan type uses a single wifi-scan resource, even
                    // though the matching alert resource is named more generally.
                    resID = R.string.detail_wifi_scan;
                    break;
                case ARP_MITM:
                case ICMP_REDIR_MITM:
                case SSL_STRIP:
                case TRAFFIC_TAMPERING:
                case SSL_MITM:
                    resID = R.string.detail_mitm;
                    break;
                case ABNORMAL_PROCESS_ACTIVITY:
                    resID = R.string.detail_abnormal_process_activity;
                    break;
                case RUNNING_AS_ROOT:
                    resID = R.string.detail_eop;
                    break;
                case COGITO_APK_DETECTION:
                case APK_SUSPECTED:
                case SUSPICIOUS_IPA:
                    // Unlike the alert, the description ignores the malware source and always uses
                    // one resource for the three app-detection types.
                    resID = R.string.detail_malicious_app;
                    break;
                case PROXY_CHANGE:
                    resID = R.string.detail_proxy_change;
                    break;
                case GATEWAY_CHANGE:
                    resID = R.string.detail_gateway_changed;
                    break;
                case DNS_CHANGE:
                    resID = R.string.detail_dns_change;
                    break;
                case ACCESS_POINT_CHANGE:
                    resID = R.string.detail_access_point_change;
                    break;
                case FILES_SYSTEM_CHANGED:
                    resID = R.string.detail_file_system_changed;
                    break;
                case NETWORK_HANDOFF:
                    resID = R.string.detail_network_handoff;
                    break;
                case SYSTEM_TAMPERING:
                    resID = R.string.detail_system_tampering;
                    break;
                case ROGUE_ACCESS_POINT:
                    resID = R.string.detail_rogue_access_point;
                    break;
                case ROGUE_ACCESS_POINT_NEARBY:
                    resID = R.string.detail_rogue_access_point_nearby;
                    break;
                case DEVICE_ROOTED:
                    resID = R.string.detail_jailbreak;
                    break;
                case STAGEFRIGHT_VULNERABLE:
                    resID = R.string.detail_stagefright_vulnerable;
                    break;
                case ZIPS_NOT_RUNNING_ON_CONTAINER:
                    resID = R.string.detail_zips_not_running_on_container;
                    break;
                case DAEMON_ANOMALY:
                    resID = R.string.detail_daemon_anomaly;
                    break;
                case INTERNAL_NETWORK_ACCESS:
                    resID = R.string.detail_internal_network_access;
                    break;
                case KERNEL_ANOMALY:
                    resID = R.string.detail_kernel_anomaly;
                    break;
                case SUSPICIOUS_ROOT_PROCESS:
                    resID = R.string.detail_suspicious_root_process;
                    break;
                case SUSPICIOUS_NETWORK_CONNECTION:
                    resID = R.string.detail_suspicious_network_connection;
                    break;
                case FINGERPRINT_MISMATCH:
                    resID = R.string.detail_fingerprint_mismatch;
                    break;
                case UNSECURED_WIFI_NETWORK:
                    resID = R.string.detail_unsecured_wifi_network;
                    break;
                case CAPTIVE_PORTAL:
                    resID = R.string.detail_captive_portal;
                    break;
                case BLUEBORNE_VULNERABLE:
                    resID = R.string.detail_blueborne;
                    break;
                case MALICIOUS_WEBSITE:
                    resID = R.string.detail_malicious_website;
                    break;
                case GOOGLE_PLAY_PROTECT_DISABLED:
                    resID = R.string.detail_verify_apps_disabled;
                    break;
                case MALICIOUS_WEBSITE_OPENED:
                    resID = R.string.detail_malicious_website_opened;
                    break;
                case ACCESSED_BLOCKED_DOMAIN:
                    resID = R.string.detail_access_blocked_domain;
                    break;
                // The two danger-zone types exist only in this switch, so getHardcodedAlertText
                // returns null for them.
                case DANGERZONE_CONNECTED:
                    resID = R.string.detail_dangerzone_connected;
                    break;
                case DANGERZONE_NEARBY:
                    resID = R.string.detail_dangerzone_nearby;
                    break;
                case TLS_DOWNGRADE:
                    resID = R.string.detail_zips_tls_downgrade;
                    break;
                case ANDROID_BASIC_INTEGRITY:
                    resID = R.string.detail_android_integrity;
                    break;
                case ANDROID_COMPATIBILITY_TESTING:
                    resID = R.string.detail_android_compatibility;
                    break;
                // Only the description has a resource for this type.
                case TEST_THREAT_ROGUE_SSL:
                    resID = R.string.detail_fake_ssl;
                    break;
                // ANDROID_NOT_UPDATED and VULNERABLE_NON_UPGRADEABLE_ANDROID_VERSION reach this
                // default and return null, although the alert switch maps both of them.
                default:
                    return null;
            }

            return replaceVariables(threat, context.getString(resID));
        } else {
            return null;
        }
    }

    /**
     * Fills placeholders with HTML-escaped values and parses the result as HTML. Tags written in
     * the template take effect, while characters inside inserted values show up literally. For
     * example, an SSID of a<b is inserted as a&lt;b and displayed as a<b.
     */
    public static Spanned replaceVariables(Threat threat, String text) {
        // This uses the single-argument Html.fromHtml overload, so the parse uses that method's
        // default flags.
        return Html.fromHtml(substituteVariables(threat, text, true));
    }

    /**
     * Fills the same placeholders but inserts values unescaped and returns a plain String. It is
     * for contexts that will not interpret HTML.
     */
    public static String replaceVariablesWithString(Threat threat, String text) {
        return substituteVariables(threat, text, false);
    }

    /**
     * When html is true, TextUtils.htmlEncode escapes the characters &, <, >, ' and " so that a
     * value cannot add markup. When html is false, the value passes through unchanged.
     */
    private static String encodeValue(String value, boolean html) {
        return html ? TextUtils.htmlEncode(value) : value;
    }

    /**
     * Each check below works on the text left by the previous step, and String.replace changes
     * every occurrence of a placeholder, not only the first one. A placeholder that a step does
     * not handle stays in the text as written.
     */
    private static String substituteVariables(Threat threat, String text, boolean html) {
        Context context = ZDetectionInternal.getAppContext();
        // These two branches exclude each other. If the template has [ziap_name], only that
        // placeholder is replaced, and a literal occurrence of the fixed word checked next is left
        // alone.
        if (text.contains("[ziap_name]")) {
            text = text.replace("[ziap_name]", context.getString(R.string.app_name));
        } else if (text.contains("zIPS")) {
            text = text.replace("zIPS", context.getString(R.string.app_name));
        }

        if (text.contains("[wifi_ssid]")) {
            text = text.replace("[wifi_ssid]", encodeValue(threat.getSSID(), html));
        }

        // Only the [date] placeholder triggers this conversion.
        if (text.contains("[date]")) {
            // The attack time is treated as epoch milliseconds by the Date constructor.
            // Date.toString formats it in the device's default time zone, in English and without
            // following the device locale.
            String dateString = (new Date(threat.getAttackTime())).toString();
            text = text.replace("[date]", encodeValue(dateString, html));
        }

        // Only the [ip] placeholder triggers this choice of address.
        if (text.contains("[ip]")) {
            // The address depends on the threat type. A gateway-change threat reports the gateway
            // address, and every other type reports the attacker address. The check compares the
            // raw threatInternalId field with the enum's number, not the resolved enum.
            String ipString = threat.threatInternalId == ZipsZcloud.threat_type.GATEWAY_CHANGE.getNumber() ? threat.getGatewayIP() : threat.getAttackerIP();
            text = text.replace("[ip]", encodeValue(ipString, html));
        }

        if (text.contains("[system_process_name]")) {
            text = text.replace("[system_process_name]", encodeValue(threat.getProcessName(), html));
        }

        // Only the [app_name] placeholder triggers this label lookup.
        if (text.contains("[app_name]")) {
            // The package name is the fallback value. If the lookup below fails for any reason,
            // such as the package no longer being installed, the raw package name is inserted
            // instead of a label.
            String packageName = threat.getPackageName();
            try {
                // This looks up the application by package name with no extra flags. It throws
                // when the package is not found, which the empty catch absorbs.
                ApplicationInfo appInfo = ZDetectionInternal.getAppContext().getPackageManager().getApplicationInfo(packageName, 0);
                // loadLabel gives the app's display label, falling back to other names if the app
                // defines no label. The label then replaces the package name.
                packageName = appInfo.loadLabel(ZDetectionInternal.getAppContext().getPackageManager()).toString();
            } catch (Exception ignored) {
            }

            text = text.replace("[app_name]", encodeValue(packageName, html));
        }

        if (text.contains("[os_version]")) {
            // The OS release string comes from the platform and is inserted without HTML escaping.
            text = text.replace("[os_version]", Build.VERSION.RELEASE);
        }

        if (text.contains("[host_app_name]")) {
            // Unlike [app_name], this is the label of the app hosting this code, read from the
            // context's own ApplicationInfo rather than from the threat.
            text = text.replace("[host_app_name]", encodeValue(context.getApplicationInfo().loadLabel(context.getPackageManager()).toString(), html));
        }

        if (text.contains("[malicious_url]")) {
            text = text.replace("[malicious_url]", encodeValue(threat.getMaliciousUrl(), html));
        }

        // The nearby-network value is inserted as the threat stores it, with no splitting or
        // joining done here.
        if (text.contains("[nearby_ssids]")) {
            text = text.replace("[nearby_ssids]", encodeValue(threat.getDangerZoneNearbyNetwork(), html));
        }

        if (text.contains("[blocked_domain]")) {
            text = text.replace("[blocked_domain]", encodeValue(threat.getBlockedDomain(), html));
        }

        // The three sideloaded-app placeholders each take their own field from the threat and are
        // escaped the same way as the other threat values.
        if (text.contains("[sideloaded_developer]")) {
            text = text.replace("[sideloaded_developer]", encodeValue(threat.getSideloadedAppDeveloper(), html));
        }

        if (text.contains("[sideloaded_app]")) {
            text = text.replace("[sideloaded_app]", encodeValue(threat.getSideloadedAppName(), html));
        }

        if (text.contains("[sideloaded_package]")) {
            text = text.replace("[sideloaded_package]", encodeValue(threat.getSideloadedAppPackage(), html));
        }

        // The result may still hold unresolved placeholders if the template uses tokens not
        // handled above.
        return text;
    }
}
