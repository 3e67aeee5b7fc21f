/*
 * Plain record of one Wi-Fi session: times, network identifiers, gateway, DNS servers and an
 * attack flag.
 */
package com.prinevia.zdetection.db.model;

public class WifiConnection
{
	public Long _id;

	public long connectTime;
	public long disconnectTime;
	public String ssid;
	public String bssid;
	public String gw;
	public String dns1;
	public String dns2;
	public boolean wasAttacked;
}
