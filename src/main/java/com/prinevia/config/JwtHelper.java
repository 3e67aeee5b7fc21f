/*
 * Splits a token on dots and keeps the segments only when there are exactly three. parseJwt must
 * succeed before getPayload and getPayloadJson return anything; both Base64-decode the middle
 * segment on each call.
 */
package com.prinevia.config;

import android.text.TextUtils;
import android.util.Base64;

import com.prinevia.zdetection.utils.ZLog;

import org.json.JSONObject;

public class JwtHelper {


    private static void logJwt(String message) {
        ZLog.i("JWTHelper: " + message);
    }
    private String[] parts = null;

    public String getPayload() {
        if (parts==null || parts.length !=3)
            return null;
        return new String(Base64.decode(parts[1],Base64.DEFAULT));
    }

    public boolean parseJwt(final String jwt) {
        // split drops trailing empty strings, so "a.b." yields two parts and is rejected.
        parts = jwt.split("\\.");
        if (parts.length != 3 ) {
            parts = null;
            return false;
        }

        return true;
    }

    public JSONObject getPayloadJson() {
      if (!TextUtils.isEmpty(getPayload())) {
          try {
            return new JSONObject(getPayload());
          }
          catch (Exception e) {
            logJwt("Exception: " + e);
          }
        }

      return null;
    }
}
