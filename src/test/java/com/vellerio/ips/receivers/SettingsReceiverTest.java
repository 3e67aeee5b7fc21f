package com.vellerio.ips.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.TestHelper.runIntentService;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.prinevia.zdetection.api.v1.ZDetection;
import com.vellerio.ips.R;
import com.vellerio.ips.VellerioIPSApplication;
import com.vellerio.ips.sensor.IDSSensor;
import com.vellerio.ips.sensor.IDSSensorManager;
import com.vellerio.ips.services.SettingsService;
import com.vellerio.ips.services.VellerioIPSService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import stubs.libzcloud.ShadowZcloud;
import stubs.libzcloud.ShadowZips;

/**
 * Protection on and off, from the broadcasts that turn it: the settings (user and server), the
 * setup wizard's recheck alarm, the system update client, boot.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsReceiverTest {
    private final VellerioIPSApplication app = (VellerioIPSApplication) RuntimeEnvironment.getApplication();
    private final IDSSensorManager sensors = app.getSensorManager();

    @Before
    public void setUp() {
        ShadowZcloud.reset();
        ShadowZips.reset();
        ZDetection.setAppContext(app); // as setLicenseKey does first
        shadowOf(app).clearStartedServices(); // the application's own start
    }

    @After
    public void tearDown() {
        // The engine is shut down so the next test starts without it.
        ZDetection.shutdownZIAPEngine();
    }

    @Test
    public void settingsBroadcastTurnsProtectionOffForTheUserAndOnForTheServer() {
        // Protection off without the server flag turns both sensors off and the notification to
        // "off".
        send(new Intent(SettingsService.ACTION_SET_SETTINGS).putExtra(SettingsService.KEY_CYBER_PROTECT, false));
        runSettingsService();
        assertFalse(sensors.getSensor(IDSSensor.SENSOR_ZIPS).isEnable());
        assertFalse(sensors.getSensor(IDSSensor.SENSOR_VELLERIO).isEnable());
        assertEquals(app.getString(R.string.security_center_protection_state_description_off), notificationTitle());

        // With the server flag set, protection on turns both sensors back on.
        send(new Intent(SettingsService.ACTION_SET_SETTINGS).putExtra(SettingsService.KEY_CYBER_PROTECT, true)
                .putExtra(SettingsService.KEY_ENABLE_BY_SERVER, true));
        runSettingsService();
        assertTrue(sensors.getSensor(IDSSensor.SENSOR_ZIPS).isEnable());
        assertTrue(sensors.getSensor(IDSSensor.SENSOR_VELLERIO).isEnable());
        assertEquals(app.getString(R.string.security_center_protection_state_description_on), notificationTitle());
    }

    @Test
    public void stateBroadcastInitialisesTheSensorsFromTheirStoredState() {
        // The state broadcast starts the init service rather than SettingsService.
        send(new Intent(SettingsService.ACTION_SET_SERVER_STATE));

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(VellerioIPSService.ACTION_INIT, started.getAction());
        runIntentService(VellerioIPSService.class, started);
        assertTrue(app.getSharedPreferences(VellerioIPSApplication.PREFS_NAME, 0).getBoolean(VellerioIPSApplication.PREF_IS_INIT, false));
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent("vellerio.intent.action.SILENT_SMS_DETECTION")));
    }

    @Test
    public void setupWizardAlarmRechecksAndResyncsTheSensors() throws Exception {
        // Only the Prinevia sensor is turned off, so the two sensors are apart.
        sensors.getSensor(IDSSensor.SENSOR_ZIPS).enableByUser(false);
        // The two sensors now disagree, which is what the recheck looks for.
        assertFalse(sensors.getSensor(IDSSensor.SENSOR_ZIPS).isEnable());
        assertTrue(sensors.getSensor(IDSSensor.SENSOR_VELLERIO).isEnable());

        // Setup wizard completion schedules an RTC_WAKEUP alarm about 15 s ahead. The 1000 ms
        // tolerance covers the time between scheduling and this check.
        send(new Intent("com.vellerio.setupwizard.SETUP_WIZARD_COMPLETED"));
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(System.currentTimeMillis() + 15000, alarm.triggerAtTime, 1000);

        // Firing the alarm's PendingIntent, then idling, runs the receiver it names.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        runSettingsService(); // the recheck finds them apart and re-sends the settings
        shadowOf(Looper.getMainLooper()).idle();
        // The second SettingsService run applies the re-sent settings. The Vellerio sensor follows
        // the Prinevia one off, and nothing more is started.
        runSettingsService();
        assertFalse(sensors.getSensor(IDSSensor.SENSOR_VELLERIO).isEnable());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void systemUpdateClientSetsTheFlagAndBootStartsNothingMore() {
        SharedPreferences prefs = app.getSharedPreferences(VellerioIPSApplication.PREFS_NAME, 0);
        send(new Intent("SwmClient.NEW_UPDATE_AVAILABLE"));
        // The default is opposite to the expected value, so a missing key fails.
        assertTrue(prefs.getBoolean(VellerioIPSApplication.PREF_IS_SYSTEM_UPDATE_AVAILABLE, false));
        send(new Intent("SwmClient.UPDATE_SESSION_END"));
        assertFalse(prefs.getBoolean(VellerioIPSApplication.PREF_IS_SYSTEM_UPDATE_AVAILABLE, true));

        // Boot starts the process, and with it the application; the receiver itself does nothing.
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        // Boot has a receiver, but sending it starts no service.
        assertTrue(shadowOf(app).hasReceiverForIntent(boot));
        send(boot);
        assertNull(shadowOf(app).getNextStartedService());
    }

    /**
     * Idling after each broadcast lets the receivers run before the test reads their effects.
     */
    private void send(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the SettingsService the receiver started, as Android runs an IntentService. */
    private void runSettingsService() {
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(SettingsService.class.getName(), started.getComponent().getClassName());
        runIntentService(SettingsService.class, started);
    }

    private String notificationTitle() {
        // Only the first notification is read.
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        return shown.extras.getString(Notification.EXTRA_TITLE);
    }
}
