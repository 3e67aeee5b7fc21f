/*
 * Reports changes in the device's storage encryption state. checkEncryption reads the current
 * state through isEnabled and compares it with the value cached under "encryption_state" in the
 * "encryption_prop" preferences. On a change it sends an ENCRYPTION_NOT_ENABLED threat or an
 * EVENT_ENCRYPTION_MITIGATED event, then caches the new state. isEnabled reads the ro.crypto.state
 * system property through reflection on android.os.SystemProperties.
 */
package com.prinevia.zdetection.internal.internalevent.vulnerabilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.prinevia.zdetection.utils.ZLog;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zips.zcloud.ZipsZcloud;

import java.lang.reflect.Method;

public class EncryptionState implements VulnerabilityCheck {

    @Override
    public String getTag() {
        return "EncryptionState";
    }

    @Override
    public void check(Context context, ZipsInternal.zIPSEvent event) {
        // The event argument is not used, and the boolean result of checkEncryption is discarded
        // here.
        checkEncryption(context);
    }

    static void log(String text) {
        ZLog.i("EncryptionState: " + text);
    }

    /**
     * Returns the live encryption state whether or not an event was sent.
     */
    public boolean checkEncryption(Context context) {
        log("checkEncryption:");

        // Check previous state
        SharedPreferences encryptionPref = context.getSharedPreferences("encryption_prop", Context.MODE_PRIVATE);
        // The cache defaults to true, so a first run on an encrypted device sends nothing. A first
        // run on an unencrypted device compares true with false and reports a threat.
        boolean previousValue = encryptionPref.getBoolean("encryption_state", true);

        // Check current state
        boolean isEncryptionEnabled = isEnabled();
        // Example: cached true and live false gives a change and a threat; cached false and live
        // false gives no change and no event.
        boolean valueChanged = previousValue != isEncryptionEnabled;
        log("\tpreviousValue=" + previousValue);
        log("\tisEncryptionEnabled=" + isEncryptionEnabled);

        if (valueChanged) {
            log("\tThe current value has changed..");
            ZipsZcloud.zips_event_names eventName;
            ZipsZcloud.zIPSEvent event;

            // Data not encrypted
            if (!isEncryptionEnabled) {
                log("\tEncryption changed to unencrypted.");
                log("\tSending ENCRYPTION_NOT_ENABLED to zCloud");
                ZipsZcloud.zEventThreatDetected threat = ZipsZcloud.zEventThreatDetected.newBuilder().setType(ZipsZcloud.threat_type.ENCRYPTION_NOT_ENABLED).build();
                event = ZipsZcloud.zIPSEvent.newBuilder().setThreatDetected(threat).build();
                eventName = ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED;
            } else { // Data is encrypted
                log("\tEncryption changed to encrypted.");
                log("\tSending EVENT_ENCRYPTION_MITIGATED to zCloud");
                ZipsZcloud.zEventDeveloperOptionsMitigated mitigated = ZipsZcloud.zEventDeveloperOptionsMitigated.newBuilder().build();
                event = ZipsZcloud.zIPSEvent.newBuilder().setDeveloperOptionsMitigated(mitigated).build();
                eventName = ZipsZcloud.zips_event_names.EVENT_ENCRYPTION_MITIGATED;
            }
            // Send events
            Zcloud.notifyZipsEvent(eventName, event);
            // Cache the previous value
            encryptionPref.edit().putBoolean("encryption_state", isEncryptionEnabled).apply();

        }

        return isEncryptionEnabled;
    }

    /**
     * Determines whether data on the device is encrypted, based on the "ro.crypto.state" system
     * property read through the hidden android.os.SystemProperties class.
     *
     * @return true if data is encrypted, else false
     */
    public boolean isEnabled() {
        // Starts empty so that any reflection failure falls through to the not-encrypted result
        // below.
        String status = "";
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class, String.class);
            // SystemProperties.get is static, so the receiver passed to invoke is ignored; the
            // empty second argument is the value returned when the property is unset.
            status = (String) (get.invoke(c, "ro.crypto.state", ""));
        } catch (Exception exception) {
            // A failure only prints the stack trace; status stays empty and the device is reported
            // as unencrypted.
            exception.printStackTrace();
        }
        // Example: "encrypted" gives true, while "unencrypted", an empty string or an unreadable
        // property gives false. Any other non-empty value also counts as encrypted.
        return (!TextUtils.isEmpty(status) && !TextUtils.equals(status, "unencrypted"));
    }
}
