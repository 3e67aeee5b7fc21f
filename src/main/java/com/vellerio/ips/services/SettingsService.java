/*
 * Applies protection on/off requests to the sensor manager, and on a recheck action asks the
 * manager to validate and repair sensor sync. Server-driven and user-driven requests take
 * different paths through the manager.
 */
package com.vellerio.ips.services;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Intent;

import com.vellerio.ips.VellerioIPSApplication;

/**
 * Service to change user settings for sensors in runtime.
 * 
 * This service is listening to user broadcasted messages to change the sensor
 * states
 * 
 *
 */
@SuppressLint("NewApi")
public class SettingsService extends IntentService {
	public static final String ACTION_SET_SETTINGS = "sirinlabs.intent.action.SET_IPS_SETTINGS";
	public static final String ACTION_SET_SERVER_STATE = "sirinlabs.intent.action.SET_IPS_STATE";
	public static final String KEY_CYBER_PROTECT = "cyber_protection";
	public static final String KEY_IS_SERVER_DECISION = "is_server_decision";

	public static final String KEY_ENABLE_BY_SERVER = "is_enable_by_server";


	private static final String TAG = "SettingsService";


	@SuppressLint("NewApi")
	public SettingsService() {
		super(TAG);
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		String action = intent.getAction();
		// Actions are matched without regard to case. A null action matches neither branch, so
		// such an intent does nothing.
		if (ACTION_SET_SETTINGS.equalsIgnoreCase(action)) {
			// The server flag is read from KEY_ENABLE_BY_SERVER and defaults to false, so an
			// intent without it counts as a user change.
			boolean isServerDecision = intent.getBooleanExtra(
					KEY_ENABLE_BY_SERVER, false);
			
			// A missing protection extra means "on".
			boolean state = intent.getBooleanExtra(KEY_CYBER_PROTECT, true);

			if (isServerDecision) {
				VellerioIPSApplication.getInstance().getSensorManager().enableByServer(state);
				
				// Server changes apply the server state first and then call resetToLocalState.
				// User changes only call enableByUser.
				VellerioIPSApplication.getInstance().getSensorManager().resetToLocalState();
			} else {
				VellerioIPSApplication.getInstance().getSensorManager().enableByUser(state);
			}
		} else if ("com.vellerio.ips.RECHECK_SETTINGS"
				.equalsIgnoreCase(action)) {
			VellerioIPSApplication.getInstance().getSensorManager().validateSensorsSyncAndFixIfNeeded();
		}
	}
}
