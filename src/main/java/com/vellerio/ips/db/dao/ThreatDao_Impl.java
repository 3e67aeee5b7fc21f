package com.vellerio.ips.db.dao;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EmptyResultSetException;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.RxRoom;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import com.vellerio.ips.db.entity.Threat;

import io.reactivex.Flowable;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public class ThreatDao_Impl implements ThreatDao {
    private final RoomDatabase __db;

    private final EntityInsertionAdapter __insertionAdapterOfThreat;

    private final EntityDeletionOrUpdateAdapter __deletionAdapterOfThreat;

    private final SharedSQLiteStatement __preparedStmtOfDeleteTable;

    public ThreatDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfThreat = new EntityInsertionAdapter<Threat>(__db) {
            @Override
            public String createQuery() {
                // nullif turns an id of 0 into NULL, so SQLite assigns a new id. A non-zero id
                // makes OR REPLACE overwrite the row with that id.
                return "INSERT OR REPLACE INTO `threats`(`id`,`threatFamily`,`description`,`time`) VALUES (nullif(?, 0),?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Threat value) {
                stmt.bindLong(1, value.getId());
                // A null family or description is stored as NULL rather than failing the bind.
                if (value.getThreatFamily() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getThreatFamily());
                }
                if (value.getThreatDescription() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getThreatDescription());
                }
                stmt.bindLong(4, value.getTime());
            }
        };
        this.__deletionAdapterOfThreat = new EntityDeletionOrUpdateAdapter<Threat>(__db) {
            @Override
            public String createQuery() {
                // Only the id is matched, so the other fields of the Threat passed in are ignored.
                // An id with no row deletes nothing.
                return "DELETE FROM `threats` WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Threat value) {
                stmt.bindLong(1, value.getId());
            }
        };
        this.__preparedStmtOfDeleteTable = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM threats";
                return _query;
            }
        };
    }

    @Override
    public void insertAll(Threat... threats) {
        // All threats go in one transaction. If any insert throws, setTransactionSuccessful is
        // skipped and endTransaction rolls back every row of the call.
        __db.beginTransaction();
        try {
            __insertionAdapterOfThreat.insert(threats);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void insertAll(List<Threat> threats) {
        __db.beginTransaction();
        try {
            __insertionAdapterOfThreat.insert(threats);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void insert(Threat threat) {
        __db.beginTransaction();
        try {
            __insertionAdapterOfThreat.insert(threat);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void delete(Threat threat) {
        __db.beginTransaction();
        try {
            __deletionAdapterOfThreat.handle(threat);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteTable() {
        // The shared statement is acquired before the transaction and released in finally, so it
        // goes back to Room even when the delete throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteTable.acquire();
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteTable.release(_stmt);
        }
    }

    @Override
    public Flowable<List<Threat>> loadAllFlowable() {
        final String _sql = "SELECT * FROM threats";
        // The statement is released only in finalize, not after each query, because the Flowable
        // runs the same callable again on every table change.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // Re-runs whenever the threats table changes and emits all rows of each run.
        return RxRoom.createFlowable(__db, new String[]{"threats"}, new Callable<List<Threat>>() {
            @Override
            public List<Threat> call() throws Exception {
                final Cursor _cursor = __db.query(_statement);
                try {
                    final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
                    final int _cursorIndexOfThreatFamily = _cursor.getColumnIndexOrThrow("threatFamily");
                    final int _cursorIndexOfThreatDescription = _cursor.getColumnIndexOrThrow("description");
                    final int _cursorIndexOfTime = _cursor.getColumnIndexOrThrow("time");
                    // Columns are looked up by name, so their order in the table does not matter.
                    // A missing column throws.
                    final List<Threat> _result = new ArrayList<Threat>(_cursor.getCount());
                    while(_cursor.moveToNext()) {
                        final Threat _item;
                        final String _tmpThreatFamily;
                        _tmpThreatFamily = _cursor.getString(_cursorIndexOfThreatFamily);
                        final String _tmpThreatDescription;
                        _tmpThreatDescription = _cursor.getString(_cursorIndexOfThreatDescription);
                        final long _tmpTime;
                        _tmpTime = _cursor.getLong(_cursorIndexOfTime);
                        // id is not a constructor argument, so it is set on the built object
                        // afterwards.
                        _item = new Threat(_tmpThreatFamily, _tmpThreatDescription, _tmpTime);
                        final int _tmpId;
                        _tmpId = _cursor.getInt(_cursorIndexOfId);
                        _item.setId(_tmpId);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                // This hands the query back to Room's pool once the callable is garbage-collected.
                _statement.release();
            }
        });
    }

    @Override
    public Single<List<Threat>> loadAll() {
        final String _sql = "SELECT * FROM threats";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // Single.fromCallable runs the query on each subscription, not when loadAll is called, so
        // the statement must outlive this method.
        return Single.fromCallable(new Callable<List<Threat>>() {
            @Override
            public List<Threat> call() throws Exception {
                final Cursor _cursor = __db.query(_statement);
                try {
                    final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
                    final int _cursorIndexOfThreatFamily = _cursor.getColumnIndexOrThrow("threatFamily");
                    final int _cursorIndexOfThreatDescription = _cursor.getColumnIndexOrThrow("description");
                    final int _cursorIndexOfTime = _cursor.getColumnIndexOrThrow("time");
                    // An empty table gives an empty list, not an error.
                    final List<Threat> _result = new ArrayList<Threat>(_cursor.getCount());
                    while(_cursor.moveToNext()) {
                        final Threat _item;
                        final String _tmpThreatFamily;
                        _tmpThreatFamily = _cursor.getString(_cursorIndexOfThreatFamily);
                        final String _tmpThreatDescription;
                        _tmpThreatDescription = _cursor.getString(_cursorIndexOfThreatDescription);
                        final long _tmpTime;
                        _tmpTime = _cursor.getLong(_cursorIndexOfTime);
                        _item = new Threat(_tmpThreatFamily, _tmpThreatDescription, _tmpTime);
                        final int _tmpId;
                        _tmpId = _cursor.getInt(_cursorIndexOfId);
                        _item.setId(_tmpId);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    @Override
    public Single<Long> countThreats() {
        final String _sql = "SELECT COUNT(*) FROM threats";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        return Single.fromCallable(new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                final Cursor _cursor = __db.query(_statement);
                try {
                    final Long _result;
                    // COUNT(*) always yields one non-null row, so an empty table gives 0 and the
                    // EmptyResultSetException branch is not reached by this query.
                    if (_cursor.moveToFirst()) {
                        final Long _tmp;
                        if (_cursor.isNull(0)) {
                            _tmp = null;
                        } else {
                            _tmp = _cursor.getLong(0);
                        }
                        _result = _tmp;
                    } else {
                        _result = null;
                    }
                    if (_result == null) {
                        throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }
}
