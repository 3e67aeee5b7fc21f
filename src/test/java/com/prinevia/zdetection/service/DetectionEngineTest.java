package com.prinevia.zdetection.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static support.TestHelper.idleSdk;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.os.Bundle;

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

import stubs.libzcloud.ShadowZcloud;
import stubs.libzcloud.ShadowZips;

import support.TestHelper;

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
        // An empty restrictions bundle means the service runs with no managed configuration.
        shadowOf((RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(new Bundle());
        service = Robolectric.buildService(ZcloudRunnerService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ZcloudRunnerService.class),
                service.get().onBind(new Intent(app, ZcloudRunnerService.class)));
    }

    @After
    public void shutdown() {
        // Shuts down before destroying, so the engine is stopped by the API as well as by the
        // service.
        ZDetection.shutdownZIAPEngine();
        idleSdk();
        service.destroy();
    }

    @Test
    public void startDetectingRunsTheEngineAndShutdownStopsIt() {
        // The engine starts with no login, since no tenant is configured.
        ZDetection.startDetecting(app);
        idleSdk();
        assertEquals(1, Zips.isDetectionRunning());
        assertEquals(ZEngineState.DETECTING, ZDetectionInternal.getDetectionState().engineState);

        // Shutdown stops the engine, marks the SDK as not started, and publishes NOT_DETECTING.
        ZDetection.shutdownZIAPEngine();
        idleSdk();
        assertEquals(0, Zips.isDetectionRunning());
        assertFalse(ZDetectionInternal.hasZDetectionStarted());
        assertEquals(ZEngineState.NOT_DETECTING, ZDetectionInternal.getDetectionState().engineState);
    }

    @Test
    public void destroyingTheServiceStopsTheEngine() {
        ZDetection.startDetecting(app);
        idleSdk();
        assertEquals(1, Zips.isDetectionRunning());

        service.destroy();
        // After destroy, the engine stops off the test thread, so this waits for it instead of
        // asserting at once.
        TestHelper.waitUntil(() -> Zips.isDetectionRunning() == 0);
    }
}
