/*
 * Hands one APK path to the cloud service as a ZBLB event instead of scanning it here, counting it
 * first unless counting is turned off. The event carries the current time and the single path, and
 * is sent only when the file exists. When a callback is set, it gets onScanComplete(1) even if
 * nothing was sent.
 */
package com.prinevia.zdetection.scan;

import com.prinevia.zdetection.utils.ZLog;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.Zips;
import com.prinevia.zips.internal.ZipsInternal;

// run the scan using the ZBLB scan
class ZblbScan implements Runnable {
  private ScanFile file;
  private ScanCallback callback;
  /**
   * When true, run() adds one to the scanned-app count, even for a file that no longer exists.
   */
  private boolean countScanned = true;

  /**
   * Without a callback, run() reports nothing back; this is the form FilterScan uses.
   */
  ZblbScan(ScanFile file) {
    this(file, null);
  }

  ZblbScan(ScanFile file, ScanCallback callback) {
    this.file = file;
    this.callback = callback;
  }

  private static void log(String s) {
    ZLog.i("RunnableZBLBScan: " + s);
  }

  public ZblbScan setCountScanned(boolean countScanned) {
    this.countScanned = countScanned;
    return this;
  }

  @Override
  public void run() {
    log("run(): " + file.getPath());
    if (countScanned) {
      Zips.addScannedAppCount(1);
    }

    // A missing file sends no event.
    if (file.exists()) {
      ZipsInternal.zEventZBLB.Builder builder = ZipsInternal.zEventZBLB.newBuilder();
      builder.setTimestamp(System.currentTimeMillis());
      builder.addApksList(file.getPath());
      ZipsInternal.zIPSEvent event = ZipsInternal.zIPSEvent.newBuilder()
              .setActionZBLB(builder)
              .build();
      Zcloud.notifyZipsEvent(ZipsInternal.zips_event_names.EVENT_ZBLB, event);
    }

    if (callback != null) {
      callback.onScanComplete(1);
    }
  }
}
