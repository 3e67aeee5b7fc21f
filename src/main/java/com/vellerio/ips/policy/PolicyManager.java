/*
 * Holds the active policies in a map keyed by lower-cased policy name and keeps a copy in private
 * SharedPreferences. Construction parses, with Gson, the bundled policies.json asset while no
 * version is stored, and the saved payload otherwise. Each call to updatePolicies replaces the
 * whole map and overwrites the stored version and payload, so the next instance starts from the
 * newest set.
 */
package com.vellerio.ips.policy;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.vellerio.ips.policy.model.Policies;
import com.vellerio.ips.policy.model.Policy;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PolicyManager {
    /**
     * Also serves as the name of the SharedPreferences file that holds the version and payload.
     */
    public static final String TAG = "PolicyManager";
    private Context mContext;
    private static final String FILE_NAME = "policies.json";
    private static final String VERSION_PREF_KEY = "version";
    private static final String PAYLOAD_PREF_KEY = "payload";
    /**
     * getInt returns this when no version is stored, and fillMap then falls back to the bundled
     * asset.
     */
    private static final int DEFAULT_VER = -1;

    private Map<String, Policy> mPolicyList = new HashMap<>();


    private Gson mGson;

    public PolicyManager(Context context) {
        mContext = context;
        mGson = new Gson();
        // Runs during construction, so the map is filled before any getPolicy call; the asset and
        // preference reads happen on the calling thread.
        fillMap();
    }

    public void fillMapFormJson(String jsonPolicyString) {
        // Expects a document with both a policies list and a version, because updatePolicies reads
        // both without checks.
        Policies policies = mGson.fromJson(jsonPolicyString, Policies.class);
        updatePolicies(policies);
    }

    public void updatePolicies(Policies policies) {
        Log.d(TAG, "updatePolicies");
        String key;
        // Cleared first so that names missing from the new set stop resolving; if two policies
        // share a name after lower-casing, the later one wins.
        mPolicyList.clear();
        Log.d(TAG, "Clear policy List");

        List<Policy> policyList = policies.getPolicies();
        Log.d(TAG, "policyList count: " + policyList.size());
        for (Policy policy : policyList) {
            // Locale.US keeps keys independent of the device locale, so "INSTALL" becomes
            // "install" and never gets a dotless i under Turkish rules.
            key = policy.getPolicyName().toLowerCase(Locale.US);
            mPolicyList.put(key, policy);
            Log.d(TAG, "Add policy: " + key);
        }
        int version = policies.getVersion();
        String payload = mGson.toJson(policies);


        SharedPreferences sharedPref =
                mContext.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(VERSION_PREF_KEY, version);

        editor.putString(PAYLOAD_PREF_KEY, payload);
        // apply() updates the in-memory preferences at once and writes to disk asynchronously, so
        // an immediate getPoliciesVersionCode already sees the new version.
        editor.apply();
        Log.d(TAG, "Update SharedPreferences version: " + version + ", and content: " + payload);

    }

    private void fillMap() {
        Log.d(TAG, "fillMap-PoliciesVersionCode: " + getPoliciesVersionCode());
        String jsonPolicyString;
        // Example: on first run nothing is stored, getInt returns -1 and the asset is parsed;
        // after an update that stored version 3, the saved payload is used. A stored version of -1
        // would also select the asset.
        if (getPoliciesVersionCode() == DEFAULT_VER) {
            jsonPolicyString = loadJSONFromAsset();
            Log.d(TAG, "loadJSONFromAsset");
        } else {
            jsonPolicyString = getPoliciesPayload();
            Log.d(TAG, "getPoliciesPayload");
        }
        fillMapFormJson(jsonPolicyString);
    }

    private String loadJSONFromAsset() {
        String json = null;
        try {
            InputStream is =  mContext.getAssets().open(FILE_NAME);
            // The buffer is sized from available() and filled by a single read, then decoded as
            // UTF-8; an IOException is logged and yields null.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");

        } catch (IOException ex) {
            Log.e(TAG, ex.getMessage());
            return null;
        }
        return json;

    }

    public Policy getPolicy(String action) {
        // Returns null when no policy has that name; action must not be null.
        return mPolicyList.get(action.toLowerCase(Locale.US));
    }

    public int getPoliciesVersionCode() {
        SharedPreferences sharedPref = mContext.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        int defaultValue = DEFAULT_VER;
        return sharedPref.getInt(VERSION_PREF_KEY, defaultValue);
    }

    public String getPoliciesPayload() {
        SharedPreferences sharedPref = mContext.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        return sharedPref.getString(PAYLOAD_PREF_KEY, "");
    }

}
