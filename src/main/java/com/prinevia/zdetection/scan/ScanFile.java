/*
 * Wraps an APK path as a File and looks up, on first use, its package name, MD5, label, signature
 * and native whitelist and blacklist verdicts. Each result is cached on the object, so several
 * scans sharing one ScanFile reuse a single lookup. The package name, MD5 and the two verdicts are
 * read under the object's lock; the label and signature caches are not locked. Package-manager
 * lookups go through the package name, which is resolved from the path the first time it is
 * needed.
 */
package com.prinevia.zdetection.scan;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.text.TextUtils;

import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.utils.ApkPathUtils;
import com.prinevia.zdetection.utils.Sha256;
import com.prinevia.zdetection.utils.ZLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

class ScanFile extends File {
  private String packageName;
  private String md5Cache;
  private String appLabel;
  private String signature;
  /**
   * Null means the native side has not been asked yet; after the first call the verdict is reused.
   */
  private Boolean whitelisted = null;
  private Boolean blacklisted = null;

  ScanFile(String path) {
    super(path);
  }

  /**
   * Every log line calls getPackageName and getMd5, so the first log on a file can trigger hashing
   * the whole APK.
   */
  private void log(String s) {
    ZLog.i("ScanFile[" + getPackageName() + "/" + getMd5() + "]: " + s);
  }

  /**
   * Streams the file in 8 KB blocks into an MD5 digest; any error is logged and yields null, and
   * getMd5 retries on the next call because the empty cache triggers a recompute.
   */
  private String computeMd5(String path) {
    String md5 = null;
    InputStream is = null;

    try {
      is = new BufferedInputStream(new FileInputStream(path));
      byte[] md5Buffer = new byte[8192];
      MessageDigest sha256 = MessageDigest.getInstance("MD5");
      int nRead = 0;

      while (nRead != -1) {
        nRead = is.read(md5Buffer);
        if (nRead > 0) {
          sha256.update(md5Buffer, 0, nRead);
        }
      }

      byte[] sha256Digest = sha256.digest();
      md5 = Sha256.convertToHex(sha256Digest);
    } catch (Exception e) {
      ZLog.errorException("Error reading MD5 for app " + path, e);
    } finally {
      if (is != null) {
        try { is.close(); } catch (Exception ignored) {}
      }
    }

    return md5;
  }

  /**
   * Installed packages get the package-manager label; on a lookup error the package name is used,
   * and an app that is not installed gets the file name, e.g. "app.apk".
   */
  String getAppLabel() {
    if (TextUtils.isEmpty(appLabel)) {
      if (ApkPathUtils.isPackageInstalled(getPackageName())) {
        try {
          ApplicationInfo info = ZDetectionInternal.getAppContext().getPackageManager().getApplicationInfo(getPackageName(), 0);
          appLabel = info.loadLabel(ZDetectionInternal.getAppContext().getPackageManager()).toString();
        } catch (Exception e) {
          log("getLabel() Exception: " + e);
          appLabel = packageName;
        }
      } else {
        appLabel = getName();
      }
    }

    return appLabel;
  }

  String getInstallerPackage(Context ctx) {
    return ctx.getPackageManager().getInstallerPackageName(getPackageName());
  }

  public void setPackageName(String packageName) {
    this.packageName = packageName;
  }

  String getSignature() {
    if (TextUtils.isEmpty(signature)) {
      signature = ApkPathUtils.getSignature(ZDetectionInternal.getAppContext(), getPackageName());
    }

    return signature;
  }

  /**
   * True when the package has the system or updated-system flag, or when its first signing
   * certificate equals that of the "android" package; an unknown package gives false.
   */
  boolean isSystemApp(Context context) {
    boolean isSystemApp = false;

    if (getPackageName() != null) {
      try {
        ApplicationInfo ai = context.getPackageManager().getApplicationInfo(this.packageName, 0);
        if (ai != null && ((ai.flags & SYSTEM_APP_MASK) != 0)) {
          isSystemApp = true;
        } else {
          PackageInfo pi = context.getPackageManager().getPackageInfo(this.packageName, PackageManager.GET_SIGNATURES);
          PackageInfo sys = context.getPackageManager().getPackageInfo("android", PackageManager.GET_SIGNATURES);
          if (pi != null && pi.signatures != null && sys.signatures[0].equals(pi.signatures[0])) {
            isSystemApp = true;
          }
        }
      } catch (PackageManager.NameNotFoundException e) {
        // Returns false if the package name wasn't found.
      }
    }

    return isSystemApp;
  }

  /**
   * Resolved from the APK path once, then reused; an empty or null result is looked up again on
   * the next call.
   */
  public String getPackageName() {
    synchronized (this) {
      if (TextUtils.isEmpty(packageName)) {
        packageName = ApkPathUtils.getPackageName(getPath());
      }

      return packageName;
    }
  }

  public String getMd5() {
    synchronized (this) {
      if (TextUtils.isEmpty(md5Cache)) {
        md5Cache = computeMd5(getPath());
      }

      return md5Cache;
    }
  }

  // Ask the native what this application is
  boolean isBlackListed() {
    synchronized (this) {
      log("isBlackListed(" + getPackageName() + ")");
      if (blacklisted == null) {
        log("\tLookup in native (" + getPath() + ")");
        blacklisted = ZDetectionInternal.isAppBlackListed(getPath());
      }

      log("\tisBlackListed=" + blacklisted);

      return blacklisted;
    }
  }

  /**
   * A path-prefix test only: true under the public Downloads folder, under the primary external
   * storage root, or under "/sdcard".
   */
  boolean isOnExternalStorage() {
    File externalStorageDirectory =  Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    return getPath().startsWith(externalStorageDirectory.getPath()) ||
            getPath().startsWith(Environment.getExternalStorageDirectory().getPath()) ||
              getPath().startsWith("/sdcard");
  }

  boolean isInstalled() {
    return ApkPathUtils.isPackageInstalled(getPackageName());
  }

  // Ask the native what this application is
  boolean isWhiteListed() {
    synchronized (this) {
      log("isWhiteListed(" + getPackageName() + ")");

      if (whitelisted == null) {
        log("\tLookup in native (" + getPath() + ")");
        whitelisted = ZDetectionInternal.isAppWhiteListed(getPath());
      }

      log("\tisWhiteListed=" + whitelisted);
      return whitelisted;
    }
  }

  @Override
  public String toString() {
    return "ScanFile: " + getName();
  }

  private static final int SYSTEM_APP_MASK = ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP;
}
