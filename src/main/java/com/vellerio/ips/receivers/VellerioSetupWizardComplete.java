/*
 * On the setup-wizard-completed broadcast, schedules a one-shot wake-up alarm 15 seconds ahead.
 * The alarm delivers the settings-recheck action to AlarmSIPSReceiver, which then starts
 * SettingsService.
 */
package com.vellerio.ips.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Called when the setup wizard has completed.
 * Schedules an alarm that triggers a settings recheck shortly afterwards.
 */
public class VellerioSetupWizardComplete extends BroadcastReceiver {

    private static final String ACTION_VELLERIO_SETUPWIZARD_COMPLETED = "com.vellerio.setupwizard.SETUP_WIZARD_COMPLETED";
    private static final int TIME_TO_START = 15000; // 15 sec.
    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent != null) {
            if (ACTION_VELLERIO_SETUPWIZARD_COMPLETED.equalsIgnoreCase(intent.getAction())){
                Intent checkIntent = new Intent(context, AlarmSIPSReceiver.class);
                checkIntent.setAction(AlarmSIPSReceiver.ACTION_ALARM_CHECK_VALIDATION);
                // Request code 100 together with this explicit intent identifies the
                // PendingIntent. With flags 0, a repeated wizard broadcast gets the existing
                // PendingIntent back. Because set() is called with that same PendingIntent, it
                // replaces the pending alarm instead of adding a second one.
                PendingIntent alarmBakcupSql = PendingIntent
                        .getBroadcast(context.getApplicationContext(),
                                100, checkIntent, 0);
                AlarmManager alarmManager = (AlarmManager) context
                        .getSystemService(Context.ALARM_SERVICE);
                // RTC_WAKEUP counts in wall-clock time and wakes the device. For example, now plus
                // 15000 ms fires 15 seconds later.
                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
                        + TIME_TO_START, alarmBakcupSql);
            }
        }
    }
}
