/*
 * Declares native detection, scanning and whitelist functions, plus two Java methods that answer
 * whitelist checks as 1 or 0 using SignatureHelper. The static block calls Zcloud.no_op_load, so
 * the zcloud native library is loaded before any method here runs.
 */
package com.prinevia.zips;

import com.prinevia.zdetection.SignatureHelper;
import com.prinevia.zdetection.utils.ZLog;

public class Zips {

  static{
    Zcloud.no_op_load();
  }


  public static native void setEntitlements(String encoded_entitelement);
  public static native void startDetection();
  public static native void stopDetection();
  public static native long getAppsCounter(int counter);
  public static native long getNetworkCounter(int counter);
  public static native long getDeviceCounter(int counter);
  public static native int isRootedOrJailbroken();
  public static native int isFileOnBlacklist(String file);
  public static native int isFileOnWhitelist(String file);
  public static native int isSignatureOnWhitelist(byte[] sha256, boolean handleAsRegex);
  public static native byte[] scanApk(String filename);
  public static native String[] runQuickScan(String[] files, String[] processList);
  public static native void addScannedAppCount(int number);
  public static native int isDetectionRunning();
  public static native void checkDeviceIntegrity(boolean perform_full_permission);
  public static native void zantiScanStarted();
  public static native void zantiScanStopped();
  public static native int getPrivacyScoreApk(final String apkPath);

  /**
   * Returns 1 when SignatureHelper's shared instance whitelists the uid and 0 otherwise, logging
   * the uid and the result.
   */
  public static int validateUser(int userId){
    boolean processSafe = SignatureHelper.instance.isUidWhitelisted(userId);
    ZLog.i("validatingUser", "uid", userId, "isSafe", processSafe);
    return processSafe ? 1 : 0;
  }

  /**
   * Same 1-or-0 contract as validateUser, keyed by package name instead of uid.
   */
  public static int validateProcess(String whitelistPkgName){
    boolean processSafe = SignatureHelper.instance.isPackageWhitelisted(whitelistPkgName);
    ZLog.i("validatingProcess", "process", whitelistPkgName, "isSafe", processSafe);
    return processSafe ? 1 : 0;
  }


}
