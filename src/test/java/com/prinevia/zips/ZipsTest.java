package com.prinevia.zips;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static support.TestHelper.install;

import android.app.Application;
import android.content.pm.Signature;

import com.prinevia.zdetection.api.v1.ZDetection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.libzcloud.ShadowZcloud;
import stubs.libzcloud.ShadowZips;

/**
 * Zips.validateUser and validateProcess, which the engine calls to learn whether a process may be
 * trusted: only one signed with a certificate SecurityHelper trusts.
 */
@RunWith(RobolectricTestRunner.class)
public class ZipsTest {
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

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startSdk() {
        // Shadows are reset before initialize so the engine starts without state from an earlier
        // test.
        ShadowZcloud.reset();
        ShadowZips.reset();
        ZDetection.initialize(app);
        // Robolectric gives the app no signing certificate; a device always has one.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("308201a5a0030201aa")};
        // The two packages differ only in signing certificate. Their uids, 10123 and 10124, are
        // what validateUser is given below.
        install("com.example.mdm", 10123, null, TRUSTED_CERTIFICATE);
        install("com.example.stranger", 10124, null, "308201a5a0030201bb");
    }

    @After
    public void shutdown() {
        // The engine is shut down so the next test's initialize starts it anew.
        ZDetection.shutdownZIAPEngine();
    }

    @Test
    public void onlyTrustedSignersAreValidated() {
        // 1 means validated and 0 means refused, both by package name and by uid.
        assertEquals(1, Zips.validateProcess("com.example.mdm"));
        assertEquals(0, Zips.validateProcess("com.example.stranger"));
        assertEquals(1, Zips.validateUser(10123));
        assertEquals(0, Zips.validateUser(10124));
    }
}
