// Stands in for the libzcloud engine (the native side of com.prinevia.zips.Zips), which this
// project does not have: Robolectric runs these methods in place of Zips's natives.
package stubs.libzcloud;

import com.prinevia.zips.Zips;
import com.prinevia.zips.internal.ZipsInternal;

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
 * The engine's detection side of Zips: it keeps the entitlements and whether detection runs. Its
 * malware lists hold what a test puts on them (a download of the lists, on the device) and start
 * empty: a file on the blacklist is malware to its scans, any other is not. The device is not
 * rooted. The natives the SDK never calls, or whose 0 means the engine did nothing (counters, scan
 * counts, privacy score, integrity check), are left to Robolectric.
 */
@Implements(value = Zips.class, isInAndroidSdk = false)
public class ShadowZips {

    private static volatile String entitlements;
    private static volatile boolean detectionRunning;
    /** Blacklisted file or package name, to the name of its malware. */
    private static final Map<String, String> blacklist = Collections.synchronizedMap(new HashMap<String, String>());
    private static final List<String> whitelist = new CopyOnWriteArrayList<>();
    private static final List<byte[]> whitelistedSignatures = new CopyOnWriteArrayList<>();
    private static final List<List<String>> quickScans = new CopyOnWriteArrayList<>();

    /** The entitlements last given to setEntitlements; null before. */
    public static String getEntitlements() {
        return entitlements;
    }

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

    /** Back to the start: no entitlements, detection stopped, empty lists, no scans. */
    public static void reset() {
        entitlements = null;
        detectionRunning = false;
        blacklist.clear();
        whitelist.clear();
        whitelistedSignatures.clear();
        quickScans.clear();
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
