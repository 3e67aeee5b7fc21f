/*
 * Handles the Knox license-status broadcast. A zero error code sets the process-wide isEnabled
 * flag, the listed nonzero codes show a toast and log a message, and any other code only reads the
 * status-text extra.
 */
package com.prinevia.zdetection.knox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

public class KnoxLicenseReceiver extends BroadcastReceiver {
    /**
     * Fallback used when the intent carries no error-code extra; -1 matches neither the success
     * check nor the listed cases, so it lands in default.
     */
    private int defaultErrorCode = -1;
    /**
     * Static, so it is shared by every receiver instance and is false again after a process
     * restart; nothing here sets it back to false on a later failure.
     */
    public static boolean isEnabled = false;
    private void showToast(Context context, int strId) {
        String string = context.getResources().getString(strId);
        Toast.makeText(context, string, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent or a null action returns without touching isEnabled.
        if (intent == null) {
            return;
        }
        String str = intent.getAction();
        if (str == null) {
            return;
        }
        if (str
              .equals("com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS")) {
            int err = intent
              .getIntExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_ERROR_CODE",
                             defaultErrorCode);
            if (err == 0) {
                isEnabled = true;
            } else {
                // These listed codes share one branch; any other nonzero value, including the -1
                // fallback, falls to default.
                switch (err) {
                    case 101:
                    case 102:
                    case 201:
                    case 203:
                    case 204:
                    case 205:
                    case 301:
                    case 401:
                    case 501:
                    case 502:
                    case 601:
                        showToast(context, defaultErrorCode);
                        String msg = context.getString(defaultErrorCode);
                        Log.d("SampleLicenseReceiver", msg);
                        break;
                    default:
                        String statusText = intent.getStringExtra(
                                "com.samsung.android.knox.intent.extra.KNOX_LICENSE_STATUS");
                        break;
                }
            }
        }
    }
}
