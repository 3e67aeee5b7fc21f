/*
 * Boots the detection library once per process and routes the host app's calls to it through
 * static methods and shared static state. The first init, or the first after stopAllDetection,
 * extracts bundled assets into private storage, applies entitlements and the device ID, drops the
 * site-insight database after an app upgrade, starts ZcloudRunnerService and seeds the Wi-Fi
 * tracker; later calls only refresh the threat response manager and configuration. Login, logout
 * and native-detection calls run init, apart from logout, and then queue work on the bound service
 * through ServiceHelper. Threat callbacks are wrapped in ThreatFilter entries that notifyNewThreat
 * walks, and state callbacks are notified by updateDetectionState, both under one lock. Malware
 * scans are assembled with MalwareScanFactory, choosing modes from entitlements, stats and
 * supported features, and the scan dates they write to ZipsStatistics decide what
 * scanForNewApplications and later async scans do.
 */
package com.prinevia.zdetection.internal;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import com.prinevia.config.ConfigController;
import com.prinevia.config.EntitlementFeature;
import com.prinevia.config.Version;
import com.prinevia.position.ZPositionManager;
import com.prinevia.position.ZPositionManagerImpl;
import com.prinevia.zdetection.SupportedFeatures;
import com.prinevia.zdetection.ThreatResponseManager;
import com.prinevia.zdetection.ZcloudInfoFetcher;
import com.prinevia.zdetection.api.v1.DetectionState;
import com.prinevia.zdetection.api.v1.DetectionStateCallback;
import com.prinevia.zdetection.api.v1.PermissionRequiredCallback;
import com.prinevia.zdetection.api.v1.Threat;
import com.prinevia.zdetection.api.v1.ThreatCallback;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.api.v1.enums.ScanType;
import com.prinevia.zdetection.api.v1.enums.ThreatSeverity;
import com.prinevia.zdetection.api.v1.enums.ZCloudState;
import com.prinevia.zdetection.api.v1.enums.ZEngineState;
import com.prinevia.zdetection.api.v1.enums.ZErrorState;
import com.prinevia.zdetection.api.v1.malware.MaliciousAppInfo;
import com.prinevia.zdetection.api.v1.malware.MalwareScanCallback;
import com.prinevia.zdetection.api.v1.malware.MalwareScanController;
import com.prinevia.zdetection.internal.internalevent.DeviceIdHandler;
import com.prinevia.zdetection.internal.internalevent.vulnerabilities.VulnerabilityEventHandler;
import com.prinevia.zdetection.scan.MalwareScanFactory;
import com.prinevia.zdetection.scan.MalwareScanFactory.ScanCategory;
import com.prinevia.zdetection.scan.MalwareScanFactory.ScanMode;
import com.prinevia.zdetection.packagemonitor.WifiTracker;
import com.prinevia.zdetection.service.ServiceHelper;
import com.prinevia.zdetection.service.ZcloudRunnable;
import com.prinevia.zdetection.service.ZcloudRunnerService;
import com.prinevia.zdetection.utils.ApkPathUtils;
import com.prinevia.zdetection.utils.Sha256;
import com.prinevia.zdetection.utils.UrlStore;
import com.prinevia.zdetection.utils.ZLog;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.Zips;

import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Every field is static, so one state is shared by the whole process. The lock guards the callback
 * lists, the configuration, init and stopAllDetection, but several setters and getters below
 * (tracking IDs, the single-slot callbacks, the detection state getters) read or write without it.
 */
public class ZDetectionInternal {

    /**
     * Result of determineVersionStatus. init deletes sinsight.dat only on NEW_VERSION, so a first
     * install, an unchanged version and a package lookup that fails (which reports SAME_VERSION)
     * all keep the database.
     */
    public enum VersionStatus {
        INITIAL_VERSION, // No app version saved yet, this is the first run
        NEW_VERSION,     // App version differs from the one saved on the previous run
        SAME_VERSION     // App version is the same as on the previous run

    }

    /**
     * Observers notified by updateDetectionState and, when asked, at registration. add does not
     * check for duplicates, so a callback added twice is notified twice, and one remove takes out
     * only its first occurrence.
     */
    private static final List<DetectionStateCallback> detectionStateCallbacks = new ArrayList<>();
    /**
     * Monitor for the shared state. Callbacks are invoked while it is held, so a callback that
     * blocks delays every other caller of init, registration and notification. A callback that
     * adds or removes registrations on the same thread during notification changes the list being
     * iterated.
     */
    private static final Object lock = new Object();
    /**
     * One entry per accepted registration. notifyNewThreat walks it in insertion order, and
     * stopDetection removes every entry whose callback equals the one passed.
     */
    private static final List<ThreatFilter> threatFilters = new ArrayList<>();
    private static String trackingId1 = null;
    private static String trackingId2 = null;
    /**
     * Controller of the scan started by startMalwareScanAsync. Its callback sets it back to null
     * on completion or error. logout and a new async start call stopScan on it first. init records
     * STAT_MALWARE_START as 0 when it is null and as the current time otherwise.
     */
    private static MalwareScanController asyncMalwareScan = null;
    private static PermissionRequiredCallback permissionCallback = null;
    private static DeviceAdminCallback deviceAdminCallback = null;
    private static ThreatResponseManager threatResponseManager = null;
    private static OnLogoutCallback logoutCallback = null;
    private static SubscriptionChangedCallback subscriptionCallback = null;
    private static Context appContext = null;
    private static ZPositionManager positionManager;

    /**
     * Starts as the default configuration. applyConfiguration replaces it only while its class is
     * exactly DefaultDetectionConfiguration, so the first custom configuration passed in stays for
     * the life of the process.
     */
    private static DetectionConfiguration configuration = new DefaultDetectionConfiguration();
    /**
     * Starting state before the service reports anything: cloud not running, engine not detecting,
     * no error. isLoggedIn reads false until an update sets cloudState to RUNNING.
     */
    private static DetectionState detectionState = new DetectionState(
            ZCloudState.NOT_RUNNING,
            ZEngineState.NOT_DETECTING,
            ZErrorState.NO_ERROR
    );

    /**
     * Set at the end of a successful first init and cleared by stopAllDetection. While false, the
     * next init repeats the full startup, including asset extraction and the service start.
     */
    private static boolean started = false;
    /**
     * Last entitlement string seen by setupEntitlement, kept only to tell whether a newly read
     * entitlement differs from it.
     */
    private static String entitlement = null;

