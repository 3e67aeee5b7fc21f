// Stands in for the libzcloud engine (the native side of com.prinevia.zips.Zips), which this
// project does not have: Robolectric runs these methods in place of Zips's natives.
package stubs.libzcloud;

import com.prinevia.zips.Zips;
import com.prinevia.zips.internal.ZipsInternal;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The engine's detection side of Zips: it keeps the entitlements and whether detection runs, and
 * finds nothing. Its lists are empty, so no file or signature is on one, the device is not rooted,
 * and no scanned app is malware. The natives the SDK never calls, or whose 0 means the engine did
 * nothing (counters, scan counts, privacy score, integrity check), are left to Robolectric.
 */
@Implements(value = Zips.class, isInAndroidSdk = false)
public class ShadowZips {

    private static volatile String entitlements;
    private static volatile boolean detectionRunning;

    /** The entitlements last given to setEntitlements; null before. */
    public static String getEntitlements() {
        return entitlements;
    }

    /** Back to the start: no entitlements, detection stopped. */
    public static void reset() {
        entitlements = null;
        detectionRunning = false;
    }

    @Implementation
    protected static void setEntitlements(String encodedEntitlements) {
        entitlements = encodedEntitlements;
    }

    @Implementation
    protected static void startDetection() {
        detectionRunning = true;
    }

    @Implementation
    protected static void stopDetection() {
        detectionRunning = false;
    }

    /** 1 while detection runs, 0 otherwise. */
    @Implementation
    protected static int isDetectionRunning() {
        return detectionRunning ? 1 : 0;
    }

    @Implementation
    protected static int isRootedOrJailbroken() {
        return 0;
    }

    @Implementation
    protected static int isFileOnBlacklist(String file) {
        return 0;
    }

    @Implementation
    protected static int isFileOnWhitelist(String file) {
        return 0;
    }

    @Implementation
    protected static int isSignatureOnWhitelist(byte[] sha256, boolean handleAsRegex) {
        return 0;
    }

    /** The scanned file's information: not malware. */
    @Implementation
    protected static byte[] scanApk(String filename) {
        return ZipsInternal.ApkInformation.newBuilder().setIsMalware(false).build().toByteArray();
    }

    /** The scan's findings: none. */
    @Implementation
    protected static String[] runQuickScan(String[] files, String[] processList) {
        return new String[0];
    }
}
