/*
 * Runs as an Android service that logs a device in to a cloud backend through a LoginHandler,
 * tracks a three-part DetectionState (cloud, engine, error), and starts or stops the native Zips
 * detection engine. onCreate loads the configuration, builds the LoginHandler and a background
 * HandlerThread, and registers receivers and a settings observer. Logins start from
 * onStartCommand, the restrictions receiver or the public queue*Login methods. The LoginListener
 * callbacks then update the state and queue engine and foreground work on the handler thread, and
 * the first NOT_DETECTING to DETECTING edge schedules malware-scan checks. detectionState is
 * replaced, never edited, under the service lock, and the static queue* methods reach the service
 * through sInstance, doing nothing until onCreate has set both it and the handler.
 */
package com.prinevia.zdetection.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.RestrictionsManager;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Proxy;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;

import com.prinevia.config.ConfigController;
import com.prinevia.config.EntitlementFeature;
import com.prinevia.config.LicenseKeyException;
import com.prinevia.config.Version;
import com.prinevia.zdetection.R;
import com.prinevia.zdetection.api.v1.DetectionState;
import com.prinevia.zdetection.api.v1.enums.ZCloudState;
import com.prinevia.zdetection.api.v1.enums.ZEngineState;
import com.prinevia.zdetection.api.v1.enums.ZErrorState;
import com.prinevia.zdetection.api.v1.remote.ZDetectionRemote;
import com.prinevia.zdetection.api.v1.remote.ZDetectionRemoteImpl;
import com.prinevia.zdetection.db.contentprovider.ZDetectionProvider;
import com.prinevia.zdetection.internal.DetectionConfiguration;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.internal.ZcloudNotifier;
import com.prinevia.zdetection.internal.commands.LogoutHandler;
import com.prinevia.zdetection.internal.internalevent.DeviceIdHandler;
import com.prinevia.zdetection.internal.internalevent.vulnerabilities.DeveloperMode;
import com.prinevia.zdetection.internal.internalevent.vulnerabilities.GoogleVerifyApps;
import com.prinevia.zdetection.internal.internalevent.vulnerabilities.UnknownSources;
import com.prinevia.zdetection.internal.internalevent.vulnerabilities.UsbDebugging;
import com.prinevia.zdetection.packagemonitor.PackageAddedReceiver;
import com.prinevia.zdetection.packagemonitor.UnlockAndWifiReceiver;
import com.prinevia.zdetection.karma.KarmaDetector;
import com.prinevia.zdetection.service.LoginHandler.LoginListener;
import com.prinevia.zdetection.service.LoginHandler.LoginType;
import com.prinevia.zdetection.threats.ThreatUtil;
import com.prinevia.zdetection.utils.ZLog;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zips.Zips;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class ZcloudRunnerService extends Service {

    /**
     * Compared with loginManager.getLoginDuration() in onLoginMissingCredentials. 4 days is
     * 345,600,000 ms, so a retryable failure after 5 days of attempts ends with LOGIN_CANCELLED
     * and a reset instead of another retry.
     */
    private static final long LOGIN_WINDOW = TimeUnit.DAYS.toMillis(4); // Retry login for up to 4 days.

    /**
     * Set in onCreate and read by the static queue* methods, which do nothing while it is null.
     */
    private static ZcloudRunnerService sInstance;

    /**
     * onBind returns remoteBinder for the remote API action and this binder for every other bind
     * intent.
     */
    private ZcloudServiceBinder binder = new ZcloudServiceBinder( this );
    private ZDetectionRemoteImpl remoteBinder = new ZDetectionRemoteImpl( this );
    /**
     * Created in onCreate after sInstance is set, so static queue calls made between those two
     * steps fail their null check and are dropped.
     */
    private MessageHandler handler;
    private HandlerThread handlerThread;
    private LoginHandler loginManager;
    /**
     * updateDetectionState builds a new DetectionState on every call, and any part a caller passes
     * as null keeps its current value.
     */
    private DetectionState detectionState = new DetectionState( ZCloudState.NOT_RUNNING, ZEngineState.NOT_DETECTING, ZErrorState.NO_ERROR );

    private UnlockAndWifiReceiver connectivityReceiver = new UnlockAndWifiReceiver();
    private PackageAddedReceiver packageReceiver = new PackageAddedReceiver();

    // This is the ContentObserver that is looking for changes in Settings.Secure / Global
    private final ContentObserver settingsObserver = new ContentObserver( new Handler() ) {
        // Dispatches a changed settings URI to the matching vulnerability check. The
        // unknown-sources URI is checked on every API level, and the remaining URIs are matched
        // differently below and from API 17 (JELLY_BEAN_MR1). A null URI is ignored. The
        // observer's Handler is created in a field initializer, so callbacks run on the looper of
        // the thread that constructed the service.
        @Override
        public void onChange( boolean selfChange, Uri uri) {
            super.onChange( selfChange, uri );

            log( "\tSettingsObserver - ContentObserver:onChanged:" + uri );

            if ( uri != null ) {
                if ( uri.equals( Settings.Secure.getUriFor( android.provider.Settings.Secure.INSTALL_NON_MARKET_APPS ))) {
                    UnknownSources.checkUnknownSources( getApplicationContext() );
                }
                else if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1  ) {
                    if ( uri.equals( Settings.Secure.getUriFor( android.provider.Settings.Secure.ADB_ENABLED ))) {
                        UsbDebugging.checkUsbDebugging( getApplicationContext() );
                    }
                    else if ( uri.equals( Settings.Secure.getUriFor( android.provider.Settings.Secure.DEVELOPMENT_SETTINGS_ENABLED ))) {
                        DeveloperMode.checkDeveloperMode( getApplicationContext() );
                    }
                }
                else {
                    // These two lines only log the URIs; nothing below depends on them.
                    log( "\tDeveloperMode: " + Settings.Secure.getUriFor( android.provider.Settings.Secure.DEVELOPMENT_SETTINGS_ENABLED ));
                    log( "\tAdbEnabled: " + Settings.Secure.getUriFor( android.provider.Settings.Secure.ADB_ENABLED ));
                    // The verifier consent setting is looked up by its raw key name in
                    // Settings.Global.
                    if ( uri.equals( Settings.Global.getUriFor( "package_verifier_user_consent" ))) {
                        GoogleVerifyApps.checkVerifyApps( getApplicationContext() );
                    }
                    else if ( uri.equals( Settings.Global.getUriFor( android.provider.Settings.Global.ADB_ENABLED ))) {
                        UsbDebugging.checkUsbDebugging( getApplicationContext() );
                    }
                    else if ( uri.equals( Settings.Secure.getUriFor( android.provider.Settings.Secure.DEVELOPMENT_SETTINGS_ENABLED ))) {
                        DeveloperMode.checkDeveloperMode( getApplicationContext() );
                    }
                }
            }
        }
    };

    // Restriction Manager
    final BroadcastReceiver restrictionsReceiver = new BroadcastReceiver() {
        // Compares each managed-configuration key with the value loginManager is using. A key that
        // is absent never counts as a change, and TextUtils.equals treats two nulls as equal. For
        // example, a new "tenantid" differing from getDefaultTenantId() marks the account changed,
        // which forces a logout and a fresh login. Below API 21 (LOLLIPOP) nothing happens, and
        // onCreate registers this receiver only from that level.
        @Override
        public void onReceive(final Context context, final Intent intent) {
            log( "restrictionsReceiver: onReceive()" );

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                final RestrictionsManager rm = (RestrictionsManager) getApplicationContext().getSystemService(Context.RESTRICTIONS_SERVICE);
                final Bundle appRestrictions = rm.getApplicationRestrictions();
                boolean accountChanged = false;

                if (appRestrictions.containsKey("tenantid") &&
                        !TextUtils.equals(loginManager.getDefaultTenantId(), appRestrictions.getString("tenantid"))) {

                    accountChanged = true;
                }

                if (appRestrictions.containsKey("defaultchannel") &&
                        !TextUtils.equals(loginManager.getLoggedInAcceptor(), appRestrictions.getString("defaultchannel"))) {

                    accountChanged = true;
                }

                if (appRestrictions.containsKey("uuid") &&
                        !TextUtils.equals(loginManager.getDeviceId(), appRestrictions.getString("uuid"))) {

                    accountChanged = true;
                }

                if (accountChanged) {
                    log( "\tLogin values changed in Restrictions Manager..." );

                    // Storing an empty token makes readAuthToken return an empty string, so
                    // queueNormalLoginPath skips the token login and falls through to config, JWT
                    // or tenant login.
                    setAuthToken( "" );
                    setCommunicationChannel( "" );

                    loginManager.logout();

                    // Assigned directly rather than through updateDetectionState, so no change is
                    // reported to ZDetectionInternal here. The reset to NOT_RUNNING is still
                    // required, because queueNormalLoginPath does nothing while cloudState is
                    // RUNNING.
                    detectionState = new DetectionState( ZCloudState.NOT_RUNNING, detectionState.engineState, detectionState.errorState );

                    queueNormalLoginPath();
                }
            }
        }
    };

    // This is the LoginHandler callback. All the LoginListener events come here...
    private LoginListener loginCallback = new LoginListener() {
        // Marks AUTHENTICATING, clears any earlier error and keeps the engine state. When
        // foreground mode is configured, it queues processForeground, which shows the initializing
        // notification unless the engine is already DETECTING.
        @Override
        public void onLoginStarted( LoginType type, String acceptor ) {
            log("onConnectionAttempt(" + type + "," + acceptor + ")" );
            ZipsStatistics.logEvent( "Connecting to " + acceptor );

            // Update the notification and broadcast
            updateDetectionState( ZCloudState.AUTHENTICATING, null, ZErrorState.NO_ERROR );

            // Show the foreground notification
            if ( ZDetectionInternal.getConfiguration().shouldRunForeground()) {
                queueSetForeground( true );
            }
        }

        @Override
        public void onLoginSucceeded( LoginType type, String authToken, String username ) {
            // The token itself is never logged; only a placeholder appears when one is present.
            log("onLoginSuccess(" + type + "," + ( TextUtils.isEmpty( authToken ) ? "" : "<token>" ) + "," + username + ")" );
            ZipsStatistics.logEvent( "Logged in via " + type.name() );

            loginManager.reset();

            // An empty token or username leaves the stored value untouched rather than overwriting
            // it with a blank.
            SharedPreferences.Editor spe = getPrefs().edit();
            if (!TextUtils.isEmpty(authToken)) {
                spe.putString( "AUTH_TOKEN", authToken );
            }
            if (!TextUtils.isEmpty(username)) {
                spe.putString( "login", username );
            }

            // Token logins do not refresh last_login_date, so the ignore_login_before check in
            // processConfig compares against the last login of any other type.
            if ( type != LoginType.AUTH_TOKEN ) {
                spe.putLong( "last_login_date", System.currentTimeMillis() );
            }
            spe.apply();

            ZipsStatistics.setStat( "STAT_LOGIN_DATE", System.currentTimeMillis() );

            // The cursor is closed without reading any row; only the query against the threats URI
            // takes place here.
            Cursor c = getContentResolver().query( ZDetectionProvider.getContentUriThreats( getApplicationContext() ), null, null, null, null );
            if ( c != null ) {
                c.close();
            }

            // Previous BuildId to cleanup.
            final String previousBuildId = "7423";

            // Runs the cleanup once per stored LAST_BUILDID value. After it records the constant,
            // later logins read the same value and skip the cleanup, while a missing preference
            // never equals the constant and so triggers it.
            if ( !previousBuildId.equals( getPrefs().getString( "LAST_BUILDID", "" ))) {
                // clean up legacy zstorage.raw file
                File file = new File( getFilesDir(), "zstorage.raw" );
                // delete() returns false when the file is absent, so this log line appears only
                // when a file was removed.
                if ( file.delete() ) {
                    log( "\tCleaned up legacy zstorage file" );
                }

                // Remember that the cleanup ran for this build.
                getPrefs().edit().putString( "LAST_BUILDID", previousBuildId ).apply();
            }

            // Start the native scanning engine
            updateDetectionState( ZCloudState.RUNNING, null, ZErrorState.NO_ERROR );
            // RUNNING is set before the engine start is queued, so processForeground picks the
            // running notification even if the engine has not reached DETECTING yet.
            queueStartNativeDetection();

            // Show the foreground notification
            if ( ZDetectionInternal.getConfiguration().shouldRunForeground()) {
                // Posted with zero delay after queueStartNativeDetection on the same handler
                // thread, so it runs after the start attempt.
                queueSetForeground( true );
            }

            // Get the push token from the configuration
            String pid = ZDetectionInternal.getConfiguration().getPushRegistrationID();
            // The push registration ID comes from the app-supplied configuration. A null or empty
            // value only records the stat as false, and nothing is sent.
            log( "\tzIAP implementation returned GMC ID: " + pid );

            if ( !TextUtils.isEmpty( pid )) {
                ZipsStatistics.setBooleanStat("STAT_PUSH_TOKEN_REGISTERED", true );
                ZcloudNotifier.notifyPushToken( getApplicationContext(), pid );
            }
            else {
                ZipsStatistics.setBooleanStat("STAT_PUSH_TOKEN_REGISTERED", false );
            }

            // Reset some settings from previous session to detect differences.
            ZipsStatistics.setStat( "STAT_ROGUE_NEARBY_WIFI_BSSID", "" );
            ZipsStatistics.setStat( "STAT_ROGUE_CONNECTED_WIFI_BSSID", "" );

            // Both rogue Wi-Fi stats are cleared just above, before this detector runs.
            KarmaDetector karmaDetector = new KarmaDetector( getApplicationContext() );
            karmaDetector.detect();

            // Lists the installed threats for debugging; release builds skip it.
            if ( !Version.IS_RELEASE_VER ) {
                ThreatUtil.printThreatsInstalled();
            }

            // Force a malware scan as soon as possible
            if ( ZipsStatistics.getLStat( "STAT_MALWARE_DATE" ) == 0L ) {
                // Runs only when no scan has ever completed. queueMsg cancels any pending
                // MSG_CHECK_SCAN_STATUS first, so repeated logins leave a single check.
                queueMsg( MessageHandler.MSG_CHECK_SCAN_STATUS, (30*1000)); // 30 seconds after login.
            }
        }

        // An AUTO_HASH lock stops quietly with NO_ERROR, and every other type reports
        // LICENSE_EXPIRED. Both paths queue the engine stop and reset the handler.
        @Override
        public void onLoginLocked( LoginType type ) {
            log("onLicenseExpired()" );
            ZipsStatistics.logEvent( "License Expired: " + type.name() );

            if ( type == LoginType.AUTO_HASH ) {
                updateDetectionState( ZCloudState.NOT_RUNNING, null, ZErrorState.NO_ERROR );
            }
            else {
                updateDetectionState( ZCloudState.NOT_RUNNING, null, ZErrorState.LICENSE_EXPIRED );
            }
            queueStopNativeDetection();

            loginManager.reset();
        }

        // Reports LICENSE_LIMIT_EXCEEDED and resets. Unlike onLoginLocked, it queues no engine
        // stop.
        @Override
        public void onLoginDenied( LoginType type ) {
            log("onLicenseLimitExceeded" );
            updateDetectionState( ZCloudState.NOT_RUNNING, null, ZErrorState.LICENSE_LIMIT_EXCEEDED );
            loginManager.reset();
        }

        // Chooses between giving up, retrying and resetting. A CONFIG failure 1 day in is under
        // LOGIN_WINDOW, so retryLogin runs without changing the cloud state here. An AUTH_TOKEN or
        // LICENSE_TOKEN failure also retries but first reports CONNECTION_ERROR. Any type outside
        // the four listed resets with CONNECTION_ERROR, and AUTO_HASH, or any type past 4 days,
        // ends with LOGIN_CANCELLED.
        @Override
        public void onLoginMissingCredentials( LoginType type ) {
            log("onConnectionError(" + type + "): duration=" + loginManager.getLoginDuration() );
            ZipsStatistics.logEvent( "Connection Error: " + type.name() );

            // Handle the failure ...
            if ( type == LoginType.AUTO_HASH || (loginManager.getLoginDuration() >= LOGIN_WINDOW)) {
                updateDetectionState( ZCloudState.NOT_RUNNING, null, ZErrorState.LOGIN_CANCELLED );
                loginManager.reset();
            }
            else {
                if ( type == LoginType.AUTH_TOKEN || type == LoginType.CONFIG || type == LoginType.LICENSE_TOKEN || type == LoginType.ACTIVATION_TOKEN ) {
                    if ( type == LoginType.AUTH_TOKEN || type == LoginType.LICENSE_TOKEN ) {
                        updateDetectionState( ZCloudState.NOT_RUNNING, null, ZErrorState.CONNECTION_ERROR );
                    }
                    log( "\tAutomatically retying to login on connection error..." );
                    loginManager.retryLogin();
                }
                else {
                    // Reset the connection and let the user login again.
                    updateDetectionState( ZCloudState.NOT_RUNNING, null, ZErrorState.CONNECTION_ERROR );
                    log("\tResetting the LoginHandler on error." );
                    loginManager.reset();
                }
            }

            // If detection doesn't require a login, start it anyway when a license is present.
            if ( !ConfigController.isFeatureEnabled( EntitlementFeature.DETECTION_ONLY_AFTER_LOGIN ) && ConfigController.hasLicense() ) {
                // Runs whichever branch ran above, so even after LOGIN_CANCELLED the engine start
                // and foreground mode are queued when these two conditions hold.
                queueStartNativeDetection();
                if ( ZDetectionInternal.getConfiguration().shouldRunForeground()) {
                    queueSetForeground(true );
                }
            }
        }

        // Tears the session down: the custom acceptor is emptied, the engine stop is queued, and
        // the stored unique device id is set to an empty value before the reset. AUTO_HASH reports
        // LOGIN_CANCELLED and every other type AUTH_FAILED.
        @Override
        public void onLoginInvalid( LoginType type ) {
            log("onAuthFailed(" + type + ")" );
            ZipsStatistics.logEvent( "Auth Failed: " + type.name() );

            setCommunicationChannel( "" );
            queueStopNativeDetection();

            DeviceIdHandler.setUniqueDeviceId( ZcloudRunnerService.this, "" );

            loginManager.reset();

            if ( type == LoginType.AUTO_HASH ) {
                updateDetectionState( ZCloudState.NOT_RUNNING, null, ZErrorState.LOGIN_CANCELLED );
            } else {
                updateDetectionState( ZCloudState.NOT_RUNNING, null, ZErrorState.AUTH_FAILED );
            }
        }

        // Reports NOT_RUNNING with LOGGED_OUT and leaves the engine part of the state unchanged.
        @Override
        public void onLogout() {
            log( "onLogout(): " );
            ZipsStatistics.logEvent( "Logged out" );
            updateDetectionState( ZCloudState.NOT_RUNNING, null, ZErrorState.LOGGED_OUT );
        }

        // Passes null for cloud and engine state so both keep their values, and only the error and
        // message change. For example, from RUNNING and DETECTING, a LicenseKeyException yields
        // RUNNING, DETECTING, LICENSE_INVALID with the exception text as the message.
        @Override
        public void onLoginException( Exception ex ) {
            log("onException(): " + ex.toString() );
            ZipsStatistics.logEvent( "Login exception: " + ex );
            if ( ex instanceof LicenseKeyException ) {
                updateDetectionState( null, null, ZErrorState.LICENSE_INVALID, ex.toString() );
            } else {
                updateDetectionState( null, null, ZErrorState.CONNECTION_ERROR, ex.toString() );
            }
            loginManager.reset();
        }
    };

    // Receiver for locale changes. Update the notification if one is present.
    private final BroadcastReceiver localeReceiver = new BroadcastReceiver() {
        // Re-posts the notification under the same id, using the configuration's factory for the
        // current state, so it replaces the one shown. Only RUNNING and AUTHENTICATING produce a
        // notification here. Any exception is logged and swallowed so the broadcast never fails.
        @Override
        public void onReceive(final Context context, final Intent intent) {
            log("Locale Changed: update notifications");
            log("\tDetectionState: " + String.valueOf( detectionState ));

            try {
                // Update the notification
                final NotificationManager mManager = (NotificationManager) ZcloudRunnerService.this.getSystemService( NOTIFICATION_SERVICE );
                final DetectionConfiguration config = ZDetectionInternal.getConfiguration();

                if ( config != null && mManager != null && detectionState != null && config.shouldRunForeground()) {
                    if ( detectionState.cloudState == ZCloudState.RUNNING ) {
                        mManager.notify( R.id.zdetection_notification_id, ZDetectionInternal.getConfiguration().createRunningNotification( ZcloudRunnerService.this ));
                    }
                    else if ( detectionState.cloudState == ZCloudState.AUTHENTICATING ) {
                        mManager.notify( R.id.zdetection_notification_id, ZDetectionInternal.getConfiguration().createInitializingNotification( ZcloudRunnerService.this ));
                    }
                }
            }
            catch ( Exception ex ) {
                log("\tException: " + ex);
            }
        }
    };

    // Actions run on the handler thread; a failing action stops native detection.
    private interface Action {
        /**
         * Implemented by the anonymous actions in queueSetForeground and
         * queueStartNativeDetection.
         */
        void execute();
    }

    /**
     * Wraps an Action for queueRunnable. Any exception the action throws is logged and followed by
     * stopNativeDetection instead of propagating out of handleMessage.
     */
    private class ActionRunnable implements Runnable {

        private Action action;

        ActionRunnable( Action action ) {
            this.action = action;
        }

        public final void run() {
            try {
                action.execute();
            }
            catch ( Exception ex ) {
                ZLog.errorException( "Error in ZCloudRunnerService", ex );
                stopNativeDetection();
            }
        }
    }

    /**
     * Single-threaded worker for the service. Every message runs in turn on handlerThread, so
     * lastPollTime needs no locking, and runnables posted with zero delay run in the order they
     * were posted.
     */
    private class MessageHandler extends Handler {

        // These are the messages we put in the command handler queue
        static final int        MSG_POLL_COMMAND_URL = 4567;
        /**
         * These are the what codes. getMessageName maps them to names for logs, and logs any other
         * code as its decimal value.
         */
        static final int        MSG_EXECUTE_RUNNABLE = 4568;
        static final int        MSG_SCAN_NEW_APK = 4569;
        static final int        MSG_CHECK_SCAN_STATUS = 4570;

        /**
         * Time of the last command-URL poll. Its starting value of 0 makes the first poll pass the
         * 60 s throttle, because the elapsed time is then the whole epoch time.
         */
        private long lastPollTime = 0;

        MessageHandler( Looper looper ) {
            super( looper );
        }

        private String getMessageName( int msgType ) {
            switch ( msgType ) {
                case MSG_POLL_COMMAND_URL:      return "MSG_POLL_COMMAND_URL";
                case MSG_SCAN_NEW_APK:          return "MSG_SCAN_NEW_APK";
                case MSG_EXECUTE_RUNNABLE:      return "MSG_EXECUTE_RUNNABLE";
                case MSG_CHECK_SCAN_STATUS:     return "MSG_CHECK_SCAN_STATUS";
                default:                        return Integer.toString( msgType );
            }
        }

        /**
         * A delay of 0 or less sends the message at once; a positive delay is in milliseconds.
         */
        public void postMessage( int msgType, long delay ) {
            Message msg = this.obtainMessage( msgType );
            if ( delay > 0 ) {
                this.sendMessageDelayed( msg, delay );
            }
            else {
                this.sendMessage( msg );
            }
        }

        @Override
        public void handleMessage( Message msg ) {

            log("handleMessage(" + getMessageName(msg.what) + ")" );

            //
            // These are the messages that we can submit to this thread...
            //
            if ( msg.what == MSG_POLL_COMMAND_URL ) {
                // Only allow one call to poll in every 60 seconds.
                long elapsed = System.currentTimeMillis() - lastPollTime;
                // Throttle example: a poll at t=0 sets lastPollTime. A message at t=45 s sees
                // 45,000 ms, which is not over 60,000, so it is dropped rather than deferred; one
                // at t=61 s goes through.
                if ( elapsed > (60 * 1000)) {
                    final String command_url = ZDetectionInternal.getThreatResponseManager().getCommandsUrl();

                    log( "\tQuery command url: " + command_url );

                    ZcloudNotifier.notifyCommandsUrl( command_url );
                    lastPollTime = System.currentTimeMillis();
                }
                else {
                    log( "\tBypassing this message. Try to query too quickly. Last poll " + elapsed + " millis ago." );
                }
            }
            else if ( msg.what == MSG_EXECUTE_RUNNABLE ) {
                // msg.obj is set only by queueRunnable. Runnables wrapped in ActionRunnable trap
                // their own exceptions, while the plain Runnable from queueStopNativeDetection
                // runs unguarded.
                Runnable runnable = (Runnable) msg.obj;
                log( "\tExecuting runnable: " + runnable.hashCode() );
                runnable.run();
            }
            else if ( msg.what == MSG_CHECK_SCAN_STATUS ) {

                log( "\tChecking SCAN status" );

                // A positive STAT_MALWARE_START means a scan has begun. onCreate resets it to 0,
                // so a scan from an earlier process does not block this check.
                long statMalwareDate = ZipsStatistics.getLStat( "STAT_MALWARE_DATE" );
                long statMalwareStart = ZipsStatistics.getLStat( "STAT_MALWARE_START" );

                log( "\tMalware date=" + statMalwareDate );
                log( "\tMalware start=" + statMalwareStart );

                // Verify that the scan has not run yet. (Or is not currently running.)
                if ( statMalwareDate <= 0L && statMalwareStart <= 0L ) {

                    log( "\tWhitelist date=" + ZipsStatistics.getLStat( "STAT_WHITELIST_DOWNLOAD_DATE" ));
                    log( "\tZBLB date=" + ZipsStatistics.getLStat( "STAT_ZBLB_DOWNLOAD_DATE" ));

                    // Two cases start a scan: no whitelist yet but a ZBLB database already
                    // downloaded, or both whitelist and TRM downloaded. Any other mix, such as a
                    // whitelist without TRM, starts nothing and waits for a later check.
                    if (( ZipsStatistics.getLStat( "STAT_WHITELIST_DOWNLOAD_DATE" ) == 0L ) && ( ZipsStatistics.getLStat( "STAT_ZBLB_DOWNLOAD_DATE" ) > 0L )) {
                        log( "\tNever got a whitelist, but we have a malware DB already. Kick off scan now." );
                        ZDetectionInternal.startMalwareScanAsync( ZDetectionInternal.getAppContext() );
                    }
                    else if (( ZipsStatistics.getLStat( "STAT_WHITELIST_DOWNLOAD_DATE" ) > 0L ) && ( ZipsStatistics.getLStat( "STAT_TRM_DOWNLOAD_DATE" ) > 0L )) {
                        // Have white-list. Have TRM. Have not scanned yet.
                        log( "\tHave whitelist. Have TRM. Have not scanned yet for some reason. Kick off scan now." );
                        ZDetectionInternal.startMalwareScanAsync( ZDetectionInternal.getAppContext() );
                    }
                }
            }
            else if ( msg.what == MSG_SCAN_NEW_APK ) {
                log( "\tScanning for new APKs" );
                ZDetectionInternal.scanForNewApplications( getApplicationContext() );
            }
        }
    }

    /**
     * Runs on the handler thread through queueSetForeground, and directly from onBind and
     * onStartCommand. Both notifications share one id, so switching from initializing to running
     * replaces the notification instead of adding a second one. Passing true to stopForeground
     * also removes it.
     */
    private void processForeground( boolean goForeground ) {
        log( "processForeground(" + goForeground + ")" );
        if ( goForeground ) {
            if ( detectionState.cloudState == ZCloudState.RUNNING || detectionState.engineState == ZEngineState.DETECTING ) {
                startForeground( R.id.zdetection_notification_id, ZDetectionInternal.getConfiguration().createRunningNotification( this ));
            }
            else {
                startForeground( R.id.zdetection_notification_id, ZDetectionInternal.getConfiguration().createInitializingNotification( this ));
            }
        }
        else {
            stopForeground( true );
        }
    }

    /**
     * Loads the config file, clears the session when the last recorded login predates
     * ignore_login_before, then copies managed-configuration values into ConfigController and
     * DeviceIdHandler. onCreate and queueNormalLoginPath call it only when no license is present.
     */
    private void processConfig() {
        log( "processConfig:" );

        // Look at the config file
        ConfigController.initConfig( getApplicationContext() );

        // If we have an "ignore_login_before" date, check to see if the user logged in before that date.
        // If they did, log them out, so they get logged in with the new config
        try {
            if ( ConfigController.ignoreLoginBefore != null ) {
                log( "\tignore_login_before has been set - checking if we need to log out." );
                log( "\tignore_login_before:" + ConfigController.ignoreLoginBefore );

                // The cutoff is parsed as yyyy/MM/dd HH:mm in UTC with US formatting, so the
                // device locale and time zone do not shift it. A string that fails to parse
                // throws, is logged below, and skips the logout check.
                SimpleDateFormat sdf = new SimpleDateFormat( "yyyy/MM/dd HH:mm", Locale.US );
                sdf.setTimeZone( TimeZone.getTimeZone( "UTC" ));

                long date = sdf.parse( ConfigController.ignoreLoginBefore ).getTime();
                // This is 0 when no login date was ever recorded, which is earlier than any cutoff
                // after 1970, so such a session is cleared whenever the cutoff is set.
                long loginDate = getPrefs().getLong( "last_login_date", 0 );

                log( "\tLast login occured at: " + new Date( loginDate ));

                if ( loginDate < date ) {
                    log( "\tlast_login_date is later than ignore_login_before, removing all configuration and logging out" );
                    LogoutHandler.clearSession( getApplicationContext() );
                }
            }
        }
        catch ( Exception ex ) {
            ZLog.errorException( "Error parsing ignore_login_before", ex);
        }

        // Look at the Enterprise MDM settings...
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {

            // Applied after the config file is read, so managed values for tenant, channel and
            // device id overwrite what the file set.
            final RestrictionsManager rm = (RestrictionsManager)getApplicationContext().getSystemService(Context.RESTRICTIONS_SERVICE);
            final Bundle appRestrictions = rm.getApplicationRestrictions();

            if (appRestrictions.containsKey("tenantid")) {
                ConfigController.setTenantId( appRestrictions.getString( "tenantid" ));
            }
            if (appRestrictions.containsKey("defaultchannel")) {
                ConfigController.acceptor = appRestrictions.getString( "defaultchannel" );
            }
            if (appRestrictions.containsKey("uuid")) {
                DeviceIdHandler.setUniqueDeviceId( getApplicationContext(), appRestrictions.getString( "uuid" ));
            }
        }
    }

    /**
     * Synchronized on the service like updateDetectionState, which it calls, so the lock is
     * re-entered. The engine is asked to start only when isDetectionRunning() is not 1, and is
     * then queried again. Only a confirmed 1 while the state still says NOT_DETECTING flips it to
     * DETECTING, and that edge schedules the scan checks. If the start does not take, the state
     * stays NOT_DETECTING.
     */
    private synchronized void startNativeDetection() {
        log("startNativeDetection()");

        int engineRunning = Zips.isDetectionRunning();
        log( "\tProcessing startNativeDetection -- engineState=" + detectionState.engineState );
        log( "\tNative value: isDetectionRunning()=" + engineRunning );

        if ( engineRunning != 1 ) {
            log( "\tCalling native, since the native says it isn't running." );
            Zips.startDetection();
        } else {
            log( "\tNot calling native, since the native says it is running." );
        }

        if ( Zips.isDetectionRunning() == 1 && detectionState.engineState == ZEngineState.NOT_DETECTING ) {
            updateDetectionState( null, ZEngineState.DETECTING, null );
        }
    }

    /**
     * Leaves foreground first in its own try block, so a failure there is logged and the native
     * stop still runs.
     */
    private void stopNativeDetection() {
        try {
            if ( ZDetectionInternal.getConfiguration().shouldRunForeground()) {
                stopForeground( true );
            }
        }
        catch ( Exception ex ) {
            ZLog.errorException( "Error stopping foreground mode", ex );
        }

        log( "stopNativeDetection began id:" + this );
        Zips.stopDetection();
        log( "stopNativeDetection ended id:" + this );
    }

    // This method allows you to query whenever you want.
    public static void queueCommandPoll( long delay ) {
        // Unlike queueMsg, this does not remove earlier pending polls, so several can queue up;
        // the 60 s throttle in handleMessage drops the extras.
        if ( sInstance != null && sInstance.handler != null ) {
            log( "queueCommandPoll(): delay:" + delay );
            Message msg = sInstance.handler.obtainMessage( MessageHandler.MSG_POLL_COMMAND_URL );
            if ( delay > 0 ) {
                sInstance.handler.sendMessageDelayed( msg, delay );
            } else {
                sInstance.handler.sendMessage( msg );
            }
        }
    }

    // This method allow you to schedule something else to run on the command handler queue
    public static void queueMsg( int msgType, long delay ) {
        // Keeps at most one pending message of each type. For example, queueMsg(MSG_SCAN_NEW_APK,
        // 10000) called twice 3 s apart runs the scan once, 10 s after the second call.
        if ( sInstance != null && sInstance.handler != null ) {
            log( "queueMsg(" + sInstance.handler.getMessageName( msgType ) + "): delay:" + delay );

            // Remove any old messages queued.
            sInstance.handler.removeMessages( msgType );

            Message msg = sInstance.handler.obtainMessage( msgType );
            if ( delay > 0 ) {
                sInstance.handler.sendMessageDelayed( msg, delay );
            } else {
                sInstance.handler.sendMessage( msg );
            }
        }
    }

    // This method allows you to add anything you want to run in the command handler queue.
    public static void queueRunnable( Runnable runnable, long delay ) {
        // Runnables are not deduplicated; each call posts its own message carrying the runnable as
        // msg.obj.
        if ( sInstance != null && sInstance.handler != null ) {
            log( "queueRunnable(): " + runnable.hashCode() + " delay:" + delay );
            Message msg = sInstance.handler.obtainMessage( MessageHandler.MSG_EXECUTE_RUNNABLE, runnable );
            if ( delay > 0 ) {
                sInstance.handler.sendMessageDelayed( msg, delay );
            } else {
                sInstance.handler.sendMessage( msg );
            }
        }
    }

    // If a new app is installed, we may want to trigger a scan
    public static void queueScanForNewMalware( long delay ) {
        // Pending scans are not removed, so repeated calls can run the new-app scan several times.
        if ( sInstance != null && sInstance.handler != null ) {
            log( "queueScanForNewMalware(): delay:" + delay );
            Message msg = sInstance.handler.obtainMessage( MessageHandler.MSG_SCAN_NEW_APK );
            if ( delay > 0 ) {
                sInstance.handler.sendMessageDelayed( msg, delay );
            } else {
                sInstance.handler.sendMessage( msg );
            }
        }
    }

    // This performs a logout on the command handler.
    public void logout() {
        // Logs out and resets loginManager directly on the caller's thread, not through the
        // handler.
        log( "logout()" );

        loginManager.logout();
        loginManager.reset();
    }

    // Get the current DetectionState
    public DetectionState getDetectionState() {
        // Updates replace the field rather than modifying the returned object in this class, so a
        // caller keeps the snapshot it read.
        return detectionState;
    }

    // Cancel an initializing state so it doesn't keep trying to log in.
    public void cancelLoginAttempt()
    {
        // Acts only while AUTHENTICATING or NOT_RUNNING, so a cancel never tears down a RUNNING
        // session. The custom acceptor is emptied after the state change.
        log( "cancelLoginAttempt()" );
        log( "\tcloudState=" + detectionState.cloudState );

        if ( detectionState.cloudState == ZCloudState.AUTHENTICATING || detectionState.cloudState == ZCloudState.NOT_RUNNING ) {
            loginManager.logout();
            loginManager.reset();
            updateDetectionState( ZCloudState.NOT_RUNNING, null, ZErrorState.LOGIN_CANCELLED );
            setCommunicationChannel( "" );
        }
    }

    /**
     * Deferred through the handler so foreground changes run in order with the queued engine
     * starts and stops.
     */
    public void queueSetForeground( final boolean goForeground ) {
        log("queueSetForeground(" + goForeground + ")");
        queueRunnable( new ActionRunnable( new Action() {
            @Override
            public void execute() {
                processForeground( goForeground );
            }
        } ), 0 );
    }

    public void queueStartNativeDetection() {
        log("queueStartNativeDetection()");
        queueRunnable( new ActionRunnable( new Action() {
            @Override
            public void execute() {
                startNativeDetection();
            }
        } ), 0 );
    }

    /**
     * The stop is posted as a plain Runnable, outside the ActionRunnable wrapper used by the two
     * methods above.
     */
    public void queueStopNativeDetection() {
        log("queueStopNativeDetection()");
        queueRunnable( new Runnable() {
            @Override
            public void run() {
                stopNativeDetection();
            }
        }, 0);
    }

    /**
     * Does nothing while RUNNING, so an active session is not replaced here. Otherwise it
     * refreshes loginManager from ConfigController and starts one login in priority order: stored
     * auth token, config username and password, license JWT, then tenant id with device id. If
     * none is available, no login starts.
     */
    public void queueNormalLoginPath() {
        log("queueNormalLoginPath() cloudState=" + detectionState.cloudState);

        // If we aren't actively running, then perform these actions
        if ( detectionState.cloudState != ZCloudState.RUNNING ) {

            if ( !ConfigController.hasLicense() ) {
                processConfig();
            }

            // These setters run again on every call, so values changed by processConfig or managed
            // configuration reach loginManager before a login is chosen.
            loginManager.setAppId( ConfigController.appId );
            loginManager.setDefaultTenantId( ConfigController.getTenantId( getApplicationContext() ));
            loginManager.setAcceptors( getReleaseAcceptor(), getStagingAcceptor(), getDevelopmentAcceptor(), readCommDebugFile()   , ConfigController.acceptor );
            loginManager.setDeviceId( (new DeviceIdHandler()).getDeviceId( getApplicationContext() ));

            final String authToken = readAuthToken();

            // For example, with a stored token and isForce() false, the token login is used even
            // when the config also holds a login. With isForce() true, the token is skipped and
            // the config login is tried next.
            if ( !ConfigController.isForce() && (!TextUtils.isEmpty( authToken))) {
                log( "\tAttempt auth token login." );
                loginManager.loginWithAuthToken( authToken );
            }
            else if ( ConfigController.hasLogin() ) {
                log( "\tAttempt config login." );
                loginManager.loginWithConfigFile( ConfigController.username, ConfigController.password, ConfigController.activationId );
            }
            else if ( ConfigController.getLicenseJWT() != null ) {
                log( "\tAttempt JWT login." );
                loginManager.loginWithLicenseJWT( ConfigController.getLicenseJWT(), "" );
            }
            else if ( !TextUtils.isEmpty( ConfigController.getTenantId( getApplicationContext() )) ) {
                log( "\tUse tenant and device id login." );
                loginManager.loginWithTenantDeviceId( ConfigController.getTenantId( getApplicationContext() ));
            }
        }
    }

    /**
     * Returns an empty string when nothing is stored under COMMUNICATION_CHANNEL.
     */
    public String getCurrentCommunicationChannel() {
        return getPrefs().getString( "COMMUNICATION_CHANNEL", "" );
    }

    /**
     * apply() makes the new value visible to readAuthToken at once, while the disk write happens
     * in the background.
     */
    public void setAuthToken(String authToken )
    {
        getPrefs().edit().putString("AUTH_TOKEN", authToken ).apply();
    }

    /**
     * Leaves the preferences alone; only loginManager's custom acceptor changes, and an empty
     * string is what the clearing paths pass.
     */
    public void setCommunicationChannel( String commChannel )
    {
        log("setCommunicationChannel: " + commChannel );
        loginManager.setCustomAcceptor( commChannel );
    }

    /**
     * A null argument keeps the current value of that part of the state.
     */
    public void updateDetectionState( final ZCloudState cloudState, final ZEngineState engineState, final ZErrorState errorState ) {
        updateDetectionState( cloudState, engineState, errorState, null );
    }

    /**
     * Synchronized so callers on different threads read and replace detectionState one at a time.
     */
    public synchronized void updateDetectionState( final ZCloudState cloudState, final ZEngineState engineState, final ZErrorState errorState, String message ) {

        log( "updateDetectionState: " + cloudState + "," + engineState + "," + errorState );

        // For example, a current state of RUNNING, NOT_DETECTING, NO_ERROR and a call of (null,
        // DETECTING, null) give RUNNING, DETECTING, NO_ERROR, and the start edge below fires once.
        ZCloudState cloudStateLocal = ( cloudState != null ) ? cloudState : detectionState.cloudState;
        ZEngineState enginState = ( engineState != null ) ? engineState : detectionState.engineState;
        ZErrorState errorStat = ( errorState != null ) ? errorState : detectionState.errorState;

        // The STAT_DETECTION_START/STOP stats and processDetectionStart fire only on a real
        // NOT_DETECTING to DETECTING edge; setting DETECTING twice in a row records nothing new
        // and schedules no second scan check.
        if ( detectionState.engineState == ZEngineState.NOT_DETECTING && enginState == ZEngineState.DETECTING ) {
            ZipsStatistics.setStat( "STAT_DETECTION_START", System.currentTimeMillis());
            ZipsStatistics.logEvent( "Engine DETECTING" );
            processDetectionStart();
        } else if ( detectionState.engineState == ZEngineState.DETECTING && enginState == ZEngineState.NOT_DETECTING ) {
            ZipsStatistics.setStat( "STAT_DETECTION_STOP", System.currentTimeMillis());
            ZipsStatistics.logEvent( "Engine STOPPED" );
        }

        // Replace the change detection state...
        DetectionState newState = new DetectionState( cloudStateLocal, enginState, errorStat, message );

        log( "updateDetectionState: " + newState );

        // Only notify of a change in the state.
        if ( !detectionState.equals( newState )) {
            // Listeners are told only about real differences, but the field is replaced either
            // way, which also keeps the latest message.
            ZDetectionInternal.updateDetectionState( detectionState, newState );
        }

        detectionState = newState;
    }

    /**
     * Called from updateDetectionState on the DETECTING edge. With no completed scan, it replaces
     * any pending MSG_CHECK_SCAN_STATUS with one 300,000 ms (5 minutes) out. Otherwise it queues a
     * new-app scan 10,000 ms later, collapsing any earlier pending one.
     */
    private void processDetectionStart() {
        log( "processDetectionStart()" );

        // Scan for Malware...
        long statMalwareDate = ZipsStatistics.getLStat( "STAT_MALWARE_DATE" );
        if ( statMalwareDate <= 0L ) {
            // Verify that the scan has not run yet. (Or is not currently running.)
            handler.removeMessages( MessageHandler.MSG_CHECK_SCAN_STATUS );
            handler.postMessage( MessageHandler.MSG_CHECK_SCAN_STATUS, TimeUnit.MINUTES.toMillis( 5 ));
        } else {
            log( "\tMalware scan has already run -- check for new applications to scan." );
            queueMsg(MessageHandler.MSG_SCAN_NEW_APK, TimeUnit.SECONDS.toMillis( 10 )); // 10 seconds after starting detection.
        }
    }

    /**
     * The three acceptors come from string resources and are passed to loginManager.setAcceptors
     * with the debug-file value and ConfigController.acceptor.
     */
    private String getReleaseAcceptor() {
        return getString( R.string.release_acceptor );
    }

    private String getStagingAcceptor() {
        return getString( R.string.staging_acceptor );
    }

    private String getDevelopmentAcceptor() {
        return getString( R.string.development_acceptor );
    }

    /**
     * All session values live in the private "zcloud" file, the same file the static getAuthToken
     * reads.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences( "zcloud", Context.MODE_PRIVATE );
    }

    /**
     * Lets callers read the token without the service instance. It returns null when no token was
     * ever stored, and an empty string after a restrictions change has cleared it.
     */
    public static String getAuthToken( Context context  )
    {
        return context.getSharedPreferences( "zcloud", Context.MODE_PRIVATE ).getString( "AUTH_TOKEN", null );
    }

    private String readAuthToken()
    {
        String authToken = getPrefs().getString( "AUTH_TOKEN", null);
        log( "getAuthToken(): " + ( TextUtils.isEmpty( authToken ) ? "<none>" : "<present>" ));
        return authToken;
    }

    /**
     * On non-release builds, returns the first line of a fixed debug file as an extra acceptor.
     * Release builds, a missing file or a read error give an empty string, and an empty file gives
     * null, because readLine returns null at end of stream.
     */
    private String readCommDebugFile() {
        if ( !Version.IS_RELEASE_VER ) {
            File file = new File( "/data/local/tmp/comm.dat" );
            if ( file.exists() ) {
                BufferedReader reader = null;
                try {
                    reader = new BufferedReader( new InputStreamReader( new FileInputStream( file )));
                    return reader.readLine();
                } catch ( Exception ex ) {
                    ex.printStackTrace();
                } finally {
                    try {
                        assert reader != null;
                        reader.close();
                    } catch ( Exception ex ) {
                        ZLog.errorException( "Error reading from comm.dat", ex );
                    }
                }
            }
        }
        return "";
    }

    /**
     * Every message is prefixed with the class name and logged at info level through ZLog.
     */
    private static void log( String log ) {
        ZLog.i( "ZcloudRunnerService: " + log );
    }

    /**
     * Android Service Overrides
     */
    @Override
    public IBinder onBind(Intent intent) {
        // From API 26 (O), a bind also enters foreground mode when configured, just as
        // onStartCommand does.
        ZLog.d("Service bound", "boundTo", this );

        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            if (ZDetectionInternal.getConfiguration().shouldRunForeground()) {
                processForeground( true );
            }
        }

        // Other applications bind with the remote API's action and get its binder.
        if ( ZDetectionRemote.class.getName().equals( intent.getAction() )) {
            return remoteBinder;
        }
        // A null or any other action gets the in-process binder.
        return binder;
    }

    /**
     * Order matters here. sInstance is set first, and the configuration is loaded before the
     * LoginHandler because its app id, tenant and acceptors come from ConfigController. The
     * handler thread is running before the receivers and the settings observer are registered.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        log("onCreate()" );
        ZipsStatistics.logEvent( "Detection Service created" );

        // Save instance
        sInstance = this;

        // Initializes ZDetectionInternal before anything below reads its configuration.
        ZDetectionInternal.init( getApplicationContext() );

        // Reset this on start-up, if we're not logged in yet, then malware scan has not run yet.
        ZipsStatistics.setStat( "STAT_MALWARE_START", 0L );

        // Load the configuration
        if ( !ConfigController.hasLicense() ) {
            processConfig();
        }

        // Create the ZCloud manager on first creation and initialize...
        loginManager = new LoginHandler( (new DeviceIdHandler()).getDeviceId( getApplicationContext() ), loginCallback, getApplicationContext());
        // queueNormalLoginPath repeats these setters, so later configuration changes are picked up
        // there.
        loginManager.setAppId( ConfigController.appId );
        loginManager.setDefaultTenantId( ConfigController.getTenantId( getApplicationContext() ));
        loginManager.setAcceptors( getReleaseAcceptor(), getStagingAcceptor(), getDevelopmentAcceptor(), readCommDebugFile()   , ConfigController.acceptor );

        // Start the command handler.
        handlerThread = new HandlerThread( "ZcloudRunnerService: HandlerThread" );
        // The thread must be started before getLooper() is called, or there is no looper to hand
        // to MessageHandler.
        handlerThread.start();

        // Creates an instance of the CommandHandler to queue commands
        handler = new MessageHandler( handlerThread.getLooper() );

        // Register listener for locale changes -- update notifications
        registerReceiver( localeReceiver, new IntentFilter( Intent.ACTION_LOCALE_CHANGED ));

        // Register for connectivity, proxy, Wi-Fi and unlock events.
        final IntentFilter intentFilterWifi = new IntentFilter();
        // One receiver handles connectivity, proxy, Wi-Fi state and user-unlock broadcasts.
        intentFilterWifi.addAction( ConnectivityManager.CONNECTIVITY_ACTION );
        intentFilterWifi.addAction( Proxy.PROXY_CHANGE_ACTION );
        intentFilterWifi.addAction( WifiManager.WIFI_STATE_CHANGED_ACTION );
        intentFilterWifi.addAction( Intent.ACTION_USER_PRESENT );
        registerReceiver( connectivityReceiver, intentFilterWifi );

        // Look at the enterprise settings -- manage app configuration...
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
            // Managed-configuration changes are received only from API 21, the level from which
            // RestrictionsManager exists.
            final IntentFilter entAppConfigFilter = new IntentFilter( Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED );
            registerReceiver( restrictionsReceiver, entAppConfigFilter );
        }

        // Register self to receive notifications that an application has been added or removed
        final IntentFilter intentFilter = new IntentFilter();
        // Package broadcasts carry a package: URI, so the filter needs this scheme to match. API
        // 26 and up listen for full removal, and earlier versions for ACTION_PACKAGE_REMOVED.
        intentFilter.addDataScheme( "package" );
        intentFilter.addAction( Intent.ACTION_PACKAGE_ADDED );
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            intentFilter.addAction( Intent.ACTION_PACKAGE_FULLY_REMOVED );
        }
        else {
            intentFilter.addAction( Intent.ACTION_PACKAGE_REMOVED );
        }
        registerReceiver( packageReceiver, intentFilter );

        // Set Content Listener to trigger scan when this setting changes...
        try {
            // Make sure we are notified when "Install from Unknown Sources" changes.
            getContentResolver().registerContentObserver( Settings.Secure.getUriFor( android.provider.Settings.Secure.INSTALL_NON_MARKET_APPS ), false, settingsObserver );

            // Before API 17, the ADB and developer-mode keys are registered from Settings.Secure.
            // From 17 on, they are registered from Settings.Global along with the verifier consent
            // key. notifyForDescendants is false, so only these exact URIs notify.
            if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 ) {
                getContentResolver().registerContentObserver( Settings.Secure.getUriFor( Settings.Secure.DEVELOPMENT_SETTINGS_ENABLED ), false, settingsObserver );
                getContentResolver().registerContentObserver( Settings.Secure.getUriFor( android.provider.Settings.Secure.ADB_ENABLED ), false, settingsObserver );
            } else {
                getContentResolver().registerContentObserver( Settings.Global.getUriFor( "package_verifier_user_consent" ), false, settingsObserver );
                getContentResolver().registerContentObserver( Settings.Global.getUriFor( Settings.Global.DEVELOPMENT_SETTINGS_ENABLED ), false, settingsObserver );
                getContentResolver().registerContentObserver( android.provider.Settings.Global.getUriFor( android.provider.Settings.Global.ADB_ENABLED ), false, settingsObserver );
            }
        }
        catch ( Exception ex ) {
            log( "  init: " + ex );
        }
    }

    /**
     * Tears down in reverse order of onCreate: receivers and the observer, then the decoy network,
     * then the login handler and the native engine.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        log( "ZCLOUD RUNNER SERVICE onDestroy" );
        try {
            // Unregister all receivers
            unregisterReceiver( localeReceiver );
            unregisterReceiver( connectivityReceiver );
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
                unregisterReceiver( restrictionsReceiver );
            }
            unregisterReceiver( packageReceiver );
            getContentResolver().unregisterContentObserver( settingsObserver );
        } catch ( Exception ex ) {
            log( ex.toString() );
        }

        // Kept in a separate try block, so an error while unregistering above does not skip
        // removing the decoy network.
        try {
            KarmaDetector karmaDetector = new KarmaDetector( getApplicationContext() );
            karmaDetector.removeDecoyNetwork();
        }
        catch ( Exception ex ) {
            log( ex.toString() );
        }

        // The login handler is terminated before the stop is queued and disposed after the thread
        // is told to quit; quitSafely() still runs the messages already due, so the queued native
        // stop runs before the thread ends.
        loginManager.terminate();

        // Stoping everything.
        queueStopNativeDetection();

        handlerThread.quitSafely();

        loginManager.dispose();
    }

    /**
     * Each start re-asserts the foreground notification on API 26 and up. While NOT_RUNNING, it
     * also starts a login: the full queueNormalLoginPath when auto-login is configured, otherwise
     * a login with the stored auth token if it is non-empty. In AUTHENTICATING or RUNNING, it just
     * returns.
     */
    @Override
    public int onStartCommand( Intent intent, int flags, int startId) {
        log("onStartCommand() detectionState=" + detectionState );

        // Add the running notification every time to prevent it from going away.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            if (ZDetectionInternal.getConfiguration().shouldRunForeground()) {
                processForeground( true );
            }
        }

        if ( detectionState != null && detectionState.cloudState == ZCloudState.NOT_RUNNING ) {
            // If auto-login is enabled and we've not logged in yet, then use the default login path.
            if ( ZDetectionInternal.getConfiguration().shouldAttemptAutoLogin()) {
                log( "\tAutoLogin is enabled and this device as not logged in yet. Queue the auto-login path." );

                queueNormalLoginPath();
            } else {
                String authToken = readAuthToken();
                if ((authToken != null) && (authToken.length() > 0)) {
                    log("\tWe have a token from previous login, using it to attempt a login." );
                    loginManager.loginWithAuthToken( authToken );
                }
            }
        }

        // START_STICKY asks the system to recreate the service after it is killed, but only when
        // foreground mode is configured; otherwise START_NOT_STICKY.
        return ( ZDetectionInternal.getConfiguration().shouldRunForeground()) ? START_STICKY : START_NOT_STICKY;
    }

    /**
     * Skipped while RUNNING, as are the other login entry points below, so none of them interrupts
     * an active session.
     */
    public void queuePingLoginPath(
            final String activationToken,
            final String username,
            final String password,
            final String deviceId,
            final String clientId,
            final String tenantId )
    {
        log("queuePingLoginPath()");

        // If we aren't actively running, then perform these actions
        if ( detectionState.cloudState != ZCloudState.RUNNING ) {
            // Ping is an IAM provider, so this is the IAM token login: the token as the access
            // token, the client as the provider, the user as its email, no identity token, and the
            // configured acceptor, as the licence token login uses. The password and device id
            // have no place in it.
            loginManager.iamTokenLogin( ConfigController.acceptor, activationToken, clientId, null, username, tenantId );
        }
    }

    public void queueGoodLoginPath( String activtionToken ) {
        log("queueGoodLoginPath()");

        if ( detectionState.cloudState != ZCloudState.RUNNING  )
        {
            loginManager.loginForGood( activtionToken );
        }
    }

    /**
     * The channel passed here goes to manualLogin as given.
     */
    public void queueManualLoginPath( String username, String password, String channel ) {
        log("queueManualLoginPath()");

        if ( detectionState.cloudState != ZCloudState.RUNNING  )
        {
            loginManager.manualLogin( username , password, channel );
        }
    }

    /**
     * The device id is stored through DeviceIdHandler and set on loginManager before the login.
     * clearQueue runs first and drops whatever loginManager had pending.
     */
    public void queueInTuneLoginPath( String tenantId, String deviceId, String token ) {
        log( "queueInTuneLoginPath()" );

        if ( detectionState.cloudState != ZCloudState.RUNNING  )
        {
            DeviceIdHandler.setUniqueDeviceId( this, deviceId );
            loginManager.clearQueue();
            loginManager.setDeviceId( deviceId );
            loginManager.loginForInTune( tenantId, deviceId, token );
        }
    }

    /**
     * Resets loginManager and clears its queue before the activation login, so nothing queued
     * earlier runs after it.
     */
    public void queueActivationToken( String activationToken, String channel ) {
        log( "queueActivationToken()" );

        if ( detectionState.cloudState != ZCloudState.RUNNING  )
        {
            loginManager.reset();
            loginManager.clearQueue();
            loginManager.loginWithActivationToken( channel, activationToken );
        }
    }

    /**
     * Unlike queueActivationToken, this runs no reset or queue clearing first.
     */
    public void queueLicenseJWTLogin( String licenseJWT, String channel ) {
        log( "queueLicenseJWTLogin()" );

        if ( detectionState.cloudState != ZCloudState.RUNNING  )
        {
            loginManager.loginWithLicenseJWT( licenseJWT, channel );
        }
    }

}
