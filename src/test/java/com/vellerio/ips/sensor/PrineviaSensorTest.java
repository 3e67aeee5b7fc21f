package com.vellerio.ips.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Intent;
import android.net.wifi.WifiManager;

import com.prinevia.protocol.zips.ZipsProto;
import com.prinevia.zdetection.api.v1.ZDetection;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zips.internal.ZipsInternal.zEventReportAttack.AttackInformation;
import com.prinevia.zips.zcloud.ZipsZcloud;
import com.prinevia.zips.zcloud.ZipsZcloud.threat_type;
import com.vellerio.ips.VellerioIPSApplication;
import com.vellerio.ips.db.AppDatabase;
import com.vellerio.ips.db.entity.AppWhitelist;
import com.vellerio.ips.db.entity.WifiWhitelist;
import com.vellerio.ips.ui.verifier.EventWarningDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubs.libzcloud.ShadowZcloud;
import stubs.libzcloud.ShadowZips;

/**
 * Critical threats as the engine reports them to the SDK, which hands them to PrineviaSensor's
 * threat callback. Behind the licence gate: detection is started as initializeZiap starts it once
 * the key is accepted.
 */
@RunWith(RobolectricTestRunner.class)
public class PrineviaSensorTest {
    /**
     * The same SSID, BSSID and package go into the attacks and into the whitelist rows, so the
     * whitelist test matches exactly these values.
     */
    private static final String SSID = "CafeWifi";
    private static final String BSSID = "00:11:22:33:44:55";
    private static final String PACKAGE = "com.example.miner";

    private final VellerioIPSApplication app = (VellerioIPSApplication) RuntimeEnvironment.getApplication();
    private final WifiManager wifi = app.getSystemService(WifiManager.class);
    private PrineviaSensor sensor;

    @Before
    public void startDetection() {
        // Both SDK shadows are reset first so each test starts from a fresh engine.
        ShadowZcloud.reset();
        ShadowZips.reset();
        // Whitelist rows go to an in-memory database for this test only; the After step switches
        // back.
        AppDatabase.setDbInMemory(app, true);
        // Wi-Fi starts on so that a policy turning it off can be seen.
        wifi.setWifiEnabled(true);
        sensor = (PrineviaSensor) app.getSensorManager().getSensor(IDSSensor.SENSOR_ZIPS);
        ZDetection.setAppContext(app); // as setLicenseKey does first
        // Needs the app context set just above, as the licence path sets it before starting
        // detection.
        sensor.startDetection();
        // The cloud's threat response raises abnormal process activity to critical.
        threatResponse(ZipsZcloud.ThreatResponse.newBuilder().setThreat(threat_type.ABNORMAL_PROCESS_ACTIVITY)
                .setSeverity(ZipsZcloud.ThreatResponse.Severity.CRITICAL));
    }

    @After
    public void stopDetection() {
        // Detection stops first; clearing the threat response then puts every type back to its
        // default severity before the engine shuts down.
        sensor.stopDetection();
        threatResponse(null);
        ZDetection.shutdownZIAPEngine();
        AppDatabase.setDbInMemory(app, false);
    }

    @Test
    public void criticalThreatsRunTheirPolicysActionAndShowTheWarning() {
        attack(threat_type.ARP_MITM, AttackInformation.newBuilder().setSsid(SSID).setBssid(BSSID));
        // No waiting: the path from runnerEvent to the policy action and the dialog runs on this
        // thread.
        assertFalse(wifi.isWifiEnabled());
        Intent warning = shadowOf(app).getNextStartedActivity();
        assertEquals(EventWarningDialog.ACTION_WIFI_EVENTS, warning.getAction());
        assertEquals(SSID, warning.getStringExtra("ssid"));

        // This type is critical only because of the threat response set in startDetection; its
        // policy sends the package to the background.
        attack(threat_type.ABNORMAL_PROCESS_ACTIVITY, AttackInformation.newBuilder().setPackageName(PACKAGE));
        assertEquals(PACKAGE, shadowOf(app.getSystemService(ActivityManager.class)).getBackgroundPackage());
        warning = shadowOf(app).getNextStartedActivity();
        assertEquals(EventWarningDialog.ACTION_HOST_EOP, warning.getAction());
        assertEquals(PACKAGE, warning.getStringExtra(EventWarningDialog.KEY_PACKAGE_NAME));
    }

