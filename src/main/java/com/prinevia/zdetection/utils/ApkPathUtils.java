package com.prinevia.zdetection.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Environment;
import android.text.TextUtils;

import com.prinevia.zdetection.internal.ZDetectionInternal;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;

/**
 * Package and APK file lookups for the malware scans and the whitelist checks. Where a method takes
 * no Context it uses the SDK's application context.
 */
public class ApkPathUtils {

    // getApkSource's answers.
    private static final String SOURCE_DOWNLOADED = "DOWNLOADED";
    /**
     * The two values getApkSource returns.
     */
    private static final String SOURCE_INSTALLED = "INSTALLED";

    private static PackageManager packageManager() {
        // Uses the application context ZDetectionInternal holds at call time.
        return ZDetectionInternal.getAppContext().getPackageManager();
    }

    /**
     * The installed package's APK path, or "" when it is not installed.
     */
    public static String getApkPath(String pkg) {
        try {
            return packageManager().getApplicationInfo(pkg, 0).publicSourceDir;
        } catch (PackageManager.NameNotFoundException e) {
            // Returns "" rather than null, so callers can use the result without a null check.
            return "";
        }
    }

    /**
     * DOWNLOADED for a file in Downloads or elsewhere on the shared storage, INSTALLED otherwise.
     */
    public static String getApkSource(File apk) {
        String path = apk.getPath();
        // A plain prefix match: "/sdcard/Download/a.apk" gives DOWNLOADED and
        // "/data/app/x/base.apk" gives INSTALLED. "/sdcard" also matches "/sdcard2/...".
        return path.startsWith(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath())
                || path.startsWith(Environment.getExternalStorageDirectory().getPath())
                || path.startsWith("/sdcard")
                ? SOURCE_DOWNLOADED
                : SOURCE_INSTALLED;
    }

    /**
     * The installed app's label, or the package name itself when it is not installed.
     */
    public static String getAppLabel(String pkg) {
        try {
            PackageManager pm = packageManager();
            return pm.getApplicationInfo(pkg, 0).loadLabel(pm).toString();
        } catch (PackageManager.NameNotFoundException e) {
            // The package name is returned when the app is not installed, so this never returns
            // null.
            return pkg;
        }
    }

    /**
     * The package name inside an APK file, or null when the file is not a readable APK.
     */
    public static String getPackageName(String apkPath) {
        // getPackageArchiveInfo returns null for a file it cannot parse as an APK.
        PackageInfo info = packageManager().getPackageArchiveInfo(apkPath, 0);
        return info == null ? null : info.packageName;
    }

    /**
     * The signature the SDK's whitelists use for a package: the SHA-256 of its (first) signing
     * public key, in hex, or "" when the package is not installed.
     */
    public static String getSignature(Context context, String pkg) {
        List<PublicKey> keys = publicKeysFor(context, pkg);
        // Only the first key counts. With several signers, the rest are ignored, in the order
        // PackageManager lists them.
        return keys.isEmpty() ? "" : Sha256.convertToHex(signatureOf(keys.get(0)));
    }

    /**
     * getSignature with the SDK's application context.
     */
    public static String getPackageSignature(String pkg) {
        return getSignature(ZDetectionInternal.getAppContext(), pkg);
    }

    public static boolean isPackageInstalled(String pkg) {
        // A null or empty name is answered without asking PackageManager.
        if (TextUtils.isEmpty(pkg)) {
            return false;
        }
        try {
            packageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The package name of an APK file's path; anything that is not a readable APK file, such as a
     * package name, is returned as it is.
     */
    public static String packageNameFromPath(String pathOrPkg) {
        // isFile is false for a path that does not exist, so a package name passes straight
        // through. So does a file that is not an APK.
        if (new File(pathOrPkg).isFile()) {
            String packageName = getPackageName(pathOrPkg);
            if (packageName != null) {
                return packageName;
            }
        }
        return pathOrPkg;
    }

    /**
     * The APK paths of the installed apps, with the system apps only when includeSystem is true.
     */
    public static List<String> installedApkFiles(Context context, boolean includeSystem) {
        List<String> apks = new ArrayList<>();
        for (ApplicationInfo app : context.getPackageManager().getInstalledApplications(0)) {
            // Updated system apps keep FLAG_SYSTEM, so they are left out too when includeSystem is
            // false.
            if (includeSystem || (app.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                apks.add(app.publicSourceDir);
            }
        }
        return apks;
    }

    /**
     * The public keys of the certificates an installed package is signed with; pkg may also be
     * the path of its APK. Empty when the package is not installed.
     */
    @SuppressWarnings("deprecation")
    public static List<PublicKey> publicKeysFor(Context context, String pkg) {
        List<PublicKey> keys = new ArrayList<>();
        try {
            Signature[] signatures = context.getPackageManager()
                    .getPackageInfo(packageNameFromPath(pkg), PackageManager.GET_SIGNATURES).signatures;
            // A package can come without signatures, for one on a test host.
            if (signatures != null) {
                CertificateFactory factory = CertificateFactory.getInstance("X.509");
                for (Signature signature : signatures) {
                    // Each signature is parsed as an X.509 certificate to get its public key.
                    keys.add(factory.generateCertificate(new ByteArrayInputStream(signature.toByteArray())).getPublicKey());
                }
            }
        } catch (PackageManager.NameNotFoundException | CertificateException e) {
            // A certificate that fails to parse stops the loop. The keys read before it are still
            // returned.
            ZLog.i("ApkPathUtils: no signing keys for " + pkg + ": " + e);
        }
        return keys;
    }

    /**
     * The SHA-256 of the key's encoded form, as Zips.isSignatureOnWhitelist takes it.
     */
    public static byte[] signatureOf(PublicKey key) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(key.getEncoded());
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform has SHA-256.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The package that installed pkg (which may also be the path of its APK), or "" when it is not
     * known.
     */
    @SuppressWarnings("deprecation")
    public static String sourceOf(Context context, String pkg) {
        try {
            // getInstallerPackageName returns null when no installer was recorded.
            String installer = context.getPackageManager().getInstallerPackageName(packageNameFromPath(pkg));
            return installer == null ? "" : installer;
        } catch (IllegalArgumentException e) {
            // Thrown for a package that is not installed.
            return "";
        }
    }
}
