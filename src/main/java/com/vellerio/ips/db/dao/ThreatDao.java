/*
 * Declares Room's queries and writes on the threats table, returning results as RxJava types for
 * reads and running writes synchronously.
 */
package com.vellerio.ips.db.dao;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Delete;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;

import com.vellerio.ips.db.entity.Threat;

import io.reactivex.Flowable;
import io.reactivex.Single;

import java.util.List;

@Dao
public interface ThreatDao {

    /**
     * The Flowable emits the current list and emits again whenever the threats table changes,
     * through the database's invalidation tracker.
     */
    @Query("SELECT * FROM threats")
    Flowable<List<Threat>> loadAllFlowable();

    @Query("SELECT * FROM threats")
    Single<List<Threat>> loadAll();

    /**
     * Runs on subscription; for an empty table it emits 0.
     */
    @Query("SELECT COUNT(*) FROM threats")
    Single<Long> countThreats();


    /**
     * REPLACE overwrites a row that has the same id instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(Threat... threats);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<Threat> threats);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(Threat threat);


    /**
     * Matches rows by their id only.
     */
    @Delete
    void delete(Threat threat);
    /**
     * Removes all rows in one statement; any loadAllFlowable subscriber then receives an empty
     * list.
     */
    @Query("DELETE FROM threats")
    void deleteTable();

}
