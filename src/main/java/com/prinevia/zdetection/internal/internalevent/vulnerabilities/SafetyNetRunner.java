// Stand-in for SafetyNet attestation, a Google Play services API: the device asks Google's
// attestation service, with the app's API key, for a signed verdict. No SafetyNet client is on the
// classpath and the service cannot be reached, so no attestation is performed. run() records just
// that: both verdicts are stored as not passed, with the reason, and no threat is raised for a
// check that did not take place.
package com.prinevia.zdetection.internal.internalevent.vulnerabilities;

import android.content.Context;

import com.prinevia.zdetection.utils.ZLog;

/**
 * Runs the SafetyNet attestation and keeps its verdicts in the "safety_net" preferences, where
 * SafetyNetChecker reads them.
 */
public class SafetyNetRunner {

    private static final String UNAVAILABLE = "SafetyNet attestation is not available";

    public static void run(Context context) {
        ZLog.w("SafetyNetRunner: " + UNAVAILABLE + ", the verdicts are recorded as not passed");
        context.getSharedPreferences("safety_net", Context.MODE_PRIVATE).edit()
                .putBoolean("basicIntegrity", false)
                .putBoolean("ctsProfileMatch", false)
                .putString("error", UNAVAILABLE)
                .apply();
    }
}
