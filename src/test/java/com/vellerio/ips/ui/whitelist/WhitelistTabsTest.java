package com.vellerio.ips.ui.whitelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.TestHelper.waitUntil;
import static support.TestHelper.install;

import android.app.Application;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.format.Formatter;
import android.view.View;
import android.widget.TextView;

import com.vellerio.ips.VellerioIPSApplication;
import com.vellerio.ips.R;
import com.vellerio.ips.db.AppDatabase;
import com.vellerio.ips.db.entity.AppWhitelist;
import com.vellerio.ips.db.entity.WifiWhitelist;
import com.vellerio.ips.receivers.AppLoaderObserver;
import com.vellerio.ips.receivers.WifiLoaderObserver;
import com.vellerio.ips.ui.activities.SecurityCenterActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The whitelist tabs as the app's view pager shows them, over what Room holds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = VellerioIPSApplication.class)
public class WhitelistTabsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<SecurityCenterActivity> screen;

    @Before
    public void emptyDatabase() {
        // Each test starts with empty whitelists.
        AppDatabase.setDbInMemory(app, true);
    }

    @After
    public void fileDatabase() {
        AppDatabase.setDbInMemory(app, false);
    }

    @Test
    public void wifiTabListsByNameAndReloadsAfterADelete() {
        AppDatabase db = AppDatabase.getInstance(app);
        // Inserted out of order and in mixed case: "cafe" listed before "Home" shows that the sort
        // ignores case. A case-sensitive sort would give Home, Office, cafe.
        db.wifiWhitelistDao().insert(new WifiWhitelist("00:11:22:33:44:03", "Office"));
        db.wifiWhitelistDao().insert(new WifiWhitelist("00:11:22:33:44:01", "cafe"));
        db.wifiWhitelistDao().insert(new WifiWhitelist("00:11:22:33:44:02", "Home"));

        RecyclerView list = tabList(WifiTab.class);
        // The rows load off the main thread, so the test polls until all three are bound.
        waitUntil(() -> list.getChildCount() == 3);
        assertEquals(Arrays.asList("cafe", "Home", "Office"), rowTexts(list, R.id.wifi_name));
        // Back on the screen, the list loaded before still shows.
        screen.pause().resume();
        // With rows, the empty view stays hidden after the resume too.
        assertEquals(View.GONE, ((View) list.getParent()).findViewById(R.id.empty_view).getVisibility());
        // Row 0 is "cafe", whose BSSID ends in 01.
        assertEquals("00:11:22:33:44:01", rowTexts(list, R.id.wifi_bssid).get(0));

        // Deletes "cafe".
        list.getChildAt(0).findViewById(R.id.del_wifi).performClick();

        waitUntil(() -> list.getChildCount() == 2);
        assertEquals(Arrays.asList("Home", "Office"), rowTexts(list, R.id.wifi_name));
        // The delete reaches Room too: 3 − 1 = 2 rows.
        assertEquals(2, db.wifiWhitelistDao().loadAllMaybe().blockingGet().size());
        assertTrue(broadcastSent(WifiLoaderObserver.WIFI_REMOVED));
    }

    @Test
    public void appTabListsByNameAndShowsItsEmptyViewOnceTheLastIsDeleted() {
        // No label given, so the names shown come from the whitelist rows; "alpha" before "Zebra"
        // again shows a case-insensitive sort.
        install("com.example.zebra", 0, null, null);
        install("com.example.alpha", 0, null, null);
        AppDatabase db = AppDatabase.getInstance(app);
        db.appWhitelistDao().insert(new AppWhitelist("com.example.zebra", 10101, "Zebra"));
        db.appWhitelistDao().insert(new AppWhitelist("com.example.alpha", 10102, "alpha"));
        // A primary volume with no filesystem UUID stands for the default storage, where
        // storageStats registers the sizes.
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder(
                "primary", app.getFilesDir(), "Internal", Process.myUserHandle(), "mounted").setIsPrimary(true).setFsUuid(null).build());
        // alpha's 1000 bytes are deleted before sizes are checked; only zebra's 2000000 is read.
        storageStats("com.example.alpha", 1000);
        storageStats("com.example.zebra", 2000000);

        RecyclerView list = tabList(ApplicationTab.class);
        View emptyView = ((View) list.getParent()).findViewById(R.id.empty_view);
        waitUntil(() -> list.getChildCount() == 2);
        assertEquals(Arrays.asList("alpha", "Zebra"), rowTexts(list, R.id.app_name));
        assertEquals(View.GONE, emptyView.getVisibility());
        screen.pause().resume();
        assertEquals(View.GONE, emptyView.getVisibility());

        // Deletes "alpha", the first row.
        list.getChildAt(0).findViewById(R.id.del_app).performClick();
        waitUntil(() -> list.getChildCount() == 1);
        assertEquals(Arrays.asList("Zebra"), rowTexts(list, R.id.app_name));
        // Formatted with the same Formatter call, so the check holds in any locale.
        assertEquals(Arrays.asList(Formatter.formatFileSize(app, 2000000)), rowTexts(list, R.id.app_size));
        assertTrue(broadcastSent(AppLoaderObserver.APP_REMOVED));

        // Deleting the last row hides the list and shows the empty view with its text.
        list.getChildAt(0).findViewById(R.id.del_app).performClick();
        waitUntil(() -> list.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, emptyView.getVisibility());
        assertEquals(app.getString(R.string.empty_app_list),
                ((TextView) emptyView.findViewById(R.id.empty_view_text)).getText().toString());
        assertEquals(0, db.appWhitelistDao().loadAllMaybe().blockingGet().size());
    }

    @Test
    public void appTabListsAWhitelistedAppThatIsNoLongerInstalled() {
        install("com.example.alpha", 0, null, null);
        AppDatabase db = AppDatabase.getInstance(app);
        db.appWhitelistDao().insert(new AppWhitelist("com.example.alpha", 10102, "alpha"));
        // Not installed, yet still listed.
        db.appWhitelistDao().insert(new AppWhitelist("com.example.gone", 10103, "gone"));
        // A removable card's volume id is a short serial, not a UUID.
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder(
                "sdcard", app.getCacheDir(), "SD card", Process.myUserHandle(), "mounted").setIsRemovable(true).setFsUuid("1234-ABCD").build());

        RecyclerView list = tabList(ApplicationTab.class);
        waitUntil(() -> list.getChildCount() == 2);
        assertEquals(Arrays.asList("alpha", "gone"), rowTexts(list, R.id.app_name));
    }

    private void storageStats(String packageName, long bytes) {
        StorageStats stats = new StorageStats();
        // Only code bytes are set, so the size shown must come from them.
        stats.codeBytes = bytes;
        shadowOf(app.getSystemService(StorageStatsManager.class)).addStorageStats(StorageManager.UUID_DEFAULT, packageName, Process.myUserHandle(), stats);
    }

    /** Opens the app's main screen, whose whitelist pager hosts both tabs; returns one tab's list. */
    private RecyclerView tabList(Class<? extends Fragment> tab) {
        screen = Robolectric.buildActivity(SecurityCenterActivity.class).setup();
        // Lets the pager attach its fragments before they are searched.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : screen.get().getSupportFragmentManager().getFragments()) {
            // Only the tab whose view sits directly in the whitelist pager counts; the same class
            // may be hosted elsewhere.
            if (tab.isInstance(fragment) && fragment.getView().getParent() == screen.get().findViewById(R.id.whitelist_pager)) {
                return (RecyclerView) fragment.getView().findViewById(R.id.recycler_view);
            }
        }
        throw new AssertionError("no " + tab.getSimpleName() + " in the pager");
    }

    private boolean broadcastSent(String action) {
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    private static List<String> rowTexts(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        // Reads only bound children, which is the rows on screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }
}