    @Test
    public void maliciousApkOpensTheDownloadedOrTheInstalledAppWarningByItsSource() {
        // The malware source picks the dialog: the download source gives the download warning,
        // "INSTALLED" gives the install warning.
        attack(threat_type.APK_SUSPECTED, AttackInformation.newBuilder().setPackageName("com.example.game")
                .setMalwareSource(EventWarningDialog.MALWARE_SRC_DOWNLOAD).setMalwarePath("/sdcard/Download/game.apk"));
        assertEquals(EventWarningDialog.ACTION_HOST_DOWNLOAD_EVENTS, shadowOf(app).getNextStartedActivity().getAction());

        attack(threat_type.APK_SUSPECTED, AttackInformation.newBuilder().setPackageName(PACKAGE).setMalwareSource("INSTALLED"));
        assertEquals(EventWarningDialog.ACTION_HOST_INSTALL_EVENTS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void whitelistedNetworkAndAppAreLeftAlone() {
        // These rows match the attacks below, so neither attack may turn Wi-Fi off, touch the
        // package or open a dialog.
        AppDatabase.getInstance(app).wifiWhitelistDao().insert(new WifiWhitelist(BSSID, SSID));
        AppDatabase.getInstance(app).appWhitelistDao().insert(new AppWhitelist(PACKAGE, 10123, "Miner"));

        attack(threat_type.ARP_MITM, AttackInformation.newBuilder().setSsid(SSID).setBssid(BSSID));
        attack(threat_type.ABNORMAL_PROCESS_ACTIVITY, AttackInformation.newBuilder().setPackageName(PACKAGE));

        assertTrue(wifi.isWifiEnabled());
        assertNull(shadowOf(app.getSystemService(ActivityManager.class)).getBackgroundPackage());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void criticalThreatWithoutPolicyThrowsInTheCallbackAndNothingIsDone() {
        // Running as root is critical and a host threat, but no policy is named for it: the
        // look-up throws, and the engine's event dispatch catches and logs it.
        attack(threat_type.RUNNING_AS_ROOT, AttackInformation.newBuilder().setPackageName(PACKAGE));

        // The throw never reaches the test; it is found only in the engine's log, which must name
        // the throwing method.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("NullPointerException")
                && log.msg.contains("PrineviaSensor.handleCriticalEvent")));
        assertTrue(wifi.isWifiEnabled());
        assertNull(shadowOf(app.getSystemService(ActivityManager.class)).getBackgroundPackage());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void turningProtectionOnWhileItIsOnKeepsDetecting() {
        // Enabling while already enabled must leave the engine detecting, not stop it.
        sensor.enableByUser(true);

        assertTrue(sensor.isZiapDetecting());
    }

    /** The engine's attack report, as Zcloud.runnerEvent receives it. */
    private static void attack(threat_type type, AttackInformation.Builder information) {
        // Serialised to bytes, as runnerEvent takes it; the uuid is built from the type, so each
        // type's report has its own uuid.
        Zcloud.runnerEvent(ZipsProto.ZipsEventEnvelope.newBuilder()
                .setEvent(ZipsProto.ZipsEvent.newBuilder()
                        .setEventCategory(ZipsProto.EventCategory.ZIPS_INTERNAL_EVENT)
                        .setZipsInternalEventName(ZipsInternal.zips_event_names.EVENT_REPORT_ATTACK))
                .setZipsInternalEvent(ZipsInternal.zIPSEvent.newBuilder()
                        .setActionReportAttack(ZipsInternal.zEventReportAttack.newBuilder()
                                .setThreatType(type)
                                .setThreatUuid("uuid-" + type)
                                .setAttackTime(System.currentTimeMillis())
                                .setAttackInformation(information)))
                .build().toByteArray());
    }

    /** The cloud's threat response (TRM); with none, every type has its default severity. */
    private static void threatResponse(ZipsZcloud.ThreatResponse.Builder response) {
        // With a null response the update is empty, which clears any earlier threat response.
        ZipsZcloud.TRMUpdate.Builder trm = ZipsZcloud.TRMUpdate.newBuilder();
        if (response != null) {
            trm.addThreatResponses(response);
        }
        Zcloud.cloudCommand(ZipsProto.ZCloudCommand.newBuilder()
                .setHeader(ZipsProto.ZCloudCommandHeader.newBuilder()
                        .setCommandType(ZipsProto.CommandType.ZIPS_COMMAND)
                        .setZipsCommandName(ZipsZcloud.zips_command_names.COMMAND_SET_THREAT_RESPONSE))
                .setZipsCommand(ZipsZcloud.zIPSCommand.newBuilder().setTrmUpdate(trm))
                .build().toByteArray());
    }
}
