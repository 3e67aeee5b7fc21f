/*
 * Connects the ZDetection threat engine to this app as a sensor that also serves as its host and
 * network sensor. init() runs initializeZiap, which sets the license, registers a callback that
 * stores the latest DetectionState, and starts detection. Starting runs a quick malware scan and
 * subscribes detectAllThreatCallback, which logs each threat. Critical host or network threats
 * that are not whitelisted in the database are mapped by display name to a policy, whose action
 * type picks the response. The ziapInitialized and ziapDetecting flags make init, start and stop
 * do nothing when repeated. Whitelist writes run on the RxJava io scheduler without waiting, while
 * whitelist reads block the caller.
 */
package com.vellerio.ips.sensor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.vellerio.ips.VellerioIPSApplication;
import com.vellerio.ips.actions.IEventAction;
import com.vellerio.ips.actions.KillProcessAction;
import com.vellerio.ips.actions.WifiAction;
import com.vellerio.ips.db.AppDatabase;
import com.vellerio.ips.db.entity.AppWhitelist;
import com.vellerio.ips.db.entity.WifiWhitelist;
import com.vellerio.ips.policy.model.Policy;
import com.vellerio.ips.policy.model.SeverityType;
import com.vellerio.ips.services.VellerioIPSStickyService;
import com.vellerio.ips.ui.verifier.EventWarningDialog;
import com.vellerio.ips.ui.whitelist.WLAppInfo;
import com.vellerio.ips.ui.whitelist.WLWifiInfo;
import com.prinevia.zdetection.api.v1.DetectionState;
import com.prinevia.zdetection.api.v1.DetectionStateCallback;
import com.prinevia.zdetection.api.v1.Threat;
import com.prinevia.zdetection.api.v1.ThreatCallback;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.api.v1.ZDetection;

import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements the host and network sensor contracts by delegating to the ZDetection engine, with
 * app and Wi-Fi whitelists kept in the Room-backed AppDatabase.
 */
public class PrineviaSensor extends IDSSensor implements IDSHost, IDSNetwork {

    private static final String TAG = "PrineviaSensor";

    /**
     * Throttle window in milliseconds for scanApps. An unforced call made within 15000 ms of the
     * last accepted one returns without scanning. For example, an accepted scan at 100000 followed
     * by a call at 110000 gives a difference of 10000, so the second call is dropped.
     */
    private static final long SCAN_PADDING = 15000;
    private static int sScanId = 0;
    /**
     * Starts at 0, so the first unforced scan always passes the throttle, because the current
     * epoch time is far larger than 15000.
     */
    private long mLastScanTime = 0;

    /**
     * Stays null until the engine first calls detectionStateCallback, so both state getters can
     * return null right after init.
     */
    private DetectionState currentDetectionState = null;

    /**
     * Set before any engine call so that a second initializeZiap does nothing. It is cleared again
     * if setup throws, which lets a later init try again.
     */
    private boolean ziapInitialized = false;
    /**
     * Becomes true only after both engine calls in startDetection return. stopDetection clears it
     * before it unsubscribes.
     */
    private boolean ziapDetecting = false;
    private boolean isCompromised = false;

    private static final String LICENSE_KEY = "YOUR_PRINEVIA_LICENSE_KEY";


    /**
     * Keys for the per-sensor settings that the constructor seeds with the DEFAULT_ values below.
     */
    static final String LOCAL_EVENT_DETAIL = "local_event_detail";
    static final String LOCAL_EVENT_SEVERITY = "local_event_severity";
    static final String POLLING_INTERVAL = "polling_interval";
    static final String REMOTE_EVENT_SEVERITY = "remote_event_severity";

    static final int DEFAULT_LOCAL_EVENT_DETAIL = 0;
    static final int DEFAULT_LOCAL_EVENT_SEVERITY = 1;
    static final int DEFAULT_POLLING_INTERVAL = 1800;
    static final int DEFAULT_REMOTE_EVENT_SEVERITY = 1;

