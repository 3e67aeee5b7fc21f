/*
 * Tracks whether the platform's app verification setting is on and reports changes to it.
 * checkVerifyApps compares the live reading from checkCurrentValue with the value cached under
 * "verify_apps". On a change it sends a GOOGLE_PLAY_PROTECT_DISABLED threat when verification
 * turned off, or a Play Protect enabled event when it turned on. It then caches the new value.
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

public class GoogleVerifyApps implements VulnerabilityCheck {

    @Override
    public String getTag() {
        return "CHECKVERIFYAPPS";
    }

    @Override
    public void check(Context context, ZipsInternal.zIPSEvent event) {
        // The event argument is ignored and the returned state is discarded.
        GoogleVerifyApps.checkVerifyApps(context);
    }

    private static void log(String text) {
        ZLog.i("GoogleVerifyApps: " + text);
    }

    /**
     * Reads the package verifier setting; any value other than 1, or a failure, counts as disabled.
     *
     * @param context
     * @return true if app verification is enabled
     */
    public static boolean checkCurrentValue(Context context) {
        try {
            int isEnabled;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // From API 17 the value comes from Settings.Global under
                // package_verifier_user_consent, and earlier from Settings.Secure under
                // verifier_enable. Both reads return -1 when the entry is absent.
                isEnabled = Settings.Global.getInt(context.getContentResolver(), "package_verifier_user_consent", -1); // JELLY_BEAN_MR1=17
            } else {
                isEnabled = Settings.Secure.getInt(context.getContentResolver(), "verifier_enable", -1);
            }
            log("checkCurrentValue(): " + isEnabled);
            // Example: 1 gives true, while 0, -1 or any other number gives false.
            return isEnabled == 1;
        } catch (Exception e) {
            log("\tException: " + e);
            return false;
        }
    }

    public static boolean checkVerifyApps(Context context) {
        log("checkVerifyApps()");

        SharedPreferences verifyAppsPref = context.getSharedPreferences("verify_apps", Context.MODE_PRIVATE);
        // The cache defaults to true, so a first run with verification on sends nothing. A first
        // run with it off, or with the setting unreadable, reports a threat.
        boolean previouslyEnabled = verifyAppsPref.getBoolean("verify_apps", true);
        boolean isEnabled = checkCurrentValue(context);

        boolean valueChanged = previouslyEnabled != isEnabled;
        log("\tvalueChanged=" + valueChanged);
        log("\tisEnabled=" + isEnabled);

        if (valueChanged) {

            ZipsZcloud.zips_event_names eventName;
            ZipsZcloud.zIPSEvent event;

            if (!isEnabled) {
                ZipsZcloud.zEventThreatDetected threat = ZipsZcloud.zEventThreatDetected.newBuilder().setType(ZipsZcloud.threat_type.GOOGLE_PLAY_PROTECT_DISABLED).build();
                event = ZipsZcloud.zIPSEvent.newBuilder().setThreatDetected(threat).build();
                eventName = ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED;
            } else {
                ZipsZcloud.zEventGooglePlayEnabled enabled = ZipsZcloud.zEventGooglePlayEnabled.newBuilder().build();
                event = ZipsZcloud.zIPSEvent.newBuilder().setGooglePlayEnabled(enabled).build();
                eventName = ZipsZcloud.zips_event_names.EVENT_GOOGLE_PLAY_PROTECT_ENABLED;
            }

            Zcloud.notifyZipsEvent(eventName, event);
            // Caching only after a change keeps an unchanged setting from producing repeated
            // events on later calls.
            verifyAppsPref.edit().putBoolean("verify_apps", isEnabled).apply();
        }
        // Returns the live value whether or not an event was sent.
        return isEnabled;
    }
}
