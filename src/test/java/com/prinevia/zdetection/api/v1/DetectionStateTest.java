package com.prinevia.zdetection.api.v1;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.os.Looper;

import com.prinevia.protocol.zips.ZipsProto;
import com.prinevia.zdetection.api.v1.enums.ZEngineState;
import com.prinevia.zdetection.service.ZcloudRunnerService;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.internal.ZipsInternal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import stubs.libzcloud.ShadowZcloud;
import stubs.libzcloud.ShadowZips;

@RunWith(RobolectricTestRunner.class)
public class DetectionStateTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startService() {
        ShadowZcloud.reset();
        ShadowZips.reset();
        shadowOf((RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(new Bundle());
        ZcloudRunnerService service = Robolectric.buildService(ZcloudRunnerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ZcloudRunnerService.class), service.onBind(new Intent(app, ZcloudRunnerService.class)));
    }

    @After
    public void shutdown() {
        ZDetection.shutdownZIAPEngine();
    }

    @Test
    public void callbackGetsTheCurrentStateThenEachChange() {
        List<DetectionState> seen = new ArrayList<>();
        // Registering calls back at once with old and new equal, giving the current state.
        ZDetection.addDetectionStateCallback((oldState, newState) -> {
            seen.add(oldState);
            seen.add(newState);
        });
        assertEquals(2, seen.size());
        assertEquals(seen.get(0), seen.get(1));
        DetectionState initial = seen.get(1);

        // The runner delivers a native-state update as serialized envelope bytes.
        Zcloud.runnerEvent(ZipsProto.ZipsEventEnvelope.newBuilder()
                .setEvent(ZipsProto.ZipsEvent.newBuilder()
                        .setEventCategory(ZipsProto.EventCategory.ZIPS_INTERNAL_EVENT)
                        .setZipsInternalEventName(ZipsInternal.zips_event_names.EVENT_UPDATE_NATIVE_STATE))
                .setZipsInternalEvent(ZipsInternal.zIPSEvent.newBuilder()
                        .setActionUpdateNativeState(ZipsInternal.zEventUpdateNativeState.newBuilder()
                                .setState(ZipsInternal.NativeState.DETECTION_ENGINE_RUNNING)))
                .build().toByteArray());
        // The state callback runs from the main looper, so it is idled before reading.
        shadowOf(Looper.getMainLooper()).idle();

        DetectionState last = seen.get(seen.size() - 1);
        assertEquals(ZEngineState.DETECTING, last.engineState);
        // Only the engine state may change; the cloud state stays as it was at registration.
        assertEquals(initial.cloudState, last.cloudState);
    }
}
