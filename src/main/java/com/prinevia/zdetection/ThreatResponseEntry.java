/*
 * Holds the response settings for one threat type: a severity, plus per-language text, link and
 * button label, and converts them to and from JSON. An entry is built either from an integer type,
 * which takes its severity from getDefaultSeverity, or from a JSON object, which keeps a stored
 * severity and fills the language map through setLangStrings. The text getters look up the entry
 * for the device's current default locale and return an empty string when none matches.
 * getDefaultSeverity is overridable and is reached from both constructors and from
 * setSeverity(null), so a subclass's table governs every defaulted severity.
 */
package com.prinevia.zdetection;

import com.prinevia.zdetection.api.v1.enums.ThreatSeverity;
import com.prinevia.zdetection.utils.ZLog;
import com.prinevia.zips.zcloud.ZipsZcloud;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThreatResponseEntry {
    // keyed by lower-case language code
    private final Map<String, LangEntry> languageEntries = new HashMap<>();
    /**
     * Package-private so a subclass's getDefaultSeverity can branch on it; both constructors
     * assign it before computing severity.
     */
    final ZipsZcloud.threat_type threatType;
    /**
     * Replaced by the default whenever setSeverity receives null, so within this class it only
     * becomes null if an overriding getDefaultSeverity returns null.
     */
    private ThreatSeverity severity;

    /**
     * severity is computed only after threatType is assigned, because getDefaultSeverity
     * (possibly overridden) branches on threatType. A null threatType fails with a
     * NullPointerException when it is unboxed.
     */
    ThreatResponseEntry(Integer threatType) {
        this.threatType = threatTypeOf(threatType);
        log("Constructed from ThreatType: " + threatType);
        severity = getDefaultSeverity();
    }

    /**
     * threatType (int) and langMap (array) are required and throw JSONException when absent;
     * threatSeverity is optional and falls back to the default table.
     */
    ThreatResponseEntry(JSONObject json) throws JSONException {
        threatType = threatTypeOf(json.getInt("threatType"));

        // Enum valueOf throws IllegalArgumentException for any string that is not exactly a
        // ThreatSeverity constant name; toJson writes name(), so its own output reads back.
        severity = json.has("threatSeverity")
                ? ThreatSeverity.valueOf(json.getString("threatSeverity"))
                : getDefaultSeverity();
        log("Constructed from JSON: int" + json.getInt("threatType") + " json=" + json);
        log("\tSeverity: " + severity.name());

        JSONArray langMap = json.getJSONArray("langMap");
        // Each language entry goes through setLangStrings, so a repeated langCode in the array
        // leaves only the last one in the map.
        for (int i = 0; i < langMap.length(); i++) {
            JSONObject entry = langMap.getJSONObject(i);
            // optString yields "" for a missing field, so an entry without a link stores "" and
            // getMoreInfoLink returns "" just as when no entry exists; a missing langCode throws
            // JSONException.
            setLangStrings(
                    entry.getString("langCode"),
                    entry.optString("localizedText"),
                    entry.optString("moreInfoLink"),
                    entry.optString("localizedButtonLabel"));
        }

    }

    /**
     * Indexes by declaration position in values(); a negative number or one at or past the
     * constant count throws ArrayIndexOutOfBoundsException.
     */
    private ZipsZcloud.threat_type threatTypeOf(int number) {
        return ZipsZcloud.threat_type.values()[number];
    }

    /**
     * Prefixes the current threatType, which is why both constructors assign threatType before the
     * first log call.
     */
    private void log(String text) {
        ZLog.i("ThreatResponseEntry(" + threatType + "): " + text);
    }

    /**
     * getISO3Language gives a three-letter code, e.g. "eng" for an English default locale, so only
     * entries stored under three-letter codes are found; "en" would miss. The locale is read on
     * every call, so a locale change applies at once.
     */
    private LangEntry currentLangEntry() {
        String currentLang = Locale.getDefault().getISO3Language().toLowerCase(Locale.US);
        LangEntry entry = languageEntries.get(currentLang);
        if (entry == null) {
            log("\tNo language map available for threat, even though threat exists: " + this.toString());
        }
        return entry;
    }

    /**
     * The four lists are tested in order and the first match wins. Both the fourth list and the
     * final fallback yield HIDDEN, so moving a type into the fourth list changes only the log
     * line. Example: TCP_SCAN matches the second list and returns IMPORTANT.
     */
    protected ThreatSeverity getDefaultSeverity() {
        log("getDefaultSeverity()");

        if ((threatType == ZipsZcloud.threat_type.UNSECURED_WIFI_NETWORK)
                || (threatType == ZipsZcloud.threat_type.CAPTIVE_PORTAL)
                || (threatType == ZipsZcloud.threat_type.DANGERZONE_NEARBY)
                || (threatType == ZipsZcloud.threat_type.ANDROID_COMPATIBILITY_TESTING)
                || (threatType == ZipsZcloud.threat_type.SIDELOADED_APP)
                || (threatType == ZipsZcloud.threat_type.IP_SCAN)
                || (threatType == ZipsZcloud.threat_type.IP_SCAN6)
                || (threatType == ZipsZcloud.threat_type.ARP_SCAN)
                || (threatType == ZipsZcloud.threat_type.MALICIOUS_WEBSITE)
                || (threatType == ZipsZcloud.threat_type.GATEWAY_CHANGE)
                || (threatType == ZipsZcloud.threat_type.PROXY_CHANGE)
                || (threatType == ZipsZcloud.threat_type.DNS_CHANGE)
                || (threatType == ZipsZcloud.threat_type.NETWORK_HANDOFF)) {
            log("\tLOW");
            return ThreatSeverity.LOW;
        } else if ((threatType == ZipsZcloud.threat_type.TCP_SCAN)
                || (threatType == ZipsZcloud.threat_type.TCP_SCAN6)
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
                || (threatType == ZipsZcloud.threat_type.FILES_SYSTEM_CHANGED)
                || (threatType == ZipsZcloud.threat_type.SUSPICIOUS_CELLULAR_TOWER_CHANGE)
                || (threatType == ZipsZcloud.threat_type.ROGUE_CELLULAR_TOWER_MITM)
                || (threatType == ZipsZcloud.threat_type.APPLICATION_CLOSED_BY_USER)
                || (threatType == ZipsZcloud.threat_type.TRAFFIC_TAMPERING)
                || (threatType == ZipsZcloud.threat_type.SYSTEM_TAMPERING)
                || (threatType == ZipsZcloud.threat_type.SSL_MITM)
                || (threatType == ZipsZcloud.threat_type.STAGEFRIGHT_EXPLOIT)
                || (threatType == ZipsZcloud.threat_type.ROGUE_ACCESS_POINT)
                || (threatType == ZipsZcloud.threat_type.DEVICE_ROOTED)
                || (threatType == ZipsZcloud.threat_type.STAGEFRIGHT_VULNERABLE)
                || (threatType == ZipsZcloud.threat_type.TEST_THREAT_DEVICE_COMPROMISED)
                || (threatType == ZipsZcloud.threat_type.TEST_THREAT_MALICIOUS_APP)
                || (threatType == ZipsZcloud.threat_type.TEST_THREAT_ROGUE_NETWORK)
                || (threatType == ZipsZcloud.threat_type.TEST_THREAT_ROGUE_SSL)) {
            log("\tCRITICAL");
            return ThreatSeverity.CRITICAL;
        } else if ((threatType == ZipsZcloud.threat_type.SELINUX_DISABLED)
                || (threatType == ZipsZcloud.threat_type.SUSPICIOUS_ROOT_PROCESS)
                || (threatType == ZipsZcloud.threat_type.SUSPICIOUS_NETWORK_CONNECTION)
                || (threatType == ZipsZcloud.threat_type.FINGERPRINT_MISMATCH)
                || (threatType == ZipsZcloud.threat_type.BLUEBORNE_VULNERABLE)
                || (threatType == ZipsZcloud.threat_type.UDP_SCAN)
                || (threatType == ZipsZcloud.threat_type.UDP_SCAN6)
                || (threatType == ZipsZcloud.threat_type.SYN_SCAN)
                || (threatType == ZipsZcloud.threat_type.ACCESS_POINT_CHANGE)
                || (threatType == ZipsZcloud.threat_type.COGITO_APK_DETECTION)
                || (threatType == ZipsZcloud.threat_type.SUSPICIOUS_PROFILE)
                || (threatType == ZipsZcloud.threat_type.UNTRUSTED_PROFILE)
                || (threatType == ZipsZcloud.threat_type.SUSPICIOUS_SMS)
                || (threatType == ZipsZcloud.threat_type.BENEVOLENT_PENTESTING_APP)
                || (threatType == ZipsZcloud.threat_type.VULNERABILITY_MITIGATION)
                || (threatType == ZipsZcloud.threat_type.DAEMON_ANOMALY)
                || (threatType == ZipsZcloud.threat_type.INTERNAL_NETWORK_ACCESS)
                || (threatType == ZipsZcloud.threat_type.ROGUE_ACCESS_POINT_NEARBY)
                || (threatType == ZipsZcloud.threat_type.KERNEL_ANOMALY)) {
            log("\tHIDDEN");
            return ThreatSeverity.HIDDEN;
        }
        log("\tNo explicit default Severity set. Using HIDDEN.");
        return ThreatSeverity.HIDDEN;
    }

    /**
     * A null argument is logged and swapped for the default, e.g. setSeverity(null) on a
     * CAPTIVE_PORTAL entry leaves LOW.
     */
    void setSeverity(ThreatSeverity severity) {
        log("setThreatSeverity(): from:" + this.severity + " to:" + severity);
        this.severity = severity;
        if (this.severity == null) {
            log("\tinvalid value. Defaulting.");
            this.severity = getDefaultSeverity();
        }
    }

    /**
     * The map key is lower-cased while LangEntry keeps the original langCode, so toJson writes the
     * code as given; a second call with the same code in any case replaces the first. A null
     * langCode throws NullPointerException.
     */
    void setLangStrings(String langCode,
                         String localizedText,
                         String moreInfoLink,
                         String buttonText) {
        log("setLangStrings(): " + langCode
                + " text=" + localizedText
                + " button=" + buttonText);
        languageEntries.put(langCode.toLowerCase(), new LangEntry(langCode, localizedText, moreInfoLink, buttonText));
    }

    public ThreatSeverity getSeverity() {
        return severity;
    }

    /**
     * True only for HIDDEN; an unlisted type defaults to HIDDEN and so reports true here.
     */
    public boolean isHidden() {
        return severity == ThreatSeverity.HIDDEN;
    }

    /**
     * Returns "" when no entry matches the current locale; a label stored as null is returned as
     * null.
     */
    String getButtonLabel() {
        log("getButtonLabel()");
        LangEntry entry = currentLangEntry();
        if (entry != null) {
            log("\t" + entry.buttonLabel);
            return entry.buttonLabel;
        }
        return "";
    }

    /**
     * Same lookup and "" fallback as getButtonLabel, without logging the call itself.
     */
    String getMoreInfoLink() {
        LangEntry entry = currentLangEntry();
        if (entry != null) {
            log("\t" + entry.moreInfoLink);
            return entry.moreInfoLink;
        }
        return "";
    }

    /**
     * Same lookup and "" fallback as getButtonLabel.
     */
    String getText() {
        LangEntry entry = currentLangEntry();
        if (entry != null) {
            log("\t" + entry.text);
            return entry.text;
        }
        return "";
    }

    /**
     * Produces exactly the keys the JSON constructor reads; langMap order follows HashMap
     * iteration and is unspecified.
     */
    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("threatType", threatType.getNumber());
        // org.json removes a key put with a null value, so a null severity is simply omitted and a
        // reader falls back to the default table.
        json.put("threatSeverity", severity == null ? null : severity.name());
        JSONArray entries = new JSONArray();
        for (LangEntry entry : languageEntries.values()) {
            entries.put(entry.toJson());
        }

        json.put("langMap", entries);
        return json;
    }

    @Override
    public String toString(){
        return "ThreatResponseEntry: type=" + threatType + " severity=" + severity;
    }

    /**
     * Immutable per-language record; its toJson keys match the ones the JSON constructor reads
     * back.
     */
    static final class LangEntry {
        final String langCode;
        final String text;
        final String moreInfoLink;
        final String buttonLabel;

        LangEntry(final String langCode, final String text, final String moreInfoLink, final String buttonLabel) {
            this.langCode = langCode;
            this.text = text;
            this.moreInfoLink = moreInfoLink;
            this.buttonLabel = buttonLabel;
        }

        JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("langCode", langCode);
            json.put("localizedText", text);
            json.put("moreInfoLink", moreInfoLink);
            json.put("localizedButtonLabel", buttonLabel);
            return json;
        }
    }
}
