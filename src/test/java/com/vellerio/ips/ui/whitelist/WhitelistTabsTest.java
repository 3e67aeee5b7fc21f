package com.vellerio.ips.ui.whitelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.TestHelper.waitUntil;
import static support.TestHelper.install;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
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
import org.robolectric.annotation.Config;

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

    @Before
    public void emptyDatabase() {
        AppDatabase.setDbInMemory(app, true);
    }

    @After
    public void fileDatabase() {
        AppDatabase.setDbInMemory(app, false);
    }

    @Test
    public void wifiTabListsByNameAndReloadsAfterADelete() {
        AppDatabase db = AppDatabase.getInstance(app);
        db.wifiWhitelistDao().insert(new WifiWhitelist("00:11:22:33:44:03", "Office"));
        db.wifiWhitelistDao().insert(new WifiWhitelist("00:11:22:33:44:01", "cafe"));
        db.wifiWhitelistDao().insert(new WifiWhitelist("00:11:22:33:44:02", "Home"));

        RecyclerView list = tabList(WifiTab.class);
        waitUntil(() -> list.getChildCount() == 3);
        assertEquals(Arrays.asList("cafe", "Home", "Office"), rowTexts(list, R.id.wifi_name));
        assertEquals("00:11:22:33:44:01", rowTexts(list, R.id.wifi_bssid).get(0));

        list.getChildAt(0).findViewById(R.id.del_wifi).performClick();

        waitUntil(() -> list.getChildCount() == 2);
        assertEquals(Arrays.asList("Home", "Office"), rowTexts(list, R.id.wifi_name));
        assertEquals(2, db.wifiWhitelistDao().loadAllMaybe().blockingGet().size());
        assertTrue(broadcastSent(WifiLoaderObserver.WIFI_REMOVED));
    }

    @Test
    public void appTabListsByNameAndShowsItsEmptyViewOnceTheLastIsDeleted() {
        install("com.example.zebra", 0, null, null);
        install("com.example.alpha", 0, null, null);
        AppDatabase db = AppDatabase.getInstance(app);
        db.appWhitelistDao().insert(new AppWhitelist("com.example.zebra", 10101, "Zebra"));
        db.appWhitelistDao().insert(new AppWhitelist("com.example.alpha", 10102, "alpha"));

        RecyclerView list = tabList(ApplicationTab.class);
        View emptyView = ((View) list.getParent()).findViewById(R.id.empty_view);
        waitUntil(() -> list.getChildCount() == 2);
        assertEquals(Arrays.asList("alpha", "Zebra"), rowTexts(list, R.id.app_name));
        assertEquals(View.GONE, emptyView.getVisibility());

        list.getChildAt(0).findViewById(R.id.del_app).performClick();
        waitUntil(() -> list.getChildCount() == 1);
        assertEquals(Arrays.asList("Zebra"), rowTexts(list, R.id.app_name));
        assertTrue(broadcastSent(AppLoaderObserver.APP_REMOVED));

        list.getChildAt(0).findViewById(R.id.del_app).performClick();
        waitUntil(() -> list.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, emptyView.getVisibility());
        assertEquals(app.getString(R.string.empty_app_list),
                ((TextView) emptyView.findViewById(R.id.empty_view_text)).getText().toString());
        assertEquals(0, db.appWhitelistDao().loadAllMaybe().blockingGet().size());
    }

    /** Opens the app's main screen, whose whitelist pager hosts both tabs; returns one tab's list. */
    private RecyclerView tabList(Class<? extends Fragment> tab) {
        SecurityCenterActivity screen = Robolectric.buildActivity(SecurityCenterActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(fragment) && fragment.getView().getParent() == screen.findViewById(R.id.whitelist_pager)) {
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
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }
}
