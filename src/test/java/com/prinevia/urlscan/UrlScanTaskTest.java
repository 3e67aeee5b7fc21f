package com.prinevia.urlscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.TestHelper.loginResponse;
import static support.TestHelper.zipsCommand;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;

import com.prinevia.protocol.zips.ZipsProto;
import com.prinevia.protocol.zips.ZipsProto.ZipsEventEnvelope;
import com.prinevia.zdetection.api.v1.ZDetection;
import com.prinevia.zdetection.api.v1.siteinsight.UrlScanResultIF;
import com.prinevia.zdetection.service.ZcloudRunnerService;
import com.prinevia.zips.zcloud.ZipsZcloud;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubs.libzcloud.ShadowZcloud;
import stubs.libzcloud.ShadowZips;
import stubs.servers.LocalServer;
import stubs.servers.SdkTrust;
import stubs.servers.SiteInsightServer;

/**
 * ZDetection.scanUrl: the local Site Insight database first, then the Site Insight server (its
 * stand-in), whose address and session token come from the cloud's commands.
 */
@RunWith(RobolectricTestRunner.class)
public class UrlScanTaskTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpsServer server;

    /** What the scan handed its callback. */
    private static class Outcome implements UrlScanResultIF {
        /**
         * The other fields are written before done. A reader that sees done as true also sees
         * them, because done is volatile.
         */
        volatile boolean done;
        List<String> unmatched;
        List<String> matched;
        Exception error;

        @Override
        public void onResult(List<String> unmatchedUrls, List<String> matchedUrls) {
            unmatched = unmatchedUrls;
            matched = matchedUrls;
            done = true;
        }

        @Override
        public void onError(Exception ex) {
            error = ex;
            done = true;
        }
    }

    @Before
    public void startSdk() throws Exception {
        ShadowZcloud.reset();
        ShadowZips.reset();
        SdkTrust.trustStandIns();
        shadowOf((RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(new Bundle());
        ZcloudRunnerService service = Robolectric.buildService(ZcloudRunnerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ZcloudRunnerService.class), service.onBind(new Intent(app, ZcloudRunnerService.class)));
        server = SiteInsightServer.start();

        // A login's session token and the Site Insight settings, as the engine passes them on.
        loginResponse("session-token");
        // Site Insight is enabled and pointed at this server's prefix URL.
        zipsCommand(ZipsZcloud.zips_command_names.COMMAND_UPDATE_APP_SETTINGS, ZipsZcloud.zIPSCommand.newBuilder()
                .setUpdateAppSettings(ZipsZcloud.zCommandUpdateAppSettings.newBuilder()
                        .setDetectionEngineState(true)
                        .setSiteinsightEnabled(true)
                        .setSiteInsightPrefixUrl(LocalServer.url(server) + "siteinsight"))
                .build());
    }

    @After
    public void shutdown() {
        server.stop(0);
        ZDetection.shutdownZIAPEngine();
        SdkTrust.reset();
    }

    /**
     * Waits up to 10 seconds for onResult or onError, idling the main looper meanwhile.
     */
    private static Outcome scan(String url, boolean onServer) throws InterruptedException {
        Outcome outcome = new Outcome();
        ZDetection.scanUrl(url, onServer, outcome);
        for (long end = System.currentTimeMillis() + 10000; !outcome.done && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("the scan ended", outcome.done);
        return outcome;
    }

    private static List<ZipsZcloud.threat_type> threatsSent() {
        List<ZipsZcloud.threat_type> types = new java.util.ArrayList<>();
        for (ZipsEventEnvelope event : ShadowZcloud.getSentEvents()) {
            // Every sent event adds an entry, so an empty list means no event was sent at all.
            types.add(event.getZipsEvent().getThreatDetected().getType());
        }
        return types;
    }

    @Test
    public void urlInTheLocalDatabaseIsMatchedAndReported() throws Exception {
        // The local database: Base64 lines, as the engine keeps it in the app's files.
        try (FileOutputStream out = app.openFileOutput("sinsight.dat", Context.MODE_PRIVATE)) {
            // Lines are joined by '\n' with no trailing newline.
            out.write(Base64.encode("http://bad.example.com/login".getBytes("UTF-8"), Base64.NO_WRAP));
            out.write('\n');
            out.write(Base64.encode("http://worse.example.com/".getBytes("UTF-8"), Base64.NO_WRAP));
        }
        // A URL that is only the start of a listed one is no hit.
        assertEquals(Collections.emptyList(), scan("http://bad.example.com/log", true).matched);
        assertEquals(Collections.emptyList(), threatsSent());
        // With the server down, the next result can only come from the local database.
        server.stop(0); // not asked: a local hit is enough

        Outcome outcome = scan("http://bad.example.com/login?user=me", true);

        assertEquals(Collections.singletonList("http://bad.example.com/login?user=me"), outcome.matched);
        assertEquals(Collections.emptyList(), outcome.unmatched);
        // A local hit reports MALICIOUS_WEBSITE with the full URL scanned, query included.
        assertEquals(Collections.singletonList(ZipsZcloud.threat_type.MALICIOUS_WEBSITE), threatsSent());
        assertEquals("http://bad.example.com/login?user=me",
                ShadowZcloud.getSentEvents().get(0).getZipsEvent().getThreatDetected().getHostAttack().getSuspectedUrl());
    }

    @Test
    public void otherUrlsAreLookedUpOnTheServer() throws Exception {
        Outcome hit = scan("https://www.phish.example.net/account", false);
        Outcome miss = scan("https://news.example.org/today", false);

        assertEquals(Collections.singletonList("https://www.phish.example.net/account"), hit.matched);
        assertEquals(Collections.emptyList(), hit.unmatched);
        assertEquals(Collections.emptyList(), miss.matched);
        assertEquals(Arrays.asList("https://news.example.org/today"), miss.unmatched);
        // Server lookups, hit or miss, send no threat event.
        assertEquals(Collections.emptyList(), threatsSent());
    }

    @Test
    public void aFailedLookUpGoesToOnError() throws Exception {
        // Stopped before the scan and with no local database file, so the lookup can only fail.
        server.stop(0);

        Outcome outcome = scan("https://news.example.org/today", true);

        assertNotNull(outcome.error);
        // On error, onResult is never called.
        assertEquals(null, outcome.matched);
    }
}
