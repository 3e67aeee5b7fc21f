/*
 * Keeps app statistics as typed values in a private shared-preferences file named "zcore_stats",
 * reached through a lazily created singleton bound to a Context. The static setters and getters
 * find that singleton through the app context from ZDetectionInternal, so that context must be set
 * before they are used. Scan counts are not stored here but read live from Zips. Also turns counts
 * and timestamps into display strings, and keeps a capped JSON log of debug events under the
 * STAT_DEBUG_LOG key.
 */
package com.prinevia.zdetection.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.format.DateFormat;

import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zips.Zips;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

public class ZipsStatistics {

    /**
     * Keys into the statistics file; each key should be read back with the same type it was
     * written with, since SharedPreferences throws ClassCastException when a stored value has
     * another type.
     */
    public static final String STAT_CUSTOMER_NAME = "STAT_CUSTOMER_NAME";
    public static final String STAT_PRIVACY_NAME = "STAT_PRIVACY_NAME";
    public static final String STAT_PRIVACY_ACCURACY = "STAT_PRIVACY_ACCURACY";
    public static final String STAT_LOGIN_DATE = "STAT_LOGIN_DATE";
    public static final String STAT_COGITO_ENABLED = "STAT_COGITO_ENABLED";
    public static final String STAT_ROGUE_ACCESS_NEARBY_ENABLED = "STAT_ROGUE_ACCESS_NEARBY_ENABLED";
    public static final String STAT_ROGUE_CONNECTED_WIFI_BSSID = "STAT_ROGUE_CONNECTED_WIFI_BSSID";
    public static final String STAT_ROGUE_NEARBY_WIFI_BSSID = "STAT_ROGUE_NEARBY_WIFI_BSSID";
    public static final String STAT_VERIFY_APPS_ENABLED = "STAT_VERIFY_APPS_ENABLED";
    public static final String STAT_COGITO_THRESHOLD = "STAT_COGITO_THRESHOLD";
    public static final String STAT_ZBLB_DOWNLOAD_DATE = "STAT_ZBLB_DOWNLOAD_DATE";
    public static final String STAT_TRM_DOWNLOAD_DATE = "STAT_TRM_DOWNLOAD_DATE";
    public static final String STAT_COGITO_DOWNLOAD_DATE = "STAT_COGITO_DOWNLOAD_DATE";
    public static final String STAT_MALWARE_DATE = "STAT_MALWARE_DATE";
    public static final String STAT_MALWARE_START = "STAT_MALWARE_START";
    public static final String STAT_MANUAL_MALWARE_DATE = "STAT_MANUAL_MALWARE_DATE";
    public static final String STAT_WIFI_CONNECTED = "STAT_WIFI_CONNECTED";
    public static final String STAT_WIFI_DISCONNECTED = "STAT_WIFI_DISCONNECTED";
    public static final String STAT_PRIVACY_DOWNLOAD_DATE = "STAT_PRIVACY_DOWNLOAD_DATE";
    public static final String STAT_WHITELIST_DOWNLOAD_DATE = "STAT_WHITELIST_DOWNLOAD_DATE";
    public static final String STAT_ZBLB_DOWNLOAD_COUNT = "STAT_ZBLB_DOWNLOAD_COUNT";
    public static final String STAT_DETECTION_START = "STAT_DETECTION_START";
    public static final String STAT_CURRENT_ACCEPTOR = "STAT_CURRENT_ACCEPTOR";
    public static final String STAT_PUSH_TOKEN_REGISTERED = "STAT_PUSH_TOKEN_REGISTERED";

    public static final String STAT_ANDROID_NOT_UPDATED_ENABLED = "STAT_ANDROID_NOT_UPDATED_ENABLED";
    public static final String STAT_BLUEBORNE_ENABLED = "STAT_BLUEBORNE_ENABLED";
    public static final String STAT_DANGERZONE_ENABLED = "STAT_DANGERZONE_ENABLED";
    public static final String STAT_SITEINSIGHT_ENABLED = "STAT_SITEINSIGHT_ENABLED";

    public static final String STAT_VULNERABLE_OS_NON_UPGRADABLE_ENABLED = "STAT_VULNERABLE_OS_NON_UPGRADABLE_ENABLED";

    public static final String STAT_LOCATION_REQUIRED = "STAT_LOCATION_REQUIRED";
    public static final String STAT_DEBUG_LOG = "STAT_DEBUG_LOG";

