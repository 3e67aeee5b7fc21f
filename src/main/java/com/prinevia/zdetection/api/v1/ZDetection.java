package com.prinevia.zdetection.api.v1;

import android.content.Context;
import android.os.Build;
import android.os.Debug;
import android.provider.Settings;
import android.text.TextUtils;

import com.prinevia.urlscan.UrlScanTask;
import com.prinevia.config.ConfigController;
import com.prinevia.dangerzone.DangerZoneManager;
import com.prinevia.zdetection.api.v1.dangerzone.DangerZoneController;
import com.prinevia.zdetection.api.v1.enums.ScanType;
import com.prinevia.zdetection.api.v1.enums.ThreatSeverity;
import com.prinevia.zdetection.api.v1.malware.MalwareScanCallback;
import com.prinevia.zdetection.api.v1.malware.MalwareScanController;
import com.prinevia.zdetection.api.v1.siteinsight.UrlScanResultIF;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.internal.internalevent.vulnerabilities.VulnerabilityChecker;
import com.prinevia.zdetection.utils.ZLog;
import com.prinevia.zips.Zips;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The main interface class used to enable or disable threat detection. Also contains a
 * variety of utility functions.
 */
public class ZDetection {

    /**
     * Lazily created singleton whose only state is the danger zone manager. Creation is
     * unsynchronized, so two threads racing on first use may each build an instance.
     */
    private static ZDetection instance;

    private DangerZoneManager dangerZoneManager;

    private ZDetection(){}

    /**
     * The null check and the assignment are not atomic. Callers on different threads can briefly
     * see different instances until the field write settles.
     */
    private static ZDetection getInstance() {
        if (instance == null) {
            instance = new ZDetection();
        }
        return instance;
    }

    /**
     * Adds a callback used to communicate the current state of threat detection.
     *
     * @param callback The callback to be added.
     */
    public static void addDetectionStateCallback(DetectionStateCallback callback) {
        // The true flag is always passed from this public entry point. Removal goes through a
        // separate call that takes only the callback.
        ZDetectionInternal.addDetectionStateCallback(callback, true);
    }

    /**
     * Adds a callback which will be called when ZDetection identifies that a permission is required in order to perform
     * certain actions.
     *
     * @param callback {@link com.prinevia.zdetection.api.v1.PermissionRequiredCallback}
     */
    public static void addPermissionRequiredCallback(PermissionRequiredCallback callback) {
        ZDetectionInternal.addPermissionRequiredCallback(callback);
    }

