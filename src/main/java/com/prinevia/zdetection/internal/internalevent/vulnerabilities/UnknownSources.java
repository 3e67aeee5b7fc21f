/*
 * Reports changes in whether apps may be installed from outside the store. checkUnknownSources
 * compares the live reading from checkCurrentValue with the value cached under "unknown_sources".
 * On a change it sends an UNKNOWN_SOURCES_ON threat when installs became allowed, or a mitigation
 * event when they stopped. It then caches the new value.
 */
package com.prinevia.zdetection.internal.internalevent.vulnerabilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import com.prinevia.zdetection.utils.ZLog;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zips.zcloud.ZipsZcloud;

public class UnknownSources implements VulnerabilityCheck {

    @Override
    public String getTag() {
        return "UNKNOWNSOURCES";
    }

    @Override
    public void check(Context context, ZipsInternal.zIPSEvent event) {

        // The incoming event is unused, and the returned value is dropped.
        UnknownSources.checkUnknownSources(context);
    }


    static void log(String text) {
        ZLog.i("UnknownSources: " + text);
    }

    @SuppressWarnings("deprecation")
    public static boolean checkCurrentValue(Context context) {
        // On API 26 and above the setting is never read and the method returns false. On such
        // devices the only possible event is a mitigation after a cached true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26 and above this setting is interpreted as unknown sources off.
            return false;
        } else {
            try {
                // This getInt overload has no default and throws SettingNotFoundException when the
                // entry is absent. Only that exception is caught, and it is counted as off.
                return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS) == 1;
            } catch (Settings.SettingNotFoundException e) {
                log("Settings.Secure.INSTALL_NON_MARKET_APPS: " + e);
                return false;
            }
        }
    }

    public static boolean checkUnknownSources(Context context) {
        log("--> checkUnknownSources(): Build.VERSION.SDK_INT=" + Build.VERSION.SDK_INT);

        SharedPreferences unknownSourcesPref = context.getSharedPreferences("unknown_sources", Context.MODE_PRIVATE);
        // The cache defaults to false, so a first run with unknown sources off sends nothing.
        boolean previouslyEnabled = unknownSourcesPref.getBoolean("unknown_sources", false);
        boolean canInstallFromOtherSources = checkCurrentValue(context);

        // Example: cached false and live true gives a change and a threat; cached true and live
        // false gives a change and a mitigation.
        boolean valueChanged = previouslyEnabled != canInstallFromOtherSources;
        log("    valueChanged=" + valueChanged);
        log("    canInstallFromOtherSources=" + canInstallFromOtherSources);

        if (valueChanged) {

            ZipsZcloud.zips_event_names eventName;
            ZipsZcloud.zIPSEvent event;

            if (canInstallFromOtherSources) {
                ZipsZcloud.zEventThreatDetected threat = ZipsZcloud.zEventThreatDetected.newBuilder().setType(ZipsZcloud.threat_type.UNKNOWN_SOURCES_ON).build();
                event = ZipsZcloud.zIPSEvent.newBuilder().setThreatDetected(threat).build();
                eventName = ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED;
            } else {
                ZipsZcloud.zEventUnknownSourceMitigated mitigated = ZipsZcloud.zEventUnknownSourceMitigated.newBuilder().build();
                event = ZipsZcloud.zIPSEvent.newBuilder().setUnknownSourcesMitigated(mitigated).build();
                eventName = ZipsZcloud.zips_event_names.EVENT_UNKNOWN_SOURCES_MITIGATED;
            }

            Zcloud.notifyZipsEvent(eventName, event);
            // The new value is cached only on a change, so the same transition is not reported
            // twice.
            unknownSourcesPref.edit().putBoolean("unknown_sources", canInstallFromOtherSources).apply();
        }

        log("<-- checkUnknownSources()");
        // Returns the live value whether or not an event was sent.
        return canInstallFromOtherSources;
    }
}
