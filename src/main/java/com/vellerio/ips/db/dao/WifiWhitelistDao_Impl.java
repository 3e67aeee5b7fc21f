package com.vellerio.ips.db.dao;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import com.vellerio.ips.db.entity.WifiWhitelist;

import io.reactivex.Maybe;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public class WifiWhitelistDao_Impl implements WifiWhitelistDao {
    private final RoomDatabase __db;

    private final EntityInsertionAdapter __insertionAdapterOfWifiWhitelist;

    private final SharedSQLiteStatement __preparedStmtOfDeleteBybssid;

    public WifiWhitelistDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfWifiWhitelist = new EntityInsertionAdapter<WifiWhitelist>(__db) {
            @Override
            public String createQuery() {
                // nullif turns an id of 0 into NULL, so SQLite assigns a new id. A non-zero id
                // makes OR REPLACE overwrite the row with that id.
                return "INSERT OR REPLACE INTO `wifiwhitelist`(`id`,`bssid`,`ssid`) VALUES (nullif(?, 0),?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, WifiWhitelist value) {
                stmt.bindLong(1, value.getId());
                // A null bssid or ssid is stored as NULL. Such a row can then never be matched by
                // loadBySSID or deleteBybssid.
                if (value.bssid == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.bssid);
                }
                if (value.ssid == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.ssid);
                }
            }
        };
        this.__preparedStmtOfDeleteBybssid = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM wifiwhitelist WHERE bssid LIKE (?)";
                return _query;
            }
        };
    }

    @Override
    public void insert(WifiWhitelist wifi) {
        __db.beginTransaction();
        try {
            __insertionAdapterOfWifiWhitelist.insert(wifi);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteBybssid(String bssid) {
        // The shared statement is released in finally, so it is returned even when the delete
        // throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteBybssid.acquire();
        __db.beginTransaction();
        try {
            int _argIndex = 1;
            // bssid LIKE NULL is never true, so a null bssid deletes nothing.
            if (bssid == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindString(_argIndex, bssid);
            }
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteBybssid.release(_stmt);
        }
    }

    @Override
    public Maybe<List<WifiWhitelist>> loadAllMaybe() {
        final String _sql = "SELECT * FROM wifiwhitelist";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // The callable never returns null, so the Maybe always emits a list, possibly empty, and
        // never completes without a value.
        return Maybe.fromCallable(new Callable<List<WifiWhitelist>>() {
            @Override
            public List<WifiWhitelist> call() throws Exception {
                final Cursor _cursor = __db.query(_statement);
                try {
                    final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
                    final int _cursorIndexOfBssid = _cursor.getColumnIndexOrThrow("bssid");
                    final int _cursorIndexOfSsid = _cursor.getColumnIndexOrThrow("ssid");
                    final List<WifiWhitelist> _result = new ArrayList<WifiWhitelist>(_cursor.getCount());
                    while(_cursor.moveToNext()) {
                        final String _tmpBssid;
                        _tmpBssid = _cursor.getString(_cursorIndexOfBssid);
                        final String _tmpSsid;
                        _tmpSsid = _cursor.getString(_cursorIndexOfSsid);
                        final WifiWhitelist _item;
                        // id is not a constructor argument, so it is set on the built object
                        // afterwards.
                        _item = new WifiWhitelist(_tmpBssid, _tmpSsid);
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
    public String loadBySSID(String ssid) {
        final String _sql = "SELECT ssid FROM wifiwhitelist WHERE ssid = ?";
        // This query runs synchronously on the caller's thread, so its statement is released in
        // finally at once, not through finalize.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // ssid = NULL matches no row, so a null ssid always returns null.
        if (ssid == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, ssid);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
            final String _result;
            // Only the first matching row is read. Since the value returned equals the ssid
            // passed, the result only tells whether a match exists.
            if(_cursor.moveToFirst()) {
                _result = _cursor.getString(0);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