    /**
     * Only seeds the four settings with their defaults and does not touch the engine. Detection
     * begins only when init() is called. mContext and mSensorSettings are inherited from
     * IDSSensor.
     */
    PrineviaSensor(Context context) {
        mContext = context;
        mSensorSettings.setSetting(LOCAL_EVENT_SEVERITY, DEFAULT_LOCAL_EVENT_SEVERITY);
        mSensorSettings.setSetting(LOCAL_EVENT_DETAIL, DEFAULT_LOCAL_EVENT_DETAIL);
        mSensorSettings.setSetting(POLLING_INTERVAL, DEFAULT_POLLING_INTERVAL);
        mSensorSettings.setSetting(REMOTE_EVENT_SEVERITY, DEFAULT_REMOTE_EVENT_SEVERITY);
    }

    public DetectionState getCurrentDetectionState() {
        return currentDetectionState;
    }

    public boolean isZiapInitialized() {
        return ziapInitialized;
    }

    public boolean isZiapDetecting() {
        return ziapDetecting;
    }

    public boolean isCompromised() {
        return isCompromised;
    }

    /**
     * Returns the same field as getCurrentDetectionState.
     */
    public DetectionState getCurrentState() {
        return currentDetectionState;
    }

    /**
     * Registered with the engine in initializeZiap. It ignores callId and overwrites the stored
     * state with each change the engine reports.
     */
    private final DetectionStateCallback detectionStateCallback =
            (callId, detectionState) -> {
                Log.i(TAG, "\tonStateChanged: " + detectionState);
                currentDetectionState = detectionState;
            };



    /**
     * Makes a one-time engine setup. The license is set first, then the state callback is
     * registered, and detection is started last. Any exception along the way is logged through
     * error() and clears the initialized flag.
     */
    public void initializeZiap() {
        Log.i(TAG, "initializeZiap()");

        if (!ziapInitialized) {
            ziapInitialized = true;
            // Initialize ZIAP Engine
            try {
                // The license string is turned into bytes with the platform default charset, and
                // it is bound to the application context, not mContext.
                ZDetection.setLicenseKey(VellerioIPSApplication.getInstance().getApplicationContext(), LICENSE_KEY.getBytes());

                // Register to be notified when the Detection State changes
                ZDetection.addDetectionStateCallback(detectionStateCallback);

                // Start ZIAP
                startDetection();
            } catch (Exception ex) {
                ziapInitialized = false;
                error(ex, "initializeZiap");
            }
        }
    }

    /**
     * Unsubscribes by passing the same callback instance that startDetection registered. It does
     * nothing if detection is not running.
     */
    public void stopDetection() {
        Log.i(TAG, "stopDetection()");

        if (ziapDetecting) {
            ziapDetecting = false;
            ZDetection.stopDetecting(detectAllThreatCallback);
        }
    }

    /**
     * Runs a quick malware scan on mContext, then subscribes detectAllThreatCallback for every
     * threat type. If either call throws, the flag stays false.
     */
    public void startDetection() {
        Log.i(TAG, "startDetection()");

        if (!ziapDetecting) {
            Log.i(TAG, "startDetectionOn()");
            ZDetection.runQuickMalwareScan(mContext);

            ZDetection.detectAllThreats(VellerioIPSApplication.getInstance().getApplicationContext(), detectAllThreatCallback);

            // Guarded by ziapDetecting, so each start registers detectAllThreatCallback only once
            // until stopDetection runs; set once both calls went through, so a failed start can
            // be retried.
            ziapDetecting = true;
        }
    }



    /**
     * Writes the threat fields to the debug log. It casts to the engine's db model Threat to reach
     * threatForensicJSON, so it throws ClassCastException if the engine delivers another Threat
     * implementation.
     */
    private void logThreat(Threat threat) {
        Log.d(TAG, "\n");
        Log.d(TAG, "Detected threat : " + threat.getHumanThreatName());
        Log.d(TAG, " - Severity : " + threat.getSeverity());
        Log.d(TAG, " - Type : " + threat.getHumanThreatType());
        Log.d(TAG, " - Description : " + threat.getHumanThreatSummary());
        com.prinevia.zdetection.db.model.Threat t = (com.prinevia.zdetection.db.model.Threat) threat;
        Log.d(TAG, " - jsonforensicJSON : " + t.threatForensicJSON);


    }