    public static final String STAT_BLOCK_ZBLB_SCAN = "STAT_BLOCK_ZBLB_SCAN";
    public static final String STAT_BLOCK_REMOTE_SCAN = "STAT_BLOCK_REMOTE_SCAN";

    public static final String STAT_VPN_IN_TRM_RESPONSE = "STAT_VPN_IN_TRM_RESPONSE";
    public static final String STAT_Z9_DOWNLOAD_DATE = "STAT_Z9_DOWNLOAD_DATE";
    public static final String STAT_DETECTION_STOP = "STAT_DETECTION_STOP";
    public static final String STAT_WIFI_FORCE_DISCONNECT = "STAT_WIFI_FORCE_DISCONNECT";

    /**
     * Context the preference file is opened through on every access; it is set once, when the
     * instance is created.
     */
    private Context context;

    static private ZipsStatistics instance;

    private ZipsStatistics(Context context) {
        this.context = context;
    }

    /**
     * Static helpers go through here, so if an instance already holds a context, the app context
     * passed along is ignored and the first context stays in use.
     */
    static private ZipsStatistics getAppInstance() {
        return getInstance(ZDetectionInternal.getAppContext());
    }
    static private void log(String l) {
        ZLog.i("ZipsStatistics: " + l);
    }

    private SharedPreferences getPreferences() {
        return context.getSharedPreferences("zcore_stats", android.content.Context.MODE_PRIVATE);
    }

    /**
     * Adds the Zips network, apps and device counters, each queried with the same argument 7 that
     * the per-category methods below take as their threat value.
     */
    static public long getScanTotal() {
        log("getScanTotal()");
        return Zips.getNetworkCounter(7)
                + Zips.getAppsCounter(7)
                + Zips.getDeviceCounter(7);
    }
    static public long getDeviceScanCount(int threat) {
        log("getDeviceScanCount("+threat+")");
        return Zips.getDeviceCounter(threat);
    }

    static public long getMalwareScanCount(int threat) {
        log("getMalwareScanCount("+threat+")");
        return Zips.getAppsCounter(threat);
    }

    static public long getNetworkScanCount(int threat) {
        log("getNetworkScanCount("+threat+")");
        return Zips.getNetworkCounter(threat);
    }

    static public void setStat(String key, long value) {
        log("setStat: " + key + " value:" + value);
        // apply() writes to disk in the background, but the new value is visible to reads in this
        // process right away, so incStat and the getters see it at once.
        getAppInstance().getPreferences().edit().putLong(key, value).apply();
    }

    static public void setStat(String key, float value) {
        log("setStat: " + key + " value:" + value);
        getAppInstance().getPreferences().edit().putFloat(key, value).apply();
    }

    static public void setStat(String key, String value) {
        log("setStat: " + key + " value:" + value);
        getAppInstance().getPreferences().edit().putString(key, value).apply();
    }

    static public void setBooleanStat(String key, boolean value) {
        log("setBooleanStat: " + key + " value:" + value);
        getAppInstance().getPreferences().edit().putBoolean(key, value).apply();
    }

    /**
     * A missing key yields 0, so counters start from zero and an unset date reads as not set.
     */
    static public long getLStat(String key) {
        long stat = getAppInstance().getPreferences().getLong(key, 0);
        return stat;
    }

    static public boolean getBooleanStat(Context context, String key, boolean defVal) {
        boolean stat = getInstance(context).getPreferences().getBoolean(key, defVal);
        return stat;
    }

    static public boolean getBooleanStat(String key, boolean defVal) {
        boolean stat = getAppInstance().getPreferences().getBoolean(key, defVal);
        return stat;
    }

    static public String getStat(String key) {
        // A missing key yields an empty string, not null.
        String stat = getAppInstance().getPreferences().getString(key, "");
        return stat;
    }

    static public float getFloatStat(String key, float orValue) {
        float stat = getAppInstance().getPreferences().getFloat(key, orValue);
        return stat;
    }

    /**
     * Adds amount to the stored long and stores the sum; for example, a stored 5 with amount 3
     * becomes 8, an absent key with amount 3 becomes 3, and a negative amount lowers the value.
     */
    static public void incStat(String key, long amount) {
        log("incStat: " + key + " value:" + amount);
        final long si = getLStat(key);
        setStat(key, si + amount);
    }

    static public ZipsStatistics getInstance(Context context) {
        // A new instance is made only when none exists or its context is null; otherwise the
        // context argument is not used.
        if (instance == null || instance.context == null) {
            instance = new ZipsStatistics(context);
        }
        return instance;
    }

