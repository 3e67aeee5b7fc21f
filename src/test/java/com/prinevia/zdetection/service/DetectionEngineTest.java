package com.prinevia.zdetection.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.os.Looper;

import com.prinevia.zdetection.api.v1.ZDetection;
import com.prinevia.zdetection.api.v1.enums.ZEngineState;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zips.Zips;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import stubs.libzcloud.ShadowZcloud;
import stubs.libzcloud.ShadowZips;

/**
 * The detection engine turned on and off through the SDK's API, as the service runs it on its
 * own thread.
 */
@RunWith(RobolectricTestRunner.class)
public class DetectionEngineTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<ZcloudRunnerService> service;

    @Before
    public void startService() {
        ShadowZcloud.reset();
        ShadowZips.reset();
        shadowOf((RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(new Bundle());
        service = Robolectric.buildService(ZcloudRunnerService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ZcloudRunnerService.class),
                service.get().onBind(new Intent(app, ZcloudRunnerService.class)));
    }

    @After
    public void shutdown() {
        ZDetection.shutdownZIAPEngine();
        idle();
        service.destroy();
    }

    @Test
    public void startDetectingRunsTheEngineAndShutdownStopsIt() {
        ZDetection.startDetecting(app);
        idle();
        assertEquals(1, Zips.isDetectionRunning());
        assertEquals(ZEngineState.DETECTING, ZDetectionInternal.getDetectionState().engineState);

        ZDetection.shutdownZIAPEngine();
        idle();
        idle(); // the engine's state comes back through another binding of the service
        assertEquals(0, Zips.isDetectionRunning());
        assertFalse(ZDetectionInternal.hasZDetectionStarted());
        assertEquals(ZEngineState.NOT_DETECTING, ZDetectionInternal.getDetectionState().engineState);
    }

    /** Delivers the binding on the main thread, then runs what it queued on the service's thread. */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("ZcloudRunnerService: HandlerThread") && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
    }
}