    private void info(final String msg) {
        Log.i(TAG, msg);
    }

    /**
     * Logs at error level along with the throwable's stack trace.
     */
    private void error(final Throwable e, final String msg) {
        Log.e(TAG, msg, e);
    }

    @Override
    public void resetToLocalState() {

    }

    /**
     * Scans only when the stored engine state is neither ENABLE_STATE_OFF nor
     * ENABLE_STATE_LOCAL_OFF. params may hold a package name, a path and a Boolean force flag, in
     * that order. Only the force flag changes the outcome. A non-Boolean or null third element
     * throws when it is cast.
     */
    @Override
    public void scanApps(OnScanAppsListener listener, Object... params) {

        if (mSensorSettings.getSettingVal(IDSSettings.DETECTION_ENGINE_STATE) != IDSSensorState.ENABLE_STATE_OFF &&
            mSensorSettings.getSettingVal(IDSSettings.DETECTION_ENGINE_STATE) != IDSSensorState.ENABLE_STATE_LOCAL_OFF) {
            boolean isForceScan = false;
            if (params != null && params.length > 0) {
                String pkgName = String.valueOf(params[0]);
                String pkgPath = null;
            if (params.length > 1)
                pkgPath = String.valueOf(params[1]);
            if (params.length > 2)
                isForceScan = (boolean) params[2];
        }
            // A forced scan skips the throttle and leaves mLastScanTime unchanged, so it does not
            // delay the next unforced scan.
            if (!isForceScan) {
            long curTime = System.currentTimeMillis();
            if (curTime - mLastScanTime < SCAN_PADDING) {
                return;
            }
            mLastScanTime = curTime;
        }
            // Each accepted call runs the engine's quick malware scan over the device, whatever
            // package was passed in.
            ZDetection.runQuickMalwareScan(mContext);

        } else {
            Log.w(TAG, "enable state off");
        }
    }

    /**
     * Stops detection, stores the new state, then starts or stops detection to match it and
     * updates the sticky service notification.
     */
    @Override
    public void enableByUser(boolean enable) {
        // The call is skipped only if the stored state already matches and detection_modified_from
        // is 1; detection is then left as it is.
        if (mSensorSettings.getSettingVal(IDSSettings.DETECTION_ENGINE_STATE) == (enable ? IDSSensorState.ENABLE_STATE_ON : IDSSensorState.ENABLE_STATE_OFF) &&
                mSensorSettings.getSettingVal(IDSSettings.DETECTION_MODIFIED_FROM) == LOCAL_STATE) {
            Log.w(TAG, "enable state already = " + (enable ? 1 : 0));
            return;
        }

        // Stopping first means that enabling while detection is already running re-subscribes the
        // threat callback, instead of being skipped by the ziapDetecting guard in startDetection.
        unRegisterDetectionListener();

        mSensorSettings.setSetting(IDSSettings.DETECTION_ENGINE_STATE, enable ? IDSSensorState.ENABLE_STATE_ON : IDSSensorState.ENABLE_STATE_OFF);
        if (enable) {
            startDetection();
        } else {
            stopDetection();
        }
        // Updates the sticky service notification to show the new enable state.
        VellerioIPSStickyService.setNotification(mContext, enable, false);
    }

    /**
     * A server request takes the same path as a user request, including the early return when the
     * state is unchanged.
     */
    @Override
    public void enableByServer(boolean enable) {
        enableByUser(enable);
    }

    @Override
    public void init() {
        initializeZiap();
    }

    /**
     * Left empty because the threat listener is registered by startDetection.
     */
    @Override
    void registerDetectionListener() {
    }

    /**
     * Removing the listener means stopping detection, which unsubscribes detectAllThreatCallback
     * from the engine.
     */
    @Override
    void unRegisterDetectionListener() {
        stopDetection();
    }

