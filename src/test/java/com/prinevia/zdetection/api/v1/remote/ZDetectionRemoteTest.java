package com.prinevia.zdetection.api.v1.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.TestHelper.install;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.api.v1.ZDetection;
import com.prinevia.zdetection.apisecurity.SecurityHelper;
import com.prinevia.zdetection.service.ZcloudRunnerService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import java.util.ArrayList;
import java.util.List;

import stubs.libzcloud.ShadowZcloud;
import stubs.libzcloud.ShadowZips;

/**
 * The remote API as another application uses it: it binds the SDK's service with the remote
 * action and calls through the binder it gets; SecurityHelper lets in only the callers it trusts.
 */
@RunWith(RobolectricTestRunner.class)
public class ZDetectionRemoteTest {
    /** The signing certificate of the management application that SecurityHelper trusts. */
    private static final String TRUSTED_CERTIFICATE = "30820251308201baa00302010202044b6207a5300d06092a864886f70d0101050500306d3110300e0603550406130755"
            + "6e6b6e6f776e3110300e06035504081307556e6b6e6f776e3110300e06035504071307556e6b6e6f776e3111300f0603"
            + "55040a130841697257617463683110300e060355040b1307556e6b6e6f776e3110300e06035504031307556e6b6e6f77"
            + "6e301e170d3130303132383231353434355a170d3337303631353231353434355a306d3110300e06035504061307556e"
            + "6b6e6f776e3110300e06035504081307556e6b6e6f776e3110300e06035504071307556e6b6e6f776e3111300f060355"
            + "040a130841697257617463683110300e060355040b1307556e6b6e6f776e3110300e06035504031307556e6b6e6f776e"
            + "30819f300d06092a864886f70d010101050003818d00308189028181009be9d5f25c5cedaaefb4509ae1850e497a3268"
            + "90ac67b462de27f2224f12735d832a7b5dec94ef1b8796d2bce3827c74d349a90e79a2391358c1020b34fb9bf4b3dd15"
            + "18a06400793ef39fd7a5fb896ab7fcabaeb0eda20073916d075d9260e34b2dd0895d2568a0ec26598f1b2f5e8e5851fe"
            + "4479bf8037f58705d7e1d10c8d0203010001300d06092a864886f70d01010505000381810057a22facfcebd67c25526f"
            + "74d18e2c2d391a7a3381c7816f174bf6000826f5b98d9fc9f704584222628e18971b79a10e5ba15e49dca9a4f4200f20"
            + "8c5ca8611a2c28bdd2e8537a713fa8e1775fc178d6346cdf27cf2388e775d90694382f16021c4e30faf98d8620ef67f5"
            + "f9ada370dbbd09ac21b035ade0712349c708eedfcc";

    /**
     * The two uids stand for two packages installed below. ShadowBinder.setCallingUid chooses
     * which of them is calling.
     */
    private static final int MDM_UID = 10123;
    private static final int STRANGER_UID = 10124;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The action is the AIDL interface's class name, limited to the SDK's own package.
     */
    private final Intent remoteIntent = new Intent(ZDetectionRemote.class.getName()).setPackage(app.getPackageName());

    @Before
    public void startSdk() {
        ShadowZcloud.reset();
        ShadowZips.reset();
        // The restrictions are set before the service is created, so it starts with an empty set
        // of managed restrictions.
        shadowOf((RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(new Bundle());
        // Robolectric does not route bindService to a real service. Each intent is registered with
        // the binder that onBind returns for that same intent.
        ZcloudRunnerService service = Robolectric.buildService(ZcloudRunnerService.class).create().get();
        ComponentName component = new ComponentName(app, ZcloudRunnerService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(component, service.onBind(new Intent(app, ZcloudRunnerService.class)));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(remoteIntent, component, service.onBind(remoteIntent));

        // Robolectric gives the app no signing certificate; a device always has one.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("308201a5a0030201aa")};
        // Only this package is signed with the trusted certificate. The stranger's certificate is
        // different, so it is refused.
        install("com.example.mdm", MDM_UID, null, TRUSTED_CERTIFICATE);
        install("com.example.stranger", STRANGER_UID, null, "308201a5a0030201bb");
    }

    @After
    public void shutdown() {
        ZDetection.shutdownZIAPEngine();
    }

    /**
     * Binds as another application does, the action finding the service through the manifest, and
     * returns the remote API from the binder.
     */
    private ZDetectionRemote bind() {
        // These checks stand for the manifest: another application can bind only if the action
        // resolves to an exported service.
        ResolveInfo resolved = app.getPackageManager().resolveService(remoteIntent, 0);
        assertEquals(ZcloudRunnerService.class.getName(), resolved.serviceInfo.name);
        assertTrue(resolved.serviceInfo.exported);

        // The array lets the anonymous connection hand back the binder it receives.
        final IBinder[] bound = new IBinder[1];
        app.bindService(remoteIntent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                bound[0] = service;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // onServiceConnected runs only once the main looper is idled. Without this step, bound[0]
        // would still be null.
        shadowOf(Looper.getMainLooper()).idle();
        return ZDetectionRemote.Stub.asInterface(bound[0]);
    }

    /** A threat callback as the other application implements it. */
    private static class Threats extends ThreatCallbackRemote.Stub {
        /**
         * Each call is recorded as "type uri json". The JSON comes last so that any spaces in it
         * survive the split with a limit of 3.
         */
        final List<String> seen = new ArrayList<>();

        @Override
        public void onThreat(String rowUri, int threatType, String forensicsJson) {
            seen.add(threatType + " " + rowUri + " " + forensicsJson);
        }
    }

    @Test
    public void aTrustedCallerGetsThreatsUntilItStops() throws Exception {
        ZDetectionRemote remote = bind();
        // Every call through the binder from here on is checked against this uid.
        ShadowBinder.setCallingUid(MDM_UID);
        Threats threats = new Threats();

        assertFalse(remote.isRootedOrJailbroken());
        remote.detectRogueNetwork(threats);
        ZDetection.createZDetectionTester().testRogueNetwork();
        remote.stopDetecting(threats);
        // This second test threat arrives after stopDetecting, so it must not reach the callback.
        // That is why only one call is expected.
        ZDetection.createZDetectionTester().testRogueNetwork();

        assertEquals(1, threats.seen.size());
        String[] threat = threats.seen.get(0).split(" ", 3);
        assertEquals(String.valueOf(ThreatType.TEST_THREAT_ROGUE_NETWORK.getValue()), threat[0]);
        assertTrue(threat[1], threat[1].startsWith("content://"));
        // The JSONObject constructor throws if the forensics are not valid JSON, which fails the
        // test.
        new JSONObject(threat[2]);
    }

    @Test
    public void anUntrustedCallerIsRefused() {
        ZDetectionRemote remote = bind();
        ShadowBinder.setCallingUid(STRANGER_UID);

        // The caller is refused before any result is produced, even for a plain query.
        assertThrows(SecurityHelper.AccessDeniedException.class, remote::isRootedOrJailbroken);
        assertThrows(SecurityHelper.AccessDeniedException.class, () -> remote.detectRogueNetwork(new Threats()));
    }
}
