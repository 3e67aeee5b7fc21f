package com.prinevia.zdetection.internal.internalevent.vulnerabilities;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.prinevia.zdetection.utils.ZLog;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zips.zcloud.ZipsZcloud;

/**
 * Reports when a secure lock screen appears or disappears, comparing against the value cached in
 * the "passcode" preferences.
 */
public class PasscodeEnabled implements VulnerabilityCheck {

    @Override
    public String getTag() {
        return "PasscodeEnabled";
    }

    @Override
    public void check(Context context, ZipsInternal.zIPSEvent event) {
        checkPasscode(context);
    }

    static void log(String text) {
        ZLog.i("PasscodeEnabled: " + text);
    }

    public void checkPasscode(Context context) {
        log("checkPasscode:");

        // Check previous state
        SharedPreferences passcodePref = context.getSharedPreferences("passcode", Context.MODE_PRIVATE);
        // The cached default is true, so the first check on a device without a passcode raises
        // PASSCODE_NOT_ENABLED, while a device with one stays silent.
        boolean previousValue = passcodePref.getBoolean("passcode_enabled", true);

        // Check current state
        boolean isEnabled = isEnabled(context);
        boolean valueChanged = previousValue != isEnabled;
        log("\tisEnabled=" + isEnabled);
        log("\tpreviousValue=" + previousValue);

        // Send threat if value has changed compared to previous state
        if (valueChanged) {
            log("\tValue changed. Checking for threat.");

            ZipsZcloud.zips_event_names eventName;
            ZipsZcloud.zIPSEvent event;

            // When the device does not have a passcode enabled
            if (!isEnabled) {
                log("\tThere is no pin/pass set on this device.");
                log("\tSending threat PASSCODE_NOT_ENABLED to zCloud");
                ZipsZcloud.zEventThreatDetected threat = ZipsZcloud.zEventThreatDetected.newBuilder().setType(ZipsZcloud.threat_type.PASSCODE_NOT_ENABLED).build();
                event = ZipsZcloud.zIPSEvent.newBuilder().setThreatDetected(threat).build();
                eventName = ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED;
            } else { // When the device has a passcode enabled
                log("\tThere is now a pin/pass set on this device.");
                log("\tSending threat EVENT_PASSCODE_MITIGATED to zCloud");
                // The mitigation reuses the developer options mitigated payload;
                // EVENT_PASSCODE_MITIGATED alone tells it apart.
                ZipsZcloud.zEventDeveloperOptionsMitigated mitigated = ZipsZcloud.zEventDeveloperOptionsMitigated.newBuilder().build();
                event = ZipsZcloud.zIPSEvent.newBuilder().setDeveloperOptionsMitigated(mitigated).build();
                eventName = ZipsZcloud.zips_event_names.EVENT_PASSCODE_MITIGATED;
            }

            // Send events
            Zcloud.notifyZipsEvent(eventName, event);
            // Cache the previous value
            passcodePref.edit().putBoolean("passcode_enabled", isEnabled).apply();
        }
    }

    /**
     * Determines if any passcode is enabled. This can be a numeric pin, an alphanumeric
     * password, etc. This check will return false on Android API < 16.
     *
     * @param context - The context object
     * @return true if the device has a passcode enabled, else false.
     */
    public boolean isEnabled(Context context) {
        boolean result = false;
        // Below API 16 the result stays false, so those devices are always reported as lacking a
        // passcode once, and never mitigated.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            KeyguardManager keyguardManager = (KeyguardManager)
                    context.getSystemService(Context.KEYGUARD_SERVICE);
            // isKeyguardSecure is true for any secure lock, whether a PIN, pattern or password,
            // and also when a SIM lock is active.
            result = keyguardManager.isKeyguardSecure();
        } else
            log("\tThis version of Android is too old to check for the presence of a pin/passcode.");

        return result;
    }
}
