/*
 * Builds a zcloud threat-detected event of type TRAFFIC_TAMPERING, wrapped in a zIPSEvent that
 * matches Zcloud.notifyZipsEvent's zcloud overload. It takes the URL, a key stored as the tampered
 * content, and an optional tampered file.
 */
package com.prinevia.zips.internal.internalevent;

import com.google.protobuf.ByteString;
import com.prinevia.zips.zcloud.ZipsZcloud;

public class EventHelper {
    public static ZipsZcloud.zIPSEvent getZIPSEvent(byte[] tamperedFile, String url, String key) {
        ZipsZcloud.zEventThreatDetected.Builder builder = ZipsZcloud.zEventThreatDetected.newBuilder()
                .setType(ZipsZcloud.threat_type.TRAFFIC_TAMPERING)
                .setTamperedUrl(url)
                .setTamperedContent(key);
        // A null file leaves the field unset; otherwise copyFrom copies the bytes, so later
        // changes to the array do not reach the event.
        if (tamperedFile != null)
            builder.setTamperedFile(ByteString.copyFrom(tamperedFile));

        ZipsZcloud.zEventThreatDetected threatDetected = builder.build();

        ZipsZcloud.zIPSEvent zIPSEvent = ZipsZcloud.zIPSEvent.newBuilder()
                .setThreatDetected(threatDetected)
                .build();

        return zIPSEvent;
    }
}
