/*
 * Static helpers for stored threat records. They query threats through the content provider with
 * Cupboard, and check whether an app threat still exists as an installed package or a downloaded
 * file. They pick the newest matching app threat for each package and report mitigated or removed
 * malware to Zcloud as protobuf events. They also delete threats directly through the SQLite
 * helper and then notify observers of the app-threats URI. Most helpers use the app context from
 * ZDetectionInternal rather than one passed in by the caller.
 */
package com.prinevia.zdetection.threats;

import nl.qbusict.cupboard.CupboardFactory;
import nl.qbusict.cupboard.QueryResultIterable;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.db.DetectionDatabaseHelper;
import com.prinevia.zdetection.db.contentprovider.ZDetectionProvider;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.utils.ZLog;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.zcloud.ZipsZcloud.zEventMaliciousAppMitigated;
import com.prinevia.zips.zcloud.ZipsZcloud.zIPSEvent;
import com.prinevia.zips.zcloud.ZipsZcloud.zips_event_names;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ThreatUtil {

    private static final String TAG = "ThreatUtil";

    /**
     * Reads only the app-threats content URI; getAllThreats below reads the URI for all threats.
     */
    public static List<Threat> getAllAppThreats() {
        Uri uri = ZDetectionProvider.getContentUriThreatsApps(ZDetectionInternal.getAppContext());
        return CupboardFactory.getInstance().withContext(ZDetectionInternal.getAppContext()).query(uri, Threat.class).list();
    }

    public static List<Threat> getAllThreats() {
        Uri uri = ZDetectionProvider.getContentUriThreats(ZDetectionInternal.getAppContext());
        return CupboardFactory.getInstance().withContext(ZDetectionInternal.getAppContext()).query(uri, Threat.class).list();
    }

    public static List<Threat> getAllThreats(Cursor cursor) {
        return CupboardFactory.getInstance().withCursor(cursor).list(Threat.class);
    }

    /**
     * Maps only the row the cursor currently points at; it does not move the cursor.
     */
    public static Threat getCurrentThreat(Cursor cursor) {
        return CupboardFactory.getInstance().withCursor(cursor).get(Threat.class);
    }

    /**
     * Returns the first row in the order the provider gives, or null when there are no threats.
     * Closing the iterable releases the underlying cursor.
     */
    public static Threat getLastThreat(Context context) {
        Uri uri = ZDetectionProvider.getContentUriThreats(context);
        QueryResultIterable<Threat> queryResult = CupboardFactory.getInstance().withContext(context).query(uri, Threat.class).query();
        Threat threat = queryResult.get();
        queryResult.close();
        return threat;
    }

    /**
     * Keeps threats of the given type, matching the exact malware path when one is given, that are
     * still installed or downloaded. For each package it keeps the threat with the largest attack
     * time, and on equal times the earlier row wins. For example, threats for one package with
     * attack times 100 and 200 return the one at 200. It returns the entry for packageName, or
     * null.
     */
    public static Threat getLatestAppThreat(String packageName, String path, ThreatType threatType) {
        info("getLatestAppThreat(" + packageName + "," + path + "," + threatType + ")");

        Threat latestThreat = null;
        Map<String, Threat> threatMap = new HashMap<>();

        List<Threat> threatList = getAllAppThreats();
        for (Threat tempThreat : threatList) {

            info("\tThreat: " + tempThreat.getThreatType() + " package=" + tempThreat.getPackageName() + " path=" + tempThreat.getMalwarePath());

            if (tempThreat.getThreatType() != threatType) {
                continue;
            }

            // A null or empty path turns off path filtering.
            if (!TextUtils.isEmpty(path)) {
                String threatPath = tempThreat.getMalwarePath();
                if (!TextUtils.equals(path, threatPath)) {
                    info("\tPaths are not equal...");
                    continue;
                }
            }

            boolean installed = isInstalledMalware(tempThreat);
            boolean downloaded = isDownloadedMalware(tempThreat);
            info("\tInstalled: " + installed);
            info("\tDownloaded: " + downloaded);
            if (installed || downloaded) {
                // latestThreat holds the current best threat for this package so far.
                latestThreat = threatMap.get(tempThreat.getPackageName());
                if (latestThreat == null || tempThreat.getAttackTime() > latestThreat.getAttackTime()) {
                    threatMap.put(tempThreat.getPackageName(), tempThreat);
                }
            }
        }

        return threatMap.get(packageName);
    }

    /**
     * Looks up a single threat by its uuid path segment.
     */
    public static Threat getThreat(Context context, String uuid) {
        Uri uri = ZDetectionProvider.getContentUriThreats(context);
        Uri.Builder uriBuilder = uri.buildUpon();
        return CupboardFactory.getInstance().withContext(context).get(uriBuilder.appendPath("uuid").appendPath(uuid).
                build(), Threat.class);
    }

    /**
     * Return the malware path of the threat if it exists, otherwise the installed package's public source path.
     */
    private static String getThreatPath(Context context, Threat threat) {
        // Prefers the stored malware file if it still exists on disk, then the installed APK path,
        // and returns "" when neither exists.
        if (threat == null) {
            return "";
        }
        String threatPkgName = threat.getPackageName();
        if (TextUtils.isEmpty(threatPkgName)) {
            return "";
        }

        info("getThreatPath(" + threatPkgName + ")");

        File file = new File(threat.getMalwarePath());
        if (file.exists()) {
            info("\tMalware Path exists: " + threat.getMalwarePath());
            return file.getPath();
        }

        try {
            ApplicationInfo app = context.getPackageManager().getApplicationInfo(threat.getPackageName(), 0);
            info("\tPackage Manager public directory: " + app.publicSourceDir);
            return new File(app.publicSourceDir).getPath();
        } catch (PackageManager.NameNotFoundException exception) {
            info("\tPackage Not Found: " + threat.getPackageName() + " is not installed.");
        }

        return "";
    }

    private static void info(String format, Object... args) {
        ZLog.i(TAG + ": " + format, args);
    }

    /**
     * Both conditions must hold: the source contains "DOWNLOADED" in any letter case, and the file
     * still exists.
     */
    public static boolean isDownloadedMalware(Threat threat) {
        return threat != null && threat.getMalwareSource().toUpperCase().contains("DOWNLOADED")
                && (new File(threat.getMalwarePath()).exists());
    }

    /**
     * Only APK_SUSPECTED and SIDELOADED_APP threats are checked against the package manager; every
     * other type returns false.
     */
    public static boolean isInstalledMalware(Threat threat) {
        if (threat != null) {
            if (threat.getThreatType() == ThreatType.APK_SUSPECTED || threat.getThreatType() == ThreatType.SIDELOADED_APP) {
                try {
                    Context context = ZDetectionInternal.getAppContext();
                    ApplicationInfo info = context.getPackageManager().getApplicationInfo(threat.getPackageName(), 0);
                    return info != null;
                } catch (PackageManager.NameNotFoundException e) {
                    // not installed
                }
            }
        }
        return false;
    }

    /**
     * Notify Zcloud that the malware threat was mitigated as not malicious.
     */
    public static void malwareThreatMitigated(Threat threat) {
        malwareThreatMitigated(threat.getPackageName());
    }

    /**
     * Notify Zcloud that the malware threat was mitigated as not malicious.
     */
    public static void malwareThreatMitigated(String packageName) {
        info("malwareThreatMitigated() package=" + packageName);

        // The NOT_MALICIOUS reason is the only difference from malwareThreatRemoved, which sends
        // the same event name.
        zEventMaliciousAppMitigated event = zEventMaliciousAppMitigated.newBuilder()
                .setPackageName(packageName)
                .setMitigationReason(zEventMaliciousAppMitigated.MitigationReason.NOT_MALICIOUS)
                .build();

        zIPSEvent zipsEvent = zIPSEvent.newBuilder().setMaliciousAppMitigated(event).build();
        Zcloud.notifyZipsEvent(zips_event_names.EVENT_MALICIOUS_APP_MITIGATED, zipsEvent);
    }

    /**
     * Notify Zcloud that the malware threat was removed.
     */
    public static void malwareThreatRemoved(String packageName) {
        info("malwareThreatRemoved() package=" + packageName);

        // The REMOVED reason tells Zcloud the app was uninstalled rather than cleared as not
        // malicious.
        zEventMaliciousAppMitigated event = zEventMaliciousAppMitigated.newBuilder()
                .setPackageName(packageName)
                .setMitigationReason(zEventMaliciousAppMitigated.MitigationReason.REMOVED)
                .build();

        zIPSEvent zipsEvent = zIPSEvent.newBuilder().setMaliciousAppMitigated(event).build();
        Zcloud.notifyZipsEvent(zips_event_names.EVENT_MALICIOUS_APP_MITIGATED, zipsEvent);
    }

    private static void printThreat(Threat threat) {
        if (threat == null) {
            return;
        }

        info("  * ================================================");
        info("  * Name:\t\t" + threat.getMalwareName());
        info("  * ThreatType:\t\t" + threat.getThreatType());
        info("  * Package:\t\t" + threat.getPackageName());
        info("  * Malware Path:\t" + threat.getMalwarePath());
        info("  * Source:\t\t" + threat.getMalwareSource());
        info("  * Locally Detected:\t" + threat.getDetectedLocally());
        // The attack time is turned into a readable date through ZipsStatistics.
        info("  * Attack Time:\t" + ZipsStatistics.formatDate(ZDetectionInternal.getAppContext(), threat.getAttackTime()));
    }

    public static void printThreatsInstalled() {
        info("printThreatsInstalled()");
        printThreatsInstalled(getAllAppThreats());
    }

    private static void printThreatsInstalled(List<Threat> threatList) {

        info("  ***************************************************");
        info("  * printThreatsInstalled()");

        int count = 0;
        // Null entries are skipped and left out of the count.
        for (Threat threat : threatList) {
            if (threat != null) {
                printThreat(threat);
                count++;
            }
        }

        info("  * Threats in log:\t" + count);
        info("  ***************************************************");
    }

    /**
     * Remove all app threats whose path matches the given path.
     */
    public static void removeAllThreatsFromDB(Context context, String path) {
        info("removeAllThreatsFromDB: " + path);

        DetectionDatabaseHelper dbHelper = new DetectionDatabaseHelper(context);

        // Threats are matched by their resolved path, so a threat whose stored file is gone can
        // still match through its installed APK path.
        List<Threat> threatList = getAllAppThreats();

        boolean isNotificationNeeded = false;
        for (Threat threat :threatList) {
            String findPath = getThreatPath(context, threat);
            if (TextUtils.equals(findPath, path)) {
                removeThreatFromDB(context, dbHelper, threat);
                isNotificationNeeded = true;
            }
        }

        // Observers are notified once, after the loop, and only if at least one threat was
        // deleted.
        if (isNotificationNeeded) {
            info("\tNotifying ContentProvider of change.");
            context.getContentResolver().notifyChange(ZDetectionProvider.getContentUriThreatsApps(context), null);
        }

        // An exception on close is only logged, so deletions already made stay in place.
        try {
            dbHelper.close();
        } catch (Exception e) {
            info("Exception closing DB: " + e);
        }
    }

    /**
     * Delete the threat from the database.
     */
    private static void removeThreatFromDB(Context context, DetectionDatabaseHelper dbHelper, Threat threat) {
        info("\tRemoving Threat from LOG: " + threat.getPackageName());
        // The helper hands back its cached open database on repeated calls, so each deletion in
        // the loop shares one connection.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        CupboardFactory.getInstance().withDatabase(db).delete(threat);
    }

    /**
     * Delete the threat from the database and notify observers of the app threats content.
     */
    public static void removeThreatLogs(Context context, Threat threat) {
        // A null threat is ignored, with no deletion and no notification.
        if (threat != null) {
            info("removeThreatLogs: " + threat.getHumanThreatName());
            DetectionDatabaseHelper dbHelper = new DetectionDatabaseHelper(context);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            CupboardFactory.getInstance().withDatabase(db).delete(threat);
            // Only the app-threats URI is notified, whatever the type of the deleted threat.
            context.getContentResolver().notifyChange(ZDetectionProvider.getContentUriThreatsApps(context), null);

            try {
                dbHelper.close();
            } catch (Exception e) {
                info("Exception closing DB: " + e);
            }
        }
    }
}
