/*
 * Holds one whitelisted app's data: uid, package name, display name in the inherited mName, icon
 * and a size string. The constructor sets only the uid, package and name. The icon and size stay
 * null until their setters are called.
 */
package com.vellerio.ips.ui.whitelist;

import android.graphics.drawable.Drawable;

public class WLAppInfo extends WLBase {
  private Drawable mIcon;
  private String mPackageName;
  /**
   * A preformatted size string; ApplicationTab computes its displayed size from storage stats
   * instead of reading this.
   */
  private String mSize;
  private int mUid;

  public void setIcon(Drawable pIcon) {
    this.mIcon = pIcon;
  }

  public void setPackageName(String pPackageName) {
    this.mPackageName = pPackageName;
  }

  public void setSize(String pSize) {
    this.mSize = pSize;
  }

  public void setUid(int pUid) {
    this.mUid = pUid;
  }

  public String getPackageName() {
    return mPackageName;
  }

  public int getUid() {
    return mUid;
  }

  public String getSize() {
    return mSize;
  }

  public Drawable getIcon() {
    return mIcon;
  }

  public WLAppInfo(int pUid, String packageName, String appName) {
    this.mName = appName;
    this.mUid = pUid;
    this.mPackageName = packageName;
  }
}