    /**
     * Registration is by callback identity (==) and threat type, so one callback can be registered
     * for several types, whereas stopDetection removes by equals.
     */
    private static boolean isCallbackRegistered(ThreatCallback toCheck, ThreatType threatType) {
        // Passing null as the type matches catch-all and severity registrations alike, because
        // both leave threatType null. A callback registered with any severity is therefore treated
        // as already registered for all types, and the other way round.
        for (ThreatFilter filter : ZDetectionInternal.threatFilters) {
            if (filter.callback == toCheck && filter.threatType == threatType) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lists every asset under the "zdetection" asset folder and hands the names to extractAssets.
     * A failure while listing, including a null listing reaching Arrays.asList, is logged and
     * swallowed, so init carries on without extraction.
     */
    private static void extractAllAssets(Context context) {
        logMessage("extractAllAsessets()");
        try {
            AssetManager assetManager = context.getAssets();
            List<String> files = Arrays.asList(assetManager.list("zdetection"));
            extractAssets(context, files);
        } catch (Exception ex) {
            ZDetectionInternal.logMessage("\tException: " + ex);
        }
    }

    /**
     * Copies bundled assets into the app's private files directory under the same names. A file
     * missing on disk is always copied. A file already on disk is replaced only when its name ends
     * in zdb.bin and the bundled copy has a newer header timestamp; every other existing file is
     * left as it is. Zcloud's local path is set to the files directory before the empty-list
     * check, so it is set even when nothing is copied.
     */
    private static void extractAssets(Context context, List<String> stringList) {
        try {
            Zcloud.setLocalPath(context.getFilesDir().getAbsolutePath());
            if (stringList == null || stringList.size() == 0) {
                logMessage("extractAssets(): There are no assets included in the library.");
                return;
            }
            for (String file : stringList) {
                logMessage("\tFile: " + file);
                // Empty names are skipped without logging an extraction result.
                if (!TextUtils.isEmpty(file)) {
                    boolean extractedFile = false;

                    // An asset already on disk is only replaced for the ZDB, and only
                    // when the bundled ZDB is newer than the one on disk.
                    File localCopy = context.getFileStreamPath(file);
                    // Example: an existing "z9.zee9" is neither checked nor copied, so
                    // extractedFile stays false and its download date is not touched.
                    if (localCopy.exists()) {
                        if (file.endsWith("zdb.bin")) {
                            if (!isZdbExtractionNeeded(context, file)) {
                                logMessage("Not copying zdb asset - File exists and is newer: " + file);
                            } else {
                                logMessage("Zdb asset should be copied");
                                extractedFile = extractFile(context, file);
                            }
                        }
                    } else {
                        extractedFile = extractFile(context, file);
                    }
                    logMessage("\textractedFile: File=" + file);
                    logMessage("\textractedFile: extracted=" + extractedFile);
                    // Download dates are only defaulted after a file was actually written, and
                    // only when the stat is still 0. Example: first install writes zdb.bin with
                    // STAT_ZBLB_DOWNLOAD_DATE 0, so the count becomes 0 and the date becomes now;
                    // a later newer zdb.bin with a non-zero date leaves both stats alone.
                    if (extractedFile) {
                        // Default the ZBLB DB date to now.
                        if (file.endsWith("zdb.bin") && ZipsStatistics.getLStat("STAT_ZBLB_DOWNLOAD_DATE") == 0L) {
                            logMessage("\tDefaulting ZBLB DB download date to now.");
                            ZipsStatistics.setStat("STAT_ZBLB_DOWNLOAD_COUNT", 0L);
                            ZipsStatistics.setStat("STAT_ZBLB_DOWNLOAD_DATE", System.currentTimeMillis());
                        }
                        // Every .zee9 file is one of two kinds: a name containing "cogito" sets
                        // the Cogito date, any other name sets the Z9 date.
                        if (file.endsWith(".zee9")) {
                            if (file.contains("cogito")) {
                                // Default the Cogito DB date to now.
                                if (ZipsStatistics.getLStat("STAT_COGITO_DOWNLOAD_DATE") == 0L) {
                                    logMessage("\tDefaulting Cogito DB download date to now.");
                                    ZipsStatistics.setStat("STAT_COGITO_DOWNLOAD_DATE", System.currentTimeMillis());
                                }
                            } else {
                                // Default the Z9DB date to now.
                                if (ZipsStatistics.getLStat("STAT_Z9_DOWNLOAD_DATE") == 0L) {
                                    logMessage("\tDefaulting Z9 DB download date to now.");
                                    ZipsStatistics.setStat("STAT_Z9_DOWNLOAD_DATE", System.currentTimeMillis());
                                }
                            }
                        }
                    } else {
                        logMessage("\tFile was not extracted: " + file);
                    }
                }
            }
        } catch (Exception e) {
            logMessage(e.toString());
            ZLog.errorException("Error extracting assets", e);
        }

    }

    /**
     * Decides whether the bundled ZDB should overwrite the stored one by comparing the timestamp
     * in their headers. It returns true when no stored file exists or when either header cannot be
     * read, and false only when the stored timestamp is equal to or greater than the bundled one.
     * Example: stored 100 and bundled 120 gives true; stored 120 and bundled 120 gives false.
     */
    private static boolean isZdbExtractionNeeded(Context context, String file) {
        DataInputStream bundledDB = null;
        DataInputStream storedDB = null;
        boolean retVal = true;
        File finalDB = context.getFileStreamPath(file);
        if (finalDB.exists()) {
            try {
                // bundledDB reads the asset shipped in the APK and storedDB reads the file already
                // extracted to app storage.
                bundledDB = new DataInputStream(context.getAssets().open("zdetection/" + file));
                storedDB = new DataInputStream(context.openFileInput(file));
                // Both headers are skipped in step: three single bytes and then a four-byte int,
                // seven bytes in all, so the timestamp is read from bytes 7 to 10 of each file.
                bundledDB.readUnsignedByte();
                bundledDB.readUnsignedByte();
                bundledDB.readUnsignedByte();
                storedDB.readUnsignedByte();
                storedDB.readUnsignedByte();
                storedDB.readUnsignedByte();
                bundledDB.readInt();
                storedDB.readInt();
                // One four-byte buffer serves both reads because each value is decoded into an int
                // before the buffer is filled again.
                byte[] bytes = new byte[4];
                bundledDB.readFully(bytes);
                // DataInputStream reads big-endian, so the timestamp is decoded by hand as
                // little-endian. Example: bytes 0x78 0x00 0x00 0x00 decode to 120.
                int bundledTimeStamp = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getInt();
                storedDB.readFully(bytes);
                int storedTimeStamp = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getInt();
                logMessage("zdb old timestamp : " + storedTimeStamp);
                logMessage("zdb new timestamp : " + bundledTimeStamp);
                // A tie keeps the stored copy, so an unchanged bundled ZDB is not rewritten on
                // every start.
                if (storedTimeStamp >= bundledTimeStamp) {
                    logMessage("zdb old timestamp is newer, do not extract");
                    retVal = false;
                } else {
                    logMessage("zdb new timestamp is newer, do extract");
                }
            } catch (Exception e) {
                e.printStackTrace();
                logMessage("zdb error parsing, do extract");
            } finally {
                // Each stream is closed on its own and close failures are ignored, so a failing
                // close on one does not leave the other open.
                if (bundledDB != null) {
                    try {
                        bundledDB.close();
                    } catch (Throwable e) {
                    }
                }
                if (storedDB != null) {
                    try {
                        storedDB.close();
                    } catch (Throwable e) {
                    }
                }
            }
        } else {
            logMessage("zdb no existing zdb.bin, do extract");
        }
        return retVal;
    }

    /**
     * Compares the installed versionCode with the one saved in the "ziap_version" preferences,
     * using -1 to mean nothing saved. It stores the current code whenever they differ, so the
     * status is reported once: with 41 saved and 42 installed, the first call returns NEW_VERSION
     * and saves 42, and any later call returns SAME_VERSION. init calls it only on a first start
     * for that reason.
     */
    private static VersionStatus determineVersionStatus(Context context) {
        // Get the last run version
        String PREFS_VERSION_KEY = "ziap_version";
        SharedPreferences prefs = context.getSharedPreferences(PREFS_VERSION_KEY, Context.MODE_PRIVATE);
        int lastVersionCode = -1;
        VersionStatus status = null;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            lastVersionCode = prefs.getInt("saved_app_version", -1);
            int currentVersionCode = info.versionCode;
            logMessage("currentVersionCode: " + currentVersionCode);
            logMessage("lastVersionCode: " + lastVersionCode);
            if (lastVersionCode == -1) { // app not run yet, so it's the first version
                status =  VersionStatus.INITIAL_VERSION;
            } else {
                if (lastVersionCode == currentVersionCode) {
                    status =  VersionStatus.SAME_VERSION;
                } else {
                    status =  VersionStatus.NEW_VERSION;
                }
            }
            // Update last run version if changed
            if (currentVersionCode != lastVersionCode) {
                prefs.edit().putInt("saved_app_version", currentVersionCode).apply();
            }
            logMessage("Returning: " + status);
            return status;
        } catch (PackageManager.NameNotFoundException ex) {
            return  VersionStatus.SAME_VERSION;
        }
    }

    private static boolean extractFile(Context context, String file) {
        logMessage("extractFile(): " + file);
        boolean retVal = false;
        byte[] buffer = new byte[4096];

        File finalFile = context.getFileStreamPath(file);
        OutputStream output = null;
        InputStream input = null;

        try {
            logMessage("Extracting file: " + file + " to" +
                    finalFile.getAbsolutePath());

            input = context.getAssets().open("zdetection/" + file);
            output = context.openFileOutput(file, Context.MODE_PRIVATE);
            int size;
            // read returns -1 at the end of the asset, which ends the loop.
            while ((size = input.read(buffer)) > 0) {
                output.write(buffer, 0, size);
            }
            retVal = true;
        } catch (Exception e) {
            logMessage("\tException: " + e);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (Throwable ignore) {
                }
            }
            if (output != null) {
                try {
                    output.close();
                } catch (Throwable ignore) {
                }
            }
        }
        return retVal;
    }

