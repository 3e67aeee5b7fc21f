package com.vellerio.ips.sensor;

/**
 * Abstraction for the IDS sensors (ZIPS, Vellerio, silent SMS), need to use {@link com.vellerio.ips.sensor.IDSSensorManager} to get them.
 */
public interface IIDSSensor {

    /**
     * Enable sensor by server.
     * @param enable true for enable and false for disable.
     */
    void enableByServer(boolean enable);

    /**
     * User want to enable\disable the sensor by UI.
     * @param enable true for enable and false for disable.
     */
    void enableByUser(boolean enable);

    /**
     * Make sensor to be in local state, in case of server enable\disable sensor when the enable\disable by user flag is on.
     */
    void resetToLocalState();

    /**
     * Check if sensor is enable.
     * @return true for enable, otherwise false.
     */
    boolean isEnable();

    /**
     * Init code for sensor
     */
    void init();

}
