/*
 * Creates and upgrades the SQLite database behind the detection provider, with Cupboard mapping
 * the registered model classes to tables. The static block registers the four model classes before
 * any helper is built, and initialize() exists only to force that block to run. onCreate builds
 * the tables, adds a unique BSSID index and seeds default ZConfig rows. onUpgrade lets Cupboard
 * bring the tables up to date, then adds the indexes for databases older than version 3. If SQLite
 * reports corruption, the handler closes and deletes the file and resets malware statistics.
 */
package com.prinevia.zdetection.db;

import nl.qbusict.cupboard.CupboardFactory;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.prinevia.zdetection.api.v1.enums.ZConfigs;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.db.model.WifiConnection;
import com.prinevia.zdetection.db.model.WifiWhitelist;
import com.prinevia.zdetection.db.model.ZConfig;
import com.prinevia.zdetection.service.ZcloudRunnerService;
import com.prinevia.zdetection.utils.ZLog;
import com.prinevia.zdetection.utils.ZipsStatistics;

import java.io.File;

/**
 * SQL helper class that is responsible for managing the database schema that the application uses.
 */
public class DetectionDatabaseHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "zdetection.db";

	//** note: if you modify the schema, increment the DATABASE_VERSION constant */
	private static final int DATABASE_VERSION = 4;

	/**
	 * Holds no state, so one instance serves every helper.
	 */
	private static final CorruptionHandler corruptionHandler = new CorruptionHandler();

	static {
		// register the model classes that are stored in this database
		CupboardFactory.getInstance().register(WifiWhitelist.class);
		CupboardFactory.getInstance().register(ZConfig.class);
		CupboardFactory.getInstance().register(Threat.class);
		CupboardFactory.getInstance().register(WifiConnection.class);
	}

	public DetectionDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION, corruptionHandler);
	}

	/**
	 * Does nothing itself; calling it makes sure the static initializer of this class has run.
	 */
	public static void initialize() {
	}

	private static void logMessage(String message) {
		ZLog.i("ZDetectionSQLOpenHelper: " + message);
	}


	/**
	 * Writes one ZConfig row per setting through the given database. The provider also calls this
	 * after it deletes all settings, so the values here are what a reset falls back to.
	 */
	public void insertDefaultSettings(SQLiteDatabase db) {
		CupboardFactory.getInstance().withDatabase(db).put(new ZConfig(ZConfigs.DETECTION_MODIFIED_FROM, 0));
		CupboardFactory.getInstance().withDatabase(db).put(new ZConfig(ZConfigs.DETECTION_ENGINE_STATE, 1));
		CupboardFactory.getInstance().withDatabase(db).put(new ZConfig(ZConfigs.LOCAL_EVENT_DETAIL, 0));
		CupboardFactory.getInstance().withDatabase(db).put(new ZConfig(ZConfigs.POLLING_INTERVAL, 1800));
		CupboardFactory.getInstance().withDatabase(db).put(new ZConfig(ZConfigs.REMOTE_EVENT_SEVERITY, 1));
		CupboardFactory.getInstance().withDatabase(db).put(new ZConfig(ZConfigs.LOCAL_EVENT_SEVERITY, 1));
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		CupboardFactory.getInstance().withDatabase(db).createTables();
		// With this index, a second whitelist insert of the same bssid throws
		// SQLiteConstraintException. The provider's insert catches that and returns null.
		db.execSQL("create unique index unique_bssid on WifiWhitelist(bssid);");
		insertDefaultSettings(db);
		logMessage("Created database tables");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		logMessage("Upgrading database from:" + oldVersion + "to: " + newVersion);
		CupboardFactory.getInstance().withDatabase(db).upgradeTables();
		// Databases created before version 3 lack the unique indexes that onCreate adds, so only
		// those get them here.
		if (oldVersion < 3) {
			db.execSQL("create unique index unique_bssid on WifiWhitelist(bssid);");
			db.execSQL("create unique index unique_app on AppWhitelist(packagename);");
		}
	}

	private static class CorruptionHandler implements DatabaseErrorHandler {
		@Override
		public void onCorruption(SQLiteDatabase dbObj) {
			logMessage("onCorruption(" + (dbObj != null ? dbObj.getPath() : "") + ")");
			if (dbObj != null) {
				try {
					dbObj.close();
				} catch (SQLiteException ignore) {
				}

				// The file is deleted only after the close attempt. Statistics are reset and the
				// message is queued only when the delete actually succeeded.
				boolean deleted = new File(dbObj.getPath()).delete();
				if (deleted) {
					// reset the malware statistics and queue a cloud message
					ZipsStatistics.setStat("STAT_MALWARE_DATE", 0L);
					ZipsStatistics.setStat("STAT_MALWARE_START", 0L);
					ZcloudRunnerService.queueMsg(4570, 60000L);
				}
				logMessage("\tdeleted=" + deleted);
			}
		}
	}
}
