/*
 * Base class for the IDS sensors. It holds the sensor-type ids that IDSSensorManager uses as keys,
 * the enable-state codes, and a per-instance context and settings map that subclasses set and
 * read.
 */
package com.vellerio.ips.sensor;

import android.content.Context;

public abstract class IDSSensor implements IIDSSensor {

    public static final String TAG = "IDSSensor";

    /**
     * sensor type Zips
     */
    public static final int SENSOR_ZIPS = 0x02;

    /**
     * sensor type Vellerio
     */
    public static final int SENSOR_VELLERIO = 0x01;

    /**
     * sensor type SilentSms
     */
    public static final int SENSOR_SILENT_SMS = 0x03;

    public static class IDSSensorState{
        public static final int ENABLE_STATE_OFF = 0x00;
        public static final int ENABLE_STATE_ON = 0x01;
        public static final int ENABLE_STATE_LOCAL_OFF = 0x02;
    }

    protected static final int SERVER_STATE = 0x0000;

    protected static final int LOCAL_STATE = 0x0001;

    protected Context mContext;

    /**
     * Each sensor gets its own settings map, which starts as enabled with the local modified-from
     * value. The map lives only in memory.
     */
    protected IDSSettings mSensorSettings = new IDSSettings();


    abstract void registerDetectionListener();
    abstract void unRegisterDetectionListener();

}