    /**
     * The callback is added under the lock. With fireImmediately it is called at once, still under
     * the lock, with the current state passed as both old and new, so it can tell this first call
     * apart from a real transition.
     */
    public static void addDetectionStateCallback(com.prinevia.zdetection.api.v1.DetectionStateCallback detectionStateCallback,
                                             boolean fireImmediately) {
        synchronized (ZDetectionInternal.lock) {
            logMessage("addDetectionStateCallback(" + detectionStateCallback + ")");
            ZDetectionInternal.detectionStateCallbacks.add(detectionStateCallback);
            if (fireImmediately) {
                detectionStateCallback.onStateChanged(detectionState, detectionState);
            }
        }
    }

    /**
     * Holds a single callback: a later call replaces the earlier one and null clears it.
     * addOnServerLogoutCallback, addPermissionRequiredCallback and addSubscriptionChangedCallback
     * work the same way despite their names.
     */
    public static void addDeviceAdminCallback(DeviceAdminCallback deviceAdminCallback) {
        ZDetectionInternal.deviceAdminCallback = deviceAdminCallback;
    }

    public static void addOnServerLogoutCallback(OnLogoutCallback callback) {
        logoutCallback = callback;
    }

    public static void addPermissionRequiredCallback(final com.prinevia.zdetection.api.v1.PermissionRequiredCallback permissionRequiredCallback) {
        ZDetectionInternal.permissionCallback = permissionRequiredCallback;
    }

    public static void addSubscriptionChangedCallback(SubscriptionChangedCallback callback) {
        ZDetectionInternal.subscriptionCallback = callback;
    }

    /**
     * Does nothing until an app context is known (from init or setAppContext) and a TRM download
     * date has been recorded, so the vulnerability handler only runs once its data exists.
     */
    public static void applicationMovedToForeground() {
        if (ZDetectionInternal.appContext != null && ZipsStatistics.getLStat("STAT_TRM_DOWNLOAD_DATE") > 0L) {
            VulnerabilityEventHandler.handleForeground(ZDetectionInternal.appContext);
        }
    }

    private static void logMessage(String message) {
        ZLog.i("ZDetectionInternal: " + message);
    }

    /**
     * The same steps as the login methods below: init makes sure the service has been started,
     * then ServiceHelper runs the runnable with the ZcloudRunnerService once it is bound, so the
     * cancel happens later on the service rather than before this method returns.
     */
    public static void cancelLoginAttempt(final Context context) {
        ZDetectionInternal.init(context);
        ServiceHelper.runOnZcloudService(context,
                new ZcloudRunnable() {
                    @Override
                    public void runOnBind(final ZcloudRunnerService service) {
                        service.cancelLoginAttempt();
                    }
                }
        );
    }

    /**
     * init runs first so the native library has its assets and entitlements before the integrity
     * check. resync is passed through unchanged.
     */
    public static void checkDeviceIntegrity(final Context context, final boolean resync) {
        ZDetectionInternal.init(context);
        ZDetectionInternal.logMessage("Calling Zips.checkDeviceIntegrity");
        Zips.checkDeviceIntegrity(resync);
    }

    /**
     * Writes an empty token rather than removing the key, which hasAuthToken treats the same as a
     * missing one. commit writes synchronously, and the recorded login date is reset to 0.
     */
    public static void clearAuthToken(Context context) {
        logMessage("clearAuthToken()");
        SharedPreferences settings = context.getSharedPreferences("zcloud", Context.MODE_PRIVATE);
        settings.edit().putString("AUTH_TOKEN", "").commit();
        ZipsStatistics.setStat("STAT_LOGIN_DATE", 0L);
    }

    /**
     * Null until init or setAppContext has run.
     */
    public static Context getAppContext() {
        synchronized (lock) {
            return appContext;
        }
    }

    /**
     * Get the current configuration
     */
    public static DetectionConfiguration getConfiguration() {
        synchronized (lock) {
            return configuration;
        }
    }

    /**
     * Same field as getDetectionState, read without the lock, so a caller may see the state from
     * just before a concurrent update.
     */
    public static DetectionState getCurrentDetectionState() {
        return detectionState;
    }

    /**
     * Returns the current configuration if it is a DefaultDetectionConfiguration or a subclass of
     * it, and otherwise a new default. applyConfiguration tests for the exact class instead, so
     * for a subclass this method returns it while applyConfiguration treats it as custom.
     */
    public static DetectionConfiguration getDefaultConfiguration() {
        DetectionConfiguration res = null;
        if (configuration instanceof DefaultDetectionConfiguration) {
            res =  configuration;
        } else {
            res = new DefaultDetectionConfiguration();
        }
        return res;
    }

    /**
     * Returns current detection state of zIAP.
     */
    public static DetectionState getDetectionState() {
        return detectionState;
    }

    public static DeviceAdminCallback getDeviceAdminCallback() {
        return deviceAdminCallback;
    }

    public static String getDeviceId(Context context) {
        DeviceIdHandler uniqueDeviceID = new DeviceIdHandler();
        return uniqueDeviceID.getDeviceId(context);
    }

    /**
     * Prefers the license already loaded in ConfigController and falls back to the saved license
     * key. It returns null when neither is present, and setupEntitlement then leaves the native
     * entitlements as they are.
     */
    public static String getEntitlement(Context context) {
        String res = null;
        if ( ConfigController.hasLicense() ) {
            res = ConfigController.entitlements;
        } else {
            logMessage("setupEntitlement: haven't set license yet. try saved license.");
            if ( ConfigController.readSavedLicenseKey(context) ) {
                logMessage("setupEntitlement: using saved license.");
                res = ConfigController.entitlements;
            }
        }
        return res;
    }

    public static ThreatResponseManager getThreatResponseManager() {
        return threatResponseManager;
    }

    /**
     * The threat response manager must already exist, created by init or setThreatDefaultSeverity;
     * before that the field is null and the call on it throws.
     */
    public static ThreatSeverity getThreatSeverity(ThreatType type) {
        ThreatResponseManager resourceManager = getThreatResponseManager();
        return resourceManager.getThreatSeverity(type.getValue());
    }

    public static String getTrackingId1() {
        return trackingId1;
    }

    public static String getTrackingId2() {
        return trackingId2;
    }

    /**
     * Created on first use from whichever context comes first and kept afterwards; later contexts
     * are ignored. There is no lock, so two threads calling at once can each build one.
     */
    public static ZPositionManager getZPositionManager(Context context) {
        if (positionManager == null) {
            positionManager = new ZPositionManagerImpl(context);
        }
        return positionManager;
    }

    public static boolean hasAuthToken(Context context) {
        logMessage("hasAuthToken()");
        SharedPreferences settings = context.getSharedPreferences("zcloud", Context.MODE_PRIVATE);
        String loginToken = settings.getString("AUTH_TOKEN", null);
        return !TextUtils.isEmpty(loginToken);
    }

    public static boolean hasZDetectionStarted() {
        return started;
    }

    /**
     * Passes the current configuration, which applyConfiguration accepts without changing
     * anything, so this overload never swaps the configuration.
     */
    public static void init(Context context) {
        init(context, ZDetectionInternal.configuration);
    }

