/*
 * Keeps attestation results and an API key in the "safety_net" preferences and hands its check to
 * SafetyNetRunner.run. The two getters read the last stored basicIntegrity and ctsProfileMatch
 * flags. setApiKey stores the key under "apikey".
 */
package com.prinevia.zdetection.internal.internalevent.vulnerabilities;

import android.content.Context;
import android.content.SharedPreferences;

import com.prinevia.zdetection.utils.ZLog;
import com.prinevia.zips.internal.ZipsInternal;

public class SafetyNetChecker implements VulnerabilityCheck {

    @Override
    public String getTag() {
        return "SAFETYNET";
    }

    @Override
    public void check(Context context, ZipsInternal.zIPSEvent event) {
        // The event argument is not passed on; only the context reaches the runner.
        SafetyNetRunner.run(context);
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("safety_net", Context.MODE_PRIVATE);
    }

    public static boolean getLastBasicIntegrity(Context context) {
        // Returns false when nothing has been stored yet, which cannot be told apart from a stored
        // false result.
        return getPreferences(context).getBoolean("basicIntegrity", false);
    }

    public static boolean getLastCtsProfileMatch(Context context) {
        // Like basicIntegrity, a missing value reads as false.
        return getPreferences(context).getBoolean("ctsProfileMatch", false);
    }

    public static void setApiKey(Context context, String apiKey) {
        // Null or empty keys are rejected with an error log, leaving any previously stored key
        // unchanged.
        if (apiKey != null && !apiKey.isEmpty()) {
            ZLog.i("SafetyNetChecker received new apikey from TRM");
            getPreferences(context).edit().putString("apikey", apiKey).apply();
        } else {
            ZLog.e("SafetyNetChecker - Error, attempting to set blank apikey from TRM");
        }
    }
}
