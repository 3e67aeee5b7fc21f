package com.prinevia.zdetection.api.v1;

import com.prinevia.zdetection.ZIPSEventBuilder;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.zcloud.ZipsZcloud;

/**
 * Contains various utility methods to simulate threat detections. This is useful for testing application integration.
 */
public class ZDetectionTester {

    /**
     * Sends a bare threat event of the given type, with no network details, through the same path
     * as real detections. Listeners cannot tell it is simulated except by its type.
     */
    private void testThreat(ThreatType threatType)
    {
        ZipsZcloud.zIPSEvent ze = ZIPSEventBuilder.buildThreatEvent(threatType.getValue());
        Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, ze);
    }

    /**
     * Simulates an ARP MITM attack.
     *
     * @param attack represents where the attack 'originates' from
     */
    public void testARPMITMThreat(ZSimulatedAttack attack) {
        ThreatType threatType = ThreatType.ARP_MITM;
        // A null attack is allowed: every address field is then set to null, and the event is
        // still built and sent.
        ZipsZcloud.zIPSEvent evt = ZIPSEventBuilder.createBuilder()
                // Set the relevant fields
                .setAttackerIp(attack != null ? attack.getIp() : null)
                .setAttackerMac(attack != null ? attack.getMac() : null)
                .setGwMac(attack != null ? attack.getGatewayMAC() : null)
                .setGwIp(attack != null ? attack.getGatewayIP() : null)
                // Finalize the event
                .buildNetworkThreatEvent(threatType.getValue());

        Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, evt);
    }

    /**
     * Simulates an ARP scan threat.
     *
     * @param attack represents where the scan 'originates' from
     */
    public void testARPScanThreat(ZSimulatedAttack attack) {
        // Same field mapping as the ARP MITM test; only the threat type differs.
        ThreatType threatType = ThreatType.ARP_SCAN;
        ZipsZcloud.zIPSEvent evt = ZIPSEventBuilder.createBuilder()
                // Set the relevant fields
                .setAttackerIp(attack != null ? attack.getIp() : null)
                .setAttackerMac(attack != null ? attack.getMac() : null)
                .setGwMac(attack != null ? attack.getGatewayMAC() : null)
                .setGwIp(attack != null ? attack.getGatewayIP() : null)
                // Finalize the event
                .buildNetworkThreatEvent(threatType.getValue());

        Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, evt);
    }

    /**
     * Simulates a device compromised threat.
     *
     */
    public void testDeviceCompromised() {
        testThreat(ThreatType.TEST_THREAT_DEVICE_COMPROMISED);
    }

    /**
     * Simulates an ICMP redirect attack.
     *
     * @param attack represents where the attack 'originates' from
     */
    public void testICMPRedirectThreat(ZSimulatedAttack attack) {
        ThreatType threatType = ThreatType.ICMP_REDIR_MITM;
        // Attacker and gateway addresses come from the simulated attack. A null attack leaves them
        // all null.
        ZipsZcloud.zIPSEvent evt = ZIPSEventBuilder.createBuilder()
                // Set the relevant fields
                .setAttackerIp(attack != null ? attack.getIp() : null)
                .setAttackerMac(attack != null ? attack.getMac() : null)
                .setGwMac(attack != null ? attack.getGatewayMAC() : null)
                .setGwIp(attack != null ? attack.getGatewayIP() : null)
                // Finalize the event
                .buildNetworkThreatEvent(threatType.getValue());

        Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, evt);
    }

    /**
     * Simulates a malicious app being found on the device.
     *
     */
    public void testMaliciousApp() {
        testThreat(ThreatType.TEST_THREAT_MALICIOUS_APP);
    }

    /**
     * Simulates a proxy configuration change threat.
     *
     * @param attack represents where the attack 'originates' from
     */
    public void testProxyChangeThreat(ZSimulatedAttack attack) {
        ThreatType threatType = ThreatType.PROXY_CHANGE;
        // Built as a network threat event even though the type is a proxy change, so it carries
        // the same attacker and gateway fields.
        ZipsZcloud.zIPSEvent evt = ZIPSEventBuilder.createBuilder()
                // Set the relevant fields
                .setAttackerIp(attack != null ? attack.getIp() : null)
                .setAttackerMac(attack != null ? attack.getMac() : null)
                .setGwMac(attack != null ? attack.getGatewayMAC() : null)
                .setGwIp(attack != null ? attack.getGatewayIP() : null)
                // Finalize the event
                .buildNetworkThreatEvent(threatType.getValue());

        Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, evt);
    }

    /**
     * Simulates a rogue WiFi access point attack.
     *
     * @param attack represents where the attack 'originates' from
     */
    public void testRogueAccessPointThreat(ZSimulatedAttack attack) {
        ThreatType threatType = ThreatType.ROGUE_ACCESS_POINT;
        // Same null handling as the other network simulations: a missing attack sends an event
        // with no addresses.
        ZipsZcloud.zIPSEvent evt = ZIPSEventBuilder.createBuilder()
                // Set the relevant fields
                .setAttackerIp(attack != null ? attack.getIp() : null)
                .setAttackerMac(attack != null ? attack.getMac() : null)
                .setGwMac(attack != null ? attack.getGatewayMAC() : null)
                .setGwIp(attack != null ? attack.getGatewayIP() : null)
                // Finalize the event
                .buildNetworkThreatEvent(threatType.getValue());

        Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, evt);
    }

    /**
     * Simulates a rogue network.
     *
     */
    public void testRogueNetwork() {
        testThreat(ThreatType.TEST_THREAT_ROGUE_NETWORK);
    }

    /**
     * Simulates a rogue SSL attack.
     *
     */
    public void testRogueSSL() {
        testThreat(ThreatType.TEST_THREAT_ROGUE_SSL);
    }

    /**
     * Simulates an SSL stripping attack.
     *
     * @param attack represents where the attack 'originates' from
     */
    public void testSSLStripThreat(ZSimulatedAttack attack) {
        ThreatType threatType = ThreatType.SSL_STRIP;
        // SSL strip is sent as a network threat event with the attacker and gateway addresses.
        ZipsZcloud.zIPSEvent evt = ZIPSEventBuilder.createBuilder()
                // Set the relevant fields
                .setAttackerIp(attack != null ? attack.getIp() : null)
                .setAttackerMac(attack != null ? attack.getMac() : null)
                .setGwMac(attack != null ? attack.getGatewayMAC() : null)
                .setGwIp(attack != null ? attack.getGatewayIP() : null)
                // Finalize the event
                .buildNetworkThreatEvent(threatType.getValue());

        Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, evt);
    }

    /**
     * Simulates the detection of a threat based on the supplied type.
     *
     * @param threatType the type of threat to simulate
     */
    public void testThreatWithThreatType(ThreatType threatType) {
        // Any threat type is accepted, including real ones, and is sent as a plain threat event
        // without network fields.
        testThreat(threatType);
    }
}