    /**
     * Every call creates the threat response manager if it is missing and offers the configuration
     * to applyConfiguration. The startup block runs only while started is false, under the lock,
     * so concurrent first calls cannot start the service twice.
     */
    public static void init(Context context, DetectionConfiguration configuration) {
        synchronized (ZDetectionInternal.lock) {
            initThreatResponseManager(context);
            applyConfiguration(configuration);
            if (!ZDetectionInternal.started) {
                logMessage("init()");
                logMessage("\tStarting ZcloudRunnerService.");

                // appContext is set here unconditionally on first start, unlike setAppContext,
                // which only fills it when it is still null. The application's context is kept,
                // so an activity passed in is not held for the life of the process.
                appContext = context.getApplicationContext();

                // Make sure we pick up any entitlement changes.
                setupEntitlement(context);

                // If we have a configured Unique Device ID (UDID) in our config, let's use that.
                if (ConfigController.deviceId != null) {
                    // A device ID held in ConfigController takes precedence and is handed to
                    // DeviceIdHandler before anything else uses it.
                    DeviceIdHandler.setUniqueDeviceId(context, ConfigController.deviceId);
                }

                // Only evaluated on a first start, because determineVersionStatus saves the
                // version and would report SAME_VERSION on any later call.
                VersionStatus status = determineVersionStatus(context);
                logMessage("\tInitVersionStatus: " + status);
                if (status == VersionStatus.NEW_VERSION) {
                    // A new app version is running, so remove the site insight database
                    logMessage("\tInitVersionStatus: Delete the site insight DB since this is a new app version");
                    // The site-insight database is removed only after an app upgrade, and only if
                    // it exists.
                    File dbFile = context.getFileStreamPath("sinsight.dat");
                    if (dbFile.exists()) {
                        dbFile.delete();
                    }
                }
                // Extraction finishes, including the zdb.bin timestamp check and the download-date
                // defaults, before the service is started.
                extractAllAssets(context);

                // On Android O and later a foreground start is used only when the configuration
                // asks for it; a service started that way must call startForeground within the
                // platform's time limit.
                if (
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                                && ZDetectionInternal.configuration.shouldRunForeground()
                ) {
                    logMessage("\tStarting foreground.");
                    context.startForegroundService(new Intent(context, ZcloudRunnerService.class));
                } else {
                    logMessage("\tStarting service.");
                    context.startService(new Intent(context, ZcloudRunnerService.class));
                }
                ZipsStatistics.logEvent("ZDetection initialized");
                try {
                    // A process that has not started an async scan records 0, so
                    // scanForNewApplications does not take an interrupted earlier scan as still
                    // running.
                    ZipsStatistics.setStat("STAT_MALWARE_START", ZDetectionInternal.asyncMalwareScan == null ? 0L : System.currentTimeMillis());
                    WifiManager wifiMgr = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    // The current network is reported to WifiTracker with gateway and DNS
                    // addresses converted from DHCP ints. Any failure, such as Wi-Fi being off, is
                    // logged and does not stop startup.
                    if (wifiMgr != null && wifiMgr.getConnectionInfo() != null) {
                        WifiTracker.instance.onNewWifi(context,
                                wifiMgr.getConnectionInfo().getBSSID(),
                                wifiMgr.getConnectionInfo().getSSID(),
                                ZcloudInfoFetcher.intToIp(wifiMgr.getDhcpInfo().gateway),
                                ZcloudInfoFetcher.intToIp(wifiMgr.getDhcpInfo().dns1),
                                ZcloudInfoFetcher.intToIp(wifiMgr.getDhcpInfo().dns2));
                    }
                } catch (Exception ex) {
                    ZDetectionInternal.logMessage(" \tException: " + ex);
                    ZLog.infoException("Error setting up wifi on initial start - wifi may be disabled", ex);
                }
                // Set last, so an exception before this point, for example from starting the
                // service, leaves started false and the next init retries the whole startup.
                ZDetectionInternal.started = true;
            }
        }
    }

    /**
     * Not synchronized itself; init calls it under the lock, but a direct caller racing with init
     * can create two managers.
     */
    public static void initThreatResponseManager(Context context) {
        if (threatResponseManager == null) {
            threatResponseManager = new ThreatResponseManager(context);
        }
    }

    /**
     * Calls init with the stored app context, so it must run after init or setAppContext; if
     * startup has not run yet and no context is stored, init is given null. Only a native result
     * of exactly 1 counts as listed.
     */
    public static boolean isAppBlackListed(String packagePathOrPackageName) {
        init(ZDetectionInternal.appContext);
        return Zips.isFileOnBlacklist(packagePathOrPackageName) == 1;
    }

    /**
     * An app is whitelisted if any signing key is on the signature whitelist, checked key by key
     * and stopping at the first hit. Only when none is does it fall back to the consumer
     * whitelist, looked up with the path or name exactly as passed.
     */
    public static boolean isAppWhiteListed(String packagePathOrPackageName) {
        init(ZDetectionInternal.appContext);
        String packageName = ApkPathUtils.packageNameFromPath(packagePathOrPackageName);
        boolean res = false;

        logMessage("isAppWhiteListed(): ");
        logMessage("\tfilePath: " + packagePathOrPackageName);
        logMessage("\tpackageName: " + packageName);
        // Keys are looked up with the stored app context and a package name derived from the
        // argument, so a path and a plain package name both work.
        List<PublicKey> publicKeys = ApkPathUtils.publicKeysFor(ZDetectionInternal.appContext, packageName);

        for (PublicKey test : publicKeys) {
            logMessage("\tPublicKey: " + Sha256.convertToHex(test.getEncoded()));
            int whitelisted = Zips.isSignatureOnWhitelist(ApkPathUtils.signatureOf(test), true);
            if (whitelisted == 1) {
                logMessage("\tPublic Key is Whitelisted.");
                res = true;
                break;
            }
        }
        if (!res) {
            logMessage("\tNo public key whitelisted.");
            logMessage("\tChecking the consumer whitelist.");
            if (Zips.isFileOnWhitelist(packagePathOrPackageName) == 1) {
                return true;
            }
        }
        return res;
    }

    public static boolean isEntitlementEnabled(EntitlementFeature feature) {
        return ConfigController.isFeatureEnabled(feature);
    }

    /**
     * True only when a state exists and its cloudState is RUNNING. Every other cloud state,
     * including a null one, reads as logged out.
     */
    public static boolean isLoggedIn() {
        boolean doesObjectExist =
            (detectionState != null) &&
            (detectionState.cloudState != null);
        if (doesObjectExist) {
            boolean isLoggedIn = (detectionState.cloudState == ZCloudState.RUNNING);
            return isLoggedIn;
        }
        return false;
    }

    /**
     * Same as the tenant overload with an empty tenant ID.
     */
    public static void login(final Context context, final String username, final String password) {
        ZDetectionInternal.init(context);
        ServiceHelper.runOnZcloudService(context,
                new ZcloudRunnable() {
                    @Override
                    public void runOnBind(final ZcloudRunnerService service) {
                        service.queueManualLoginPath(username, password, "");
                    }
                }
        );
    }

    public static void login(final Context context, final String username, final String password, final String tenantId) {
        ZDetectionInternal.init(context);
        ServiceHelper.runOnZcloudService(context,
                new ZcloudRunnable() {
                    @Override
                    public void runOnBind(final ZcloudRunnerService service) {
                        service.queueManualLoginPath(username, password, tenantId);
                    }
                }
        );
    }

    /**
     * Each of the login methods below differs only in which queue method the bound service
     * receives and which credentials are passed on; they return before the login has happened.
     */
    public static void loginForGood(final Context context, final String enrollmentToken) {
        ZDetectionInternal.init(context);
        ServiceHelper.runOnZcloudService(context,
                new ZcloudRunnable() {
                    @Override
                    public void runOnBind(final ZcloudRunnerService service) {
                        service.queueGoodLoginPath(enrollmentToken);
                    }
                }
        );
    }

