// Not a stand-in itself: sets the detection SDK up, as an API client does, to trust the stand-ins'
// certificate (stubs/servers/localhost.crt) through its pinned certificate store.
package stubs.servers;

import com.prinevia.zdetection.api.v1.ZDetection;
import com.prinevia.zdetection.api.v1.ZiapDetectionConfiguration;
import com.prinevia.zdetection.apisecurity.PinnedCertStore;
import com.prinevia.zdetection.internal.DefaultDetectionConfiguration;
import com.prinevia.zdetection.internal.ZDetectionInternal;

import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;

public final class SdkTrust {

    private SdkTrust() {
    }

    /**
     * Gives the SDK a configuration whose supported certificates are the stand-ins' one. The SDK
     * keeps the first configuration given and builds its pinned store once, and both outlive a
     * test, so they are first put back to the start.
     */
    public static void trustStandIns() throws IOException {
        reset();
        final String pem = LocalServer.certificatePem();
        ZDetection.setConfiguration(new ZiapDetectionConfiguration() {
            @Override
            public String getSupportedCertificates() {
                return pem;
            }
        });
    }

    /** Back to the start: the default configuration, no pinned store built yet. */
    public static void reset() {
        ReflectionHelpers.setStaticField(ZDetectionInternal.class, "configuration", new DefaultDetectionConfiguration());
        ReflectionHelpers.setStaticField(PinnedCertStore.class, "instance", null);
    }
}
