package com.vellerio.ips.utils;

import android.content.Context;

// Class for retrieving various kinds of information about the app's 
// environment and device. 

public class DeviceUtils {

	private static String sDeviceId = null;

	/**
	 * Always returns an empty string for now; sDeviceId is never set.
	 */
	public static String getDeviceId(Context context) {
		/*
		 * TODO: Complete implementation
		 */

		return "";
	}

}
