/*
 * Builds a fixed, ordered list of settings sensors and checks them off the main thread, handing
 * the flagged ones to a listener. init must run first, because it fills the list that every later
 * scan iterates. Each scan runs every sensor's isVulnerable in an AsyncTask background thread and
 * keeps the flagged sensors in list order. It delivers them through the Handler the listener
 * supplies, so the listener decides which thread its callback runs on.
 */
package com.vellerio.ips.sensor.settings;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class SettingsSensorManager {

    private final static String TAG = "SettingsSensorManager";

    /**
     * Null until init is called; scanVulnerableSensors needs it set.
     */
    private List<ISettingsSensor> mSettingsSensorsList;


    public void init(Context context) {
        // Each call builds new sensor objects bound to the given Context, and constructing
        // UsbUsageSettingsSensor registers a broadcast receiver on that Context.
        mSettingsSensorsList = getOrderedSettingsSensor(context);
    }

    public void scanVulnerableSensors(final VulnerableSensorsListener vulnerableSensorsListener) {
        AsyncTask<Void, Void, List<ISettingsSensor>> scanTask = new AsyncTask<Void, Void, List<ISettingsSensor>>() {

            @Override
            protected List<ISettingsSensor> doInBackground(Void... params) {
                List<ISettingsSensor> vulnerableSettings = new ArrayList<>();

                // Checks may read settings, preferences or system services, which is why they run
                // here rather than on the UI thread. The result keeps list order: if only
                // developer options and USB debugging are flagged, it holds those two in that
                // order.
                for (final ISettingsSensor settings: mSettingsSensorsList) {
                    if (settings.isVulnerable()) {
                        Log.d(TAG, "Vulnerable Settings: " + settings.getClass().getSimpleName());
                        vulnerableSettings.add(settings);
                    }
                }

                return vulnerableSettings;
            }

            @Override
            protected void onPostExecute(List<ISettingsSensor> iSettingsSensors) {
                // onPostExecute already runs on the main thread; posting again hands the result to
                // the listener's Handler, which may belong to another looper. An empty list is
                // still delivered when nothing is flagged.
                vulnerableSensorsListener.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        vulnerableSensorsListener.onVulnerableSensorsScanCompleted(iSettingsSensors);
                    }
                });
            }
        };

        // AsyncTask.execute must be called from the main thread, so scans should be started there.
        scanTask.execute();
    }

    /**
     * Fixes the eleven sensors a scan checks and the order in which flagged results appear.
     */
    private List<ISettingsSensor> getOrderedSettingsSensor(Context context) {
        List<ISettingsSensor> result = new ArrayList<>();

        result.add(new SystemUpdateAvailableSettingsSensor(context));
        result.add(new DeveloperOptionsSettingsSensor(context));
        result.add(new UsbDebuggingSettingsSensor(context));
        result.add(new UsbUsageSettingsSensor(context));
        result.add(new UnsafeLockMethodSettingsSensor(context));
        result.add(new LockScreenNotificationSettingsSensor(context));
        result.add(new TetheringSettingsSensor(context));
        result.add(new BackupAccountSettingsSensor(context));
        result.add(new PersonalCredentialsSettingsSensor(context));
        result.add(new GoogleDeviceAdministrationSettingsSensor(context));
        result.add(new TrustAgentSettingsSensor(context));

        return result;
    }

    /**
     * Implemented by the caller; getHandler chooses the thread the completion callback runs on.
     */
    public interface VulnerableSensorsListener {
        void onVulnerableSensorsScanCompleted(List<ISettingsSensor> settingsSensorList);
        Handler getHandler();
    }
}
