/*
 * Lets scan runnables report malware, sideloaded apps, errors and a completion count back to their
 * caller.
 */
package com.prinevia.zdetection.scan;

import com.prinevia.zdetection.api.v1.malware.MaliciousAppInfo;

public interface ScanCallback {
  void onMalwareFound(MaliciousAppInfo malwareAppInfo);
  void onSideLoadedFound(ScanFile app);
  void onError(Exception e);
  void onScanComplete(int numberScanned);
}