    /**
     * Inserts the BSSID/SSID pair on an io thread and returns at once. The subscription is not
     * kept and the result is ignored. A failed insert is only logged with its message.
     */
    @SuppressLint("CheckResult")
    @Override
    public void addWifiToWhitelist(String bssid, String ssid) {
        Single
                .fromCallable(() -> {
                    WifiWhitelist wl = new WifiWhitelist(bssid, ssid);
                    AppDatabase.getInstance(mContext).wifiWhitelistDao().insert(wl);
                    return wl;
                })
                .subscribeOn(Schedulers.io())
                .subscribe(
                        s -> {},
                        e -> Log.e(TAG, e.getMessage()));
    }

    @SuppressLint("CheckResult")
    @Override
    public void addAppToWhitelist(String packageName) {
        // Resolves the package on an io thread and stores its name, uid and label. An uninstalled
        // package makes getPackageInfo throw NameNotFoundException, which reaches the error
        // handler, so nothing is inserted.
        Single
                .fromCallable(() -> {
                    PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
                    PackageManager packageManager = mContext.getPackageManager();
                    ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                    CharSequence appName = applicationInfo.loadLabel(packageManager);
                    // Falls back to ApplicationInfo.name when loadLabel returns null, and to an
                    // empty string when that is null too, so toString below always has a value.
                    if (appName == null) {
                        appName = (applicationInfo.name == null) ? "" : applicationInfo.name;
                    }
                    AppWhitelist wl = new AppWhitelist(packageName, packageInfo.applicationInfo.uid, appName.toString());
                    AppDatabase.getInstance(mContext).appWhitelistDao().insert(wl);
                    return wl;
                })
                .subscribeOn(Schedulers.io())
                .subscribe(
                        s -> {},
                        e -> Log.e(TAG, e.getMessage()));
    }

    /**
     * Deletes the entry by package name on an io thread without waiting. Failures are only logged.
     */
    @SuppressLint("CheckResult")
    @Override
    public void removeAppFromWhitelist(String packageName) {
        Single
                .fromCallable(() -> {
                    AppDatabase.getInstance(mContext).appWhitelistDao().deleteByPackagename(packageName);
                    return true;
                })
                .subscribeOn(Schedulers.io())
                .subscribe(
                        s -> {},
                        e -> Log.e(TAG, e.getMessage()));
    }

    /**
     * Deletes the entry by BSSID on an io thread without waiting. Failures are only logged.
     */
    @SuppressLint("CheckResult")
    @Override
    public void removeWifiFromWhitelist(String bssid) {
        Single
                .fromCallable(() -> {
                    AppDatabase.getInstance(mContext).wifiWhitelistDao().deleteBybssid(bssid);
                    return true;
                })
                .subscribeOn(Schedulers.io())
                .subscribe(
                        s -> {},
                        e -> Log.e(TAG, e.getMessage()));
    }

    /**
     * Blocks the calling thread until the io query finishes. An empty Maybe gives an empty list.
     * flatMap turns the loaded list into single rows, and each row is mapped to a WLAppInfo before
     * toList gathers them back.
     */
    @SuppressLint("CheckResult")
    @Override
    public List<WLAppInfo> getApplicationWhitelist() {
        return AppDatabase.getInstance(mContext).appWhitelistDao().loadAllMaybe()
                .toFlowable()
                .flatMap(Flowable::fromIterable)
                .subscribeOn(Schedulers.io())
                .map(w -> new WLAppInfo(w.uid, w.packagename, w.name))
                .toList()
                .blockingGet();
    }

    /**
     * Works like getApplicationWhitelist for Wi-Fi rows, mapping each one to a WLWifiInfo(bssid,
     * ssid), and it also blocks the caller.
     */
    @SuppressLint("CheckResult")
    @Override
    public List<WLWifiInfo> getWifiWhitelist() {
        return AppDatabase.getInstance(mContext).wifiWhitelistDao().loadAllMaybe()
                .toFlowable()
                .flatMap(Flowable::fromIterable)
                .subscribeOn(Schedulers.io())
                .map(w -> new WLWifiInfo(w.bssid, w.ssid))
                .toList()
                .blockingGet();
    }

