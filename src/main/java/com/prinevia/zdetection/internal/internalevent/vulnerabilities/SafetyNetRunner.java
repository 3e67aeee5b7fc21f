package com.prinevia.zdetection.internal.internalevent.vulnerabilities;

import android.content.Context;
import android.util.Base64;

import com.google.android.gms.safetynet.SafetyNet;
import com.prinevia.zdetection.utils.ZLog;

import org.json.JSONObject;

import java.security.SecureRandom;

/**
 * Runs the SafetyNet attestation through Google Play services' client, with the API key that
 * SafetyNetChecker keeps and a random nonce, and keeps its verdicts in the "safety_net"
 * preferences, where SafetyNetChecker reads them. An attestation that fails, for one on a device
 * without Google Play services, is recorded as not passed.
 */
public class SafetyNetRunner {

    public static void run(final Context context) {
        // A fresh 32-byte random nonce for every attestation.
        byte[] nonce = new byte[32];
        new SecureRandom().nextBytes(nonce);
        String apiKey = context.getSharedPreferences("safety_net", Context.MODE_PRIVATE).getString("apikey", null);
        // Both listeners run later and asynchronously. run returns at once, and the previous
        // verdicts stay in the preferences until one of them stores.
        SafetyNet.getClient(context).attest(nonce, apiKey)
                .addOnSuccessListener(response -> {
                    try {
                        // The verdicts are in the payload, the middle part of the JWS.
                        JSONObject payload = new JSONObject(new String(
                                Base64.decode(response.getJwsResult().split("\\.")[1], Base64.URL_SAFE), "UTF-8"));
                        // optBoolean gives false for a missing key, so a payload without a verdict
                        // counts as not passed.
                        store(context, payload.optBoolean("basicIntegrity"), payload.optBoolean("ctsProfileMatch"));
                    } catch (Exception e) {
                        // A JWS with no middle part, bad Base64 or bad JSON lands here and is
                        // recorded as not passed.
                        failed(context, e);
                    }
                })
                .addOnFailureListener(e -> failed(context, e));
    }

    private static void failed(Context context, Exception e) {
        ZLog.w("SafetyNetRunner: attestation failed, the verdicts are recorded as not passed: " + e);
        // This overwrites any earlier passing verdicts.
        store(context, false, false);
    }

    private static void store(Context context, boolean basicIntegrity, boolean ctsProfileMatch) {
        // apply updates the in-memory preferences at once and writes to disk in the background.
        context.getSharedPreferences("safety_net", Context.MODE_PRIVATE).edit()
                .putBoolean("basicIntegrity", basicIntegrity)
                .putBoolean("ctsProfileMatch", ctsProfileMatch)
                .apply();
    }
}