    public static void loginForInTune(final Context context, final String activationToken, final String clientId, final String tenantId) {
        ZDetectionInternal.init(context);
        ServiceHelper.runOnZcloudService(context,
                new ZcloudRunnable() {
                    @Override
                    public void runOnBind(final ZcloudRunnerService service) {
                        service.queueInTuneLoginPath(tenantId, clientId, activationToken);
                    }
                }
        );
    }

    public static void loginForPing(final Context context, final String activationToken, final String username, final String password, final String deviceId, final String clientId, final String tenantId) {
        ZDetectionInternal.init(context);
        ServiceHelper.runOnZcloudService(context,
                new ZcloudRunnable() {
                    @Override
                    public void runOnBind(final ZcloudRunnerService service) {
                        service.queuePingLoginPath(activationToken, username, password, deviceId, clientId, tenantId);
                    }
                }
        );
    }

    public static void loginWithActivationToken(final Context context, final String customerId, final String activationToken) {
        ZDetectionInternal.init(context);
        ServiceHelper.runOnZcloudService(context,
                new ZcloudRunnable() {
                    @Override
                    public void runOnBind(final ZcloudRunnerService service) {
                        service.queueActivationToken(activationToken, customerId);
                    }
                }
        );
    }

    public static void loginWithLicenseJWT(final Context context, final String licenseJWT, final String accountGroup) {
        ZDetectionInternal.init(context);
        ServiceHelper.runOnZcloudService(context,
                new ZcloudRunnable() {
                    @Override
                    public void runOnBind(final ZcloudRunnerService service) {
                        service.queueLicenseJWTLogin(licenseJWT, accountGroup);
                    }
                }
        );
    }

    /**
     * logout does not call init. It stops any running async scan, but the field keeps its
     * controller until that scan's callback clears it. The service logout is queued after the
     * event is logged.
     */
    public static void logout(final Context context) {
        logMessage("logout()");
        if (ZDetectionInternal.asyncMalwareScan != null) {
            ZipsStatistics.logEvent("Cancelling existing async scan");
            logMessage("\tCancelling existing scan.");
            ZDetectionInternal.asyncMalwareScan.stopScan();
        }
        ZipsStatistics.logEvent("Logging out");
        ServiceHelper.runOnZcloudService(context,
                new ZcloudRunnable() {
                    @Override
                    public void runOnBind(final ZcloudRunnerService service) {
                        service.logout();
                    }
                }
        );
    }

    /*
    Notifies every registered callback whose filter matches the newly detected threat.
     */
    public static void notifyNewThreat(Uri uri, Threat threat) {
        // The lock is held while callbacks run. A callback is called once for each of its filters
        // that matches, so a callback registered both for all threats and for one type is called
        // twice for a threat of that type.
        synchronized (lock) {
            ZipsStatistics.logEvent("Threat: " + threat.getHumanThreatName());
            logMessage("notifyNewThreat: " + threat.getHumanThreatName() + " callbacks:" + ZDetectionInternal.threatFilters.size());
            for (ThreatFilter filter : ZDetectionInternal.threatFilters) {
                logMessage("filter.allows(...):" + filter.matches(threat));
                if (filter.matches(threat)) {
                    filter.callback.onThreat(uri, threat);
                }
            }
        }
    }

    /**
     * The field is read once into a local, so a callback replaced or cleared on another thread
     * between the check and the call cannot cause a null call.
     */
    public static void notifyPermissionsRequired(final String... permissions) {
        PermissionRequiredCallback callback = permissionCallback;
        if (callback != null) {
            callback.onPermissionsRequired(permissions);
        }
    }

    /**
     * Runs under the lock so the callback cannot be replaced while it is being called; with none
     * registered the message is dropped.
     */
    public static void notifyServerLogout(String userMessage) {
        synchronized (lock) {
            if (logoutCallback != null) {
                logoutCallback.onServerLogout(userMessage);
            }
        }
    }

    /**
     * With no subscription callback registered, the change is dropped.
     */
    public static void notifySubscriptionChange(SubscriptionState subscriptionState) {
        synchronized (lock) {
            if (subscriptionCallback != null) {
                subscriptionCallback.onSubscriptionStateChange(subscriptionState);
            }
        }
    }

    /**
     * Queues the service's normal login path, which needs no credentials from the caller.
     */
    public static void queueAutoLoginPath(Context context) {
        ZDetectionInternal.init(context);
        ServiceHelper.runOnZcloudService(context,
                new ZcloudRunnable() {
                    @Override
                    public void runOnBind(final ZcloudRunnerService service) {
                        service.queueNormalLoginPath();
                    }
                });
    }

    /**
     * A null or empty address falls back to the commands URL from the threat response manager,
     * which must already exist (init creates it). The address is then passed on to ZcloudNotifier.
     */
    public static void readCommands(String address) {
        logMessage("readCommands()");
        if (TextUtils.isEmpty(address)) {
            address = ZDetectionInternal.getThreatResponseManager().getCommandsUrl();
        }
        ZcloudNotifier.notifyCommandsUrl(address);
    }

    /**
     * Removes one occurrence per call, matching add, which allows duplicates.
     */
    public static void removeDetectionStateCallback(final com.prinevia.zdetection.api.v1.DetectionStateCallback detectionStateCallback) {
        synchronized (ZDetectionInternal.lock) {
            ZDetectionInternal.detectionStateCallbacks.remove(detectionStateCallback);
        }
    }

    /**
     * Keeps the current cloud and engine states and clears only the error. The state is read
     * without the lock, so a concurrent update between the reads can be overwritten.
     */
    public static void resetErrorState() {
        DetectionState newState =
                new DetectionState(
                        ZDetectionInternal.getDetectionState().cloudState,
                        ZDetectionInternal.getDetectionState().engineState,
                        ZErrorState.NO_ERROR,
                        null);
        ZDetectionInternal.updateDetectionState(
                ZDetectionInternal.getDetectionState(),
                newState
        );
    }

    /**
     * Runs a blocking quick scan outside the service. It opens a native Zcloud context on the
     * files directory, makes sure zdb.bin is current, scans every installed APK with a
     * non-whitelisted signing key, and closes the context in finally. It returns an empty array,
     * never null, when anything fails or the scan returns null.
     */
    public static String[] runQuickMalwareScan(Context context) {
        logMessage("runQuickMalwareScan");
        String[] res = new String[0];
        try {
            String filePath = context.getFilesDir().getAbsolutePath();
            logMessage("runQuickMalwareScan: file folder=" + filePath);
            Zcloud.init_context_no_safe(filePath);
            extractAssets(context, Arrays.asList(new String[]{"zdb.bin"}));
            //
            // Build list of all APK files.
            //
            List<String> fileList = new ArrayList<>();
            List<String> installerList = new ArrayList<>();
            List<String> installedApks = ApkPathUtils.installedApkFiles(context, false);
            for (String pkgName : installedApks) {
                // Uses the stored app context rather than the argument, so it must already be set
                // by init or setAppContext.
                List<PublicKey> publicKeys = ApkPathUtils.publicKeysFor(ZDetectionInternal.appContext, pkgName);
                String installer = ApkPathUtils.sourceOf(ZDetectionInternal.appContext, pkgName);
                try {
                    // A package is added once for each of its keys that is not whitelisted.
                    // Example: one whitelisted key and one other key still adds the package once;
                    // two non-whitelisted keys add it twice, each time with its installer, so both
                    // lists stay the same length.
                    for (PublicKey test : publicKeys) {
                        int whitelisted = Zips.isSignatureOnWhitelist(ApkPathUtils.signatureOf(test), false);
                        if (whitelisted == 1) {
                            ZDetectionInternal.logMessage("\trunQuickMalwareScan: Public Key is Whitelisted=" + pkgName);
                        } else {
                            fileList.add(pkgName);
                            installerList.add(installer);
                        }
                    }
                } catch (Exception ex) {
                    ZDetectionInternal.logMessage("\tException: " + ex);
                    ex.printStackTrace();
                }
            }
            // The package list is logged only in non-release builds.
            if (!Version.IS_RELEASE_VER) {
                for (String name : fileList) {
                    ZDetectionInternal.logMessage("\tAdding app : " + name);
                }
            }
            // The two arrays are passed in parallel: entry i of the installer list belongs to
            // entry i of the package list.
            res = Zips.runQuickScan(fileList.toArray(new String[0]), installerList.toArray(new String[0]));
        } catch (Exception ex) {
            ZDetectionInternal.logMessage("\tException: " + ex);
            ex.printStackTrace();
        }
        finally {
            Zcloud.destroy_context_no_safe();
        }
        if (res == null) {
            res = new String[0];
        }
        return res;
    }

