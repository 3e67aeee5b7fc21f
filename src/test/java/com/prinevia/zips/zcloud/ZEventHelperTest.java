package com.prinevia.zips.zcloud;

import static org.junit.Assert.assertEquals;

import com.prinevia.protocol.zips.ZipsProto;
import com.prinevia.zips.internal.ZipsInternal;

import org.junit.Test;

public class ZEventHelperTest {
    @Test
    public void eventEnvelopeBytesGiveBackItsInternalEvent() throws Exception {
        ZipsProto.ZipsEventEnvelope envelope = ZipsProto.ZipsEventEnvelope.newBuilder()
                .setEvent(ZipsProto.ZipsEvent.newBuilder()
                        .setEventCategory(ZipsProto.EventCategory.ZIPS_INTERNAL_EVENT)
                        .setZipsInternalEventName(ZipsInternal.zips_event_names.EVENT_UPDATE_NATIVE_STATE))
                .setZipsInternalEvent(ZipsInternal.zIPSEvent.newBuilder()
                        .setActionUpdateNativeState(ZipsInternal.zEventUpdateNativeState.newBuilder()
                                .setState(ZipsInternal.NativeState.DETECTION_ENGINE_RUNNING)))
                .build();

        ZEventHelper helper = ZEventHelper.getEventHelper(ZEventHelper.toByteArray(envelope));

        assertEquals(ZipsInternal.zips_event_names.EVENT_UPDATE_NATIVE_STATE, helper.getZipsInternalEvent());
        assertEquals(ZipsInternal.NativeState.DETECTION_ENGINE_RUNNING,
                helper.getZipsInternalEvent2().getActionUpdateNativeState().getState());
    }
}
