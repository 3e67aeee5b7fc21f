package com.vellerio.ips.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static support.TestHelper.waitUntil;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.vellerio.ips.R;
import com.vellerio.ips.VellerioIPSApplication;
import com.vellerio.ips.db.AppDatabase;
import com.vellerio.ips.sensor.IDSSensor;
import com.vellerio.ips.services.VellerioIPSStickyService;
import com.vellerio.ips.ui.whitelist.ApplicationTab;
import com.vellerio.ips.ui.whitelist.WifiTab;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The main screen: opened from the launcher and from the protection notification, it shows the
 * protection state and leads to the device-settings screen and the whitelists.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = VellerioIPSApplication.class)
public class SecurityCenterActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void emptyDatabase() {
        // Each test starts with an empty database, which the whitelist tabs load from.
        AppDatabase.setDbInMemory(app, true);
    }

    @After
    public void fileDatabase() {
        AppDatabase.setDbInMemory(app, false);
    }

    @Test
    public void opensFromTheLauncherShowsProtectionOnAndReachesTheSettingsAndTheWhitelists() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<SecurityCenterActivity> screen = open(launcher);
        // The launcher intent must resolve to this screen.
        assertEquals(SecurityCenterActivity.class.getName(), launcher.getComponent().getClassName());
        assertEquals(app.getString(R.string.security_center_protection_state_description_on), state(screen));

        ViewPager pager = (ViewPager) screen.get().findViewById(R.id.whitelist_pager);
        assertEquals(app.getString(R.string.security_center_whitelist_wifi_title), pager.getAdapter().getPageTitle(0));
        assertEquals(app.getString(R.string.security_center_whitelist_apps_title), pager.getAdapter().getPageTitle(1));
        List<Class<?>> tabs = new ArrayList<>();
        // The fragments must be the Wi-Fi tab and then the apps tab, matching the pager's titles.
        for (Fragment tab : screen.get().getSupportFragmentManager().getFragments()) {
            tabs.add(tab.getClass());
        }
        assertEquals(Arrays.asList(WifiTab.class, ApplicationTab.class), tabs);

        screen.get().findViewById(R.id.device_definitions).performClick();
        assertEquals(DeviceDefinitionsActivity.class.getName(),
                shadowOf(screen.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void opensFromTheProtectionNotificationAndShowsProtectionOff() {
        // Disabling this sensor is what makes the screen show protection off.
        VellerioIPSApplication.getInstance().getSensorManager().getSensor(IDSSensor.SENSOR_ZIPS).enableByUser(false);
        // Starting the sticky service posts the protection notification read below.
        Robolectric.buildService(VellerioIPSStickyService.class).create().startCommand(0, 1);

        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        // The notification opens a stack of intents; the last one is the screen on top.
        Intent[] stack = shadowOf(notification.contentIntent).getSavedIntents();
        Intent target = stack[stack.length - 1];
        assertEquals(SecurityCenterActivity.class.getName(), target.getComponent().getClassName());
        ActivityController<SecurityCenterActivity> screen = open(target);

        assertEquals(app.getString(R.string.security_center_protection_state_description_off), state(screen));
    }

    /**
     * Opens the screen and waits until its tabs have loaded: a load that opens the database while
     * the test closes it deadlocks Room.
     */
    private static ActivityController<SecurityCenterActivity> open(Intent intent) {
        ActivityController<SecurityCenterActivity> screen = Robolectric.buildActivity(SecurityCenterActivity.class, intent).setup();
        waitUntil(() -> {
            List<Fragment> tabs = screen.get().getSupportFragmentManager().getFragments();
            // An empty list means the tabs are not attached yet, so it does not count as loaded.
            return !tabs.isEmpty() && tabs.stream().noneMatch(tab -> tab.getLoaderManager().hasRunningLoaders());
        });
        return screen;
    }

    private static String state(ActivityController<SecurityCenterActivity> screen) {
        return ((TextView) screen.get().findViewById(R.id.protection_state)).getText().toString();
    }
}