    /**
     * Scans newly installed applications, once a full scan has completed.
     */
    public static void scanForNewApplications(final Context context) {
        logMessage("scanForNewApplications()");
        init(context);
        long lastManualScanDate = ZipsStatistics.getLStat("STAT_MALWARE_DATE");
        long lastAsyncScanDate = ZipsStatistics.getLStat("STAT_MALWARE_START");
        // Runs only after a full scan has finished (STAT_MALWARE_DATE above 0) and while no scan
        // is recorded as started (STAT_MALWARE_START 0 or less); otherwise the new apps wait for
        // the full scan.
        if ((lastManualScanDate > 0) && (lastAsyncScanDate <= 0)) {
            // count holds the number reported at scan start. Example: with 3 new APKs,
            // STAT_MALWARE_START is set to now on start and reset to 0 on completion, and
            // STAT_MALWARE_DATE becomes now; with 0 new APKs neither stat changes.
            MalwareScanCallback callback = new MalwareScanCallback() {
                int count = 0;
                @Override
                public void onMaliciousApp(final MaliciousAppInfo threat) {
                    ZipsStatistics.logEvent("New APK scan found: " + threat.packageName);
                }

                @Override
                public void onScanComplete() {
                    ZipsStatistics.logEvent("New APK scan complete.");
                    if (count > 0) {
                        ZipsStatistics.setStat("STAT_MALWARE_START", 0L);
                        ZipsStatistics.setStat("STAT_MALWARE_DATE", System.currentTimeMillis());
                    }
                }

                @Override
                public void onScanError(final Exception ex) {
                    ZipsStatistics.logEvent("New APK scan error: " + ex.getMessage());
                }

                @Override
                public void onScanProgress(final int count) {
                }

                @Override
                public void onScanStart(final int count) {
                    ZipsStatistics.logEvent("New APK scan stat: "+ count);
                    this.count = count;
                    if (count > 0) {
                        ZipsStatistics.setStat("STAT_MALWARE_START", System.currentTimeMillis());
                    }
                }
            };
            ScanMode scanMode = null;
            MalwareScanFactory.ScanBuilder builder = MalwareScanFactory.create(context);

            // Local Z9 scanning is used when the entitlement restricts scans to local or ZBLB
            // scans are blocked; otherwise a filter scan is used when supported, with its URL, and
            // ZBLB otherwise. The side-loaded check is always added on top.
            if (isEntitlementEnabled(EntitlementFeature.RUN_APP_SCAN_LOCAL_ONLY) ||
                    ZipsStatistics.getBooleanStat("STAT_BLOCK_ZBLB_SCAN", false)) {
                scanMode = ScanMode.Z9;
            } else if ( SupportedFeatures.isSupported(SupportedFeatures.FEATURE.FILTER_SCAN)) {
                builder.setFilterUrl(UrlStore.getUrl("FILTER_SCAN_URL"));
                scanMode = ScanMode.FILTER;
            } else {
                scanMode = ScanMode.ZBLB;
            }
            builder.addMode(scanMode);
            builder.addMode(ScanMode.SIDE_LOADED);
            builder.addCategory(ScanCategory.NEW_INSTALLED_APKS);
            builder.setCallback(callback);
            builder.build().start();
        } else {
            logMessage("\tWaiting for full scan - bypassing the new app check.");
        }
    }

    /**
     * Only fills an empty slot and keeps the context exactly as passed, unlike init, which stores
     * the application context.
     */
    public static void setAppContext(Context context) {
        if (ZDetectionInternal.appContext == null) {
            ZDetectionInternal.appContext = context;
        }
    }

    /**
     * Subject to the same rule as init: it takes effect only while the default configuration is
     * still in place.
     */
    public static void setConfiguration(DetectionConfiguration detectionConfiguration) {
        applyConfiguration(detectionConfiguration);
    }

    /**
     * ConfigController always receives the ID; DeviceIdHandler receives it only once an app
     * context is known.
     */
    public static void setDeviceId(String uniqueDeviceId) {
        ConfigController.setDeviceId(uniqueDeviceId);

        Context context = ZDetectionInternal.getAppContext();
        if (context != null) {
            DeviceIdHandler.setUniqueDeviceId(context, uniqueDeviceId);
        }
    }

    /**
     * Set foreground mode.
     */
    public static void setForeground(final Context context, final boolean foreground) {
        ZDetectionInternal.init(context);
        ServiceHelper.runOnZcloudService(context,
                new ZcloudRunnable() {
                    @Override
                    public void runOnBind(final ZcloudRunnerService service) {
                        service.queueSetForeground(foreground);
                    }
                }
        );
    }

    /**
     * Creates the threat response manager if needed, so unlike getThreatSeverity it can be called
     * before init.
     */
    public static void setThreatDefaultSeverity(Context context, ThreatType threatType, ThreatSeverity severity) {
        initThreatResponseManager(context);
        ThreatResponseManager resourceManager = getThreatResponseManager();
        resourceManager.setSeverity(threatType.getValue(), severity);
    }

    /**
     * Both IDs are replaced together; passing null clears one. They are stored without the lock.
     */
    public static void setTrackingIds(String trackingId1, String trackingId2) {
        ZDetectionInternal.trackingId1 = trackingId1;
        ZDetectionInternal.trackingId2 = trackingId2;
    }

    /**
     * A non-null entitlement is always pushed to the native library, even when unchanged. The
     * return value is true when the string differs from the last one seen, including a change to
     * null. Example: null then "abc" returns true; "abc" again returns false.
     */
    public static boolean setupEntitlement(Context context) {
        String newEntitlement = null;
        newEntitlement = ZDetectionInternal.getEntitlement(context);

        if (newEntitlement != null) {
            Zips.setEntitlements(newEntitlement);
        }

        if (! TextUtils.equals(ZDetectionInternal.entitlement, newEntitlement)) {
            ZDetectionInternal.logMessage("setupEntitlement: new entitlement=" + newEntitlement);
            ZDetectionInternal.entitlement = newEntitlement;
            return true;
        }
        return false;
    }

    /**
     * A callback counts once for each threat type it is registered for, and once for all types (a
     * severity filter counts as one for all types): a repeated registration of the same pair is
     * ignored, even with another filter.
     */
    public static void startDetection(final Context context, final ThreatCallback threatCallback) {
        // Registers a catch-all filter. Example: after startDetection(context, cb),
        // startDetection(context, severity, cb) is ignored, because both registrations leave the
        // threat type null.
        synchronized (lock) {
            init(context);
            // We don't allow this to be registered twice.
            if (!isCallbackRegistered(threatCallback, null)) {
                ZDetectionInternal.threatFilters.add(new ThreatFilter(threatCallback));
            }
        }
    }

    /**
     * A typed registration and a catch-all one for the same callback do not block each other, so
     * both can exist and both will fire.
     */
    public static void startDetection(final Context context, final ThreatType threatType, final ThreatCallback threatCallback) {
        synchronized (lock) {
            init(context);
            // We don't allow this to be registered twice.
            if (!isCallbackRegistered(threatCallback, threatType)) {
                ZDetectionInternal.threatFilters.add(ThreatFilter.forType(threatCallback, threatType));
            }
        }
    }

