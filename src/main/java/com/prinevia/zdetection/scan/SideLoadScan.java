/*
 * Decides for each APK in a batch whether it was sideloaded, reports each such app through
 * onSideLoadedFound, then calls onScanComplete with the batch size. An app does not count as
 * sideloaded if it is on external storage or not installed, or if it is a system app. The same
 * holds if it is in whitelistedPackages or is the host app itself, or was installed by a
 * whitelisted installer. A last exclusion is a native whitelist verdict without a blacklist
 * verdict.
 */
package com.prinevia.zdetection.scan;

import android.content.Context;
import android.text.TextUtils;

import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.utils.ZLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SideLoadScan implements Runnable {
  /**
   * Copies the caller's list, so later changes to it do not affect this run.
   */
  private List<ScanFile> apkFiles = new ArrayList<>();
  private ScanCallback callback;

  /**
   * Installer package names whose installs are never treated as sideloaded.
   */
  private final List<String> whitelistedInstallers = Arrays.asList(
    "com.android.vending",
    "com.amazon.venezia",
    "com.sec.android.app.samsungapps",
    "com.google.android.gms",
    "com.samsung.android.app.omcagent"
  );

  private final List<String> whitelistedPackages = Arrays.asList(
    "com.sec.android.app.popupcalculator"
  );

  SideLoadScan(List<ScanFile> apkFiles, ScanCallback callback) {
    this.apkFiles.addAll(apkFiles);
    this.callback = callback;
  }

  private static void log(String s) {
    ZLog.i("RunnableSideLoadScan: " + s);
  }

  /**
   * The do/while(false) block lets each check break out with its verdict and log message; the
   * checks run in order, so cheaper package-manager checks come before the native lookups.
   */
  private boolean isSideLoaded(Context ctx, ScanFile app) {
    log("isSideLoaded(" + app.getPackageName() + "," + app.getPath() + "," + app.getInstallerPackage(ctx));
    String result = null;
    boolean sideLoaded = true;

    do {
      if (app.isOnExternalStorage() || !app.isInstalled()) {
        result = "\tFALSE: Package is not installed: " + app.getPackageName();
        sideLoaded = false;
        break;
      }
      else if (app.isSystemApp(ctx)) {
        result = "\tFALSE: Package is system: " + app.getPackageName();
        sideLoaded = false;
        break;
      } else if (whitelistedPackages.contains(app.getPackageName()) || TextUtils.equals(app.getPackageName(), ctx.getPackageName())) {
        result = "\tFALSE: Package is whitelisted: " + app.getPackageName();
        sideLoaded = false;
        break;
      }

      final String installer = app.getInstallerPackage(ctx);
      // A null or empty installer skips the installer check and goes on to the native verdicts.
      if (!TextUtils.isEmpty(installer)) {
        if (whitelistedInstallers.contains(installer)) {
          result = "FALSE: Package installer is whitelisted: " + installer;
          sideLoaded = false;
          break;
        }
      }

      // As in LocalScan, a blacklist verdict overrides the whitelist one.
      if (app.isWhiteListed() && !app.isBlackListed()) {
        result = "\tFALSE: APK is whitelisted: " + app.getPackageName();
        sideLoaded = false;
        break;
      }

      result = "\tTRUE: This is a sideloaded app";
      sideLoaded = true;
    } while (false);

    log(result);
    return sideLoaded;
  }

  @Override
  public void run() {
    log("run(): " + apkFiles.size());
    // An exception skips only the app that threw; the remaining apps are still checked.
    for (ScanFile app : apkFiles) {
      try {
        if (isSideLoaded(ZDetectionInternal.getAppContext(), app) && this.callback != null) {
          this.callback.onSideLoadedFound(app);
        }
      } catch (Exception e) {
        log("\tException: " + e);
      }
    }

    if (this.callback != null) {
      this.callback.onScanComplete(apkFiles.size());
    }
  }
}
