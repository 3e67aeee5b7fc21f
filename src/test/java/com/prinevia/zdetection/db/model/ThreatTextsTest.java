package com.prinevia.zdetection.db.model;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.prinevia.zdetection.api.v1.ZDetection;
import com.prinevia.zdetection.api.v1.enums.ThreatCategory;
import com.prinevia.zdetection.common.ThreatInternalIds;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zips.zcloud.ZipsZcloud;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import stubs.libzcloud.ShadowZcloud;
import stubs.libzcloud.ShadowZips;

@RunWith(RobolectricTestRunner.class)
public class ThreatTextsTest {

    private Application app;

    @Before
    public void setUp() {
        ShadowZcloud.reset();
        ShadowZips.reset();
        app = RuntimeEnvironment.getApplication();
        // toThreat builds its texts from the app context and the threat response manager, so both
        // must be set before any reported() call.
        ZDetection.setAppContext(app);
        ZDetectionInternal.initThreatResponseManager(app);
    }

    /**
     * Every threat gets the same UUID and attack time. The time shows up in the summary text.
     */
    private static Threat reported(ZipsZcloud.threat_type type, ZipsInternal.zEventReportAttack.AttackInformation info) {
        return ThreatInternalIds.toThreat(ZipsInternal.zEventReportAttack.newBuilder()
                .setThreatType(type)
                .setThreatUuid("uuid-1")
                .setAttackTime(1700000000000L)
                .setAttackInformation(info)
                .build());
    }

    @Test
    public void networkThreatTextsNameTheAttackerAndTheNetwork() {
        Threat threat = reported(ZipsZcloud.threat_type.SSL_STRIP,
                ZipsInternal.zEventReportAttack.AttackInformation.newBuilder()
                        .setSsid("CafeWifi").setAttackerIp("192.168.1.66").build());

        assertEquals("SSL strip", threat.getHumanThreatName());
        assertEquals("network", threat.getHumanThreatType());
        assertEquals(ThreatCategory.NETWORK, threat.getThreatCategory());
        assertEquals("Someone at 192.168.1.66 is intercepting your traffic on CafeWifi.",
                threat.getAlertText().toString());
        // Date.toString depends on the JVM's time zone, so the expected text is built from the
        // same millisecond value rather than written out.
        assertEquals("On " + new Date(1700000000000L) + " a device at 192.168.1.66 on CafeWifi placed itself"
                        + " between you and the network, so it can read and change your traffic."
                        + " Disconnect from this network.",
                threat.getHumanThreatSummary().toString());
    }

    @Test
    public void appThreatTextsNameTheInstalledApp() {
        // The texts use the installed app's label, "Flashlight", not its package name.
        PackageInfo flashlight = new PackageInfo();
        flashlight.packageName = "com.evil.flashlight";
        flashlight.applicationInfo = new ApplicationInfo();
        flashlight.applicationInfo.packageName = "com.evil.flashlight";
        flashlight.applicationInfo.nonLocalizedLabel = "Flashlight";
        shadowOf(app.getPackageManager()).installPackage(flashlight);

        Threat threat = reported(ZipsZcloud.threat_type.APK_SUSPECTED,
                ZipsInternal.zEventReportAttack.AttackInformation.newBuilder()
                        .setPackageName("com.evil.flashlight").setMalwareName("Android.Trojan.Flash")
                        .setMalwareSource("INSTALLED").build());

        assertEquals("Malicious app", threat.getHumanThreatName());
        // App threats are typed "host", while network threats are typed "network".
        assertEquals("host", threat.getHumanThreatType());
        assertEquals(ThreatCategory.APPLICATION, threat.getThreatCategory());
        assertEquals("Android.Trojan.Flash", threat.getMalwareName());
        assertEquals("The installed app Flashlight is malicious.", threat.getAlertText().toString());
        assertEquals("Flashlight is a known malicious app. Remove it from this device.",
                threat.getHumanThreatSummary().toString());
    }
}
