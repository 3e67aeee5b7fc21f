/*
 * Watches the device's developer options setting and reports only when it changes. check hands off
 * to checkDeveloperMode. That method compares the live reading from checkCurrentValue with the
 * value cached under "developer_mode" in the "developer_mode" preferences. On a change it sends a
 * DEVELOPER_OPTIONS_ON threat when the setting turned on, or a mitigation event when it turned
 * off, and then caches the new value. The cache defaults to false, so a first run with the setting
 * off sends nothing, while a first run with it on reports a threat.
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

public class DeveloperMode implements VulnerabilityCheck {

    @Override
    public String getTag() {
        return "DEVELOPERMODE";
    }

    @Override
    public void check(Context context, ZipsInternal.zIPSEvent event) {
        // The incoming event is ignored; each call rereads the setting and discards the returned
        // state.
        DeveloperMode.checkDeveloperMode(context);
    }

    static void log(String text) {
        ZLog.i("DeveloperMode: " + text);
    }

    @SuppressWarnings("deprecation")
    public static boolean checkCurrentValue(final Context context) {
        try {
            // Before API 17 the flag is read from Settings.Secure, and from API 17 on from
            // Settings.Global. A missing entry defaults to 0 in both cases, so only a stored value
            // of exactly 1 counts as enabled.
            boolean isDeveloperModeEnabled = Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1
                    ? Settings.Secure.getInt(context.getContentResolver(),
                                             Settings.Secure.DEVELOPMENT_SETTINGS_ENABLED, 0) == 1
                    : Settings.Global.getInt(context.getContentResolver(),
                                             Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) == 1;
            return isDeveloperModeEnabled;
        } catch (final Exception e) {
            // Any failure is logged and treated as disabled, so a device cached as enabled will
            // then receive a mitigation event.
            log("Settings.Global.DEVELOPMENT_SETTINGS_ENABLED: " + e);
            return false;
        }
    }

    public static boolean checkDeveloperMode(Context context) {

        log("checkDeveloperMode:");

        SharedPreferences developerModePref = context.getSharedPreferences("developer_mode", Context.MODE_PRIVATE);
        boolean previouslyEnabled = developerModePref.getBoolean("developer_mode", false);
        boolean isDeveloperModeEnabled = checkCurrentValue(context);

        // Example: cached false and live true gives true and sends a threat; cached true and live
        // true gives false and sends nothing.
        boolean valueChanged = previouslyEnabled != isDeveloperModeEnabled;
        log("\tvalueChanged=" + valueChanged);
        log("\tpreviousValue=" + previouslyEnabled);
        log("\tisDeveloperModeEnabled=" + isDeveloperModeEnabled);

        if (valueChanged) {

            ZipsZcloud.zips_event_names eventName;
            ZipsZcloud.zIPSEvent event;

            if (isDeveloperModeEnabled) {
                ZipsZcloud.zEventThreatDetected threat = ZipsZcloud.zEventThreatDetected.newBuilder().setType(ZipsZcloud.threat_type.DEVELOPER_OPTIONS_ON).build();
                event = ZipsZcloud.zIPSEvent.newBuilder().setThreatDetected(threat).build();
                eventName = ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED;
            } else {
                ZipsZcloud.zEventDeveloperOptionsMitigated mitigated = ZipsZcloud.zEventDeveloperOptionsMitigated.newBuilder().build();
                event = ZipsZcloud.zIPSEvent.newBuilder().setDeveloperOptionsMitigated(mitigated).build();
                eventName = ZipsZcloud.zips_event_names.EVENT_DEVELOPER_OPTIONS_MITIGATED;
            }

            Zcloud.notifyZipsEvent(eventName, event);
            // The cache is written only on a change, after the notification is issued, so repeated
            // calls with an unchanged setting do not resend the same event.
            developerModePref.edit().putBoolean("developer_mode", isDeveloperModeEnabled).apply();
        }

        // Returns the live value whether or not an event was sent.
        return isDeveloperModeEnabled;
    }
}
