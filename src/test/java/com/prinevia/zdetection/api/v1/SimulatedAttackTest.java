package com.prinevia.zdetection.api.v1;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;

import com.prinevia.zdetection.db.contentprovider.ZDetectionProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import stubs.libzcloud.ShadowZcloud;
import stubs.libzcloud.ShadowZips;

@RunWith(RobolectricTestRunner.class)
public class SimulatedAttackTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void resetEngine() {
        // No runner service is bound here; only the shadows are reset.
        ShadowZcloud.reset();
        ShadowZips.reset();
    }

    @After
    public void shutdown() {
        ZDetection.shutdownZIAPEngine();
    }

    @Test
    public void simulatedAttackAndOpenedMaliciousUrlEndAsThreats() {
        List<Threat> seen = new ArrayList<>();
        // Collects every threat in the order it is reported.
        ZDetection.detectAllThreats(context, (uri, threat) -> seen.add(threat));
        ZSimulatedAttack attack = new ZSimulatedAttack();
        attack.setIp("198.51.100.7");
        attack.setGatewayIP("198.51.100.1");

        ZDetection.createZDetectionTester().testARPMITMThreat(attack);
        new ZThreatReporter().maliciousUrlOpened("http://malware.example/drop");

        // Both threats arrive in order: the simulated ARP attack first, then the opened URL.
        assertEquals(2, seen.size());
        // Cast to the database model to read the attacker, gateway and URL fields.
        com.prinevia.zdetection.db.model.Threat arp = (com.prinevia.zdetection.db.model.Threat) seen.get(0);
        assertEquals(ThreatType.ARP_MITM, arp.getThreatType());
        assertEquals("198.51.100.7", arp.getAttackerIP());
        assertEquals("198.51.100.1", arp.getGatewayIP());
        com.prinevia.zdetection.db.model.Threat url = (com.prinevia.zdetection.db.model.Threat) seen.get(1);
        assertEquals(ThreatType.MALICIOUS_WEBSITE_OPENED, url.getThreatType());
        assertEquals("http://malware.example/drop", url.getMaliciousUrl());
        try (Cursor rows = context.getContentResolver().query(
                ZDetectionProvider.getContentUriThreats(context), null, null, null, null)) {
            // Both threats are also stored as rows in the provider's threats table.
            assertEquals(2, rows.getCount());
        }
    }
}