    /**
     * Only ENABLE_STATE_ON counts as enabled, so any other stored state returns false.
     */
    @Override
    public boolean isEnable() {
        int state = mSensorSettings.getSettingVal(IDSSettings.DETECTION_ENGINE_STATE);
        return (state == IDSSensorState.ENABLE_STATE_ON);
    }

    /**
     * Maps engine ThreatType values to the policy display names that handleCriticalEvent passes to
     * the policy manager. A name must match the policy's name exactly, or the lookup will not find
     * it. The map is public, static and mutable, and it is filled by a double-brace initializer.
     */
    public static Map<ThreatType, String> prineviaPolicyNamesMap = new HashMap<ThreatType, String>() {{
        put(ThreatType.TCP_SCAN, "TCP scan (network-reconnaissance scan)");
        put(ThreatType.UDP_SCAN, "UDP scan (network-reconnaissance scan)");
        put(ThreatType.IP_SCAN, "IP scan (network-reconnaissance scan)");
        put(ThreatType.ARP_SCAN, "ARP scan (network-reconnaissance scan)");
        put(ThreatType.ARP_MITM, "MITM ARP (network-MITM)");
        put(ThreatType.EMAIL_SUSPECTED, "Email suspected (host)");
        put(ThreatType.FILE_SUSPECTED, "File suspected (host)");
        put(ThreatType.UNKNOWN, "New / Unknown policy (N/A)");
        put(ThreatType.MALICIOUS_WEBSITE, "Site Insight - Link Tapped (host-malicious website)");
        put(ThreatType.ABNORMAL_PROCESS_ACTIVITY, "Abnormal process activity (host)");
        put(ThreatType.ICMP_REDIR_MITM, "MITM-ICMP Redirect  (network-MITM)");
        put(ThreatType.APK_SUSPECTED, "Suspicious Android App - from FTP or email or website (host-malicious app)");
        put(ThreatType.SSL_STRIP, "MITM - SSL Strip (network-MITM)");
        put(ThreatType.PROXY_CHANGE, "Proxy change (host-network configuration)");
        put(ThreatType.GATEWAY_CHANGE, "Gateway change (host-network configuration)");
        put(ThreatType.DNS_CHANGE, "DNS change (host-network configuration)");
        put(ThreatType.ACCESS_POINT_CHANGE, "Access point change (network)");
        put(ThreatType.FILES_SYSTEM_CHANGED, "File system changed (host-persistent filesystem modification)");
        put(ThreatType.UNTRUSTED_PROFILE, "Untrusted Profile");
        put(ThreatType.UNKNOWN_SOURCES_ON, "Unknown Sources download config change (host-malicious app)");
        put(ThreatType.SUSPICIOUS_CELLULAR_TOWER_CHANGE, "Suspicious cellular tower change (network)");
        put(ThreatType.TRAFFIC_TAMPERING, "Android Device - Possible Tampering");
        put(ThreatType.SMS_CONFIG_CHANGED, "SMS config changed (network)");
        put(ThreatType.ROGUE_CELLULAR_TOWER_MITM, "Rogue Cellular Tower MITM (network)");
        put(ThreatType.DORMANT, "Dormant (Host)");
        put(ThreatType.APPLICATION_CLOSED_BY_USER, "Application closed by the user (network-functionality)");
        put(ThreatType.SSL_MITM, "MITM-Fake SSL certificate (network-MITM)");
        put(ThreatType.NETWORK_HANDOFF, "Network Handoff (network-configuration)");
        put(ThreatType.SYSTEM_TAMPERING, "System Tampering (host - system config)");
        put(ThreatType.ROGUE_ACCESS_POINT, "Rogue Access Point (network-MITM)");
        put(ThreatType.DEVICE_ROOTED, "Device jailbreaking/rooting (host - system config)");
        put(ThreatType.STAGEFRIGHT_VULNERABLE, "StageFright Vulnerability (host-media server anomaly)");
        put(ThreatType.VULNERABILITY_MITIGATION, "Vulnerability mitigated (host-malicious process)");
        put(ThreatType.DAEMON_ANOMALY, "Daemon Anomaly (host-stagefright anomaly)");
        put(ThreatType.USB_DEBUGGING_ON, "USB Debugging Mode (host)");
        put(ThreatType.SUSPICIOUS_PROFILE, "Suspicious Profile (host-profile)");
        put(ThreatType.DEVELOPER_OPTIONS_ON, "Developer Options (host-functionality)");
        put(ThreatType.INTERNAL_NETWORK_ACCESS, "Internal Network Access (network)");
        put(ThreatType.ENCRYPTION_NOT_ENABLED, "Device Encryption (host-device configuration)");
        put(ThreatType.PASSCODE_NOT_ENABLED, "Device PIN (host-device configuration)");
        put(ThreatType.ANDROID_NOT_UPDATED, "Vulnerable Android Version (host-vulnerable OS)");
        put(ThreatType.IOS_NOT_UPDATED, "Vulnerable iOS Version (host-vulnerable OS)");
        put(ThreatType.KERNEL_ANOMALY, "Kernel anomaly (host)");
        put(ThreatType.SELINUX_DISABLED, "SE Linux Disabled");
        put(ThreatType.SUSPICIOUS_NETWORK_CONNECTION, "Suspicious Network Connection (network)");
        put(ThreatType.FINGERPRINT_MISMATCH, "Fingerprint mismatch (host)");
        put(ThreatType.ROGUE_ACCESS_POINT_NEARBY, "Rouge Access Point Nearby (network-MITM)");
        put(ThreatType.UNSECURED_WIFI_NETWORK, "Unsecured Wi-Fi Network (host-MITM)");
        put(ThreatType.CAPTIVE_PORTAL, "Captive Portal (network)");
        put(ThreatType.TRACEROUTE_MITM, "MITM (network)");
        put(ThreatType.BLUEBORNE_VULNERABLE, "BlueBorne Vulnerability (host-vulnerable OS)");
        put(ThreatType.ANDROID_COMPATIBILITY_TESTING, "Android Device Compatibility Not Tested by Google (host-safetynet attestation)");
        put(ThreatType.ANDROID_BASIC_INTEGRITY, "Android basic integrity (host)");
        put(ThreatType.APP_COMPROMISED, "App Tampering (host)");
        put(ThreatType.ZIPS_NOT_RUNNING_ON_CONTAINER, "");
        put(ThreatType.MALICIOUS_WEBSITE_OPENED, "Site Insight - Link Visited (host-malicious website)");
        put(ThreatType.ACCESSED_BLOCKED_DOMAIN, "Device blocked domain");
        put(ThreatType.DEVICE_SERVICE_COMPROMISED, "Device service compromised (host)");
        put(ThreatType.SIDELOADED_APP, "Sideloaded App(s) (host)");
        put(ThreatType.TLS_DOWNGRADE, "SSL/TLS Downgrade (network)");
        put(ThreatType.DANGERZONE_CONNECTED, "Danger Zone Connected (network)");
        put(ThreatType.DANGERZONE_NEARBY, "Danger Zone Nearby (network)");
    }};