    /**
     * Runs the device integrity checks. When a callback is given, the checks run on a new thread
     * and the callback is called once they are done. Does nothing on an emulator.
     *
     * @param appContext app context
     * @param callback   Thread callback for completion
     */
    public static void checkDeviceIntegrity(Context appContext, final DeviceCheckCallback callback) {
        // The emulator check comes first. On an emulator neither the checks nor the callback run,
        // so a caller waiting on onCompleted will never be notified.
        if (isEmulator(appContext)) {
            ZLog.i("Device is emulator, ignoring");
            return;
        }
        // With a callback the work runs on a new unnamed thread and the call returns at once.
        // Without one, the checks run synchronously on the caller's thread.
        if (callback != null) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run()
                {
                    // The boolean tells the internal check whether it runs in the background
                    // thread, true, or inline, false.
                    ZDetectionInternal.checkDeviceIntegrity(appContext, true);
                    // Called on the worker thread, not the main thread. Any UI work inside
                    // onCompleted must be posted back by the caller.
                    callback.onCompleted();
                }
            });
            thread.start();
        } else {
            ZDetectionInternal.checkDeviceIntegrity(appContext, false);
        }
    }

    /**
     * Returns an object with convenience methods to test certain threats
     *
     * @return {@link ZDetectionTester}
     */
    public static ZDetectionTester createZDetectionTester() {
        return new ZDetectionTester();
    }

    /**
     * Begins detecting all known threats.
     * This is a convenience method.
     *
     * @param context  the current application context
     * @param callback a ThreatCallback that is called when a threat is detected
     */
    public static void detectAllThreats(Context context, ThreatCallback callback) {
        // This method has no emulator check, unlike the other detect methods, so detection starts
        // on emulators too.
        ZDetectionInternal.startDetection(context, callback);
    }

    /**
     * Begins detecting critical threats.
     * This is a convenience method.
     *
     * @param context  the current application context
     * @param callback a ThreatCallback that is called when a threat is detected
     */
    public static void detectCriticalThreats(Context context, ThreatCallback callback) {
        // Emulators are skipped silently. The callback is never registered, so stopDetecting with
        // it has nothing to stop.
        if (isEmulator(context)) {
            ZLog.i("Device is emulator, ignoring");
            return;
        }
        ZDetectionInternal.startDetection(context, ThreatSeverity.CRITICAL, callback);
    }

    /**
     * Begins detecting threats regarding the device, including rooting, tampering, exploits, and a test threat
     * This is a convenience method.
     *
     * @param context  the current application context
     * @param callback a ThreatCallback that is called when a threat is detected
     */
    public static void detectDeviceCompromised(Context context, ThreatCallback callback) {
        if (isEmulator(context)) {
            ZLog.i("Device is emulator, ignoring");
            return;
        }
        // Each threat type is registered separately with the same callback. A single
        // stopDetecting(callback) is the way to undo all five.
        ZDetectionInternal.startDetection(context, ThreatType.DEVICE_ROOTED, callback);
        ZDetectionInternal.startDetection(context, ThreatType.RUNNING_AS_ROOT, callback);
        ZDetectionInternal.startDetection(context, ThreatType.SYSTEM_TAMPERING, callback);
        ZDetectionInternal.startDetection(context, ThreatType.STAGEFRIGHT_EXPLOIT, callback);
        ZDetectionInternal.startDetection(context, ThreatType.TEST_THREAT_DEVICE_COMPROMISED, callback);
    }

    /**
     * Begins detecting threats regarding malicious applications, including suspected apks, suspected iOS ipas, and a test threat
     * This is a convenience method.
     *
     * @param context  the current application context
     * @param callback a ThreatCallback that is called when a threat is detected
     */
    public static void detectMaliciousApp(Context context, ThreatCallback callback) {
        if (isEmulator(context)) {
            ZLog.i("Device is emulator, ignoring");
            return;
        }
        ZDetectionInternal.startDetection(context, ThreatType.APK_SUSPECTED, callback);
        ZDetectionInternal.startDetection(context, ThreatType.SUSPICIOUS_IPA, callback);
        ZDetectionInternal.startDetection(context, ThreatType.TEST_THREAT_MALICIOUS_APP, callback);
    }

    /**
     * Begins detecting threats regarding network security, including SSL stripping, rogue access points,
     * ICMP attacks, ARP attacks, and a test threat
     * This is a convenience method.
     *
     * @param context  the current application context
     * @param callback a ThreatCallback that is called when a threat is detected
     */
    public static void detectRogueNetwork(Context context, ThreatCallback callback) {
        if (isEmulator(context)) {
            ZLog.i("Device is emulator, ignoring");
            return;
        }
        ZDetectionInternal.startDetection(context, ThreatType.SSL_STRIP, callback);
        ZDetectionInternal.startDetection(context, ThreatType.ROGUE_ACCESS_POINT, callback);
        ZDetectionInternal.startDetection(context, ThreatType.ICMP_REDIR_MITM, callback);
        ZDetectionInternal.startDetection(context, ThreatType.ARP_MITM, callback);
        ZDetectionInternal.startDetection(context, ThreatType.TEST_THREAT_ROGUE_NETWORK, callback);
    }

    /**
     * Begins detecting threats regarding rogue SSL certificates, including SSL interception, and a test threat
     * This is a convenience method.
     *
     * @param context  the current application context
     * @param callback a ThreatCallback that is called when a threat is detected
     */
    public static void detectRogueSSLCert(Context context, ThreatCallback callback) {
        if (isEmulator(context)) {
            ZLog.i("Device is emulator, ignoring");
            return;
        }
        ZDetectionInternal.startDetection(context, ThreatType.SSL_MITM, callback);
        ZDetectionInternal.startDetection(context, ThreatType.TEST_THREAT_ROGUE_SSL, callback);
    }

    /**
     * Get an instance of {@link com.prinevia.zdetection.api.v1.dangerzone.DangerZoneController}
     * that can be used to enable/disable checks.
     *
     * @param context android context
     * @return {@link com.prinevia.zdetection.api.v1.dangerzone.DangerZoneController}
     */
    public static DangerZoneController getDangerZoneController(Context context) {
        // Built once from the first context passed in. Later calls ignore their context and return
        // the same manager.
        if (getInstance().dangerZoneManager == null) {
            getInstance().dangerZoneManager = new DangerZoneManager(context);
        }
        return getInstance().dangerZoneManager;
    }

    /**
     * Gets the current privacy score for the given apk file.
     *
     * @param apkPath - The path of the APK file to evaluate.
     * @return -1 if the file does not exist, otherwise the score.
     */
    public static int getPrivacyScore(String apkPath) {
        // A missing file returns -1 without reaching the native scorer. A null path throws from
        // the File constructor.
        if (new File(apkPath).exists()) {
            return Zips.getPrivacyScoreApk(apkPath);
        }
        return -1;
    }

    /**
     * Returns the version of the SDK
     *
     * @return - The full version, including build number
     */
    public static String getSdkVersion() {
        // Assembled from parts, giving "4.7.2.7423-Multi".
        return "4" + "." + "7.2" + "." + "7423" + "-" + "Multi";
    }

    /**
     * Initializes the SDK with the current configuration.
     *
     * @param context - The current application context
     */
    public static void initialize(Context context) {
        // Uses whatever configuration was last set through setConfiguration. Call that before
        // initialize if the defaults are not wanted.
        ZDetectionInternal.init(context, ZDetectionInternal.getConfiguration());
    }

    /**
     * Checks if the application is being debugged (as per the ADB Developer configuration), there is a debugger
     * attached, or, finally, if it is running in an emulator.
     *
     * @param context - The current application context
     * @return True if any of the above conditions is met, false otherwise.
     */
    public static boolean isDebugged(Context context) {
        // ADB_ENABLED defaults to 0 when the setting is absent, so a missing setting counts as not
        // debuggable.
        boolean debuggable = (Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.ADB_ENABLED, 0) == 1);

        // The non-short-circuit | evaluates every condition, including isDebuggerConnected. The
        // result is true if any one holds, for example when ADB is enabled on a real device.
        return debuggable | Build.FINGERPRINT.startsWith("generic") | "google_sdk".equals(Build.PRODUCT) | "goldfish".equals(Build.HARDWARE) | Debug.isDebuggerConnected();
    }

    /**
     * Checks if the application is running in an emulator on Android, judged by the
     * "goldfish" hardware name.
     *
     * @param context - The current application context
     * @return True if the hardware is "goldfish", false otherwise.
     */
    public static boolean isEmulator(Context context) {
        // Only the hardware name is checked. The context is unused, and emulators with other
        // hardware names report false.
        return "goldfish".equals(Build.HARDWARE);
    }

    /**
     * Checks if the device is rooted.
     *
     * @param context - The current application context
     * @return True if the device has been rooted, false otherwise.
     */
    public static boolean isRootedOrJailbroken(Context context) {
       // The native call returns an int, and only exactly 1 counts as rooted.
       return (Zips.isRootedOrJailbroken() == 1);
    }

    /**
     * Check for the vulnerability StageFright.
     *
     * @param context - The current application context
     * @return the collected vulnerabilities, or the exception that occurred while checking.
     */
    public static VulnerabilityResult isStagefrightVulnerable(Context context) {
        HashMap<String, Boolean> vulnerabilities = new HashMap<String, Boolean>();
        try {
            // A failure at any point yields a result carrying the exception instead of a partial
            // map.
            VulnerabilityChecker.collectVulnerabilities(vulnerabilities, context);
            return new VulnerabilityResult(vulnerabilities);
        } catch (Exception e) {
            return new VulnerabilityResult(e);
        }
    }

    /**
     * @param context - The current application context
     * @return Always true.
     */
    public static boolean isZDetectionAvailable(Context context) {
        // The context is ignored.
        return true;
    }

    /**
     * Remove the callback used to communicate the current state of threat detection.
     *
     * @param callback The callback to be removed.
     */
    public static void removeDetectionStateCallback(DetectionStateCallback callback) {
        ZDetectionInternal.removeDetectionStateCallback(callback);
    }

    /**
     * Runs a quick malware scan.
     *
     * @param context Application Context
     * @return the scan results
     */
    public static String[] runQuickMalwareScan(Context context) {
        return ZDetectionInternal.runQuickMalwareScan(context);
    }

    /**
     * Scans a single url for any malicious content in an async task.
     * Empty urls are ignored.
     *
     * @param httpUrl   single url string
     * @param onServer  Decide whether to check on device or on server
     * @param usrif interface class to call callback functions when done
     */
    public static void scanUrl(String httpUrl, boolean onServer, UrlScanResultIF usrif) {
        // Null and empty URLs both return without calling the result interface, so the caller gets
        // no callback for them.
        if (TextUtils.isEmpty(httpUrl)) {
            return;
        }
        List<String> urls = new ArrayList<>();
        urls.add(httpUrl);
        // The single URL is wrapped in a list to reuse the batch scan task, which runs
        // asynchronously.
        new UrlScanTask(urls, usrif, onServer).execute();
    }

    /**
     * This is for passing the application context to ZDetection. Do not pass an activity or other component context as it may leak memory.
     *
     * @param context - The application context.
     */
    public static void setAppContext(Context context) {
        ZDetectionInternal.setAppContext(context);
    }

    /**
     * Sets the configuration object for ZDetection.
     *
     * @param configuration an object extending {@link com.prinevia.zdetection.internal.DetectionConfiguration DetectionConfiguration}
     */
    public static void setConfiguration(ZiapDetectionConfiguration configuration) {
        ZDetectionInternal.setConfiguration(configuration);
    }

    /**
     * Sets custom tags; same as {@link #setTrackingIds(String, String)}.
     *
     * @param k key
     * @param v value
     */
    public static void setCustomTags(String k, String v) {
        // Same call as setTrackingIds, so custom tags and tracking ids share one store.
        ZDetectionInternal.setTrackingIds(k, v);
    }

    /**
     * Set the device ID
     *
     * @param deviceId Unique device identifier
     */
    public static void setDeviceId(String deviceId) {
        ConfigController.setDeviceId(deviceId);
    }

    /**
     * Sets the application context and the provided bytes as the new license key.
     *
     * @param newLicense
     * @return The success of the operation
     */
    public static boolean setLicenseKey(Context context, byte[] newLicense) {
        // The context is stored first so the license is applied with an app context available.
        ZDetection.setAppContext(context);
        return ConfigController.setLicenseKey(context, newLicense);
    }

    /**
     * Sets the license key.
     *
     * @param newData
     * @param isFormattedJson
     * @return The success of the operation
     */
    public static boolean setLicenseKey(byte[] newData, boolean isFormattedJson) {
        return ConfigController.setLicenseKey(newData, isFormattedJson);
    }

    /**
     * Sets tracking ids.
     *
     * @param k key
     * @param v value
     */
    public static void setTrackingIds(String k, String v) {
        ZDetectionInternal.setTrackingIds(k, v);
    }

    /**
     * Stops all detection of the zIAP engine
     */
    public static void shutdownZIAPEngine() {
        ZDetectionInternal.stopAllDetection();
    }

    /**
     * Start the detection engine
     */
    public static void startDetecting(Context context) {
        ZDetectionInternal.startNativeDetection(context);
    }

    /**
     * Runs a malware scan of the given type.
     *
     * @param context Application Context
     * @return The MalwareScanController object is used to cancel the scan at any time
     */
    public static MalwareScanController startMalwareScan(Context context, ScanType scanType, MalwareScanCallback callback) {
        return startMalwareScan(context, scanType, callback, false);
    }

    /**
     * Runs a malware scan.
     *
     * @param context   Application Context
     * @param scanType  - determines which type(s) of scan to run: local, remote or both (see {@link com.prinevia.zdetection.api.v1.enums.ScanType})
     * @param callback  for getting callbacks from the scanner
     * @param localOnly passed on to the scanner
     * @return the scan controller used to cancel a scan.
     */
    public static MalwareScanController startMalwareScan(Context context, ScanType scanType, MalwareScanCallback callback, boolean localOnly) {
        // Null is passed for the parameter between callback and scan type, so no value is supplied
        // there from this API.
        return ZDetectionInternal.startMalwareScan(context, callback, null, scanType, localOnly);
    }

    /**
     * Runs local and remote malware scanning. This is a convenience method that calls
     * {@link ZDetection#startMalwareScan(android.content.Context,ScanType,MalwareScanCallback)}
     */
    public static MalwareScanController startMalwareScan(Context context, MalwareScanCallback callback) {
        // Defaults to scanning both locally and on the server, with localOnly false.
        return ZDetection.startMalwareScan(context, ScanType.LOCAL_AND_SERVER, callback);
    }

    /**
     * Stops any threat detection that was previously initiated using the passed in {@link com.prinevia.zdetection.api.v1.ThreatCallback}.
     *
     * @param callback the ThreatCallback that was used when detection was initiated
     */
    public static void stopDetecting(ThreatCallback callback) {
        ZDetectionInternal.stopDetection(callback);
    }
}
