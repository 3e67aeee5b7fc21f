/*
 * Holds one process-wide Room database for threats, Wi-Fi whitelist and app whitelist entries,
 * built lazily by getInstance and rebuilt by setDbInMemory. The static inMemoryOnly flag decides
 * in create whether the data lives in a file or only in memory, so it must be set before the first
 * getInstance call to take effect without a rebuild.
 */
package com.vellerio.ips.db;

import android.arch.persistence.room.Database;
import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;
import android.content.Context;
import android.util.Log;

import com.vellerio.ips.db.dao.AppWhitelistDao;
import com.vellerio.ips.db.dao.ThreatDao;
import com.vellerio.ips.db.dao.WifiWhitelistDao;
import com.vellerio.ips.db.entity.AppWhitelist;
import com.vellerio.ips.db.entity.Threat;
import com.vellerio.ips.db.entity.WifiWhitelist;

@Database(entities = {Threat.class, WifiWhitelist.class, AppWhitelist.class},  version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {
    private static final String DB_NAME = "cybersecurity.db";
    // Shared by getInstance and setDbInMemory; volatile so a replaced instance is visible to other
    // threads.
    private static volatile AppDatabase INSTANCE;
    // Read only inside create, so changing it affects only databases built afterwards.
    private static boolean inMemoryOnly = false;

    // Synchronized so that two threads racing on the first call cannot build two databases.
    public static synchronized AppDatabase getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = create(context);
        }

        return INSTANCE;
    }

    private static AppDatabase create(Context context) {
        RoomDatabase.Builder<AppDatabase> builder;

        if (inMemoryOnly)
        {
            // Data here is lost once this instance is closed, and queries are allowed on the main
            // thread only in this mode.
            builder = Room.inMemoryDatabaseBuilder(context.getApplicationContext(),AppDatabase.class).allowMainThreadQueries();
            Log.d("VellerioIPSApplication", "imMemory DB created");
        }
        else {
            // Uses the application context so the database does not hold on to an activity.
            builder = Room.databaseBuilder(
                    context.getApplicationContext(),
                    AppDatabase.class,
                    DB_NAME);
            Log.d("VellerioIPSApplication", "DB created");
        }
        return builder.build();
    }

    // Always closes the current instance and builds a new one, even when the flag is unchanged;
    // DAOs taken from the old instance then point at a closed database.
    public static void setDbInMemory(Context context, boolean inmem)
    {
        inMemoryOnly = inmem;
        if (INSTANCE!=null)
            INSTANCE.close();
        INSTANCE = create(context);



    }


    public abstract ThreatDao threatDao();
    public abstract WifiWhitelistDao wifiWhitelistDao();
    public abstract AppWhitelistDao appWhitelistDao();
}
