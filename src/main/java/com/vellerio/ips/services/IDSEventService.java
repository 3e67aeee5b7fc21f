/*
 * Turns each incoming threat intent into a queued EventJob. The threat id, name, family and
 * severity are read from string extras and the sensor from an int extra. The severity string is
 * mapped to a SeverityType, whose code goes into the job beside the raw string. The job is then
 * handed to the application's job manager. As an IntentService, it handles intents one at a time
 * on a worker thread.
 */
package com.vellerio.ips.services;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.vellerio.ips.VellerioIPSApplication;
import com.vellerio.ips.jobs.EventJob;
import com.vellerio.ips.policy.model.SeverityType;
import com.vellerio.ips.sensor.IDSSensor;

@SuppressLint("NewApi")
public class IDSEventService extends IntentService {


	private static final String TAG = "IDSEventService";

	public static final String THREAT_ID = "id";

	public static final String THREAT_NAME = "name";

	public static final String THREAT_FAMILY = "type";

	public static final String THREAT_SEVERITY = "severity";

	public static final String SENSOR_ID = "sensorId";
	
	/**
	 * getIntExtra returns this when SENSOR_ID is absent. An intent that really carries -1000 is
	 * therefore treated like one with no sensor and falls back to SENSOR_ZIPS.
	 */
	private static final int NO_SENSOR_ID = -1000; 

	@SuppressLint("NewApi")
	public IDSEventService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String id = intent.getStringExtra(THREAT_ID);
		String name = intent.getStringExtra(THREAT_NAME);
		String severity = intent.getStringExtra(THREAT_SEVERITY);
		String family = intent.getStringExtra(THREAT_FAMILY);
		int sensor = intent.getIntExtra(SENSOR_ID, NO_SENSOR_ID);

		Log.d(TAG, "id=" + id + ", name=" + name + ",severity=" + severity
				+ ",type=" + family);

		if (sensor == NO_SENSOR_ID) {
			// fall back to the default sensor when none is given
			sensor = IDSSensor.SENSOR_ZIPS;
		}
		
		// The job receives both the numeric type code from this lookup and the original severity
		// string.
		SeverityType severityType = SeverityType.getFromString(severity);
		
		EventJob event = new EventJob(severityType.getTypeCode(), id, name,
				family, sensor, severity);
		
		// The job is queued without blocking this worker thread, and start() is called on the same
		// manager after every event.
		VellerioIPSApplication.getInstance().getJobManager().addJobInBackground(event);
		VellerioIPSApplication.getInstance().getJobManager().start();

	}

}
