package com.vellerio.ips.db.entity;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;

/**
 * Room table of whitelisted Wi-Fi networks; id is generated on insert, so new rows leave it at 0.
 */
@Entity(tableName = "wifiwhitelist")
public class WifiWhitelist {
    @PrimaryKey(autoGenerate = true)
    private int id;
    public String bssid;
    public String ssid;

    /**
     * Room calls this after building the object from bssid and ssid, because id is not a
     * constructor parameter.
     */
    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public WifiWhitelist(String bssid, String ssid) {
        this.bssid = bssid;
        this.ssid = ssid;
    }
}