    /******************************Prinevia Handlers**********************************/
    ThreatCallback detectAllThreatCallback = (callId, currentDetectedThreat) -> {
        // Called by the engine for each detected threat. It always logs the threat. Only threats
        // whose severity string parses to CRITICAL go on to the whitelist check and to handling.
        logThreat(currentDetectedThreat);
        com.prinevia.zdetection.db.model.Threat threat = (com.prinevia.zdetection.db.model.Threat) currentDetectedThreat;
        // Threats of any other severity are only logged.
        if (SeverityType.getFromString(threat.getSeverity()) == SeverityType.CRITICAL) {
                boolean canHandleThreat  = false;

                // Converts the engine's human-readable type string into the app's own ThreatType.
                // Only TYPE_NETWORK and TYPE_HOST can set canHandleThreat, so a critical threat of
                // any other type is dropped.
                com.vellerio.ips.policy.model.ThreatType threatType = com.vellerio.ips.policy.model.ThreatType.getFromString(threat.getHumanThreatType());
                if (threatType == com.vellerio.ips.policy.model.ThreatType.TYPE_NETWORK) {
                    // Handles a network threat only when the SSID lookup returns null or an empty
                    // string, as both make TextUtils.isEmpty true. The database query runs on the
                    // engine's callback thread.
                    canHandleThreat = TextUtils.isEmpty(AppDatabase.getInstance(mContext).wifiWhitelistDao().loadBySSID(threat.getSSID()));
                } else if (threatType == com.vellerio.ips.policy.model.ThreatType.TYPE_HOST) {
                    // Handles a host threat only when the lookup by package name returns 0.
                    canHandleThreat = (AppDatabase.getInstance(mContext).appWhitelistDao().loadByPkg(threat.getPackageName()) == 0);

                }
                if (canHandleThreat) {
                    handleCriticalEvent(threat);
                }
        }
    };


