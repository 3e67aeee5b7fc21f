package com.vellerio.ips.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static support.TestHelper.runIntentService;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.vellerio.ips.VellerioIPSApplication;
import com.vellerio.ips.db.AppDatabase;
import com.vellerio.ips.db.entity.AppWhitelist;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * A removed package, as the package manager broadcasts it: the application's package receiver
 * starts VellerioIPSService, which takes the package off the app whitelist.
 */
@RunWith(RobolectricTestRunner.class)
public class VellerioIPSServiceTest {
    private final VellerioIPSApplication app = (VellerioIPSApplication) RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AppDatabase.setDbInMemory(app, true);
        shadowOf(app).clearStartedServices(); // the application's own start
    }

    @After
    public void tearDown() {
        AppDatabase.setDbInMemory(app, false);
    }

    @Test
    public void removedPackageLeavesTheAppWhitelist() {
        // Two rows, so the test shows that only the removed package is taken off.
        AppDatabase.getInstance(app).appWhitelistDao().insert(new AppWhitelist("com.example.gone", 10123, "Gone"));
        AppDatabase.getInstance(app).appWhitelistDao().insert(new AppWhitelist("com.example.kept", 10124, "Kept"));

        // The package name travels as the URI's scheme-specific part, as the package manager sends
        // it.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.gone")));
        // The receiver runs on the main looper; idling it lets it start the service.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        // Runs the service to completion before the database is read.
        runIntentService(VellerioIPSService.class, started);

        // blockingGet waits for the query result.
        List<AppWhitelist> left = AppDatabase.getInstance(app).appWhitelistDao().loadAll().blockingGet();
        assertEquals(1, left.size());
        assertEquals("com.example.kept", left.get(0).packagename);
    }
}
