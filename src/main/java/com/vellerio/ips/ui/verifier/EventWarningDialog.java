/*
 * Full-screen warning activity for a detected threat, where the intent action picks the texts, the
 * button set and what each button does. onCreate reads the action and extras, builds a Threat
 * history record and saves it off the main thread, raises the status alarm and marks the video as
 * ON, and onResume then plays that video. Each button runs the action's response, sets
 * mUserChoiceWasReported, clears the alarm and finishes. If the activity finishes with no button
 * pressed, onDestroy applies a default response instead. The static show methods build the
 * launching intent.
 */
package com.vellerio.ips.ui.verifier;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;
import android.widget.VideoView;

import com.vellerio.ips.R;
import com.vellerio.ips.VellerioIPSApplication;
import com.vellerio.ips.actions.RemoveDownloadedAction;
import com.vellerio.ips.actions.UninstallAction;
import com.vellerio.ips.actions.WifiAction;
import com.vellerio.ips.db.AppDatabase;
import com.vellerio.ips.db.entity.Threat;
import com.vellerio.ips.sensor.IDSSensor;
import com.vellerio.ips.services.VellerioIPSStickyService;
import com.vellerio.ips.ui.verifier.layout.ButtonBar;
import com.prinevia.zdetection.api.v1.enums.ThreatCategory;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

/**
 * Registered as the ButtonBar's click listener in onCreate, so the bar's two buttons call
 * onPositiveButtonClick and onNegativeButtonClick.
 */
public class EventWarningDialog extends FragmentActivity implements ButtonBar.ClickListener {

    /**
     * Action strings that createIntent puts on the intent. onCreate, onDestroy and the click
     * handlers compare mAction against them. Only the install, download and Wi-Fi actions trigger
     * work on a click; the others just clear the alarm and close.
     */
    public static final String ACTION_HOST_INSTALL_EVENTS = "action.vellerio.ips.VERIFY_PACKAGE";
    public static final String ACTION_HOST_DOWNLOAD_EVENTS = "action.vellerio.ips.VERIFY_DOWNOADED";
    public static final String ACTION_ROGUE_AP_EVENTS = "action.vellerio.ips.EVENT_ROGUE_AP_DETECTED";
    public static final String ACTION_WIFI_EVENTS = "action.vellerio.ips.EVENT_WIFI_DETECTED";
    public static final String ACTION_HOST_EOP = "action.vellerio.ips.EOP";
    private static final String KEY_SIPS_ALARM = "extra_alarm_on";
    public static final String ACTION_ALERT_ONLY = "action.vellerio.ips.ALERT_ONLY";
    public static final String ACTION_ALERT_ONLY_SYSTEM = "action.vellerio.ips.ALERT_ONLY_SYSTEM";
    public static final String MALWARE_SRC_DOWNLOAD = "DOWNLOADED";
    public static final String TAG = "VellerioIPSApplication";
    /**
     * Extra keys written by the three-argument createIntent and read back in onCreate.
     */
    public static String KEY_PACKAGE_NAME = "package_name";
    private static String KEY_SSID = "ssid";
    private static String KEY_THREAT_ID = "threat_id";
    private static String KEY_BSSID = "bssid";
    private static String KEY_VERIFICATION_ID = "verification_id";
    public static String KEY_MALWARE_PATH = "malware_path";
    public static String KEY_MALWARE_NAME = "malware_name";
    /**
     * Default for the verification id when the intent carries no such extra.
     */
    public static int NO_ID = -1;
    /**
     * Set by both click handlers before finish(), so onDestroy can tell a closing caused by a
     * button from one where the user never chose.
     */
    private boolean mUserChoiceWasReported = false;
    private ButtonBar mButtonBar;
    private VideoView mVideoAnimationView;
    private String mBssid;
    private String mNetworkName;
    private String mThreatId;
    private int mVerificationId;
    private Threat mThreatRecord;
    private String mPackageName;
    private String mAction;
    private String mMalwarePath;
    private String mMalwareName;
    /**
     * Set to ON at the end of onCreate, which always runs before onResume reads it in
     * playVideoByCurrentState.
     */
    private VideoState mVideoCurrentState;

