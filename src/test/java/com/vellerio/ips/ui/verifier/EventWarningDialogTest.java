package com.vellerio.ips.ui.verifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.TestHelper.waitFor;
import static support.TestHelper.install;
import static support.TestHelper.waitUntil;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.prinevia.zdetection.api.v1.ZDetection;
import com.prinevia.zdetection.common.ThreatInternalIds;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zips.internal.ZipsInternal.zEventReportAttack;
import com.prinevia.zips.zcloud.ZipsZcloud.threat_type;
import com.vellerio.ips.R;
import com.vellerio.ips.VellerioIPSApplication;
import com.vellerio.ips.db.AppDatabase;
import com.vellerio.ips.db.entity.WifiWhitelist;
import com.vellerio.ips.ui.verifier.layout.ButtonBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;

import stubs.libzcloud.ShadowZcloud;
import stubs.libzcloud.ShadowZips;

/**
 * The threat warning screen as PrineviaSensor and EventJob open it, one case per action and button.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = VellerioIPSApplication.class)
public class EventWarningDialogTest {
    private static final String SSID = "CafeWifi";
    private static final String BSSID = "00:11:22:33:44:55";
    private static final String PACKAGE = "com.evil.flashlight";

    private Application app;
    private WifiManager wifi;
    /**
     * Screens opened in this test; each stores one threat, and tearDown waits for that many rows.
     */
    private int opened;

    @Before
    public void setUp() {
        // Clears what the engine shadows recorded, so settings and sent events from the last test
        // don't show here.
        ShadowZcloud.reset();
        ShadowZips.reset();
        app = RuntimeEnvironment.getApplication();
        ZDetection.setAppContext(app);
        ZDetectionInternal.initThreatResponseManager(app);
        // Each test starts with empty tables, which single() relies on to find exactly one row.
        AppDatabase.setDbInMemory(app, true);
        wifi = app.getSystemService(WifiManager.class);
        // Android keeps a configured SSID in double quotes. After trusting, the last configured
        // network must carry BSSID.
        WifiConfiguration saved = new WifiConfiguration();
        saved.SSID = "\"" + SSID + "\"";
        wifi.addNetwork(saved);
    }

    @After
    public void tearDown() {
        // Each warning stores its threat on the io scheduler: closing the database while that
        // insert opens it deadlocks Room.
        waitUntil(() -> AppDatabase.getInstance(app).threatDao().loadAll().blockingGet().size() == opened);
        // Puts back the file database for the tests that follow.
        AppDatabase.setDbInMemory(app, false);
    }

    @Test
    public void networkAttackShowsTheNetworkStoresTheThreatAndTrustingItWhitelistsItAndTurnsWifiBackOn() {
        wifi.setWifiEnabled(false); // the policy's action turned it off before the screen opened
        ActivityController<EventWarningDialog> screen = open(EventWarningDialog.ACTION_WIFI_EVENTS, networkThreat());

        assertTexts(screen, R.string.policies_network_mitm_full_screen_notification_title,
                app.getString(R.string.policies_network_mitm_full_screen_notification_body, SSID));
        // Stored on the io scheduler, so the test polls; single() gives null until exactly one row
        // is there.
        com.vellerio.ips.db.entity.Threat row = waitFor(() -> single(AppDatabase.getInstance(app).threatDao().loadAll().blockingGet()));
        assertEquals(app.getString(R.string.policies_network_mitm_full_screen_notification_title), row.getThreatFamily());
        assertEquals(app.getString(R.string.policies_network_mitm_threat_history_body, SSID), row.getThreatDescription());
        // The raw resource URI ends in the resource id, so its last segment parsed as an int must
        // equal R.raw's id.
        Uri video = Uri.parse(shadowOf((VideoView) screen.get().findViewById(R.id.notification_video)).getVideoURIString());
        assertEquals(R.raw.event_threat_warning_video, Integer.parseInt(video.getLastPathSegment()));

        button(screen, 0).performClick();

        WifiWhitelist trusted = waitFor(() -> single(AppDatabase.getInstance(app).wifiWhitelistDao().loadAllMaybe().blockingGet()));
        assertEquals(BSSID, trusted.bssid);
        assertEquals(SSID, trusted.ssid);
        // The whitelist's listeners learn of the new network through this broadcast.
        assertTrue(broadcastSent("com.vellerio.ips.WIFI_ADDED_2_WL"));
        assertTrue(wifi.isWifiEnabled());
        // The trusted network is the last configured one and is tied to the attacked BSSID.
        assertEquals(BSSID, wifi.getConfiguredNetworks().get(wifi.getConfiguredNetworks().size() - 1).BSSID);
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void stayingProtectedFromANetworkAttackTurnsWifiOff() {
        // Wi-Fi starts on here, so the check below shows that the button turned it off.
        ActivityController<EventWarningDialog> screen = open(EventWarningDialog.ACTION_WIFI_EVENTS, networkThreat());

        button(screen, 1).performClick();

        assertFalse(wifi.isWifiEnabled());
        // Staying protected trusts nothing.
        assertFalse(broadcastSent("com.vellerio.ips.WIFI_ADDED_2_WL"));
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void leavingANetworkAttackWithoutAChoiceTurnsWifiBackOnWithoutTrustingTheNetwork() {
        wifi.setWifiEnabled(false);
        ActivityController<EventWarningDialog> screen = open(EventWarningDialog.ACTION_WIFI_EVENTS, networkThreat());

        // No button is pressed: the screen just finishes.
        leave(screen);

        assertTrue(wifi.isWifiEnabled());
        assertTrue(AppDatabase.getInstance(app).wifiWhitelistDao().loadAllMaybe().blockingGet().isEmpty());
    }

    @Test
    public void installedMaliciousAppIsNamedAndUninstallIsAskedFor() {
        // The body names the app's label, so the package needs one; uid 0 means no uid mapping.
        install(PACKAGE, 0, "Flashlight", null);
        // Source INSTALLED picks the installed-app body.
        ActivityController<EventWarningDialog> screen = open(EventWarningDialog.ACTION_HOST_INSTALL_EVENTS, appThreat("INSTALLED", null));
        assertTexts(screen, R.string.policies_host_malicious_app_full_screen_notification_title,
                app.getString(R.string.policies_host_malicious_app_installed_full_screen_notification_body, "Flashlight"));

        button(screen, 1).performClick();

        // Asked from the screen, not the application, so the screen's shadow records it.
        Intent uninstall = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        // ACTION_DELETE takes the app as a package: URI.
        assertEquals("package:" + PACKAGE, uninstall.getDataString());
    }

    @Test
    public void trustingAnInstalledAppWhitelistsItAndTellsTheList() {
        install(PACKAGE, 0, "Flashlight", null);
        ActivityController<EventWarningDialog> screen = open(EventWarningDialog.ACTION_HOST_INSTALL_EVENTS, appThreat("INSTALLED", null));

        button(screen, 0).performClick();

        assertEquals(PACKAGE, waitFor(() -> single(AppDatabase.getInstance(app).appWhitelistDao().loadAllMaybe().blockingGet())).packagename);
        assertTrue(broadcastSent("com.vellerio.ips.APP_ADDED_2_WL"));
    }

    @Test
    public void leavingAnInstalledAppWithoutAChoiceScansTheAppsAgain() {
        install(PACKAGE, 0, "Flashlight", null);
        ActivityController<EventWarningDialog> screen = open(EventWarningDialog.ACTION_HOST_INSTALL_EVENTS, appThreat("INSTALLED", null));

        leave(screen);

        // The engine's quick scan points the engine at the app's files first.
        assertEquals(app.getFilesDir().getAbsolutePath(), ShadowZcloud.getSetting("setLocalPath"));
        assertTrue(AppDatabase.getInstance(app).appWhitelistDao().loadAllMaybe().blockingGet().isEmpty());
        // Leaving asks for no uninstall.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void downloadedMalwareIsDeleted() throws Exception {
        // The file exists before the click, so its absence afterwards shows it was deleted.
        File download = File.createTempFile("game", ".apk");
        ActivityController<EventWarningDialog> screen = open(EventWarningDialog.ACTION_HOST_DOWNLOAD_EVENTS, appThreat("DOWNLOADED", download.getPath()));
        assertTexts(screen, R.string.policies_host_malicious_app_full_screen_notification_title,
                app.getString(R.string.policies_host_malicious_app_downloaded_full_screen_notification_body, PACKAGE));
        // A download can't be trusted: the trust button is hidden.
        assertEquals(View.GONE, button(screen, 0).getVisibility());

        button(screen, 1).performClick();

        assertFalse(download.exists());
    }

    @Test
    public void theProtectionNotificationShowsTheAlarmWhileAWarningIsOpen() {
        // Null threat takes the show overload without a threat.
        ActivityController<EventWarningDialog> screen = open(EventWarningDialog.ACTION_ALERT_ONLY, null);
        // While the warning is open the protection notification shows the "found" icon; closing it
        // restores "not found".
        assertEquals(R.drawable.foundsmall00010, notificationIcon());

        button(screen, 1).performClick();

        assertEquals(R.drawable.notfoundsmall00010, notificationIcon());
    }

    @Test
    public void alertOnlyWarningsShowTheirTextAndClose() {
        // Each row: action, threat (null for the overload without one), banner string id, expected
        // message.
        Object[][] cases = {
                {EventWarningDialog.ACTION_ROGUE_AP_EVENTS, networkThreat(), R.string.policies_network_mitm_full_screen_notification_title,
                        app.getString(R.string.policies_network_mitm_rogue_access_point_full_screen_notification_body, SSID)},
                {EventWarningDialog.ACTION_HOST_EOP, appThreat(null, null), R.string.policies_host_eop_full_screen_notification_title,
                        app.getString(R.string.policies_host_eop_full_screen_notification_body, PACKAGE)},
                {EventWarningDialog.ACTION_ALERT_ONLY, null, R.string.policies_network_silent_sms_full_screen_notification_title,
                        app.getString(R.string.policies_network_silent_sms_full_screen_notification_body)},
                {EventWarningDialog.ACTION_ALERT_ONLY_SYSTEM, appThreat(null, null), R.string.policies_host_host_full_screen_notification_title,
                        app.getString(R.string.policy_system_tampering_or_selinux_disable)},
        };
        for (Object[] c : cases) {
            ActivityController<EventWarningDialog> screen = open((String) c[0], (Threat) c[1]);
            assertTexts(screen, (Integer) c[2], (String) c[3]);

            button(screen, 1).performClick();

            assertTrue(screen.get().isFinishing());
        }
        // None of these alert-only warnings changes Wi-Fi.
        assertTrue(wifi.isWifiEnabled());
        // Returns null until all four rows are stored, so waitFor keeps polling; four is one per
        // case, even though every threat shares one uuid.
        assertEquals(4, waitFor(() -> {
            List<com.vellerio.ips.db.entity.Threat> rows = AppDatabase.getInstance(app).threatDao().loadAll().blockingGet();
            return rows.size() == 4 ? rows : null;
        }).size());
        // The Flowable query must agree with the one-shot query.
        assertEquals(4, AppDatabase.getInstance(app).threatDao().loadAllFlowable().blockingFirst().size());
    }

    /** Opens the screen as the app does, through EventWarningDialog.show and the intent it starts. */
    private ActivityController<EventWarningDialog> open(String action, Threat threat) {
        if (threat == null) {
            EventWarningDialog.show(app, action);
        } else {
            EventWarningDialog.show(app, action, threat);
        }
        // Taken from the application's started intents, so the screen runs with exactly the extras
        // show put in.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(EventWarningDialog.class.getName(), intent.getComponent().getClassName());
        // Counted for tearDown's wait.
        opened++;
        return Robolectric.buildActivity(EventWarningDialog.class, intent).setup();
    }

    /** The screen is started with NO_HISTORY, so leaving it finishes it. */
    private static void leave(ActivityController<EventWarningDialog> screen) {
        // Finishing before pause and stop lets the screen see itself finishing, as a NO_HISTORY
        // screen does when left.
        screen.get().finish();
        screen.pause().stop().destroy();
    }

    private void assertTexts(ActivityController<EventWarningDialog> screen, int banner, String message) {
        assertEquals(app.getString(banner), ((TextView) screen.get().findViewById(R.id.banner)).getText().toString());
        assertEquals(message, ((TextView) screen.get().findViewById(R.id.message)).getText().toString());
    }

    /** 0: the negative button, 1: the positive one. */
    private static View button(ActivityController<EventWarningDialog> screen, int index) {
        return ((ButtonBar) screen.get().findViewById(R.id.button_bar)).getChildAt(index);
    }

    private int notificationIcon() {
        // Reads the first posted notification, taken to be the protection notification.
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0).getSmallIcon().getResId();
    }

    private static Threat networkThreat() {
        return threat(threat_type.ARP_MITM, zEventReportAttack.AttackInformation.newBuilder().setSsid(SSID).setBssid(BSSID));
    }

    private static Threat appThreat(String source, String path) {
        zEventReportAttack.AttackInformation.Builder info = zEventReportAttack.AttackInformation.newBuilder()
                .setPackageName(PACKAGE).setMalwareName("Android.Trojan.Flash");
        // Left unset, the source and path keep their proto defaults, as the EOP and system cases
        // need.
        if (source != null) {
            info.setMalwareSource(source);
        }
        if (path != null) {
            info.setMalwarePath(path);
        }
        return threat(threat_type.APK_SUSPECTED, info);
    }

    private static Threat threat(threat_type type, zEventReportAttack.AttackInformation.Builder info) {
        // Fixed uuid and attack time, so every threat built here is alike but for type and
        // details.
        return ThreatInternalIds.toThreat(zEventReportAttack.newBuilder().setThreatType(type)
                .setThreatUuid("uuid-1").setAttackTime(1700000000000L).setAttackInformation(info).build());
    }

    private boolean broadcastSent(String action) {
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    private static <T> T single(List<T> rows) {
        // Null for none or for several, so waitFor keeps waiting and fails if a row is stored
        // twice.
        return rows.size() == 1 ? rows.get(0) : null;
    }
}
