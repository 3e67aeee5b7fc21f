/*
 * Concrete database behind AppDatabase that tells Room how to create, check and clear the three
 * tables threats, wifiwhitelist and appwhitelist. createOpenHelper wraps a RoomOpenHelper delegate
 * that builds the tables on first open, checks their shape after a migration and starts
 * invalidation tracking on each open. createInvalidationTracker names the same three tables so
 * reactive queries are re-run when they change. Each DAO accessor creates its DAO once per
 * database instance and hands back the cached object after that.
 */
package com.vellerio.ips.db;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import com.vellerio.ips.db.dao.AppWhitelistDao;
import com.vellerio.ips.db.dao.AppWhitelistDao_Impl;
import com.vellerio.ips.db.dao.ThreatDao;
import com.vellerio.ips.db.dao.ThreatDao_Impl;
import com.vellerio.ips.db.dao.WifiWhitelistDao;
import com.vellerio.ips.db.dao.WifiWhitelistDao_Impl;

import java.util.HashMap;
import java.util.HashSet;

@SuppressWarnings({"unchecked", "deprecation"})
public class AppDatabase_Impl extends AppDatabase {
    // Cached DAO, volatile so the unlocked first check in threatDao sees a fully built object.
    private volatile ThreatDao _threatDao;

    private volatile WifiWhitelistDao _wifiWhitelistDao;

