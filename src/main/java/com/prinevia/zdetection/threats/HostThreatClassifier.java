package com.prinevia.zdetection.threats;

import nl.qbusict.cupboard.CupboardFactory;

import android.content.Context;
import android.net.Uri;

import com.prinevia.zdetection.db.contentprovider.ZDetectionProvider;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.internal.internalevent.vulnerabilities.DeveloperMode;
import com.prinevia.zdetection.internal.internalevent.vulnerabilities.EncryptionState;
import com.prinevia.zdetection.internal.internalevent.vulnerabilities.PasscodeEnabled;
import com.prinevia.zdetection.internal.internalevent.vulnerabilities.UnknownSources;
import com.prinevia.zdetection.internal.internalevent.vulnerabilities.UsbDebugging;
import com.prinevia.zdetection.utils.ZLog;

/**
 * Classifies stored device threats as active or inactive against the device's settings now.
 */
public class HostThreatClassifier {

    private static final String TAG = "HostThreatClassifier";

    private final Context context;

    /**
     * Null until the first calculate(); then it holds the latest result.
     */
    private HostThreatClassification hostThreatClassification;

    public HostThreatClassifier(Context context) {
        this.context = context;
    }

    private static void info(String format, Object... args) {
        ZLog.i(TAG + ": " + format, args);
    }

    /**
     * A threat about a device setting is active while the setting still stands, as the
     * vulnerability checks read it. Any other device threat (root, tampering, a vulnerable OS)
     * has no mitigation on the device and stays active while it is stored.
     */
    private boolean isActiveThreat(Threat threat) {
        // Evaluated against the settings at call time, so the same stored rows can classify
        // differently later.
        switch (threat.getThreatType()) {
            case USB_DEBUGGING_ON:
                return UsbDebugging.checkCurrentValue(context);
            case DEVELOPER_OPTIONS_ON:
                return DeveloperMode.checkCurrentValue(context);
            case UNKNOWN_SOURCES_ON:
                return UnknownSources.checkCurrentValue(context);
            case ENCRYPTION_NOT_ENABLED:
                // Active when encryption is not enabled.
                return !new EncryptionState().isEnabled();
            case PASSCODE_NOT_ENABLED:
                // Active when no passcode is enabled.
                return !new PasscodeEnabled().isEnabled(context);
            // Types with no setting behind them are always active while stored.
            default:
                return true;
        }
    }

    /**
     * Rebuilds the classification from scratch and caches it.
     */
    public HostThreatClassification calculate() {
        info("\tcalculate()");

        long startTimeMS = System.currentTimeMillis();

        // A new object each time, so a classification returned earlier is not changed by a later
        // calculate.
        hostThreatClassification = new HostThreatClassification();

        // Only the device-threats URI is read; network threats are classified elsewhere.
        Uri uri = ZDetectionProvider.getContentUriThreatsDevice(context);

        // The query sets no sort order, so the list keeps the order the provider returns rows in.
        for (Threat deviceThreat : CupboardFactory.getInstance().withContext(context).query(uri, Threat.class).list()) {
            boolean active = isActiveThreat(deviceThreat);
            info("\tThreat: " + deviceThreat.getThreatType() + " isActiveThreat=" + active);
            hostThreatClassification.addThreat(deviceThreat, active);
        }

        info("\tTime to calculate: " + (System.currentTimeMillis() - startTimeMS) + "ms");

        return hostThreatClassification;
    }

    /**
     * Computes the classification lazily on first use. Later calls return the cached result until
     * calculate() is called again.
     */
    public HostThreatClassification getClassification() {
        // Null only before the first calculate(). After that, the cached result is returned even
        // if the settings have since changed.
        if (hostThreatClassification == null) {
            calculate();
        }
        return hostThreatClassification;
    }
}
