/*
 * Whitelisted Wi-Fi network entry pairing a BSSID with a display name held in the inherited mName.
 */
package com.vellerio.ips.ui.whitelist;

public class WLWifiInfo extends WLBase {


  private String mBssid;

  public WLWifiInfo(String pBssid, String pName) {
    this.mName = pName;
    this.mBssid = pBssid;
  }

  public void setBssid(String bssid) {
    this.mBssid = bssid;
  }

  public String getBssid() {
    return mBssid;
  }

}
