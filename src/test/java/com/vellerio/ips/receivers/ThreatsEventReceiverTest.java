package com.vellerio.ips.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.TestHelper.runIntentService;

import android.Manifest;
import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.vellerio.ips.VellerioIPSApplication;
import com.vellerio.ips.sensor.IDSSensor;
import com.vellerio.ips.services.IDSEventService;
import com.vellerio.ips.ui.verifier.EventWarningDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * Threat reports from the app's other sensors: a broadcast reaches ThreatsEventReceiver, which
 * starts IDSEventService, which queues an EventJob; the job manager's consumer applies the policy.
 */
@RunWith(RobolectricTestRunner.class)
public class ThreatsEventReceiverTest {
    private final VellerioIPSApplication app = (VellerioIPSApplication) RuntimeEnvironment.getApplication();
    private final WifiManager wifi = app.getSystemService(WifiManager.class);

    @Before
    public void setUp() {
        shadowOf(app).clearStartedServices(); // the application's own start
        wifi.setWifiEnabled(true);
    }

    @Test
    public void silentSmsShowsTheAlertOnlyWarning() throws Exception {
        IDSSensor sensor = app.getSensorManager().getSensor(IDSSensor.SENSOR_SILENT_SMS);
        sensor.init();
        // As the telephony side sends it, holding BROADCAST_SMS: ping 3.
        shadowOf(app).grantPermissions(Manifest.permission.BROADCAST_SMS);
        Intent ping3 = new Intent("vellerio.intent.action.SILENT_SMS_DETECTION").putExtra("extra_type", 1);
        // Disabled by the user, the sensor must let the broadcast start no service at all.
        sensor.enableByUser(false);
        app.sendBroadcast(ping3);
        // Broadcasts are delivered on the main looper; idling it runs the receiver before the
        // started services are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).peekNextStartedService());

        sensor.enableByUser(true);
        app.sendBroadcast(ping3);
        shadowOf(Looper.getMainLooper()).idle();
        runEventService();

        // The dialog is started from the job consumer's thread, so it is polled for rather than
        // read at once.
        Intent warning = awaitStartedActivity();
        assertEquals(EventWarningDialog.ACTION_ALERT_ONLY, warning.getAction());
        assertEquals(EventWarningDialog.class.getName(), warning.getComponent().getClassName());
        // Alert only: the warning must leave Wi-Fi as it was.
        assertTrue(wifi.isWifiEnabled());
    }

    @Test
    public void criticalNetworkThreatTurnsWifiOff() throws Exception {
        app.sendBroadcast(threat("critical"));
        shadowOf(Looper.getMainLooper()).idle();
        runEventService();

        // The policy runs on the consumer's thread; this polls for up to 250 × 20 ms = 5 s.
        for (int i = 0; i < 250 && wifi.isWifiEnabled(); i++) {
            Thread.sleep(20);
        }
        assertFalse(wifi.isWifiEnabled());
    }

    @Test
    public void unknownSeverityThrowsInTheServiceAndNothingIsQueued() throws Exception {
        // SeverityType.getFromString answers null for a name it doesn't know, and the service
        // takes the job's priority from it: the exception ends the service's thread (on a device,
        // the process).
        app.sendBroadcast(threat("severe"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = nextEventServiceIntent();
        ServiceController<IDSEventService> controller = Robolectric.buildService(IDSEventService.class, started).create();
        // IntentService handles intents on its own looper thread; taking it here lets the handler
        // be set before startCommand posts the intent.
        Thread thread = ReflectionHelpers.<Looper>getField(controller.get(), "mServiceLooper").getThread();
        List<Throwable> uncaught = new ArrayList<>();
        thread.setUncaughtExceptionHandler((t, e) -> uncaught.add(e));
        controller.startCommand(0, 1);
        // Returns once the exception has ended the thread, or after 5 s at most.
        thread.join(5000);
        assertEquals(1, uncaught.size());
        assertTrue(uncaught.get(0) instanceof NullPointerException);

        // Counted on a separate thread and awaited; zero means the service threw before any
        // EventJob was queued.
        assertEquals(0, (int) Executors.newSingleThreadExecutor().submit(() -> app.getJobManager().count()).get());
        assertTrue(wifi.isWifiEnabled());
    }

    private static Intent threat(String severity) {
        return new Intent(ThreatsEventReceiver.ACTION_VELLERIO_THREAD_DETECTED)
                .putExtra(IDSEventService.THREAT_NAME, "MITM ARP (network-MITM)")
                .putExtra(IDSEventService.THREAT_SEVERITY, severity)
                .putExtra(IDSEventService.THREAT_FAMILY, "network");
    }

    /** Runs the IDSEventService the receiver started, as Android runs an IntentService. */
    private void runEventService() {
        runIntentService(IDSEventService.class, nextEventServiceIntent());
    }

    /**
     * Consumes the next started service, failing if the receiver started none or a different
     * service.
     */
    private Intent nextEventServiceIntent() {
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(IDSEventService.class.getName(), started.getComponent().getClassName());
        return started;
    }

    /**
     * Polls for up to 5 s for an activity start, then consumes it; fails if none came.
     */
    private Intent awaitStartedActivity() throws InterruptedException {
        for (int i = 0; i < 250 && shadowOf(app).peekNextStartedActivity() == null; i++) {
            Thread.sleep(20);
        }
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull(started);
        return started;
    }
}
