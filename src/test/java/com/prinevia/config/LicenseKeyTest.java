package com.prinevia.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.util.Base64;

import com.prinevia.zdetection.api.v1.ZDetection;
import com.prinevia.zdetection.service.ZcloudRunnerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The licence gate: the app's placeholder key (as PrineviaSensor passes it) and a key that does
 * not decrypt are refused: no licence is kept and the SDK's service is not started.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenseKeyTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void placeholderAndUndecryptableKeysAreRefusedAndNothingStarts() {
        // Both keys must be refused: the placeholder as plain bytes, and URL-safe Base64 bytes
        // that do not decrypt.
        byte[][] keys = {
                "YOUR_PRINEVIA_LICENSE_KEY".getBytes(),
                Base64.encode("Salted__0123456789abcdef0123456789abcdef".getBytes(), Base64.URL_SAFE | Base64.NO_WRAP),
        };
        for (byte[] key : keys) {
            try {
                ZDetection.setLicenseKey(app, key);
                // Reaching this line means the key was accepted.
                fail("accepted " + new String(key));
            } catch (LicenseKeyException expected) {
                // refused
            }
        }

        // Checked after both attempts, so neither refusal may leave a licence or stored key
        // behind.
        assertFalse(ConfigController.hasLicense());
        assertEquals("", ConfigController.getLicenseKey(app));
        // Drains every recorded service start. None of them may be the SDK's runner service.
        for (Intent started = shadowOf(app).getNextStartedService(); started != null; started = shadowOf(app).getNextStartedService()) {
            assertNotEquals(ZcloudRunnerService.class.getName(), started.getComponent().getClassName());
        }
    }
}
