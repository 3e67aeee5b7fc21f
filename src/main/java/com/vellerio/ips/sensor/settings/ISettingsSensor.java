/*
 * Contract each settings sensor meets: a check, a fix-it action and display text.
 */
package com.vellerio.ips.sensor.settings;

public interface ISettingsSensor {
    boolean isVulnerable();
    void doAction();

    String getTitle();
    String getDescription();
}
