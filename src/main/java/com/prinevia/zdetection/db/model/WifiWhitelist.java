package com.prinevia.zdetection.db.model;

/**
 * A Wi-Fi access point the user trusts, by BSSID; the engine is handed the list with the
 * settings.
 */
public class WifiWhitelist
{
	/**
	 * A boxed Long, so it stays null until it is set.
	 */
	public Long _id;

	public String bssid;
}
