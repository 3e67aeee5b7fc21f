/*
 * Turns a reported malicious URL into a threat-detected event and passes it to
 * Zcloud.notifyZipsEvent. The event is built from the inside out: first a host attack that carries
 * the URL, then a threat record typed as a malicious website opened, then the event that wraps it.
 */
package com.prinevia.zdetection.api.v1;

import android.text.TextUtils;

import com.prinevia.zips.Zcloud;
import com.prinevia.zips.zcloud.ZipsZcloud;

/**
 *  The Threat Reporter API allows clients to report threats.
 */
public class ZThreatReporter {
    /**
     * Reports that a malicious url was opened. Empty urls are ignored.
     *
     * @param url to report
     */
    public void maliciousUrlOpened(final String url)
    {
        // A null or empty URL returns without building or sending anything, so no event ever
        // carries a blank suspected URL.
        if (!TextUtils.isEmpty(url)) {
            ZipsZcloud.zEventThreatDetected.Builder zEventThreatDetectedBuilder = ZipsZcloud.zEventThreatDetected.newBuilder()
                    .setType(ZipsZcloud.threat_type.MALICIOUS_WEBSITE_OPENED);

            ZipsZcloud.zEventThreatDetected.zHostAttack hostAttack = ZipsZcloud.zEventThreatDetected
                    .zHostAttack
                    .newBuilder()
                    .setSuspectedUrl(url)
                    .build();

            zEventThreatDetectedBuilder.setHostAttack(hostAttack);

            ZipsZcloud.zEventThreatDetected zEventThreatDetected = zEventThreatDetectedBuilder.build();

            ZipsZcloud.zIPSEvent zipsEvent = ZipsZcloud.zIPSEvent.newBuilder().setThreatDetected(zEventThreatDetected).build();

            Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, zipsEvent);
        }
    }
}
