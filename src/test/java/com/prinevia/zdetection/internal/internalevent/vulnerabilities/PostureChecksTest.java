package com.prinevia.zdetection.internal.internalevent.vulnerabilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.TestHelper.idleSdk;
import static support.TestHelper.zipsCommand;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.common.api.ApiException;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.api.v1.ZDetection;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.service.ZcloudRunnerService;
import com.prinevia.zips.zcloud.ZipsZcloud;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.libzcloud.ShadowZcloud;
import stubs.libzcloud.ShadowZips;

import support.TestHelper;

/**
 * The device-posture checks as the SDK runs them: the settings observer of ZcloudRunnerService,
 * the unlock receiver and the foreground handler. Each test starts from a device in good posture
 * and reads what reached the engine. Android tells a setting's observers only when its value
 * changes, so the run with no change comes from an unlock, which runs every check again.
 */
@RunWith(RobolectricTestRunner.class)
public class PostureChecksTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<ZcloudRunnerService> service;

    @Before
    public void startOnAGoodDevice() {
        ShadowZcloud.reset();
        ShadowZips.reset();
        // A good posture means: storage encrypted, app-verification consent on, a secure lock
        // screen and no restrictions.
        ShadowSystemProperties.override("ro.crypto.state", "encrypted");
        Settings.Global.putInt(app.getContentResolver(), "package_verifier_user_consent", 1);
        keyguard().setIsKeyguardSecure(true);
        shadowOf((RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(new Bundle());
        service = Robolectric.buildService(ZcloudRunnerService.class).create();
        // The service is bound through the shadow, so when the SDK binds, it gets this instance's
        // binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ZcloudRunnerService.class),
                service.get().onBind(new Intent(app, ZcloudRunnerService.class)));
        // Events sent while the service was being created are dropped, so each test sees only its
        // own.
        ShadowZcloud.getSentEvents().clear();
    }

    @After
    public void shutdown() {
        ZDetection.shutdownZIAPEngine();
        // The work that shutdown posts to the main looper runs before the service is destroyed.
        shadowOf(Looper.getMainLooper()).idle();
        service.destroy();
    }

    @Test
    public void developerOptionsObserverSendsEachChangeOnce() {
        changeGlobal(Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1);
        assertEquals(Collections.singletonList("DEVELOPER_OPTIONS_ON"), takeSent());
        // The unlock runs every check again. Since nothing changed, nothing may be sent: each
        // state is reported once.
        unlock();
        assertEquals(Collections.emptyList(), takeSent());
        changeGlobal(Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0);
        assertEquals(Collections.singletonList("EVENT_DEVELOPER_OPTIONS_MITIGATED"), takeSent());
    }

    @Test
    public void usbDebuggingObserverSendsEachChangeOnce() {
        changeGlobal(Settings.Global.ADB_ENABLED, 1);
        assertEquals(Collections.singletonList("USB_DEBUGGING_ON"), takeSent());
        unlock();
        assertEquals(Collections.emptyList(), takeSent());
        changeGlobal(Settings.Global.ADB_ENABLED, 0);
        assertEquals(Collections.singletonList("EVENT_USB_DEBUGGING_MITIGATED"), takeSent());
    }

    @Test
    public void verifyAppsObserverSendsEachChangeOnce() {
        changeGlobal("package_verifier_user_consent", 0);
        assertEquals(Collections.singletonList("GOOGLE_PLAY_PROTECT_DISABLED"), takeSent());
        unlock();
        assertEquals(Collections.emptyList(), takeSent());
        changeGlobal("package_verifier_user_consent", 1);
        assertEquals(Collections.singletonList("EVENT_GOOGLE_PLAY_PROTECT_ENABLED"), takeSent());
    }

    /**
     * From Android O on, installs from other sources are allowed per app, so the old flag raises
     * nothing; a device that reported it on before its upgrade gets one mitigation.
     */
    @Test
    public void unknownSourcesFlagIsMitigatedOnceOnCurrentAndroid() {
        // The stored flag records that an earlier run reported unknown sources. Turning the
        // setting on then yields only the mitigation.
        app.getSharedPreferences("unknown_sources", Context.MODE_PRIVATE).edit().putBoolean("unknown_sources", true).commit();
        changeSecure(Settings.Secure.INSTALL_NON_MARKET_APPS, 1);
        assertEquals(Collections.singletonList("EVENT_UNKNOWN_SOURCES_MITIGATED"), takeSent());
        unlock();
        assertEquals(Collections.emptyList(), takeSent());
    }

    @Test
    public void unlockSendsEncryptionChangesOnce() {
        ShadowSystemProperties.override("ro.crypto.state", "unencrypted");
        unlock();
        assertEquals(Collections.singletonList("ENCRYPTION_NOT_ENABLED"), takeSent());
        unlock();
        assertEquals(Collections.emptyList(), takeSent());
        ShadowSystemProperties.override("ro.crypto.state", "encrypted");
        unlock();
        assertEquals(Collections.singletonList("EVENT_ENCRYPTION_MITIGATED"), takeSent());
    }

    @Test
    public void unlockSendsPasscodeChangesOnce() {
        keyguard().setIsKeyguardSecure(false);
        unlock();
        assertEquals(Collections.singletonList("PASSCODE_NOT_ENABLED"), takeSent());
        unlock();
        assertEquals(Collections.emptyList(), takeSent());
        keyguard().setIsKeyguardSecure(true);
        unlock();
        assertEquals(Collections.singletonList("EVENT_PASSCODE_MITIGATED"), takeSent());
    }

    @Test
    public void integrityCheckOnATestKeysBuildReportsTheDeviceRootedBeforeItCompletes() throws Exception {
        // A build signed with test keys is what makes the device count as rooted here.
        ShadowBuild.setTags("test-keys");
        // The listener may be called from a thread other than the test's, so the list is
        // copy-on-write.
        List<ThreatType> threats = new CopyOnWriteArrayList<>();
        ZDetection.detectAllThreats(app, (uri, threat) -> threats.add(threat.getThreatType()));
        List<ThreatType> seenOnCompletion = new ArrayList<>();
        CountDownLatch done = new CountDownLatch(1);

        ZDetection.checkDeviceIntegrity(app, () -> {
            // The copy is taken inside the completion callback, so it shows only the threats
            // delivered before completion.
            seenOnCompletion.addAll(threats);
            done.countDown();
        });

        // Completion can come from another thread, so the test waits on the latch, for up to 10 s.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(Collections.singletonList(ThreatType.DEVICE_ROOTED), seenOnCompletion);
        assertTrue(ZDetection.isRootedOrJailbroken(app));
    }

    /**
     * Once the engine's threat response has come, each return to the foreground runs every check.
     * The attestation goes through Google Play services' client, which fails on a device without
     * Google Play services: the verdicts of an earlier one are replaced by not passed, and the
     * engine is told nothing.
     */
    @Test
    public void foregroundSafetyNetGoesThroughTheClientAndRecordsNotPassed() throws Exception {
        // Both earlier verdicts are set to passed, so the test can see them replaced.
        app.getSharedPreferences("safety_net", Context.MODE_PRIVATE).edit()
                .putBoolean("basicIntegrity", true).putBoolean("ctsProfileMatch", true).commit();
        zipsCommand(ZipsZcloud.zips_command_names.COMMAND_SET_THREAT_RESPONSE, ZipsZcloud.zIPSCommand.newBuilder()
                .setTrmUpdate(ZipsZcloud.TRMUpdate.newBuilder().setAndroidApiKey("api-key-1")).build());
        ShadowZcloud.getSentEvents().clear();

        ZDetectionInternal.applicationMovedToForeground();
        // The loop waits until basicIntegrity turns false, for at most 250 rounds of 20 ms, which
        // is about 5 s.
        for (int i = 0; i < 250 && SafetyNetChecker.getLastBasicIntegrity(app); i++) {
            shadowOf(Looper.getMainLooper()).idle(); // the client answers on the main thread
            Thread.sleep(20);
        }

        // The logged ApiException shows that the failure came through the Google Play services
        // client.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains(ApiException.class.getName())));
        assertFalse(SafetyNetChecker.getLastBasicIntegrity(app));
        assertFalse(SafetyNetChecker.getLastCtsProfileMatch(app));
        assertEquals(Collections.emptyList(), takeSent());
    }

    private ShadowKeyguardManager keyguard() {
        return shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE));
    }

    /** Android's settings provider tells a setting's observers when its value changes. */
    private void changeGlobal(String name, int value) {
        Settings.Global.putInt(app.getContentResolver(), name, value);
        // Idling the main looper runs the observer callbacks posted there.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void changeSecure(String name, int value) {
        Settings.Secure.putInt(app.getContentResolver(), name, value);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen is unlocked; the receiver hands its work to the service's queue. */
    private void unlock() {
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        idleSdk();
    }

    /**
     * The posture events sent to the engine since the last call, each by its threat type or its
     * event name.
     */
    private List<String> takeSent() {
        return TestHelper.takeSent(threat -> "");
    }
}