    /**
     * SharedPreferences holds registered listeners weakly, so the caller must keep its own
     * reference for callbacks to keep arriving.
     */
    public void addListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        getPreferences().registerOnSharedPreferenceChangeListener(listener);
    }

    public void removeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        getPreferences().unregisterOnSharedPreferenceChangeListener(listener);
    }

    public static String formatLong(long value) {
        //SI (1 k = 1,000)
        if (value == Long.MIN_VALUE) return formatLong(Long.MIN_VALUE + 1);
        if (value < 0) return "-" + formatLong(-value);
        if (value < 1000) return Long.toString(value); //deal with easy case

        Long ratio = 1L;
        String post = "";
        // Picks the largest SI unit that value reaches; values from 1000 up always reach at least
        // the k branch.
        if (value >= 1000000000000000000L) {
            ratio = 1000000000000000000L;
            post = "E";
        } else if (value >= 1000000000000000L) {
            ratio = 1000000000000000L;
            post = "P";
        } else if (value >= 1000000000000L) {
            ratio = 1000000000000L;
            post = "T";
        } else if (value >= 1000000000L) {
            ratio = 1000000000L;
            post = "G";
        } else if (value >= 1000000L) {
            ratio = 1000000L;
            post = "M";
        } else if (value >= 1000L) {
            ratio = 1000L;
            post = "k";
        }
        Long ratio_1 = (ratio/10);
        // Dividing by a tenth of the unit gives the value in tenths of that unit, with the
        // remainder dropped; for example, 1234 uses ratio 1000 and ratio_1 100, so ratioValue is
        // 12.
        long ratioValue = value  / ratio_1;

        String result;
        // show one decimal place only for values below 10 units that are not whole
        boolean toDecimal = (ratioValue < 100 && ratioValue / 10.0 != ratioValue / 10);
        // Continuing the example, 12 is below 100 and 12 / 10.0 differs from 12 / 10, giving
        // "1.2k"; 2000 gives 20, a whole number, so "2k"; 15000 gives 150, so "15k".
        result = toDecimal ? (ratioValue / 10.0) + post : (ratioValue / 10) +post;

        return result;
    }

    /**
     * Builds the medium date and short time in the device's locale format, for example date then
     * time separated by a space, and returns "?" if formatting throws.
     */
    static public String formatDate(Context context, long ldate) {

        try {
            Date date = new Date(ldate);
            return DateFormat.getMediumDateFormat(context).format(date)
                    + " " + DateFormat.getTimeFormat(context).format(date);
        } catch (Exception e) {
            ZLog.infoException("Error creating date string from " + ldate, e);
        }
        return "?";
    }

    static public String formatDateStatistic(Context context, String key) {
        // Only positive timestamps are formatted; 0, which also stands for an absent key, and
        // negative values give an empty string.
        long statDate = getLStat(key);
        if (statDate > 0) {
            return formatDate(context, statDate);
        }
        return "";
    }

    static public void logEvent(String event) {
        try {
            // The log is stored as one JSON array string, read whole and rewritten whole on each
            // event.
            String zLog = getAppInstance().getPreferences().getString(STAT_DEBUG_LOG, "");

            JSONArray jsonArray;
            try {
                // An empty or unparseable stored string starts a new empty log instead of failing.
                jsonArray = new JSONArray(zLog);
            } catch (JSONException e) {
                jsonArray = new JSONArray();
            }
            // When the stored log has 100 entries, one pass removes the oldest, so appending the
            // new event keeps it at 100; i rises while the length falls, so longer logs lose only
            // part of their excess per call.
            for (int i = 100; i <= jsonArray.length(); i++) {
                // JSONArray.remove exists from KitKat on; on older releases the first slot is set
                // to null in place, which leaves the array length unchanged.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                    log("\tRemoving entry...");
                    jsonArray.remove(0);
                } else {
                    try {
                        jsonArray.put(0, (Object) null);
                    } catch (Exception ex) {
                        log("\tException clearing logEvent: " + event);
                    }
                }
            }

            try {
                // Each entry records the current time in epoch milliseconds and the event text.
                JSONObject entry = new JSONObject();
                entry.put("epoch", System.currentTimeMillis());
                entry.put("logEvent", event);
                jsonArray.put(entry);
                getAppInstance().getPreferences().edit()
                        .putString(STAT_DEBUG_LOG, jsonArray.toString()).apply();
            } catch (JSONException e) {
                log("\tException: " + e);
            }
        } catch (Exception e) {
            // the debug log is best effort; failures are ignored
        }
    }
}
