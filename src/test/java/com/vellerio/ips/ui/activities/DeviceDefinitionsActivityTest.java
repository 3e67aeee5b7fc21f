package com.vellerio.ips.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.TestHelper.waitUntil;

import android.app.Application;
import android.app.KeyguardManager;
import android.graphics.drawable.AnimationDrawable;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.vellerio.ips.R;
import com.vellerio.ips.VellerioIPSApplication;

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
 * The device-settings screen: it scans the settings sensors and lists those vulnerable here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = VellerioIPSApplication.class)
public class DeviceDefinitionsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void listsTheVulnerableSettingsAfterScanningAndATapOpensThatSetting() {
        // Four vulnerable conditions: developer options, USB debugging, an insecure lock and a
        // pending system update; each should give one row.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1);
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(false);
        app.getSharedPreferences(VellerioIPSApplication.PREFS_NAME, 0).edit()
                .putBoolean(VellerioIPSApplication.PREF_IS_SYSTEM_UPDATE_AVAILABLE, true).commit();

        ActivityController<DeviceDefinitionsActivity> screen = Robolectric.buildActivity(DeviceDefinitionsActivity.class).setup();
        // Right after setup the scan is still running, shown by the scanning text and an animated
        // image.
        assertEquals(app.getString(R.string.security_center_protection_device_definitions_subtitle_scanning),
                text(screen, R.id.empty_view_text));
        assertTrue(screen.get().findViewById(R.id.empty_view_image).getBackground() instanceof AnimationDrawable);

        RecyclerView list = (RecyclerView) screen.get().findViewById(R.id.recycler_view);
        // The scan finishes off the main thread, so the list is waited for until it is shown with
        // rows.
        waitUntil(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() > 0);
        assertEquals(View.GONE, screen.get().findViewById(R.id.empty_view).getVisibility());
        // The rows follow this fixed order, not the order in which the settings were set above.
        assertEquals(Arrays.asList(
                app.getString(R.string.device_definitions_system_update_available_title),
                app.getString(R.string.device_definitions_development_option_title),
                app.getString(R.string.device_definitions_usb_debugging_title),
                app.getString(R.string.device_definitions_unsafe_lock_method_title)), rowTitles(list));
        assertEquals(app.getString(R.string.device_definitions_development_option_description),
                ((TextView) list.getChildAt(1).findViewById(R.id.description)).getText().toString());

        // Row 1 is developer options; tapping it opens the development settings.
        list.getChildAt(1).performClick();

        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void withNothingVulnerableItShowsItsEmptyText() {
        // A secure lock with the other settings at their defaults leaves nothing to list.
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);

        ActivityController<DeviceDefinitionsActivity> screen = Robolectric.buildActivity(DeviceDefinitionsActivity.class).setup();

        String done = app.getString(R.string.device_security_definitions_empty_view_text);
        // The text switches from scanning to this only when the scan ends, so it is waited for.
        waitUntil(() -> done.equals(text(screen, R.id.empty_view_text)));
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.empty_view).getVisibility());
        assertEquals(View.GONE, screen.get().findViewById(R.id.recycler_view).getVisibility());
    }

    private static String text(ActivityController<DeviceDefinitionsActivity> screen, int id) {
        return ((TextView) screen.get().findViewById(id)).getText().toString();
    }

    private static List<String> rowTitles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }
}
