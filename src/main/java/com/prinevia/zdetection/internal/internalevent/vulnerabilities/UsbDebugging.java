/*
 * Watches the USB debugging setting and reports only its transitions. checkUsbDebugging compares
 * the live reading from checkCurrentValue with the value cached under "usb_debugging". On a change
 * it sends a USB_DEBUGGING_ON threat when debugging turned on, or a mitigation event when it
 * turned off, and then caches the new value. The cache defaults to false, so a first run with
 * debugging off sends nothing, while a first run with it on reports a threat.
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

public class UsbDebugging implements VulnerabilityCheck {

    @Override
    public String getTag() {
        return "USBDEBUGGING";
    }

    @Override
    public void check(Context context, ZipsInternal.zIPSEvent event) {

        // The event argument is not used; each call rereads the setting and ignores the result.
        UsbDebugging.checkUsbDebugging(context);
    }

    static void log(String text) {
        ZLog.i("UsbDebugging: " + text);
    }

    @SuppressWarnings("deprecation")
    public static boolean checkCurrentValue(final Context context) {
        try {
            final boolean isUsbDebuggingEnabled;
            // Before API 17 the flag is read from Settings.Secure, and from API 17 on from
            // Settings.Global. A missing entry defaults to 0, so only a stored value of exactly 1
            // counts as enabled.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                isUsbDebuggingEnabled = Settings.Secure.getInt(context.getContentResolver(),
                                                               Settings.Secure.ADB_ENABLED, 0) == 1;
            } else {
                isUsbDebuggingEnabled = Settings.Global.getInt(context.getContentResolver(),
                                                               Settings.Global.ADB_ENABLED, 0) == 1;
            }
            return isUsbDebuggingEnabled;
        } catch (final Exception e) {
            // Any failure is logged and treated as disabled, so a device cached as enabled
            // receives a mitigation event.
            log("Settings.Global.ADB_ENABLED: " + e);
            return false;
        }
    }

    public static boolean checkUsbDebugging(Context context) {

        log("--> checkUsbDebugging()");

        SharedPreferences usbDebuggingPref = context.getSharedPreferences("usb_debugging", Context.MODE_PRIVATE);
        boolean previouslyEnabled = usbDebuggingPref.getBoolean("usb_debugging", false);
        boolean isUsbDebuggingEnabled = checkCurrentValue(context);

        // Example: cached false and live true sends a threat; cached true and live true sends
        // nothing.
        boolean valueChanged = previouslyEnabled != isUsbDebuggingEnabled;
        log("    valueChanged=" + valueChanged);
        log("    isUsbDebuggingEnabled=" + isUsbDebuggingEnabled);

        if (valueChanged) {

            ZipsZcloud.zips_event_names eventName;
            ZipsZcloud.zIPSEvent event;

            if (isUsbDebuggingEnabled) {
                ZipsZcloud.zEventThreatDetected threat = ZipsZcloud.zEventThreatDetected.newBuilder().setType(ZipsZcloud.threat_type.USB_DEBUGGING_ON).build();
                event = ZipsZcloud.zIPSEvent.newBuilder().setThreatDetected(threat).build();
                eventName = ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED;
            } else {
                ZipsZcloud.zEventUsbDebuggingMitigated mitigated = ZipsZcloud.zEventUsbDebuggingMitigated.newBuilder().build();
                event = ZipsZcloud.zIPSEvent.newBuilder().setUsbDebuggingMitigated(mitigated).build();
                eventName = ZipsZcloud.zips_event_names.EVENT_USB_DEBUGGING_MITIGATED;
            }

            Zcloud.notifyZipsEvent(eventName, event);
            // The cache is updated only after a change has been notified, so unchanged readings
            // produce no repeated events.
            usbDebuggingPref.edit().putBoolean("usb_debugging", isUsbDebuggingEnabled).apply();
        }

        log("<-- checkUsbDebugging()");
        // Returns the live value whether or not an event was sent.
        return isUsbDebuggingEnabled;
    }
}
