// Stands in for the libzcloud engine (the native side of com.prinevia.zips.Zips), which this
// project does not have: Robolectric runs these methods in place of Zips's natives.
package stubs.libzcloud;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Build;

import com.prinevia.protocol.zips.ZipsProto.EventCategory;
import com.prinevia.protocol.zips.ZipsProto.ZipsEvent;
import com.prinevia.protocol.zips.ZipsProto.ZipsEventEnvelope;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.Zips;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zips.zcloud.ZipsZcloud;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The engine's detection side of Zips: it keeps whether detection runs and reports each start and
 * stop through Zcloud.runnerEvent, as the engine reports its state. Its malware lists hold what a
 * test puts on them (a download of the lists, on the device) and start empty: a file on the
 * blacklist is malware to its scans, any other is not. The device counts as rooted when its build
 * is signed with test keys or an su binary is in one of the usual places. An APK's privacy score
 * is the number of dangerous permissions it requests. The natives the SDK never calls, or whose 0
 * means the engine did nothing (counters, scan counts), are left to Robolectric.
 */
@Implements(value = Zips.class, isInAndroidSdk = false)
public class ShadowZips {

    private static volatile boolean detectionRunning;
    /** Blacklisted file or package name, to the name of its malware. */
    private static final Map<String, String> blacklist = Collections.synchronizedMap(new HashMap<String, String>());
    private static final List<String> whitelist = new CopyOnWriteArrayList<>();
    private static final List<byte[]> whitelistedSignatures = new CopyOnWriteArrayList<>();
    private static final List<List<String>> quickScans = new CopyOnWriteArrayList<>();

    /** Puts a file (its path) or package name on the blacklist as the given malware. */
    public static void blacklist(String fileOrPackage, String malwareName) {
        blacklist.put(fileOrPackage, malwareName);
    }

    /** Puts a file (its path) or package name on the whitelist. */
    public static void whitelist(String fileOrPackage) {
        whitelist.add(fileOrPackage);
    }

    /** Puts a signing key, the SHA-256 of its encoded form, on the signature whitelist. */
    public static void whitelistSignature(byte[] sha256) {
        whitelistedSignatures.add(sha256);
    }

    /** The files (or package names) of each quick scan, oldest first. */
    public static List<List<String>> getQuickScans() {
        return quickScans;
    }

    /** Back to the start: detection stopped, empty lists, no scans. */
    public static void reset() {
        detectionRunning = false;
        blacklist.clear();
        whitelist.clear();
        whitelistedSignatures.clear();
        quickScans.clear();
    }

    /** The blacklist's name for a file or package's malware; null when it is not on it. */
    static String malwareNameOf(String fileOrPackage) {
        return blacklist.get(fileOrPackage);
    }

    @Implementation
    protected static void startDetection() {
        detectionRunning = true;
        reportState(ZipsInternal.NativeState.DETECTION_ENGINE_RUNNING);
    }

    @Implementation
    protected static void stopDetection() {
        detectionRunning = false;
        reportState(ZipsInternal.NativeState.DETECTION_ENGINE_NOT_RUNNING);
    }

    private static void reportState(ZipsInternal.NativeState state) {
        Zcloud.runnerEvent(ZipsEventEnvelope.newBuilder()
                .setEvent(ZipsEvent.newBuilder()
                        .setEventCategory(EventCategory.ZIPS_INTERNAL_EVENT)
                        .setZipsInternalEventName(ZipsInternal.zips_event_names.EVENT_UPDATE_NATIVE_STATE))
                .setZipsInternalEvent(ZipsInternal.zIPSEvent.newBuilder()
                        .setActionUpdateNativeState(ZipsInternal.zEventUpdateNativeState.newBuilder().setState(state)))
                .build().toByteArray());
    }

    /** 1 while detection runs, 0 otherwise. */
    @Implementation
    protected static int isDetectionRunning() {
        return detectionRunning ? 1 : 0;
    }

    /** 1 on a build signed with test keys or with an su binary in one of the usual places. */
    @Implementation
    protected static int isRootedOrJailbroken() {
        boolean rooted = Build.TAGS != null && Build.TAGS.contains("test-keys");
        for (String su : new String[]{"/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su"}) {
            rooted |= new File(su).exists();
        }
        return rooted ? 1 : 0;
    }

    /** A rooted device is reported as the DEVICE_ROOTED attack, before the check returns. */
    @Implementation
    protected static void checkDeviceIntegrity(boolean performFullPermission) {
        if (isRootedOrJailbroken() == 1) {
            Zcloud.runnerEvent(ShadowZcloud.reportOf(ZipsZcloud.zEventThreatDetected.newBuilder()
                    .setType(ZipsZcloud.threat_type.DEVICE_ROOTED).build()).toByteArray());
        }
    }

    /**
     * The number of dangerous permissions that the APK requests; 0 for a file that is no APK.
     * Robolectric's package manager does not know the platform's permissions, so their protection
     * levels are read from the framework that the build links the app against.
     */
    @Implementation
    protected static int getPrivacyScoreApk(String apkPath) {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        PackageInfo apk = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_PERMISSIONS);
        PackageInfo framework = pm.getPackageArchiveInfo("/usr/share/android-framework-res/framework-res.apk", PackageManager.GET_PERMISSIONS);
        List<String> dangerous = new ArrayList<>();
        for (PermissionInfo permission : framework.permissions) {
            if (permission.getProtection() == PermissionInfo.PROTECTION_DANGEROUS) {
                dangerous.add(permission.name);
            }
        }
        int score = 0;
        if (apk != null && apk.requestedPermissions != null) {
            for (String permission : apk.requestedPermissions) {
                if (dangerous.contains(permission)) {
                    score++;
                }
            }
        }
        return score;
    }

    @Implementation
    protected static int isFileOnBlacklist(String file) {
        return blacklist.containsKey(file) ? 1 : 0;
    }

    @Implementation
    protected static int isFileOnWhitelist(String file) {
        return whitelist.contains(file) ? 1 : 0;
    }

    @Implementation
    protected static int isSignatureOnWhitelist(byte[] sha256, boolean handleAsRegex) {
        for (byte[] signature : whitelistedSignatures) {
            if (Arrays.equals(signature, sha256)) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * The scanned file's information: malware, with the blacklist's name for it, when it is on the
     * blacklist; its hash is the SHA-256 of the file. Null for a file that can't be read.
     */
    @Implementation
    protected static byte[] scanApk(String filename) {
        StringBuilder hash = new StringBuilder();
        try {
            for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(new File(filename).toPath()))) {
                hash.append(String.format("%02x", b));
            }
        } catch (IOException | NoSuchAlgorithmException e) {
            return null;
        }
        String malwareName = blacklist.get(filename);
        return ZipsInternal.ApkInformation.newBuilder()
                .setIsMalware(malwareName != null)
                .setMalwareName(malwareName != null ? malwareName : "")
                .setApkHash(hash.toString())
                .setApplicationRiskScale(malwareName != null ? 5 : 0)
                .build().toByteArray();
    }

    /** Keeps the scan's files; its findings are those of them on the blacklist. */
    @Implementation
    protected static String[] runQuickScan(String[] files, String[] processList) {
        quickScans.add(Arrays.asList(files));
        List<String> found = new ArrayList<>();
        for (String file : files) {
            if (blacklist.containsKey(file)) {
                found.add(file);
            }
        }
        return found.toArray(new String[0]);
    }
}