    @Override
    protected void onResume() {
        super.onResume();
        // Setting the URI again opens the video anew, so the animation restarts on every resume.
        playVideoByCurrentState();
    }

    private void playVideoByCurrentState() {
        try {
            // The URI string comes from the enum constant and uses the android.resource scheme
            // with the raw resource id.
            Uri uri = Uri.parse(mVideoCurrentState.getVideoResId());
            mVideoAnimationView.setVideoURI(uri);
            mVideoAnimationView.start();
            mVideoAnimationView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer player) {
                    // ON is the enum's only constant, so playback always loops for as long as the
                    // warning is shown.
                    if (mVideoCurrentState == VideoState.ON) {
                        player.setLooping(true);
                    } else {
                        player.setLooping(false);
                    }
                }
            });
        } catch (Exception exp) {
            // A failure here is only logged. The warning text and buttons still work without the
            // video.
            Log.e(TAG, exp.getMessage());
        }
    }

    @SuppressLint("CheckResult")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.event_threat_warning);
        // find and prepare the video view
        mVideoAnimationView = (VideoView) findViewById(R.id.notification_video);
        mButtonBar = (ButtonBar) findViewById(R.id.button_bar);
        mButtonBar.setClickListener(this);
        // Both buttons start enabled. Each click handler disables the other one before finishing,
        // so a second tap cannot run both responses.
        mButtonBar.setNegativeButtonEnabled(true);
        mButtonBar.setPositiveButtonEnabled(true);

        // Captured for the background callable below, which needs a Context to open the database.
        final EventWarningDialog activity = this;
        final TextView bannerView = (TextView) findViewById(R.id.banner);
        final TextView messageView = (TextView) findViewById(R.id.message);
        // Each branch below builds the history record, sets the banner and message, and sets the
        // button titles and visibility.
        mAction = getIntent().getAction();
        mPackageName = getIntent().getStringExtra(KEY_PACKAGE_NAME);
        mNetworkName = getIntent().getStringExtra(KEY_SSID);
        mBssid = getIntent().getStringExtra(KEY_BSSID);
        mThreatId = getIntent().getStringExtra(KEY_THREAT_ID);
        mVerificationId = getIntent().getIntExtra(KEY_VERIFICATION_ID, NO_ID);
        // Wi-Fi event: both buttons are shown. The negative one whitelists the network in
        // onNegativeButtonClick.
        if (ACTION_WIFI_EVENTS.equals(mAction)) {
            mThreatRecord = new Threat(getString(R.string.policies_network_mitm_full_screen_notification_title), getString(R.string.policies_network_mitm_threat_history_body, mNetworkName), System.currentTimeMillis());
            bannerView.setText(R.string.policies_network_mitm_full_screen_notification_title);
            messageView.setText(getString(R.string.policies_network_mitm_full_screen_notification_body, mNetworkName));
            mButtonBar.setNegativeButtonTitle(R.string.policies_network_mitm_full_screen_notification_red_button);
            mButtonBar.setPositiveButtonTitle(R.string.policies_network_mitm_full_screen_notification_green_button);
        } else if (ACTION_ROGUE_AP_EVENTS.equals(mAction)) {
            mThreatRecord = new Threat(getString(R.string.policies_network_mitm_full_screen_notification_title), getString(R.string.policies_network_mitm_threat_history_body, mNetworkName), System.currentTimeMillis());
            bannerView.setText(R.string.policies_network_mitm_full_screen_notification_title);
            messageView.setText(getString(R.string.policies_network_mitm_rogue_access_point_full_screen_notification_body, mNetworkName));
            mButtonBar.setNegativeButtonVisible(false);
            mButtonBar.setPositiveButtonTitle(R.string.policies_network_mitm_full_screen_notification_green_button);
        } else if (ACTION_HOST_INSTALL_EVENTS.equals(mAction)) {
            // Uses the installed app's label as the display name. When the package is not
            // installed, NameNotFoundException is swallowed and the raw package name is used, e.g.
            // "com.example.x" stays "com.example.x".
            PackageManager pm = getPackageManager();
            ApplicationInfo app = null;
            try {
                app = pm.getApplicationInfo(mPackageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
            }
            String appName = mPackageName;
            if (app != null) {
                appName = (String) pm.getApplicationLabel(app);
            }
            mThreatRecord = new Threat(getString(R.string.policies_host_malicious_app_full_screen_notification_title), getString(R.string.policies_host_malicious_app_detected_threat_history_body, appName), System.currentTimeMillis());
            final String s = getString(R.string.policies_host_malicious_app_installed_full_screen_notification_body, appName);
            bannerView.setText(R.string.policies_host_malicious_app_full_screen_notification_title);
            messageView.setText(s);
            mButtonBar.setPositiveButtonTitle(R.string.policies_network_mitm_full_screen_notification_green_button);
        } else if (ACTION_HOST_DOWNLOAD_EVENTS.equals(mAction)) {
            PackageManager pm = getPackageManager();
            // Downloaded file: the label is read from the archive at mMalwarePath. The package
            // name is the fallback when the archive can't be parsed or has an empty label.
            mMalwareName = getIntent().getStringExtra(KEY_MALWARE_NAME);
            mMalwarePath = getIntent().getStringExtra(KEY_MALWARE_PATH);
            PackageInfo info = pm.getPackageArchiveInfo(mMalwarePath, 0);
            String appName = mPackageName;
            if (info != null) {
                final String tmpName = (String) info.applicationInfo.loadLabel(pm);
                if (!TextUtils.isEmpty(tmpName)) {
                    appName = tmpName;
                }
            }

            // An empty package name overrides everything above. For example, with an empty package
            // name and an archive label of "Foo", the shown name becomes mMalwareName, not "Foo".
            if (TextUtils.isEmpty(mPackageName)) {
                appName = mMalwareName;
            }
            mThreatRecord = new Threat(getString(R.string.policies_host_malicious_app_full_screen_notification_title), getString(R.string.policies_host_malicious_app_detected_threat_history_body, appName), System.currentTimeMillis());
            final String s = getString(R.string.policies_host_malicious_app_downloaded_full_screen_notification_body, appName);
            bannerView.setText(R.string.policies_host_malicious_app_full_screen_notification_title);
            messageView.setText(s);
            // Only the positive button is shown. It deletes the file at mMalwarePath through
            // RemoveDownloadedAction.
            mButtonBar.setNegativeButtonVisible(false);
            mButtonBar.setPositiveButtonTitle(R.string.policies_host_green_button);
        } else if (ACTION_HOST_EOP.equals(mAction)) {
            // Same name lookup as the install branch, but with its own texts. Both buttons stay
            // visible, yet the click handlers take no action-specific step for this action.
            PackageManager pm = getPackageManager();
            ApplicationInfo app = null;


            try {
                app = pm.getApplicationInfo(mPackageName, 0);

            } catch (PackageManager.NameNotFoundException e) {

            }

            String appName = mPackageName;
            if (app != null) {
                appName = (String) pm.getApplicationLabel(app);

            }
            mThreatRecord = new Threat(getString(R.string.policies_host_malicious_app_full_screen_notification_title), getString(R.string.policies_host_malicious_app_detected_threat_history_body, appName), System.currentTimeMillis());
            final String s = getString(R.string.policies_host_eop_full_screen_notification_body, appName);
            bannerView.setText(R.string.policies_host_eop_full_screen_notification_title);
            messageView.setText(s);
            mButtonBar.setNegativeButtonTitle(R.string.policies_host_red_button);
            mButtonBar.setPositiveButtonTitle(R.string.policies_host_green_button);
        } else if (ACTION_ALERT_ONLY.equals(mAction)) {
            // This branch and the next use fixed strings only, so they fit the no-extras
            // show(Context, String).
            mThreatRecord = new Threat(getString(R.string.policies_network_silent_sms_full_screen_notification_title), getString(R.string.policies_network_silent_sms_full_screen_notification_body), System.currentTimeMillis());
            bannerView.setText(R.string.policies_network_silent_sms_full_screen_notification_title);
            messageView.setText(getString(R.string.policies_network_silent_sms_full_screen_notification_body));
            mButtonBar.setNegativeButtonVisible(false);
            mButtonBar.setPositiveButtonTitle(R.string.policies_network_silent_sms_green_button);
        } else if (ACTION_ALERT_ONLY_SYSTEM.equals(mAction)) {
            mThreatRecord = new Threat(getString(R.string.policies_host_host_full_screen_notification_title), getString(R.string.policy_system_tampering_or_selinux_disable), System.currentTimeMillis());
            bannerView.setText(R.string.policies_host_host_full_screen_notification_title);
            messageView.setText(getString(R.string.policy_system_tampering_or_selinux_disable));
            mButtonBar.setNegativeButtonVisible(false);
            mButtonBar.setPositiveButtonTitle(R.string.policy_close_btn);
        }
        // The threat history entry is written on the io scheduler so the database insert does not
        // block the main thread, once per warning (not again when the activity is recreated).
        // Failures are only logged. The returned value is ignored, hence the CheckResult
        // suppression on onCreate.
        if (savedInstanceState == null) Single.fromCallable(() -> {
            AppDatabase.getInstance(activity).threatDao().insert(mThreatRecord);
            return mThreatRecord;
        })
                .subscribeOn(Schedulers.io())
                .subscribe(
                        threat -> {
                            //success
                        },
                        error -> Log.e(TAG, error.getMessage()));
        // Turns the status alarm on; it is turned off again by either button or by onDestroy on a
        // choice-less finish. The video state is set here so that the onResume that follows has a
        // state to play.
        setStatusAlarm(true);
        setState(VideoState.ON);
    }

    /**
     * Default response when the activity is finishing with no button pressed. Because of
     * FLAG_ACTIVITY_NO_HISTORY, that includes the user leaving the screen. Wi-Fi repeats the
     * negative button's WifiAction call without whitelisting, and install rescans the package.
     * When the activity is destroyed but not finishing, as on a configuration change, nothing runs
     * here and the alarm stays on.
     */
    @Override
    protected void onDestroy() {
        if (!mUserChoiceWasReported) {
            if (isFinishing()) {
                if (ACTION_WIFI_EVENTS.equals(mAction)) {
                    new WifiAction().execute(VellerioIPSApplication.getInstance(), true, mBssid);
                } else if (ACTION_HOST_INSTALL_EVENTS.equals(mAction)) {
                    VellerioIPSApplication.getInstance()
                            .getSensorManager()
                            .scanApps(IDSSensor.SENSOR_ZIPS, null, mPackageName, null, true);
                }
                setStatusAlarm(false);
            }
        }
        super.onDestroy();
    }

    /**
     * Back presses are swallowed, so the user must leave the warning through a button or by
     * leaving the screen.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    public void onNegativeButtonClick() {
        // Disabled first so the positive response cannot also run while this one finishes.
        mButtonBar.setPositiveButtonEnabled(false);
        if (ACTION_WIFI_EVENTS.equals(mAction)) {
            // Whitelists the network by BSSID and SSID, calls WifiAction with true and the BSSID,
            // then broadcasts so other components can react to the whitelist change.
            VellerioIPSApplication.getInstance()
                    .getSensorManager()
                    .addWifiToWhitelist(IDSSensor.SENSOR_ZIPS, mBssid, mNetworkName);
            new WifiAction().execute(VellerioIPSApplication.getInstance(), true, mBssid);
            sendBroadcast(new Intent("com.vellerio.ips.WIFI_ADDED_2_WL"));
        } else if (ACTION_HOST_INSTALL_EVENTS.equals(mAction)) {
            // Whitelists the package, then broadcasts the app-whitelist intent.
            VellerioIPSApplication.getInstance()
                    .getSensorManager()
                    .addAppToWhitelist(IDSSensor.SENSOR_ZIPS, mPackageName);
            sendBroadcast(new Intent("com.vellerio.ips.APP_ADDED_2_WL"));
        }
        // Must be set before finish(), or onDestroy would also apply its default response.
        mUserChoiceWasReported = true;

        setStatusAlarm(false);

        finish();
    }

    /**
     * Forwards the alarm flag to the sticky service's notification: true when the warning appears,
     * false once it is answered or closed.
     */
    private void setStatusAlarm(boolean statusAlarm) {
        VellerioIPSStickyService.setNotification(this, true, statusAlarm);
    }

    @Override
    public void onPositiveButtonClick() {
        // Mirror of the negative handler: the other button is disabled before the response runs.
        mButtonBar.setNegativeButtonEnabled(false);

        if (ACTION_HOST_INSTALL_EVENTS.equals(mAction)) {
            // Install: uninstalls the package. Download: removes the file at mMalwarePath. Wi-Fi:
            // calls WifiAction with false and no BSSID, unlike the true-plus-BSSID call on the
            // negative and default paths.
            new UninstallAction().execute(this, mPackageName);
        } else if (ACTION_HOST_DOWNLOAD_EVENTS.equals(mAction)) {
            new RemoveDownloadedAction().execute(this, mMalwarePath);
        } else if (ACTION_WIFI_EVENTS.equals(mAction)) {
            new WifiAction().execute(this, false);
        }

        mUserChoiceWasReported = true;
        setStatusAlarm(false);

        finish();
    }

    /**
     * Starts the warning for a detected threat, carrying its details as extras.
     */
    public static void show(Context context, String action, com.prinevia.zdetection.db.model.Threat threat) {
        context.startActivity(createIntent(context, action, threat));
    }

    /**
     * Starts a warning that needs no threat details, as used by the alert-only actions.
     */
    public static void show(Context context, String action) {
        context.startActivity(createIntent(context, action));
    }

    private static Intent createIntent(Context context, String action, com.prinevia.zdetection.db.model.Threat threat) {
        final Intent intent = new Intent(context, EventWarningDialog.class);
        intent.setAction(action);
        // NO_HISTORY drops the activity once the user leaves it, which drives onDestroy's
        // choice-less path. NEW_TASK lets a Context that is not an activity start it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
        // The threat id, BSSID and SSID are always copied. The package, path and name are copied
        // only when the category is not NETWORK, so network warnings read them as null.
        intent.putExtra(KEY_THREAT_ID, threat.getThreatUUID());
        intent.putExtra(KEY_BSSID, threat.getBSSID());
        intent.putExtra(KEY_SSID, threat.getSSID());
        if (threat.getThreatCategory() != ThreatCategory.NETWORK) {
            intent.putExtra(KEY_PACKAGE_NAME, threat.getPackageName());
            intent.putExtra(KEY_MALWARE_PATH, threat.getMalwarePath());
            intent.putExtra(KEY_MALWARE_NAME, threat.getMalwareName());
        }
        return intent;
    }

    private static Intent createIntent(Context context, String action) {
        Intent intent = new Intent(context, EventWarningDialog.class);
        intent.setAction(action);
        // Same flags as above, but no extras are added.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    private void setState(VideoState mVideoCurrentState) {
        // The parameter shadows the field, hence the explicit this.
        this.mVideoCurrentState = mVideoCurrentState;
    }

    /**
     * Each constant maps a playback state to the video URI that playVideoByCurrentState loads.
     */
    private enum VideoState {
        /**
         * The URI is built from the app package and the integer id of the raw video resource.
         */
        ON("android.resource://com.vellerio.ips/" + R.raw.event_threat_warning_video);

        private String mVideoResId;

        VideoState(String resId) {
            mVideoResId = resId;
        }

        public String getVideoResId() {
            return mVideoResId;
        }
    }
}
