/*
 * Runs as a foreground service. Each start command asks VellerioIPSService to initialize the
 * sensors, creates the notification channel and posts the protection notification. The
 * notification reflects whether the ZIPS sensor is enabled. The static setNotification lets other
 * code later replace that notification with a new on/off and issues state. START_STICKY asks the
 * system to recreate the service after it is killed.
 */
package com.vellerio.ips.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.vellerio.ips.R;
import com.vellerio.ips.VellerioIPSApplication;
import com.vellerio.ips.sensor.IDSSensor;
import com.vellerio.ips.ui.activities.SecurityCenterActivity;

/**
 * Foreground service that starts the sensors and keeps the protection state notification.
 */
public class VellerioIPSStickyService extends Service {

	/**
	 * The channel is created and the builder posts to it under this same id, so the two must stay
	 * equal.
	 */
	private static final String CHANNEL_ID_PKG = "com.vellerio.ips";
	/**
	 * startForeground and setNotification share this id, so notify replaces the foreground
	 * notification instead of adding a second one.
	 */
	private static final int NOTIF_ID = 100;

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Intent i = new Intent(this, VellerioIPSService.class);
		i.setAction(VellerioIPSService.ACTION_INIT);
		// Sensor initialization is delegated to the IntentService so it runs off the main thread.
		startService(i);

		CharSequence name = getString(R.string.app_name);
		/** create channel for push notification */
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// NotificationChannel needs API 26 or higher. IMPORTANCE_LOW shows the channel's
		// notifications without a sound.
		NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID_PKG, name, NotificationManager.IMPORTANCE_LOW);
		mChannel.setLightColor(Color.BLUE);
		mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
		// This runs on every start. Creating a channel whose id already exists does not add a
		// second channel.
		notificationManager.createNotificationChannel(mChannel);

		// At startup issuesFound is always false. The icon is therefore the status-bar icon when
		// the sensor is off and the not-found icon when it is on.
		startForeground(
				NOTIF_ID
				, buildNotification(this
						, VellerioIPSApplication.getInstance().getSensorManager().getSensor(IDSSensor.SENSOR_ZIPS).isEnable()
						, false)
				);

		return START_STICKY;
	}

	private static Notification buildNotification(Context con, boolean isOn, boolean issuesFound) {
		Intent notificationIntent = new Intent(con, SecurityCenterActivity.class);
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(con);
		stackBuilder.addNextIntentWithParentStack(notificationIntent);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across rebuilds.
		// Tapping the notification opens SecurityCenterActivity on top of its parent stack.
		PendingIntent contentIntend = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

		// The "on" text is the default, and only the off branch replaces it.
		String msg = con.getString(R.string.security_center_protection_state_description_on);
		int icon;

		// The found-issues icon shows whenever issues are found, whether protection is on or off.
		if (!isOn) {
			icon = R.drawable.icon_statusbar;
			msg = con.getString(R.string.security_center_protection_state_description_off);
			if (issuesFound) {
				icon = R.drawable.foundsmall00010;
			}
		} else {
			// For example, on with issues gives the found icon, and on without issues gives the
			// not-found icon. Off with no issues gives icon_statusbar and the off text.
			icon = issuesFound ? R.drawable.foundsmall00010 : R.drawable.notfoundsmall00010;
		}

		return new NotificationCompat.Builder(con, CHANNEL_ID_PKG)
				.setContentTitle(msg).setContentIntent(contentIntend)
				.setSmallIcon(icon)
				.setCategory(Notification.CATEGORY_SERVICE)
				.build();
	}

	public static void setNotification(Context con, boolean turnOn, boolean issuesFound) {
		NotificationManager mgrNotif = (NotificationManager) con.getSystemService(Context.NOTIFICATION_SERVICE);
		mgrNotif.notify(NOTIF_ID, buildNotification(con, turnOn, issuesFound));
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

}
