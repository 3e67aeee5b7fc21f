/*
 * Declares the queries and writes Room runs against the appwhitelist table, some of them
 * synchronous and some wrapped in RxJava types.
 */
package com.vellerio.ips.db.dao;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Delete;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;

import com.vellerio.ips.db.entity.AppWhitelist;

import io.reactivex.Maybe;
import io.reactivex.Single;

import java.util.List;

@Dao
public interface AppWhitelistDao {
    /**
     * Runs synchronously on the caller's thread; LIKE treats % and _ in packageName as wildcards,
     * and with no matching row the result is 0.
     */
    @Query("SELECT uid FROM appWhitelist WHERE packagename LIKE (:packageName)")
    int loadByPkg(String packageName);
    /**
     * Wrapped in a Single, so the count runs only when the caller subscribes.
     */
    @Query("SELECT COUNT(*) FROM appWhitelist")
    Single<Long> countApps();

    @Query("SELECT * FROM appWhitelist")
    Single<List<AppWhitelist>> loadAll();

    /**
     * Same query as loadAll; the list is never null, so this Maybe emits even when the table is
     * empty and does not complete without a value.
     */
    @Query("SELECT * FROM appWhitelist")
    Maybe<List<AppWhitelist>> loadAllMaybe();

    /**
     * REPLACE means a row with an existing id is overwritten instead of failing the insert.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(AppWhitelist... apps);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<AppWhitelist> apps);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(AppWhitelist apps);

    @Delete
    void delete(AppWhitelist app);

    /**
     * Same LIKE rules as loadByPkg, so a pattern can delete several packages at once.
     */
    @Query("DELETE FROM appwhitelist WHERE packagename LIKE (:packageName)")
    void deleteByPackagename(String packageName);

    @Query("DELETE FROM appWhitelist")
    void deleteTable();
}
