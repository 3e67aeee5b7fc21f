package com.vellerio.ips.db.dao;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;

import com.vellerio.ips.db.entity.WifiWhitelist;

import io.reactivex.Maybe;

import java.util.List;

@Dao
public interface WifiWhitelistDao {
    /**
     * Exact match, as SSIDs are case-sensitive; returns the ssid, or null when no row matches.
     */
    @Query("SELECT ssid FROM wifiwhitelist WHERE ssid = :ssid")
    String loadBySSID(String ssid);

    @Query("SELECT * FROM wifiwhitelist")
    Maybe<List<WifiWhitelist>> loadAllMaybe();

    /**
     * REPLACE overwrites the row with the same id; an id of 0 adds a new row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(WifiWhitelist wifi);

    /**
     * LIKE, unlike =, ignores ASCII case, so either case of a bssid deletes the row. A % or _ in
     * the argument acts as a wildcard.
     */
    @Query("DELETE FROM wifiwhitelist WHERE bssid LIKE (:bssid)")
    void deleteBybssid(String bssid);
}
