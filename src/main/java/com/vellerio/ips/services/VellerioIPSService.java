/*
 * Handles two actions on a worker thread. One initializes the sensors, and the other removes a
 * package from the ZIPS sensor's whitelist. Any other action is ignored.
 */
package com.vellerio.ips.services;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Intent;
import android.os.IBinder;

import com.vellerio.ips.VellerioIPSApplication;
import com.vellerio.ips.sensor.IDSSensor;

@SuppressLint("NewApi")
public class VellerioIPSService extends IntentService {

	public static final String ACTION_INIT = "action.vellerio.ips.INIT_SENSORS";
	public static final String ACTION_PACKAGE_REMOVED = "action.vellerio.ips.PACKAGE_CHANGED";
	private static final String TAG = "VellerioIPSService";
	public static final String EXTRA_PACKAGENAME= "pkg_name";
	public VellerioIPSService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action = intent.getAction();
		this.getPackageManager();

		if (ACTION_INIT.equals(action)) {
			VellerioIPSApplication.getInstance().getSensorManager().initSensors();
		} else if (ACTION_PACKAGE_REMOVED.equals(action)) {
			// The package name is passed as read from the extra, so an intent without
			// EXTRA_PACKAGENAME passes null.
			VellerioIPSApplication.getInstance().getSensorManager().removeAppFromWhitelist(IDSSensor.SENSOR_ZIPS,
					intent.getStringExtra(EXTRA_PACKAGENAME));
		}
	}

	@Override
	public IBinder onBind(Intent arg0) {
		// Returning null means clients cannot bind; the service is only driven by started intents.
		return null;
	}

}
