/*
 * Saves and reads named server URLs in an app-private SharedPreferences file called
 * "zdetection_urls", which is fetched from the application context on each call. Reads fall back
 * to a default when a name was never set.
 */
package com.prinevia.zdetection.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.prinevia.zdetection.internal.ZDetectionInternal;

// Stores server urls in shared preferences.
public class UrlStore {

    private static SharedPreferences getPrefs() {
        return  ZDetectionInternal.getAppContext().getSharedPreferences("zdetection_urls", Context.MODE_PRIVATE);
    }

    public static String getUrl(String url_name) {
        return getPrefs().getString(url_name, "");
    }

    /**
     * Returns default_url when the name was never stored.
     */
    public static String getUrl(String url_name, String default_url) {
        return getPrefs().getString(url_name, default_url);
    }

    public static void setUrl(String url_name, String value) {
        logMessage("setUrl: " + url_name + " value:" + value);
        // commit() writes synchronously on the calling thread, after the name and value have been
        // logged.
        getPrefs().edit().putString(url_name, value).commit();
    }

    private static void logMessage(String msg) {
        ZLog.i("ZDetectionUrls: " + msg);
    }
}
