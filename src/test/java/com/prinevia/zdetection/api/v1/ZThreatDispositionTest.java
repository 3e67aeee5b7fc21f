package com.prinevia.zdetection.api.v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.Settings;

import com.prinevia.protocol.zips.ZipsProto;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zips.zcloud.ZipsZcloud;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

import stubs.libzcloud.ShadowZcloud;
import stubs.libzcloud.ShadowZips;

/**
 * The disposition is computed from the threats the engine has reported and stored, checked against
 * what the device shows now: the Wi-Fi it is on, the packages installed, the files present and the
 * ADB setting.
 */
@RunWith(RobolectricTestRunner.class)
public class ZThreatDispositionTest {
    private static final String CONNECTED_BSSID = "1c:2b:3a:4d:5e:6f";

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void resetEngine() {
        // Both native stubs are cleared so that no commands or events from an earlier test leak
        // into this one.
        ShadowZcloud.reset();
        ShadowZips.reset();
    }

    @After
    public void shutdown() {
        // The SDK is shut down after each test so that the next test starts it afresh.
        ZDetection.shutdownZIAPEngine();
    }

    @Test
    public void dispositionComesFromTheStoredThreatsAndTheDeviceNow() throws Exception {
        // The device is on a Wi-Fi network when the SDK starts, which records the connection.
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // The connected BSSID matches the "uuid-arp-here" report, so that one stays active, while
        // the report from the other BSSID does not.
        WifiInfo connection = ShadowWifiInfo.newInstance();
        shadowOf(connection).setBSSID(CONNECTED_BSSID);
        shadowOf(connection).setSSID("CoffeeShop");
        shadowOf(wifi).setConnectionInfo(connection);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0100a8c0;
        shadowOf(wifi).setDhcpInfo(dhcp);
        // ADB is off, so the USB_DEBUGGING_ON report ("uuid-usb") must come out inactive.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.ADB_ENABLED, 0);
        // The callback is empty because the results are read from ZThreatDisposition, not from
        // live threat callbacks.
        ZDetection.detectAllThreats(app, (uri, threat) -> { });
        // BlueBorne is hidden unless the cloud's threat response shows it.
        Zcloud.cloudCommand(ZipsProto.ZCloudCommand.newBuilder()
                .setHeader(ZipsProto.ZCloudCommandHeader.newBuilder()
                        .setCommandType(ZipsProto.CommandType.ZIPS_COMMAND)
                        .setZipsCommandName(ZipsZcloud.zips_command_names.COMMAND_SET_THREAT_RESPONSE))
                .setZipsCommand(ZipsZcloud.zIPSCommand.newBuilder()
                        .setTrmUpdate(ZipsZcloud.TRMUpdate.newBuilder()
                                .addThreatResponses(ZipsZcloud.ThreatResponse.newBuilder()
                                        .setThreat(ZipsZcloud.threat_type.BLUEBORNE_VULNERABLE)
                                        .setSeverity(ZipsZcloud.ThreatResponse.Severity.IMPORTANT))))
                .build().toByteArray());

        // Only com.example.fakebank is installed, so its INSTALLED report stays active.
        // com.example.gone is not installed, so "uuid-uninstalled" does not.
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.fakebank";
        installed.applicationInfo = new ApplicationInfo();
        installed.applicationInfo.packageName = "com.example.fakebank";
        shadowOf(app.getPackageManager()).installPackage(installed);
        // The DOWNLOADED report points at this file, which exists on disk. getDownloadedMalware is
        // expected to return it as a File.
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        File downloaded = new File(downloads, "cheap-game.apk");
        try (FileOutputStream out = new FileOutputStream(downloaded)) {
            out.write("cheap game, a test sample".getBytes("UTF-8"));
        }

        // All reports share one attack time. The scan stat is set 1000 ms earlier so it cannot be
        // mistaken for a report time.
        long now = System.currentTimeMillis();
        report(ZipsZcloud.threat_type.APK_SUSPECTED, "uuid-installed", now, ZipsInternal.zEventReportAttack.AttackInformation.newBuilder()
                .setPackageName("com.example.fakebank").setMalwarePath("/data/app/com.example.fakebank/base.apk").setMalwareSource("INSTALLED"));
        report(ZipsZcloud.threat_type.APK_SUSPECTED, "uuid-downloaded", now, ZipsInternal.zEventReportAttack.AttackInformation.newBuilder()
                .setPackageName("com.example.cheapgame").setMalwarePath(downloaded.getPath()).setMalwareSource("DOWNLOADED"));
        report(ZipsZcloud.threat_type.APK_SUSPECTED, "uuid-uninstalled", now, ZipsInternal.zEventReportAttack.AttackInformation.newBuilder()
                .setPackageName("com.example.gone").setMalwarePath("/data/app/com.example.gone/base.apk").setMalwareSource("INSTALLED"));
        report(ZipsZcloud.threat_type.DEVICE_ROOTED, "uuid-rooted", now, ZipsInternal.zEventReportAttack.AttackInformation.newBuilder());
        report(ZipsZcloud.threat_type.ANDROID_NOT_UPDATED, "uuid-os", now, ZipsInternal.zEventReportAttack.AttackInformation.newBuilder());
        report(ZipsZcloud.threat_type.BLUEBORNE_VULNERABLE, "uuid-blueborne", now, ZipsInternal.zEventReportAttack.AttackInformation.newBuilder());
        report(ZipsZcloud.threat_type.STAGEFRIGHT_VULNERABLE, "uuid-stagefright", now, ZipsInternal.zEventReportAttack.AttackInformation.newBuilder());
        report(ZipsZcloud.threat_type.USB_DEBUGGING_ON, "uuid-usb", now, ZipsInternal.zEventReportAttack.AttackInformation.newBuilder());
        report(ZipsZcloud.threat_type.ARP_MITM, "uuid-arp-here", now, ZipsInternal.zEventReportAttack.AttackInformation.newBuilder()
                .setBssid(CONNECTED_BSSID).setSsid("CoffeeShop"));
        report(ZipsZcloud.threat_type.ARP_MITM, "uuid-arp-elsewhere", now, ZipsInternal.zEventReportAttack.AttackInformation.newBuilder()
                .setBssid("02:aa:bb:cc:dd:ee").setSsid("Airport"));
        // Where the scans record when they last completed.
        app.getSharedPreferences("zcore_stats", Context.MODE_PRIVATE).edit().putLong("STAT_MALWARE_DATE", now - 1000).commit();

        ZThreatDisposition disposition = new ZThreatDisposition(app);
        disposition.calculateAll();

        assertEquals(Collections.singletonList("com.example.fakebank"), disposition.getInstalledMalware());
        assertEquals(Collections.singletonList(downloaded), disposition.getDownloadedMalware());
        assertTrue(disposition.hasMalwareThreat());
        // This is the value stored under STAT_MALWARE_DATE above, now - 1000.
        assertEquals(now - 1000, disposition.getLastScanTimestamp());
        assertTrue(disposition.isRooted());
        assertTrue(disposition.isCompromised());
        assertTrue(disposition.isOsVulnerable());
        assertTrue(disposition.isBlueBorneVulnerable());
        assertTrue(disposition.isStageFrightVulnerable());
        assertTrue(disposition.isThreatActive("uuid-arp-here"));
        assertFalse(disposition.isThreatActive("uuid-arp-elsewhere"));
        assertFalse(disposition.isThreatActive("uuid-usb"));
        assertFalse(disposition.isThreatActive("uuid-uninstalled"));
        // There are 10 reports; the ones for elsewhere, usb and uninstalled drop out, leaving 7.
        assertEquals(7, disposition.getActiveThreats().size());
    }

    /** The engine's report of an attack, as it reaches the SDK. */
    private static void report(ZipsZcloud.threat_type type, String uuid, long time,
                               ZipsInternal.zEventReportAttack.AttackInformation.Builder information) {
        // addResponses changes the builder the caller passed in, so every report carries
        // ALERT_USER.
        Zcloud.runnerEvent(ZipsProto.ZipsEventEnvelope.newBuilder()
                .setEvent(ZipsProto.ZipsEvent.newBuilder()
                        .setEventCategory(ZipsProto.EventCategory.ZIPS_INTERNAL_EVENT)
                        .setZipsInternalEventName(ZipsInternal.zips_event_names.EVENT_REPORT_ATTACK))
                .setZipsInternalEvent(ZipsInternal.zIPSEvent.newBuilder()
                        .setActionReportAttack(ZipsInternal.zEventReportAttack.newBuilder()
                                .setThreatType(type)
                                .setThreatUuid(uuid)
                                .setAttackTime(time)
                                .setAttackInformation(information.addResponses(ZipsZcloud.response_type.ALERT_USER))))
                .build().toByteArray());
    }
}
