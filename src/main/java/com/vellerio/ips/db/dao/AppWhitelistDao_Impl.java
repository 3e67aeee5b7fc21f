/*
 * Carries out the AppWhitelistDao operations on a RoomDatabase. Inserts and the delete by entity
 * use adapters that bind one AppWhitelist's fields into a cached statement, the two bulk deletes
 * reuse shared prepared statements, and each write runs in its own transaction. Reads map cursor
 * rows back into AppWhitelist objects; loadByPkg runs at once on the caller's thread, while
 * loadAll, loadAllMaybe and countApps defer the query until the returned RxJava source is
 * subscribed to.
 */
package com.vellerio.ips.db.dao;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EmptyResultSetException;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import com.vellerio.ips.db.entity.AppWhitelist;

import io.reactivex.Maybe;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public class AppWhitelistDao_Impl implements AppWhitelistDao {
    private final RoomDatabase __db;

    // Built once per DAO; it prepares and caches its INSERT statement on the database it was
    // given.
    private final EntityInsertionAdapter __insertionAdapterOfAppWhitelist;

    private final EntityDeletionOrUpdateAdapter __deletionAdapterOfAppWhitelist;

    // SharedSQLiteStatement hands out one compiled statement at a time through acquire and
    // release, so concurrent callers do not rebind each other's arguments.
    private final SharedSQLiteStatement __preparedStmtOfDeleteByPackagename;

    private final SharedSQLiteStatement __preparedStmtOfDeleteTable;

    public AppWhitelistDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfAppWhitelist = new EntityInsertionAdapter<AppWhitelist>(__db) {
            @Override
            public String createQuery() {
                // nullif(?, 0) turns an id of 0 into NULL so SQLite assigns a new id; an entry
                // with id 0 is added as a new row, while one with id 5 replaces row 5.
                return "INSERT OR REPLACE INTO `appwhitelist`(`id`,`packagename`,`name`,`signature`,`uid`) VALUES (nullif(?, 0),?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, AppWhitelist value) {
                stmt.bindLong(1, value.getId());
                // Null strings need bindNull; each nullable TEXT column follows this same pattern.
                if (value.packagename == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.packagename);
                }
                if (value.name == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.name);
                }
                if (value.signature == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.signature);
                }
                // uid is a primitive, so it is always bound and can never be NULL, matching the
                // NOT NULL column.
                stmt.bindLong(5, value.uid);
            }
        };
        this.__deletionAdapterOfAppWhitelist = new EntityDeletionOrUpdateAdapter<AppWhitelist>(__db) {
            @Override
            public String createQuery() {
                // Rows are matched only by id; an object whose id is 0 or no longer in the table
                // deletes nothing.
                return "DELETE FROM `appwhitelist` WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, AppWhitelist value) {
                stmt.bindLong(1, value.getId());
            }
        };
        this.__preparedStmtOfDeleteByPackagename = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM appwhitelist WHERE packagename LIKE (?)";
                return _query;
            }
        };
        this.__preparedStmtOfDeleteTable = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM appWhitelist";
                return _query;
            }
        };
    }

    @Override
    public void insert(AppWhitelist apps) {
        // The transaction makes the insert atomic and joins any outer transaction the caller
        // already has open.
        __db.beginTransaction();
        try {
            __insertionAdapterOfAppWhitelist.insert(apps);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void insertAll(AppWhitelist... apps) {
        __db.beginTransaction();
        try {
            // All entries are inserted in one transaction, so an error on one rolls back the
            // others.
            __insertionAdapterOfAppWhitelist.insert(apps);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void insertAll(List<AppWhitelist> apps) {
        __db.beginTransaction();
        try {
            __insertionAdapterOfAppWhitelist.insert(apps);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void delete(AppWhitelist app) {
        __db.beginTransaction();
        try {
            __deletionAdapterOfAppWhitelist.handle(app);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteByPackagename(String packageName) {
        // The statement is acquired before the transaction and released in finally after it ends,
        // so it goes back to the shared slot even when the delete throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByPackagename.acquire();
        __db.beginTransaction();
        try {
            int _argIndex = 1;
            // A null name binds NULL, and LIKE NULL matches no row, so nothing is deleted.
            if (packageName == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindString(_argIndex, packageName);
            }
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteByPackagename.release(_stmt);
        }
    }

    @Override
    public void deleteTable() {
        // Deletes every row but leaves the table; because the ids are AUTOINCREMENT, later inserts
        // continue from the highest id used before.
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
    public Single<List<AppWhitelist>> loadAll() {
        final String _sql = "SELECT * FROM appWhitelist";
        // The query object is created here, but the database is read only when the Single is
        // subscribed to, and on the subscribing thread.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        return Single.fromCallable(new Callable<List<AppWhitelist>>() {
            @Override
            public List<AppWhitelist> call() throws Exception {
                final Cursor _cursor = __db.query(_statement);
                try {
                    final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
                    final int _cursorIndexOfPackagename = _cursor.getColumnIndexOrThrow("packagename");
                    final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
                    final int _cursorIndexOfSignature = _cursor.getColumnIndexOrThrow("signature");
                    final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
                    // The cursor's row count sizes the list so it does not grow while rows are
                    // added.
                    final List<AppWhitelist> _result = new ArrayList<AppWhitelist>(_cursor.getCount());
                    while(_cursor.moveToNext()) {
                        final String _tmpPackagename;
                        _tmpPackagename = _cursor.getString(_cursorIndexOfPackagename);
                        final String _tmpName;
                        _tmpName = _cursor.getString(_cursorIndexOfName);
                        final int _tmpUid;
                        _tmpUid = _cursor.getInt(_cursorIndexOfUid);
                        final AppWhitelist _item;
                        // The constructor takes package name, uid and name; id and signature are
                        // filled in afterwards because they are not constructor arguments.
                        _item = new AppWhitelist(_tmpPackagename, _tmpUid, _tmpName);
                        final int _tmpId;
                        _tmpId = _cursor.getInt(_cursorIndexOfId);
                        _item.setId(_tmpId);
                        final String _tmpSignature;
                        _tmpSignature = _cursor.getString(_cursorIndexOfSignature);
                        _item.signature = _tmpSignature;
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            // The query object is released only when this callable is garbage collected, which
            // lets the same Single be subscribed to more than once.
            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    @Override
    public Maybe<List<AppWhitelist>> loadAllMaybe() {
        final String _sql = "SELECT * FROM appWhitelist";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // Maybe.fromCallable emits whatever call returns; since that is always a list, possibly
        // empty, subscribers get onSuccess and never the empty completion.
        return Maybe.fromCallable(new Callable<List<AppWhitelist>>() {
            @Override
            public List<AppWhitelist> call() throws Exception {
                final Cursor _cursor = __db.query(_statement);
                try {
                    final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
                    final int _cursorIndexOfPackagename = _cursor.getColumnIndexOrThrow("packagename");
                    final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
                    final int _cursorIndexOfSignature = _cursor.getColumnIndexOrThrow("signature");
                    final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
                    final List<AppWhitelist> _result = new ArrayList<AppWhitelist>(_cursor.getCount());
                    while(_cursor.moveToNext()) {
                        final String _tmpPackagename;
                        _tmpPackagename = _cursor.getString(_cursorIndexOfPackagename);
                        final String _tmpName;
                        _tmpName = _cursor.getString(_cursorIndexOfName);
                        final int _tmpUid;
                        _tmpUid = _cursor.getInt(_cursorIndexOfUid);
                        final AppWhitelist _item;
                        _item = new AppWhitelist(_tmpPackagename, _tmpUid, _tmpName);
                        final int _tmpId;
                        _tmpId = _cursor.getInt(_cursorIndexOfId);
                        _item.setId(_tmpId);
                        final String _tmpSignature;
                        _tmpSignature = _cursor.getString(_cursorIndexOfSignature);
                        _item.signature = _tmpSignature;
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
    public int loadByPkg(String packageName) {
        // Unlike the list queries, this one runs right away on the caller's thread and releases
        // its query object in finally.
        final String _sql = "SELECT uid FROM appWhitelist WHERE packagename LIKE (?)";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (packageName == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, packageName);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
            final int _result;
            // Only the first matching row is read, and without ORDER BY which row comes first is
            // not fixed; no match gives 0, which looks the same as a stored uid of 0.
            if(_cursor.moveToFirst()) {
                _result = _cursor.getInt(0);
            } else {
                _result = 0;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public Single<Long> countApps() {
        // COUNT(*) always yields exactly one non-null row, so in practice the Single emits a
        // number, 0 for an empty table.
        final String _sql = "SELECT COUNT(*) FROM appWhitelist";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        return Single.fromCallable(new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                final Cursor _cursor = __db.query(_statement);
                try {
                    final Long _result;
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
                    // A missing or NULL value is reported as an error, since a Single may not emit
                    // null.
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