    private void handleCriticalEvent(com.prinevia.zdetection.db.model.Threat e) {

        // The policy is looked up by the display name from prineviaPolicyNamesMap. A ThreatType
        // missing from the map gives a null name. The result of getPolicy is dereferenced below
        // without a null check.
        Policy policy = VellerioIPSApplication.getInstance().getPolicyManager().getPolicy(prineviaPolicyNamesMap.get(e.getThreatType()));
        IEventAction action;

        // Any action type without a case here falls out of the switch with no action and no
        // dialog.
        switch (policy.getAction().getType()) {
            // This case and ACTION_TURN_OFF_WIFI both turn Wi-Fi off by calling WifiAction with
            // false. They differ only in the dialog intent action they show when the policy has
            // UI.
            case ACTION_TURN_OFF_WIFI_ADD_TO_WL:
                action = new WifiAction();
                action.execute(mContext, false);
                if (policy.hasUI()) {
                    EventWarningDialog.show(mContext, "action.vellerio.ips.EVENT_WIFI_DETECTED", e);
                }
                break;
            case ACTION_TURN_OFF_WIFI:
                action = new WifiAction();
                action.execute(mContext, false);
                if (policy.hasUI()) {
                    EventWarningDialog.show(mContext, "action.vellerio.ips.EVENT_ROGUE_AP_DETECTED", e);
                }
                break;
            // ACTION_KILL_PROCESS_AND_WIFI shares the kill path and makes no Wi-Fi change here.
            case ACTION_KILL_PROCESS_AND_WIFI:
            case ACTION_KILL_PROCESS:
                action = new KillProcessAction();
                String appId = e.getPackageName();
                // fall back to the process name when the threat has no package name
                if (TextUtils.isEmpty(appId)) {
                    appId = e.getProcessName();
                }
                action.execute(mContext, appId);

                if (policy.hasUI()) {
                    // Unlike the other cases, this one shows the dialog with the application
                    // context.
                    EventWarningDialog.show(mContext.getApplicationContext(), "action.vellerio.ips.EOP", e);
                }
                break;
            // Only shows a dialog. It shows the downloaded-file verifier when the malware source
            // equals MALWARE_SRC_DOWNLOAD and the package verifier otherwise. When the policy has
            // no UI, nothing happens.
            case ACTION_BLOCK_INSTALLATION:
                if (policy.hasUI()) {
                    EventWarningDialog.show(mContext, EventWarningDialog.MALWARE_SRC_DOWNLOAD.equals(e.getMalwareSource())
                            ? "action.vellerio.ips.VERIFY_DOWNOADED" : "action.vellerio.ips.VERIFY_PACKAGE", e);
                }
                break;
            // Ignores hasUI and shows an alert only for SYSTEM_TAMPERING or SELINUX_DISABLED
            // threats. Other threat types do nothing.
            case ACTION_DO_NOTHING:
                if (e.getThreatType() == ThreatType.SYSTEM_TAMPERING ||
                        e.getThreatType() == ThreatType.SELINUX_DISABLED) {
                    EventWarningDialog.show(mContext, "action.vellerio.ips.ALERT_ONLY_SYSTEM", e);
                }
                break;
        }
    }
}
