/*
 * Scans one APK on the device with the native Zips.scanApk and reports a MaliciousAppInfo built
 * from the parsed result when the file is flagged as malware. The scan is skipped when the file is
 * missing, or when it is whitelisted and not blacklisted. Callers that already counted the app,
 * such as FilterScan, chain setCountScanned(false) before run().
 */
package com.prinevia.zdetection.scan;

import com.prinevia.zdetection.api.v1.malware.MaliciousAppInfo;
import com.prinevia.zdetection.utils.ApkPathUtils;
import com.prinevia.zdetection.utils.ZLog;
import com.prinevia.zips.Zips;

// run the scan on the device
class LocalScan implements Runnable {
  private ScanFile file;
  private ScanCallback listener;
  /**
   * When true, scanFile adds one to the scanned-app count before any check.
   */
  private boolean countScanned = true;

  LocalScan(ScanFile file, ScanCallback listener) {
    this.file = file;
    this.listener = listener;
  }

  private static void log(String s) {
    ZLog.i("RunnableLocalScan: " + s);
  }

  private void scanFile(ScanFile file) {
    log("scanLocal: " + file.getPath());
    // Counted before the existence check, so missing and whitelisted files are counted too.
    if (countScanned) {
      Zips.addScannedAppCount(1);
    }

    try {
      if (!file.exists()) {
        log("\t" + file.getPath() + " does not exist. Not scanning.");
      } else if (!file.isWhiteListed() || file.isBlackListed()) {
        final byte[] scanResultArray;

        // The class-wide lock lets only one LocalScan at a time, across all instances and threads,
        // call the native scanner.
        synchronized (LocalScan.class) {
          scanResultArray = Zips.scanApk(file.getPath());
        }

        // A null result is treated as no finding and produces no callback.
        if (scanResultArray != null) {
          ApkScanResult scanResult = ApkScanResult.parse(scanResultArray);
          if (scanResult.isMalware()) {
            log("\tFound a malicious APK: " + file.getPath());

            // OK, so the resource exists and is malware, let's process it
            final String source = ApkPathUtils.getApkSource(file);
            log("\tpackage: " + file.getPackageName());
            log("\tsource: " + source);
            final String label = file.getAppLabel();

            // setDetectedLocally(true) marks the report as coming from this on-device path rather
            // than the hash lookup.
            MaliciousAppInfo info = MaliciousAppInfo.newBuilder()
                    .setAppName(label)
                    .setAppPath(file.getPath())
                    .setMalwareName(scanResult.getMalwareName())
                    .setPackageName(file.getPackageName())
                    .setApkHash(scanResult.getApkHash())
                    .setApkSource(source)
                    .setAppRiskScale(scanResult.getApplicationRiskScale())
                    .setDetectedLocally(true)
                    .createMaliciousAppInfo();

            // call listener!!!!!!
            if (listener != null) {
              listener.onMalwareFound(info);
            }
          }
        }
      } else {
        log("\t" + file.getPath() + " is white listed. No need to check.");
      }
    } catch (Exception e) {
      // Errors from the native lookups, the scan or parsing all land here and go to onError;
      // scanFile does not rethrow, so run() still follows with onScanComplete(1).
      ZLog.errorException("\t[*] Data received as APK information is not a valid protobuf", e);

      if (listener != null) {
        listener.onError(e);
      }
    }
  }

  /**
   * Returns this so it can be chained straight into run().
   */
  public LocalScan setCountScanned(boolean countScanned) {
    this.countScanned = countScanned;
    return this;
  }

  @Override
  public void run() {
    try {
      scanFile(file);
      listener.onScanComplete(1);
    } catch (Exception e) {
      ZLog.infoException("Exception in local malware scan", e);

      if (listener != null) {
        listener.onError(e);
      }
    }
  }
}