    /**
     * A severity filter is treated as registered for every type, so this is skipped when the
     * callback already has a catch-all or any severity filter, whatever its severity.
     */
    public static void startDetection(final Context context, final ThreatSeverity severity, final ThreatCallback threatCallback) {
        synchronized (lock) {
            init(context);
            // We don't allow this to be registered twice.
            if (!isCallbackRegistered(threatCallback, null)) {
                ZDetectionInternal.threatFilters.add(ThreatFilter.forSeverity(threatCallback, severity));
            }
        }
    }

    /**
     * The same registration as the two-argument startDetection.
     */
    public static void startDetectionWithGlobalCallback(final Context context, final ThreatCallback threatCallback) {
        synchronized (lock) {
            init(context);
            // We don't allow this to be registered twice.
            if (!isCallbackRegistered(threatCallback, null)) {
                ZDetectionInternal.threatFilters.add(new ThreatFilter(threatCallback));
            }
        }
    }

    /**
     * Returns null and starts nothing when files is null. The flag works inversely: false calls
     * setFullScan(true), and true leaves the builder's default. LOCAL maps to Z9, SERVER to HTTP,
     * and any other type to both; the malware URL is set in every case.
     */
    public static MalwareScanController startMalwareFileScan(Context context, MalwareScanCallback callback, List<File> files, ScanType scanType, boolean inefficientAndRareToWantFullRescanOfAllWhitelistedApplications) {
        ZDetectionInternal.init(context);
        MalwareScanController malwareScan = null;
        ZDetectionInternal.logMessage("startMalwareFileScan(" + scanType + ")");
        if (files != null) {
            MalwareScanFactory.ScanBuilder builder = MalwareScanFactory.create(context);
            builder.setCallback(callback);
            if (scanType == ScanType.LOCAL) {
                builder.addMode(ScanMode.Z9);
                ZipsStatistics.logEvent("\tStarting local-only manual scan");
            } else if (scanType == ScanType.SERVER) {
                builder.addMode(ScanMode.HTTP);
                ZipsStatistics.logEvent("\tStarting remote-only manual scan");
            } else {
                ZipsStatistics.logEvent("\tStarting remote and local manual scan");
                builder.addMode(ScanMode.HTTP);
                builder.addMode(ScanMode.Z9);
            }
            if (!inefficientAndRareToWantFullRescanOfAllWhitelistedApplications) {
                builder.setFullScan(true);
            }

            // Required to perform server-side scans.
            builder.setMalwareUrl(UrlStore.getUrl("MALWARE_URL"));

            for (File file : files) {
                builder.addFile(file);
            }
            malwareScan = builder.build().start();
        }
        return malwareScan;
    }

    public static MalwareScanController startMalwareScan(Context context, MalwareScanCallback callback, List<String> packageNames, ScanType scanType) {
        return startMalwareScan(context, callback, packageNames, scanType, false);
    }

    /**
     * A null or empty package list becomes a full scan of downloads and all installed APKs.
     * useFastRebuildMode limits the scan to changes since the last manual scan date, which is 0 if
     * no manual scan has completed. The caller's callback is wrapped so the stats are updated
     * before it is called.
     */
    public static MalwareScanController startMalwareScan(
            Context context,
            MalwareScanCallback callback,
            List<String> packageNames,
            ScanType scanType,
            boolean useFastRebuildMode
    ) {
        ZDetectionInternal.init(context);
        boolean fullScan = packageNames == null || packageNames.size() == 0;
        ZDetectionInternal.logMessage("startMalwareScan(" + scanType + ")");
        ZDetectionInternal.logMessage("\tincrementalScan=" + useFastRebuildMode);

        // this new callback handles updating stats before forwarding to the original callback
        MalwareScanCallback wrapCallback = new MalwareScanCallback() {
            @Override
            public void onMaliciousApp(MaliciousAppInfo threat) {
                ZipsStatistics.logEvent("Manual scan found: " + threat.packageName);
                callback.onMaliciousApp(threat);
            }

            @Override
            public void onScanComplete() {
                ZipsStatistics.logEvent("Manual scan complete.");
                ZipsStatistics.setStat("STAT_MALWARE_START", 0L);
                ZipsStatistics.setStat("STAT_MALWARE_DATE", System.currentTimeMillis());
                ZipsStatistics.setStat("STAT_MANUAL_MALWARE_DATE", System.currentTimeMillis());
                callback.onScanComplete();
            }

            @Override
            public void onScanError(Exception ex) {
                ZipsStatistics.logEvent("Manual scan error: " + ex.getMessage());
                callback.onScanError(ex);
            }

            @Override
            public void onScanProgress(int count) {
                callback.onScanProgress(count);
            }

            @Override
            public void onScanStart(int count) {
                callback.onScanStart(count);
            }
        };

        MalwareScanController res = null;
        MalwareScanFactory.ScanBuilder builder = MalwareScanFactory.create(context);
        builder.setCallback(wrapCallback);
        if ( useFastRebuildMode ) {
            builder.setSinceDate(ZipsStatistics.getLStat("STAT_MANUAL_MALWARE_DATE"));
        }

        if (scanType == ScanType.LOCAL) {
            builder.addMode(ScanMode.Z9);
            ZipsStatistics.logEvent("Starting local-only manual scan");
        } else if (scanType == ScanType.SERVER) {
            builder.addMode(ScanMode.HTTP);
            ZipsStatistics.logEvent("Starting remote-only manual scan");
        } else {
            ZipsStatistics.logEvent("Starting remote and local manual scan");
            builder.addMode(ScanMode.HTTP);
            builder.addMode(ScanMode.Z9);
        }

        // Required to perform server-side scans.
        builder.setMalwareUrl(UrlStore.getUrl("MALWARE_URL"));

        if (fullScan) {
            builder.addCategory(ScanCategory.DOWNLOADS);
            builder.addCategory(ScanCategory.ALL_INSTALLED_APKS);
        } else {
            for (String pacakge : packageNames) {
                builder.addPackage(pacakge);
            }
        }
        res = builder.build().start();

        return res;
    }

