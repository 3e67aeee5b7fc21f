package com.vellerio.ips.services;

import static org.junit.Assert.assertEquals;
import static support.TestHelper.waitUntil;

import android.content.Intent;
import android.util.Log;

import com.sun.net.httpserver.HttpsServer;
import com.vellerio.ips.VellerioIPSApplication;
import com.vellerio.ips.policy.PolicyManager;
import com.vellerio.ips.policy.model.ActionType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubs.servers.PolicyServer;

/**
 * The policy update as the app's start asks for it (version -2), against the policy server's
 * stand-in, which has version 2 of the policies.
 */
@RunWith(RobolectricTestRunner.class)
public class PolicyManagementServiceTest {
    private static final String TLS_DOWNGRADE = "SSL/TLS Downgrade (network)";

    private final VellerioIPSApplication app = (VellerioIPSApplication) RuntimeEnvironment.getApplication();
    private HttpsServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void newerPoliciesAreFetchedAndStoredAndKeptWhenNothingIsNewerOrTheServerIsGone() throws Exception {
        PolicyManager policies = app.getPolicyManager();
        // The app starts with version 1; the server holds version 2.
        assertEquals(1, policies.getPoliciesVersionCode());
        server = PolicyServer.start();

        askForPolicies();
        // The service fetches off the test thread, so the version is polled for.
        waitUntil(() -> policies.getPoliciesVersionCode() == 2);
        assertEquals(ActionType.ACTION_TURN_OFF_WIFI, policies.getPolicy(TLS_DOWNGRADE).getAction().getType());
        // A new PolicyManager reads only what was stored, so this checks the policies were saved,
        // not just held in memory.
        assertEquals(ActionType.ACTION_TURN_OFF_WIFI, new PolicyManager(app).getPolicy(TLS_DOWNGRADE).getAction().getType());

        // The device already has a newer version than the server's: the server answers that it
        // has nothing newer, and the stored policies stay.
        policies.fillMapFormJson("{\"version\":3,\"policies\":[{\"policyName\":\"" + TLS_DOWNGRADE + "\","
                + "\"severity\":{\"name\":\"critical\"},\"threat\":{\"name\":\"network\"},\"action\":{\"type\":\"1\"},\"hasUI\":1}]}");
        // Each request that brings nothing logs one error: one after "nothing newer", two once the
        // server is gone.
        askForPolicies();
        waitUntil(() -> failures() == 1);
        server.stop(0);
        server = null;
        askForPolicies();
        waitUntil(() -> failures() == 2);

        PolicyManager restarted = new PolicyManager(app);
        assertEquals(3, restarted.getPoliciesVersionCode());
        // Action type "1" from the version 3 JSON reads back here, which shows the stored version
        // 3 outlived both failed requests.
        assertEquals(ActionType.ACTION_TURN_OFF_WIFI_ADD_TO_WL, restarted.getPolicy(TLS_DOWNGRADE).getAction().getType());
    }

    private static void askForPolicies() {
        Robolectric.buildService(PolicyManagementService.class,
                new Intent().putExtra(PolicyManagementService.POLICIES_VERSION_INTENT_KEY, -2)).create().startCommand(0, 1);
    }

    /** The service logs each request that brought no policies. */
    private static long failures() {
        // Counts every error under this tag since the test began, so the count grows with each
        // failed request.
        return ShadowLog.getLogsForTag("PolicyManagementService").stream().filter(log -> log.type == Log.ERROR).count();
    }
}
