/*
 * Keeps this sensor's enabled state only in the inherited in-memory IDSSettings map, while its
 * listener hooks and init do nothing. User and server requests both write the engine-state setting
 * and differ only in the off value they store. isEnable reads that setting back.
 */
package com.vellerio.ips.sensor;

import android.annotation.SuppressLint;
import android.content.Context;

public class DmVeritySensor extends IDSSensor {
    private static final String TAG = "DmVeritySensor";

    private static final String KEY_DESC = "description";
    private static final String KEY_SEVERITY = "severity";
    private static final String KEY_TYPE_NAME = "typeName";
    private static final String KEY_NAME = "threatName";

    private static final String DM_VERITY_ID = "DM Verity";

    DmVeritySensor(Context context) {
        mContext = context;
    }

    @Override
    void registerDetectionListener() {
        
    }

    @Override
    void unRegisterDetectionListener() {

    }


    @Override
    public void resetToLocalState() {
        // Records a local change by storing LOCAL_STATE under the modified-from key. The engine
        // state is left as it is.
        mSensorSettings.setSetting(IDSSettings.DETECTION_MODIFIED_FROM, IDSSensor.LOCAL_STATE);
    }

    @Override
    public boolean isEnable() {
        // The default value is 1, so ENABLE_STATE_ON (1) reads as enabled. Both ENABLE_STATE_OFF
        // (0) and ENABLE_STATE_LOCAL_OFF (2) read as disabled.
        return mSensorSettings.getSettingVal(IDSSettings.DETECTION_ENGINE_STATE) == IDSSettings.DEFAULT_DETECTION_ENGINE_STATE;
    }

    @Override
    public void enableByUser(boolean isEnabled) {
        // A user turning the sensor off stores 2, which keeps it distinguishable from a server
        // turning it off (0).
        enable(isEnabled ? IDSSensorState.ENABLE_STATE_ON : IDSSensorState.ENABLE_STATE_LOCAL_OFF);
    }

    @Override
    public void enableByServer(boolean isEnabled) {
        enable(isEnabled ? IDSSensorState.ENABLE_STATE_ON: IDSSensorState.ENABLE_STATE_OFF);
    }

    private void enable(int newEnableState){
        mSensorSettings.setSetting(IDSSettings.DETECTION_ENGINE_STATE, newEnableState);
    }

    @SuppressLint("NewApi")
    @Override
    public void init() {

    }


}
