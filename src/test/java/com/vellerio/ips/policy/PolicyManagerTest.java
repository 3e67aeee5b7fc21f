package com.vellerio.ips.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.vellerio.ips.policy.model.ActionType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PolicyManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void findsBundledPolicyInAnyCaseAndReadsSavedCopyAfterRestart() {
        // A new manager reads the bundled policies. Names are matched in any case.
        PolicyManager manager = new PolicyManager(context);
        assertEquals(ActionType.ACTION_TURN_OFF_WIFI_ADD_TO_WL,
                manager.getPolicy("mitm arp (NETWORK-MITM)").getAction().getType());
        assertEquals("critical", manager.getPolicy("MITM ARP (network-MITM)").getSeverity().getName());
        // The bundled policies carry version 1.
        assertEquals(1, manager.getPoliciesVersionCode());

        // The new policies are saved, and a manager created afterwards reads the saved copy.
        manager.fillMapFormJson("{\"version\":7,\"policies\":[{\"policyName\":\"Silent Sms type 0\","
                + "\"severity\":{\"name\":\"low\"},\"threat\":{\"name\":\"network\"},\"action\":{\"type\":\"6\"},"
                + "\"hasUI\":1,\"shouldReport\":0}]}");

        PolicyManager restarted = new PolicyManager(context);
        assertEquals(7, restarted.getPoliciesVersionCode());
        // Action type "6" reads as ACTION_TURN_OFF_WIFI.
        assertEquals(ActionType.ACTION_TURN_OFF_WIFI, restarted.getPolicy("silent sms TYPE 0").getAction().getType());
        // The saved set replaces the bundled one entirely, so the bundled policy is gone.
        assertNull(restarted.getPolicy("MITM ARP (network-MITM)"));
    }

    @Test
    public void unknownNameHasNoPolicy() {
        assertNull(new PolicyManager(context).getPolicy("No such policy"));
    }
}
