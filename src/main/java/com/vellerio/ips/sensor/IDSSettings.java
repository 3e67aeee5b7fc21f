package com.vellerio.ips.sensor;

import java.util.HashMap;
import java.util.Map;

/**
 * Per-sensor integer settings with default entries for engine state and modification origin.
 */
public class IDSSettings {

    static final String KEY_SETTINGS = "key";
    static final String VALUE_SETTINGS = "value";

    static final String DETECTION_MODIFIED_FROM = "detection_modified_from";

    static final String DETECTION_ENGINE_STATE = "detection_engine_state";

    static final int DEFAULT_DETECTION_MODIFIED_FROM = 1;// local state

    static final int DEFAULT_DETECTION_ENGINE_STATE = 1;// enable

    private Map<String, Integer> mSettingsMap = new HashMap<>();

    public IDSSettings(){
        // init default values
        mSettingsMap.put(DETECTION_ENGINE_STATE, DEFAULT_DETECTION_ENGINE_STATE);
        mSettingsMap.put(DETECTION_MODIFIED_FROM, DEFAULT_DETECTION_MODIFIED_FROM);
    }
    /**
     * Get the value for setting in key.
     * @param key for the setting.
     * @return value of the setting.
     */
    public int getSettingVal(String key){
        // A key with no entry unboxes null and throws NullPointerException. Only the two keys set
        // in the constructor are safe before setSetting.
        return mSettingsMap.get(key);
    }

    public void setSetting(String key, Integer val){
        mSettingsMap.put(key, val);
    }
}
