/*
 * Converts between ZipsEventEnvelope and bytes. getEventHelper parses bytes into a wrapper whose
 * getters expose the internal event name and payload, and toByteArray serializes an envelope.
 */
package com.prinevia.zips.zcloud;

import com.prinevia.protocol.zips.ZipsProto.ZipsEventEnvelope;
import com.google.protobuf.InvalidProtocolBufferException;
import com.prinevia.zips.internal.ZipsInternal;

public class ZEventHelper {

    private ZipsEventEnvelope event;

    private ZEventHelper(ZipsEventEnvelope event){
        super();
        this.event = event;
    }

    /**
     * Throws InvalidProtocolBufferException on malformed bytes; runnerEvent catches it and logs.
     */
    public static ZEventHelper getEventHelper(byte[] byteArray) throws InvalidProtocolBufferException{
        ZipsEventEnvelope zipsEventEnvelope = ZipsEventEnvelope.parseFrom(byteArray);
        return new ZEventHelper(zipsEventEnvelope);
    }

    public static byte[] toByteArray(ZipsEventEnvelope eventEnvelope){
        return eventEnvelope.toByteArray();
    }

    public ZipsInternal.zips_event_names getZipsInternalEventName(){
        return this.event.getEvent().getZipsInternalEventName();
    }

    public ZipsInternal.zIPSEvent getZipsInternalEvent(){
        return this.event.getZipsInternalEvent();
    }
}
