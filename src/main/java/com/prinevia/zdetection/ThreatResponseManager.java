package com.prinevia.zdetection;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.prinevia.zdetection.api.v1.enums.ThreatSeverity;
import com.prinevia.zdetection.utils.ZLog;
import com.prinevia.zips.zcloud.ZipsZcloud;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * How the app shows each threat type: one entry per threat_type number, with its severity and its
 * alert, button and more-info texts per language. The last TRM (COMMAND_SET_THREAT_RESPONSE) gives
 * the entries of the types it lists; every other type has its defaults (ThreatResponseFromType).
 * The entries and the TRM's commands URL are kept in the "trm" preferences, the entries as a JSON
 * array of ThreatResponseEntry.toJson.
 */
public class ThreatResponseManager {

    private static final String KEY_ENTRIES = "threat_responses";
    private static final String KEY_COMMANDS_URL = "commands_url";

    private final SharedPreferences preferences;
    /**
     * After construction and after every updateTRM there is an entry for each
     * ZipsZcloud.threat_type number. updateTRM replaces the map as a whole.
     */
    private Map<Integer, ThreatResponseEntry> entries = new HashMap<>();

    public ThreatResponseManager(Context context) {
        preferences = context.getSharedPreferences("trm", Context.MODE_PRIVATE);
        // Stored entries are keyed by their own type number. Unreadable JSON makes the constructor
        // throw rather than fall back to defaults.
        String stored = preferences.getString(KEY_ENTRIES, null);
        if (stored != null) {
            try {
                JSONArray array = new JSONArray(stored);
                for (int i = 0; i < array.length(); i++) {
                    ThreatResponseEntry entry = new ThreatResponseEntry(array.getJSONObject(i));
                    entries.put(entry.threatType.getNumber(), entry);
                }
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
        // Threat types without a stored entry, such as ones added to ZipsZcloud.threat_type after
        // the last save, get their defaults here.
        addDefaults(entries);
    }

    private static void log(String text) {
        ZLog.i("ThreatResponseManager: " + text);
    }

    /**
     * Gives each threat type that has no entry yet its default one.
     */
    private static void addDefaults(Map<Integer, ThreatResponseEntry> entries) {
        for (ZipsZcloud.threat_type type : ZipsZcloud.threat_type.values()) {
            if (!entries.containsKey(type.getNumber())) {
                entries.put(type.getNumber(), new ThreatResponseFromType(type.getNumber()));
            }
        }
    }

    /**
     * Saves every entry, defaults included. apply() writes in the background, so a process killed
     * right after may lose the change.
     */
    private void save() {
        JSONArray array = new JSONArray();
        for (ThreatResponseEntry entry : entries.values()) {
            try {
                array.put(entry.toJson());
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
        preferences.edit().putString(KEY_ENTRIES, array.toString()).apply();
    }

    /**
     * Replaces every entry: the types the TRM lists get its severity (or their default) and its
     * texts, all others their defaults. A severity set with setSeverity does not outlive this. The
     * commands URL changes only when the TRM has one.
     */
    public synchronized void updateTRM(ZipsZcloud.TRMUpdate trm) {
        log("updateTRM(): " + trm.getThreatResponsesCount() + " threat responses");
        // Built in a new map and swapped in at once, so no entry of the previous TRM survives.
        Map<Integer, ThreatResponseEntry> updated = new HashMap<>();
        for (ZipsZcloud.ThreatResponse response : trm.getThreatResponsesList()) {
            ThreatResponseEntry entry = new ThreatResponseEntry(response.getThreat().getNumber());
            if (response.hasSeverity()) {
                // Converted by name, so each wire severity name must match a ThreatSeverity
                // constant, or valueOf throws IllegalArgumentException.
                entry.setSeverity(ThreatSeverity.valueOf(response.getSeverity().name()));
            }
            for (ZipsZcloud.ThreatResponse.LocalizedText text : response.getLocalizedTextsList()) {
                entry.setLangStrings(text.getLangCode(), text.getLocalizedText(), text.getMoreInfoLink(), text.getLocalizedButtonLabel());
            }
            updated.put(response.getThreat().getNumber(), entry);
        }
        addDefaults(updated);
        entries = updated;
        save();

        // An empty or missing commands URL keeps the stored one.
        if (!TextUtils.isEmpty(trm.getCommandsUrl())) {
            preferences.edit().putString(KEY_COMMANDS_URL, trm.getCommandsUrl()).apply();
        }
    }

    /**
     * The alert text in the current language, or "" when the TRM gave none.
     */
    public synchronized String getAlertText(int threatId) {
        // Like the getters below, expects a ZipsZcloud.threat_type number. Those always have an
        // entry; for any other number entries.get gives null and the call throws.
        return entries.get(threatId).getText();
    }

    public synchronized String getButtonText(int threatId) {
        return entries.get(threatId).getButtonLabel();
    }

    public synchronized String getMoreInfoUrl(int threatId) {
        return entries.get(threatId).getMoreInfoLink();
    }

    public synchronized ThreatSeverity getThreatSeverity(int threatId) {
        return entries.get(threatId).getSeverity();
    }

    /**
     * Kept until the next TRM; null restores the type's default.
     */
    public synchronized void setSeverity(int threatId, ThreatSeverity severity) {
        // Saved at once, so the severity outlasts a restart, though not the next updateTRM.
        entries.get(threatId).setSeverity(severity);
        save();
    }

    /**
     * The numbers of the HIDDEN threat types, which the app's threat lists leave out.
     */
    public synchronized Set<Integer> getIgnoredThreatIds() {
        // A TreeSet, so the numbers come out in ascending order.
        Set<Integer> ignored = new TreeSet<>();
        for (Map.Entry<Integer, ThreatResponseEntry> entry : entries.entrySet()) {
            if (entry.getValue().isHidden()) {
                ignored.add(entry.getKey());
            }
        }
        return ignored;
    }

    /**
     * The URL to poll for pending commands, from the last TRM that had one; "" before that.
     */
    public synchronized String getCommandsUrl() {
        return preferences.getString(KEY_COMMANDS_URL, "");
    }
}
