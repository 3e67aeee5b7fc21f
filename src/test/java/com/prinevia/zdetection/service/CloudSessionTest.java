package com.prinevia.zdetection.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.TestHelper.idleSdk;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.os.Looper;

import com.prinevia.config.ConfigController;
import com.prinevia.zdetection.R;
import com.prinevia.zdetection.apisecurity.PinnedCertStore;
import com.prinevia.zdetection.api.v1.DetectionState;
import com.prinevia.zdetection.api.v1.DetectionStateCallback;
import com.prinevia.zdetection.api.v1.ZDetection;
import com.prinevia.zdetection.api.v1.enums.ZCloudState;
import com.prinevia.zdetection.api.v1.enums.ZEngineState;
import com.prinevia.zdetection.api.v1.enums.ZErrorState;
import com.prinevia.zdetection.api.v1.ZiapDetectionConfiguration;
import com.prinevia.zdetection.internal.DefaultDetectionConfiguration;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zips.Zips;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.libzcloud.ShadowZcloud;
import stubs.libzcloud.ShadowZips;

/**
 * The cloud session of ZcloudRunnerService and its LoginHandler, from the service's start, with
 * the device under managed configuration (a tenant), against the engine's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudSessionTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<DetectionState> states = new CopyOnWriteArrayList<>();
    /**
     * The SDK may deliver states on its own threads while the test reads the list, hence the
     * copy-on-write list.
     */
    private final DetectionStateCallback recorder = (oldState, newState) -> states.add(newState);
    private ServiceController<ZcloudRunnerService> service;
    private Looper serviceThread;
    private Looper loginWorker;

    @Before
    public void managedDevice() throws Exception {
        freshProcess();
        ShadowZcloud.reset();
        ShadowZips.reset();
        setRestrictions("tenant-1", null, null);
        // Loopers that existed before create() are excluded, so the two found by thread name
        // belong to this service.
        Collection<Looper> earlier = new ArrayList<>(ShadowLooper.getAllLoopers());
        service = Robolectric.buildService(ZcloudRunnerService.class).create();
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (!earlier.contains(looper) && looper.getThread().getName().equals("zCloudWorkerThread")) {
                loginWorker = looper;
            } else if (!earlier.contains(looper) && looper.getThread().getName().equals("ZcloudRunnerService: HandlerThread")) {
                serviceThread = looper;
            }
        }
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ZcloudRunnerService.class),
                service.get().onBind(new Intent(app, ZcloudRunnerService.class)));
        ZDetection.addDetectionStateCallback(recorder);
        // Each test's list begins with the states its own steps cause.
        states.clear();
    }

    @After
    public void shutdown() throws Exception {
        ZDetection.removeDetectionStateCallback(recorder);
        ZDetection.shutdownZIAPEngine();
        idleSdk();
        service.destroy();
        ConfigController.setTenantId(null);
        // Clears the static configuration this test class set, so it does not carry over to other
        // classes in the sandbox.
        ConfigController.acceptor = null;
        freshProcess();
    }

    /**
     * Puts back what a new process starts with and test classes share in one sandbox: the SDK's
     * default configuration (an earlier class may have set its own, which then sticks), its
     * published state, and no pinned-certificate store (the first login builds it from the
     * configuration in force and keeps it).
     */
    private static void freshProcess() throws Exception {
        setStatic(ZDetectionInternal.class, "configuration", new DefaultDetectionConfiguration());
        setStatic(ZDetectionInternal.class, "detectionState",
                new DetectionState(ZCloudState.NOT_RUNNING, ZEngineState.NOT_DETECTING, ZErrorState.NO_ERROR));
        setStatic(PinnedCertStore.class, "instance", null);
    }

    private static void setStatic(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    @Test
    public void refusedLoginEndsInAuthFailedWithoutRetry() {
        service.startCommand(0, 1);
        idleSdk();
        // Three hours on the login worker lets any retry it scheduled run. The two recorded states
        // show none did.
        idleWorkersFor(Duration.ofHours(3));

        assertEquals("tenant-1", ShadowZcloud.getSetting("setTenantId"));
        assertEquals(Arrays.asList(
                state(ZCloudState.AUTHENTICATING, ZEngineState.NOT_DETECTING, ZErrorState.NO_ERROR),
                state(ZCloudState.NOT_RUNNING, ZEngineState.NOT_DETECTING, ZErrorState.AUTH_FAILED)), states);
        assertNull(ZcloudRunnerService.getAuthToken(app));
        assertEquals(0, Zips.isDetectionRunning());
    }

    @Test
    public void acceptedLoginStoresTheTokenAndStartsTheEngine() {
        // Without this, logins are refused, as refusedLoginEndsInAuthFailedWithoutRetry relies on.
        ShadowZcloud.acceptLogins(true);
        service.startCommand(0, 1);
        idleSdk();

        // The token is "session-" followed by the device id the SDK set for the login.
        assertEquals("session-" + ShadowZcloud.getSetting("setUniqueDeviceId"), ZcloudRunnerService.getAuthToken(app));
        assertEquals(Arrays.asList(
                state(ZCloudState.AUTHENTICATING, ZEngineState.NOT_DETECTING, ZErrorState.NO_ERROR),
                state(ZCloudState.RUNNING, ZEngineState.NOT_DETECTING, ZErrorState.NO_ERROR),
                state(ZCloudState.RUNNING, ZEngineState.DETECTING, ZErrorState.NO_ERROR)), states);
        assertEquals(1, Zips.isDetectionRunning());
    }

    @Test
    public void acceptedLoginStartsTheFirstFullScanWithTheBundledMalwareDatabase() throws Exception {
        ShadowZcloud.acceptLogins(true);
        service.startCommand(0, 1);
        idleSdk();

        // Runs the scan check, which fires 5 minutes after detection starts.
        shadowOf(serviceThread).idleFor(Duration.ofMinutes(5)); // the scan check, 5 min after detection starts
        // The scan reports on another thread, so this polls up to 500 × 20 ms, about 10 s, for the
        // malware date statistic.
        for (int i = 0; i < 500 && ZipsStatistics.getLStat("STAT_MALWARE_DATE") == 0L; i++) {
            Thread.sleep(20);
        }
        assertTrue(ZipsStatistics.getLStat("STAT_MALWARE_DATE") > 0);
    }

    @Test
    public void logoutEndsTheSession() {
        ShadowZcloud.acceptLogins(true);
        service.startCommand(0, 1);
        idleSdk();

        ZDetectionInternal.logout(app);
        idleSdk();

        // Only the final state is fixed. The states passed through during logout are not checked.
        DetectionState last = states.get(states.size() - 1);
        assertEquals(ZCloudState.NOT_RUNNING, last.cloudState);
        assertEquals(ZErrorState.LOGGED_OUT, last.errorState);
    }

    @Test
    public void cancelDropsTheLoginBeforeItRuns() {
        ShadowZcloud.acceptLogins(true);
        // The paused worker keeps the login that startCommand posts queued, so the cancel arrives
        // before it runs.
        shadowOf(loginWorker).pause();
        service.startCommand(0, 1);

        ZDetectionInternal.cancelLoginAttempt(app);
        // The cancel is handled on the main thread before the worker resumes. Reversing these two
        // steps would let the login run first.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(loginWorker).unPause();
        idleSdk();

        // The first state recorded is the cancel, and no later state may be AUTHENTICATING or
        // RUNNING.
        assertEquals(state(ZCloudState.NOT_RUNNING, ZEngineState.NOT_DETECTING, ZErrorState.LOGIN_CANCELLED), states.get(0));
        for (DetectionState seen : states) {
            assertFalse(seen.toString(), seen.cloudState == ZCloudState.RUNNING || seen.cloudState == ZCloudState.AUTHENTICATING);
        }
        assertNull(ZcloudRunnerService.getAuthToken(app));
    }

    @Test
    public void changedManagedConfigurationLogsInAgainWithIt() {
        ShadowZcloud.acceptLogins(true);
        service.startCommand(0, 1);
        idleSdk();
        // Clears the first session's states, so the last state checked belongs to the login done
        // with the new configuration.
        states.clear();

        setRestrictions("tenant-2", "https://mdm.example.org/srx", "mdm-device-2");
        app.sendBroadcast(new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
        idleSdk();

        assertEquals("tenant-2", ShadowZcloud.getSetting("setTenantId"));
        // The "defaultchannel" restriction becomes the secure channel, set together with "zKey".
        assertEquals(Arrays.asList("https://mdm.example.org/srx", "zKey"), ShadowZcloud.getSetting("setSecureCommunicationChannel"));
        // The "uuid" restriction takes the place of the device id in the new session's token.
        assertEquals("session-mdm-device-2", ZcloudRunnerService.getAuthToken(app));
        assertEquals(state(ZCloudState.RUNNING, ZEngineState.DETECTING, ZErrorState.NO_ERROR), states.get(states.size() - 1));
    }

    @Test
    public void localeChangeRepostsTheRunningNotification() {
        ShadowZcloud.acceptLogins(true);
        service.startCommand(0, 1);
        idleSdk();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Any notification found afterwards can only have been posted in response to the locale
        // change.
        notifications.cancelAll();

        app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        // Only the main looper is idled. The locale broadcast's handling has to repost on the main
        // thread.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Threat detection is on", shadowOf(notifications).getNotification(R.id.zdetection_notification_id)
                .extras.getString("android.text"));
    }

    @Test
    public void aHostWithoutALauncherActivityGetsNotificationsThatOpenNothing() {
        // The package manager has no launcher activity for this package name, so every
        // notification gets a null content intent.
        Context host = new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "com.example.nolauncher";
            }
        };
        ZiapDetectionConfiguration configuration = new ZiapDetectionConfiguration();

        assertNull(configuration.createInitializingNotification(host).contentIntent);
        assertNull(configuration.createRequiresLoginNotification(host).contentIntent);
        assertNull(configuration.createRunningNotification(host).contentIntent);
    }

    private void setRestrictions(String tenantId, String channel, String uuid) {
        Bundle restrictions = new Bundle();
        restrictions.putString("tenantid", tenantId);
        // An absent channel or uuid is left out of the bundle rather than stored as null.
        if (channel != null) {
            restrictions.putString("defaultchannel", channel);
        }
        if (uuid != null) {
            restrictions.putString("uuid", uuid);
        }
        shadowOf((RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(restrictions);
    }

    private static DetectionState state(ZCloudState cloud, ZEngineState engine, ZErrorState error) {
        return new DetectionState(cloud, engine, error);
    }

    private void idleWorkersFor(Duration time) {
        shadowOf(loginWorker).idleFor(time);
        idleSdk();
    }
}