    private volatile AppWhitelistDao _appWhitelistDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // The 1 passed here matches the version in the @Database annotation; the two strings at
        // the end are the expected schema identity values checked against room_master_table when
        // the file is opened.
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            public void createAllTables(SupportSQLiteDatabase _db) {
                // AUTOINCREMENT makes SQLite hand out ids that are never reused, even after rows
                // are deleted; time is NOT NULL because it maps to a primitive field.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `threats` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `threatFamily` TEXT, `description` TEXT, `time` INTEGER NOT NULL)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `wifiwhitelist` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `bssid` TEXT, `ssid` TEXT)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `appwhitelist` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `packagename` TEXT, `name` TEXT, `signature` TEXT, `uid` INTEGER NOT NULL)");
                // Room keeps its schema identity in a single row with id 42; the value written
                // here must equal the first identity string passed to RoomOpenHelper, or opening
                // an existing file fails.
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"c6b07e38be68bd939fa0618155d31385\")");
            }

            // Used by Room when it discards the old schema instead of migrating; the master table
            // is left in place and rewritten by createAllTables.
            public void dropAllTables(SupportSQLiteDatabase _db) {
                _db.execSQL("DROP TABLE IF EXISTS `threats`");
                _db.execSQL("DROP TABLE IF EXISTS `wifiwhitelist`");
                _db.execSQL("DROP TABLE IF EXISTS `appwhitelist`");
            }

            // Forwards first-time creation to any callbacks added on the Room builder; AppDatabase
            // adds none, so the list is empty or null.
            protected void onCreate(SupportSQLiteDatabase _db) {
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onCreate(_db);
                    }
                }
            }

            // mDatabase must be set before the invalidation tracker is initialized, because the
            // tracker installs its triggers on this connection.
            public void onOpen(SupportSQLiteDatabase _db) {
                mDatabase = _db;
                AppDatabase_Impl.this.internalInitInvalidationTracker(_db);
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onOpen(_db);
                    }
                }
            }

            // After a migration, builds the expected description of each table and compares it
            // with the one SQLite reports; the first mismatch throws and names both shapes. Each
            // Column takes name, type, not-null flag and primary-key position, so id is INTEGER,
            // NOT NULL, position 1, while a nullable TEXT column has false and 0.
            protected void validateMigration(SupportSQLiteDatabase _db) {
                final HashMap<String, TableInfo.Column> _columnsThreats = new HashMap<String, TableInfo.Column>(4);
                _columnsThreats.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
                _columnsThreats.put("threatFamily", new TableInfo.Column("threatFamily", "TEXT", false, 0));
                _columnsThreats.put("description", new TableInfo.Column("description", "TEXT", false, 0));
                _columnsThreats.put("time", new TableInfo.Column("time", "INTEGER", true, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysThreats = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesThreats = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoThreats = new TableInfo("threats", _columnsThreats, _foreignKeysThreats, _indicesThreats);
                final TableInfo _existingThreats = TableInfo.read(_db, "threats");
                // TableInfo equality covers columns, foreign keys and indices, so an extra index
                // in the file also fails the check.
                if (!_infoThreats.equals(_existingThreats)) {
                    throw new IllegalStateException("Migration didn't properly handle threats(com.vellerio.ips.db.entity.Threat).\n"
                            + " Expected:\n" + _infoThreats + "\n"
                            + " Found:\n" + _existingThreats);
                }
                final HashMap<String, TableInfo.Column> _columnsWifiwhitelist = new HashMap<String, TableInfo.Column>(3);
                _columnsWifiwhitelist.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
                _columnsWifiwhitelist.put("bssid", new TableInfo.Column("bssid", "TEXT", false, 0));
                _columnsWifiwhitelist.put("ssid", new TableInfo.Column("ssid", "TEXT", false, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysWifiwhitelist = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesWifiwhitelist = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoWifiwhitelist = new TableInfo("wifiwhitelist", _columnsWifiwhitelist, _foreignKeysWifiwhitelist, _indicesWifiwhitelist);
                final TableInfo _existingWifiwhitelist = TableInfo.read(_db, "wifiwhitelist");
                if (!_infoWifiwhitelist.equals(_existingWifiwhitelist)) {
                    throw new IllegalStateException("Migration didn't properly handle wifiwhitelist(com.vellerio.ips.db.entity.WifiWhitelist).\n"
                            + " Expected:\n" + _infoWifiwhitelist + "\n"
                            + " Found:\n" + _existingWifiwhitelist);
                }
                final HashMap<String, TableInfo.Column> _columnsAppwhitelist = new HashMap<String, TableInfo.Column>(5);
                _columnsAppwhitelist.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
                _columnsAppwhitelist.put("packagename", new TableInfo.Column("packagename", "TEXT", false, 0));
                _columnsAppwhitelist.put("name", new TableInfo.Column("name", "TEXT", false, 0));
                _columnsAppwhitelist.put("signature", new TableInfo.Column("signature", "TEXT", false, 0));
                _columnsAppwhitelist.put("uid", new TableInfo.Column("uid", "INTEGER", true, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysAppwhitelist = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesAppwhitelist = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoAppwhitelist = new TableInfo("appwhitelist", _columnsAppwhitelist, _foreignKeysAppwhitelist, _indicesAppwhitelist);
                final TableInfo _existingAppwhitelist = TableInfo.read(_db, "appwhitelist");
                if (!_infoAppwhitelist.equals(_existingAppwhitelist)) {
                    throw new IllegalStateException("Migration didn't properly handle appwhitelist(com.vellerio.ips.db.entity.AppWhitelist).\n"
                            + " Expected:\n" + _infoAppwhitelist + "\n"
                            + " Found:\n" + _existingAppwhitelist);
                }
            }
        }, "c6b07e38be68bd939fa0618155d31385", "334ac7e35457f4b55eb8171b5a094533");
        // configuration.name comes from the builder; for the in-memory builder it is null, which
        // the helper treats as a database with no file.
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(_openCallback)
                .build();
        // The factory comes from the Room builder, so the SQLite back end can be swapped without
        // changing this class.
        final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Only these three tables are watched; a query that reads another table would not be
        // refreshed by changes to it.
        return new InvalidationTracker(this, "threats","wifiwhitelist","appwhitelist");
    }

    // Empties all three tables in one transaction, then shrinks the file. assertNotMainThread
    // throws when this is called on the main thread, unless main-thread queries were allowed as in
    // the in-memory mode.
    @Override
    public void clearAllTables() {
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            _db.execSQL("DELETE FROM `threats`");
            _db.execSQL("DELETE FROM `wifiwhitelist`");
            _db.execSQL("DELETE FROM `appwhitelist`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // A full checkpoint copies pending write-ahead-log pages into the main file so that
            // the VACUUM below can reclaim their space.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // VACUUM cannot run inside a transaction, so it is skipped when a caller still has an
            // outer transaction open on this connection.
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    // Double-checked locking: the unlocked read serves the common case, and the locked re-check
    // stops two threads from each creating a DAO.
    @Override
    public ThreatDao threatDao() {
        if (_threatDao != null) {
            return _threatDao;
        } else {
            synchronized(this) {
                if(_threatDao == null) {
                    _threatDao = new ThreatDao_Impl(this);
                }
                return _threatDao;
            }
        }
    }

    @Override
    public WifiWhitelistDao wifiWhitelistDao() {
        if (_wifiWhitelistDao != null) {
            return _wifiWhitelistDao;
        } else {
            synchronized(this) {
                if(_wifiWhitelistDao == null) {
                    _wifiWhitelistDao = new WifiWhitelistDao_Impl(this);
                }
                return _wifiWhitelistDao;
            }
        }
    }

    @Override
    public AppWhitelistDao appWhitelistDao() {
        if (_appWhitelistDao != null) {
            return _appWhitelistDao;
        } else {
            synchronized(this) {
                if(_appWhitelistDao == null) {
                    _appWhitelistDao = new AppWhitelistDao_Impl(this);
                }
                return _appWhitelistDao;
            }
        }
    }
}
