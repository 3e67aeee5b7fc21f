package com.vellerio.ips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.TestHelper.runIntentService;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.vellerio.ips.sensor.IDSSensor;
import com.vellerio.ips.sensor.PrineviaSensor;
import com.vellerio.ips.services.PolicyManagementService;
import com.vellerio.ips.services.VellerioIPSService;
import com.vellerio.ips.services.VellerioIPSStickyService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's start, as Android runs it: Robolectric creates the application named in the manifest,
 * then the services it starts are run in turn.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VellerioIPSApplicationTest.RecordedAnalytics.class, instrumentedPackages = "com.google.firebase.analytics")
public class VellerioIPSApplicationTest {
    /**
     * Robolectric creates this application from the manifest before each test, which starts the
     * services checked below.
     */
    private final VellerioIPSApplication app = (VellerioIPSApplication) RuntimeEnvironment.getApplication();

    @Test
    public void startLoadsPoliciesLogsKeepAliveAsksForPoliciesAndKeepsTheStoredProtectionStateWhenTheSdkRefusesTheKey() throws Exception {
        // Waits up to 100 × 20 ms = 2 s for the first event. The events list is copy-on-write
        // because it is added to outside the test thread.
        for (int i = 0; i < 100 && RecordedAnalytics.events.isEmpty(); i++) {
            Thread.sleep(20);
        }
        // Each event is recorded as "name keep_alive=value", so a missing parameter shows as
        // "keep_alive=null".
        assertEquals("sips keep_alive=keep_alive", RecordedAnalytics.events.get(0));

        // The application starts the policy service first, then the sticky service.
        Intent policies = shadowOf(app).getNextStartedService();
        assertEquals(PolicyManagementService.class.getName(), policies.getComponent().getClassName());
        // The policy service is started with version extra -2. The default of 0 would show if the
        // extra were missing.
        assertEquals(-2, policies.getIntExtra(PolicyManagementService.POLICIES_VERSION_INTENT_KEY, 0));
        Intent sticky = shadowOf(app).getNextStartedService();
        assertEquals(VellerioIPSStickyService.class.getName(), sticky.getComponent().getClassName());

        // The package receiver hands a removed package on.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.gone")));
        // Idling lets the package receiver run before its started service is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent removed = shadowOf(app).getNextStartedService();
        assertEquals(VellerioIPSService.ACTION_PACKAGE_REMOVED, removed.getAction());
        assertEquals("com.example.gone", removed.getStringExtra(VellerioIPSService.EXTRA_PACKAGENAME));

        // Starting the sticky service posts the protection notification and starts the init
        // service read next.
        Robolectric.buildService(VellerioIPSStickyService.class, sticky).create().startCommand(0, 1);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertEquals(app.getString(R.string.security_center_protection_state_description_on), title(notifications));

        Intent init = shadowOf(app).getNextStartedService();
        assertEquals(VellerioIPSService.ACTION_INIT, init.getAction());
        // runIntentService runs the init work as Android runs an IntentService.
        runIntentService(VellerioIPSService.class, init);

        assertTrue(app.getSharedPreferences(VellerioIPSApplication.PREFS_NAME, 0).getBoolean(VellerioIPSApplication.PREF_IS_INIT, false));
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent("vellerio.intent.action.SILENT_SMS_DETECTION")));
        // The SDK refuses the placeholder licence key; the protection state stays the stored one.
        PrineviaSensor prinevia = (PrineviaSensor) app.getSensorManager().getSensor(IDSSensor.SENSOR_ZIPS);
        // The engine is not initialised, yet the stored enabled state is kept.
        assertFalse(prinevia.isZiapInitialized());
        assertTrue(prinevia.isEnable());
        assertEquals(app.getString(R.string.security_center_protection_state_description_on), title(notifications));
    }

    /**
     * Exactly one notification must be up, so a second posting fails the test.
     */
    private static String title(NotificationManager notifications) {
        List<Notification> all = shadowOf(notifications).getAllNotifications();
        assertEquals(1, all.size());
        return all.get(0).extras.getString(Notification.EXTRA_TITLE);
    }

    /** Firebase Analytics without the app's Firebase project: the events the app logs. */
    @Implements(FirebaseAnalytics.class)
    public static class RecordedAnalytics {
        /**
         * Static, so events from every FirebaseAnalytics instance land in one list.
         */
        static final List<String> events = new CopyOnWriteArrayList<>();

        @Implementation
        public void logEvent(String name, Bundle params) {
            // Each event is kept as its name and the keep_alive parameter only.
            events.add(name + " keep_alive=" + params.getString("keep_alive"));
        }
    }
}
