package com.prinevia.zdetection;

import com.prinevia.zips.zcloud.ZipsZcloud;

/**
 * Builds threat-detected events as a detector would send them, for simulated threats: a bare
 * threat of a type, or a network threat with the attacker's and the gateway's addresses.
 */
public class ZIPSEventBuilder {

    private String attackerIp;
    private String attackerMac;
    private String gwMac;
    private String gwIp;

    private ZIPSEventBuilder() {
    }

    /**
     * A new builder has no addresses set.
     */
    public static ZIPSEventBuilder createBuilder() {
        return new ZIPSEventBuilder();
    }

    /**
     * threatType is a ZipsZcloud.threat_type number.
     */
    public static ZipsZcloud.zIPSEvent buildThreatEvent(int threatType) {
        // threatType must be a number ZipsZcloud.threat_type knows: forNumber gives null
        // otherwise, and the generated protobuf setter throws NullPointerException on null.
        return wrap(ZipsZcloud.zEventThreatDetected.newBuilder()
                .setType(ZipsZcloud.threat_type.forNumber(threatType)));
    }

    private static ZipsZcloud.zIPSEvent wrap(ZipsZcloud.zEventThreatDetected.Builder threat) {
        return ZipsZcloud.zIPSEvent.newBuilder()
                .setThreatDetected(threat)
                .build();
    }

    // A null address is left out of the event.

    public ZIPSEventBuilder setAttackerIp(String attackerIp) {
        this.attackerIp = attackerIp;
        return this;
    }

    public ZIPSEventBuilder setAttackerMac(String attackerMac) {
        this.attackerMac = attackerMac;
        return this;
    }

    public ZIPSEventBuilder setGwMac(String gwMac) {
        this.gwMac = gwMac;
        return this;
    }

    public ZIPSEventBuilder setGwIp(String gwIp) {
        this.gwIp = gwIp;
        return this;
    }

    /**
     * The addresses stay set on the builder, so each further build reuses them. The same
     * threat-number rule applies as in buildThreatEvent.
     */
    public ZipsZcloud.zIPSEvent buildNetworkThreatEvent(int threatType) {
        ZipsZcloud.zEventThreatDetected.Builder threat = ZipsZcloud.zEventThreatDetected.newBuilder()
                .setType(ZipsZcloud.threat_type.forNumber(threatType));
        if (attackerIp != null) {
            threat.setAttackerIp(attackerIp);
        }
        if (attackerMac != null) {
            threat.setAttackerMac(attackerMac);
        }
        if (gwIp != null) {
            threat.setGatewayIp(gwIp);
        }
        if (gwMac != null) {
            threat.setGatewayMac(gwMac);
        }
        return wrap(threat);
    }
}