    /**
     * Stops any previous async scan, then builds a new one that always includes the side-loaded
     * check. With no completed full scan (STAT_MALWARE_DATE 0 or less) it scans downloads and all
     * installed APKs. Otherwise it scans installed APKs locally with Z9 when the combined
     * white/black list is supported, and otherwise with the mode picked as in
     * scanForNewApplications.
     */
    public static void startMalwareScanAsync(Context context) {
        ZDetectionInternal.init(context);
        ZDetectionInternal.logMessage("startMalwareScanAsync() ");
        if (ZDetectionInternal.asyncMalwareScan != null) {
            ZipsStatistics.logEvent("Cancelling existing async scan");
            ZDetectionInternal.logMessage("\tCancelling existing scan.");
            ZDetectionInternal.asyncMalwareScan.stopScan();
        }

        ZipsStatistics.logEvent("Starting async scan");

        // Malicious apps are not reported to anyone here; only the start and end stats and the
        // shared field change.
        MalwareScanCallback callback = new MalwareScanCallback() {
            @Override
            public void onMaliciousApp(MaliciousAppInfo threat) {
            }

            @Override
            public void onScanComplete() {
                ZDetectionInternal.logMessage("\tAsyncScanStart.");
                ZipsStatistics.setStat("STAT_MALWARE_START", 0L);
                ZipsStatistics.setStat("STAT_MALWARE_DATE", System.currentTimeMillis());
                ZipsStatistics.logEvent("Async scan complete");
                // Clearing the field lets logout and the next async start skip stopScan.
                ZDetectionInternal.asyncMalwareScan = null;
            }

            @Override
            public void onScanError(Exception ex) {
                ZDetectionInternal.logMessage("\tAsyncScanStart: " + ex);
                ZipsStatistics.setStat("STAT_MALWARE_START", 0L);
                ZipsStatistics.logEvent("Async scan error: " + ex.getMessage());
                ZDetectionInternal.asyncMalwareScan = null;
            }

            @Override
            public void onScanProgress(final int count) {
            }

            @Override
            public void onScanStart(int count) {
                ZDetectionInternal.logMessage("\tAsyncScanStart.");
                ZipsStatistics.setStat("STAT_MALWARE_START", System.currentTimeMillis());
            }
        };
        MalwareScanFactory.ScanBuilder builder = MalwareScanFactory.create(context);
        builder.setCallback(callback);
        builder.setMalwareUrl(UrlStore.getUrl("MALWARE_URL"));
        builder.addMode(ScanMode.SIDE_LOADED); // For side loaded checks

        long statMalwareDate = ZipsStatistics.getLStat("STAT_MALWARE_DATE");
        if (statMalwareDate <= 0L) {
            // There is no date from the last full scan, so run a full scan.
            ScanMode scanMode = null;
            // ZBLB blocked or local-only scanning forces Z9; otherwise a filter scan with its URL
            // is used when supported, and ZBLB otherwise.
            if (// if ZBLB scans are blocked
                    ZipsStatistics.getBooleanStat("STAT_BLOCK_ZBLB_SCAN", false)
                             // if app scans are restricted to local only
                             || isEntitlementEnabled(EntitlementFeature.RUN_APP_SCAN_LOCAL_ONLY)
            ) {
                scanMode = ScanMode.Z9;
            } else if ( SupportedFeatures.isSupported(SupportedFeatures.FEATURE.FILTER_SCAN)) {
                builder.setFilterUrl(UrlStore.getUrl("FILTER_SCAN_URL"));
                scanMode = ScanMode.FILTER;
            } else {
                scanMode = ScanMode.ZBLB;
            }
            builder.addMode(scanMode);
            builder.addCategory(ScanCategory.DOWNLOADS);
            builder.addCategory(ScanCategory.ALL_INSTALLED_APKS);
            logMessage("\tStarting full async scan...");
        } else {
            if (SupportedFeatures.isSupported(SupportedFeatures.FEATURE.COMBINED_WHITE_BLACKLIST)){
                // With a combined white/black list, all apps are scanned locally.
                logMessage("\tChecking ");
                builder.addCategory(ScanCategory.ALL_INSTALLED_APKS);
                builder.addMode(ScanMode.Z9);
                logMessage("\tStarting full LOCAL async scan since we have a blacklist..");
            } else {
                builder.addCategory(ScanCategory.ALL_INSTALLED_APKS);
                logMessage("\tStarting full async scan...");
                ScanMode scanMode = null;
                if (// if ZBLB scans are blocked
                        ZipsStatistics.getBooleanStat("STAT_BLOCK_ZBLB_SCAN", false)
                        // if app scans are restricted to local only
                        || isEntitlementEnabled(EntitlementFeature.RUN_APP_SCAN_LOCAL_ONLY)
                ) {
                    scanMode = ScanMode.Z9;
                } else if ( SupportedFeatures.isSupported(SupportedFeatures.FEATURE.FILTER_SCAN)) {
                    builder.setFilterUrl(UrlStore.getUrl("FILTER_SCAN_URL"));
                    scanMode = ScanMode.FILTER;
                } else {
                    scanMode = ScanMode.ZBLB;
                }
                builder.addMode(scanMode);
            }
        }

        // Stored so that logout and the next call can stop this scan.
        ZDetectionInternal.asyncMalwareScan = builder.build().start();
    }

    /**
     * Logs before init, then queues the native detection start on the bound service.
     */
    public static void startNativeDetection(Context context) {
        logMessage("startNativeDetection()");
        ZDetectionInternal.init(context);
        ServiceHelper.runOnZcloudService(context,
                new ZcloudRunnable() {
                    @Override
                    public void runOnBind(final ZcloudRunnerService service) {
                        service.queueStartNativeDetection();
                    }
                }
        );
    }

    /**
     * Uses the stored app context, so init or setAppContext must have run. Threat filters and
     * state callbacks stay registered; only started is reset, so the next init repeats the whole
     * startup.
     */
    public static void stopAllDetection() {
        synchronized (lock) {
            ServiceHelper.runOnZcloudService(ZDetectionInternal.appContext,
                    new ZcloudRunnable() {
                        @Override
                        public void runOnBind(final ZcloudRunnerService service) {
                            service.queueStopNativeDetection();
                        }
                    }
            );
            ZDetectionInternal.started = false;
        }
    }

    /**
     * A registration: a callback plus at most one criterion. The factory methods set either a
     * severity or a type, and the constructor alone sets neither, which matches every threat. A
     * null callback throws at construction, so notifyNewThreat never calls a null callback.
     */
    private static class ThreatFilter {
        final private ThreatCallback callback;
        private ThreatSeverity severity = null;
        private ThreatType threatType = null;

        private ThreatFilter(ThreatCallback callback) {
            if (callback == null) {
                throw new NullPointerException();
            }
            this.callback = callback;
        }

        static private ThreatFilter forSeverity(ThreatCallback callback, ThreatSeverity severity) {
            ThreatFilter res = new ThreatFilter(callback);
            res.severity = severity;
            return res;
        }

        static private ThreatFilter forType(ThreatCallback callback, ThreatType threatType) {
            ThreatFilter res = new ThreatFilter(callback);
            res.threatType = threatType;
            return res;
        }

        /**
         * A severity filter matches threats whose severity comes at or after its own in
         * ThreatSeverity's declaration order. A type filter matches when the threat's internal ID
         * equals the type's value. A filter with neither matches everything. Severity is checked
         * first, though no factory sets both.
         */
        boolean matches(Threat threat) {
            if (this.severity != null) {
                if (threat.getThreatSeverity().ordinal() >= this.severity.ordinal()) {
                    return true;
                } else {
                    return false;
                }
            }
            else if (this.threatType != null) {
                if (threat.getThreatInternalID() == this.threatType.getValue()) {
                    return true;
                } else {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Removes every registration of the callback, whatever its type or severity, comparing with
     * equals instead of the identity check used at registration. The argument must not be null,
     * since equals is called on it.
     */
    public static void stopDetection(final com.prinevia.zdetection.api.v1.ThreatCallback threatCallback) {
        synchronized (ZDetectionInternal.lock) {
            Iterator<ThreatFilter> iterator = ZDetectionInternal.threatFilters.iterator();
            while (iterator.hasNext()) {
                ThreatFilter filter = iterator.next();
                if (threatCallback.equals(filter.callback)) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * A null configuration is ignored and the current one kept. The exact-class check means a
     * subclass of DefaultDetectionConfiguration counts as a custom configuration and is never
     * replaced.
     */
    private static void applyConfiguration(DetectionConfiguration newConfig) {
        if (newConfig == null) {
            logMessage("\tPassed in a null reference. Ignoring.");
            return;
        }
        // The configuration is only replaced while the default one is in use,
        // so only the first configuration passed in takes effect.
        if (ZDetectionInternal.configuration.getClass() == DefaultDetectionConfiguration.class) {
            ZDetectionInternal.logMessage("setupDetectionConfiguration() ");
            ZDetectionInternal.logMessage("\tPrevious configuration was Default.");
            ZDetectionInternal.configuration = newConfig;
        }
    }

    /**
     * The old state passed in is forwarded as given rather than read from the field. The new state
     * is stored and every state callback is called in registration order under the lock, so
     * callbacks do not interleave with another update.
     */
    public static void updateDetectionState(DetectionState oldState, DetectionState newState) {
        logMessage("updateDetectionState(): old=" + oldState
                + " new="
                + newState);
        synchronized (lock) {
            ZDetectionInternal.detectionState = newState;
            for (com.prinevia.zdetection.api.v1.DetectionStateCallback detectionStateCallback : ZDetectionInternal.detectionStateCallbacks) {
                ZDetectionInternal.logMessage("\tNotifying: " + detectionStateCallback);
                detectionStateCallback.onStateChanged(oldState, newState);
            }
        }
    }
}
