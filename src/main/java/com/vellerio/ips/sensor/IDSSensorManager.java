/*
 * Owns three sensors in a SparseArray keyed by sensor type and passes enable, reset and init calls
 * on to each of them. Whitelist calls look the sensor up by id and cast it to IDSHost or
 * IDSNetwork; an unknown id is logged and yields nothing or null. The manager also records an init
 * flag in "vellerioPrefs". When the ZIPS and DmVerity enable states disagree, it rebroadcasts the
 * ZIPS state as a set-settings intent, which SettingsReceiver forwards to SettingsService.
 */
package com.vellerio.ips.sensor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;
import android.util.SparseArray;

import com.vellerio.ips.VellerioIPSApplication;
import com.vellerio.ips.actions.WifiAction;
import com.vellerio.ips.ui.whitelist.WLAppInfo;
import com.vellerio.ips.ui.whitelist.WLWifiInfo;

import java.util.List;

/**
 * Manages the Intrusion Detection system sensors.<br>
 * The Sensors:
 * <ul>
 * <li>Vellerio - default sensor, enabled by default, DmVerity.</li>
 * <li>ZIPS</li>
 * <li>Silent SMS</li>
 * </ul>
 */
public class IDSSensorManager {

    private static final String TAG = "IDSSensorManager";

    /**
     * SparseArray keeps its keys sorted, so valueAt walks Vellerio (1), ZIPS (2), then silent SMS
     * (3), whatever order the entries were appended in.
     */
    private final SparseArray<IDSSensor> mSensors = new SparseArray<>();

    private Context mContext;

    public static final String ZIPS_SENSOR_PKG = "com.prinevia.zdetection";

    public IDSSensorManager(Context context) {
        mContext = context;
        // After construction the map holds three entries: ids 1, 3 and 2.
        mSensors.append(IDSSensor.SENSOR_VELLERIO, new DmVeritySensor(context));
        mSensors.append(IDSSensor.SENSOR_SILENT_SMS, new SilentSmsSensor(context));
        mSensors.append(IDSSensor.SENSOR_ZIPS, new PrineviaSensor(context));
    }

    /**
     * Init the sensors.
     */
    @SuppressLint("NewApi")
    public void initSensors(){
        // If only one sensor is registered, every sensor is switched off as a user choice, init is
        // skipped and the init flag is not written.
        if(mSensors.size()==1) {
            enableByUser(false);
            return;
        }
        // init all sensors
        for (int i=0;i<mSensors.size();i++) {
            // Each call runs every sensor's init again, and SilentSmsSensor registers a new
            // receiver on each init.
            mSensors.valueAt(i).init();
        }

        // mark the sensors as initialised
        SharedPreferences settings = mContext.getSharedPreferences("vellerioPrefs", 0);

        // The flag is only raised here and never cleared, and the write is skipped when it is
        // already true.
        boolean isInit = settings.getBoolean("is_init", false);

        if (!isInit) {
            settings.edit().putBoolean("is_init", true).apply();
        }
    }

    public IDSSensor getSensor(int detectionId) {
        return mSensors.get(detectionId);
    }

    public void scanApps(int detectionId, IDSHost.OnScanAppsListener listener, Object... extras) {
        // A lookup for an unknown id returns null, and casting null gives null, so the null check
        // below catches it. A sensor that exists but is not an IDSHost throws ClassCastException
        // instead.
        IDSHost sensor = (IDSHost) mSensors.get(detectionId);
        if (sensor == null) {
            Log.w(TAG, "No such sensor id=" + detectionId);
            return;
        }
        sensor.scanApps(listener, extras);
    }

    public void enableByUser(boolean enable) {
        // Every sensor receives the same flag. For DmVeritySensor, false stores the local-off
        // state rather than the server-off state.
        for(int i=0;i<mSensors.size();i++){
            IDSSensor detection = mSensors.valueAt(i);
            if(detection!=null){
                detection.enableByUser(enable);
            }
        }
    }

    public void addWifiToWhitelist(int detectionId, String bssid, String ssid) {
        IDSNetwork sensor = (IDSNetwork) mSensors.get(detectionId);
        if (sensor == null) {
            Log.w(TAG, "No such sensor id=" + detectionId);
            return;
        }
        // The WifiAction runs only after a sensor was found and has stored the network. It is
        // executed with the application instance and the same BSSID.
        sensor.addWifiToWhitelist(bssid, ssid);
        WifiAction wifiAction = new WifiAction();
        wifiAction.execute(VellerioIPSApplication.getInstance(), true, bssid);
    }

    public void addAppToWhitelist(int detectionId, String name) {
        IDSHost sensor = (IDSHost) mSensors.get(detectionId);
        if (sensor == null) {
            Log.w(TAG, "No such sensor id=" + detectionId);
            return;
        }
        sensor.addAppToWhitelist(name);
    }
    public List<WLAppInfo> getApplicationWhitelist(int detectionId) {
        IDSHost sensor = (IDSHost) mSensors.get(detectionId);
        if (sensor == null) {
            Log.w(TAG, "No such sensor id=" + detectionId);
            // Returns null rather than an empty list, so callers must check before iterating.
            return null;
        }
        return sensor.getApplicationWhitelist();
    }
    public List<WLWifiInfo> getWifiWhitelist(int detectionId) {
        IDSNetwork sensor = (IDSNetwork) mSensors.get(detectionId);
        if (sensor == null) {
            Log.w(TAG, "No such sensor id=" + detectionId);
            return null;
        }
        return sensor.getWifiWhitelist();
    }


    public void removeAppFromWhitelist(int detectionId, String name) {
        // The package-name test runs before any lookup, so removing the ZIPS package or this app's
        // own package is silently ignored. A null name fails both equals checks and goes on to the
        // sensor.
        if( ZIPS_SENSOR_PKG.equals(name) || mContext.getPackageName().equals(name) ) {
            // the sensor app and this app always stay whitelisted
        } else {
            IDSHost sensor = (IDSHost) mSensors.get(detectionId);
            if (sensor == null) {
                Log.w(TAG, "No such sensor id=" + detectionId);
                return;
            }
            sensor.removeAppFromWhitelist(name);
        }
    }
    public void removeWifiFromWhitelist(int detectionId, String bssid) {
        IDSNetwork sensor = (IDSNetwork) mSensors.get(detectionId);
        if (sensor == null) {
            Log.w(TAG, "No such sensor id=" + detectionId);
            return;
        }
        sensor.removeWifiFromWhitelist(bssid);
    }


    /**
     * Returns true when the package manager knows the package. Only NameNotFoundException counts
     * as absent, and the activity info that is fetched is discarded.
     */
    private boolean isSensorExist(String sensorPackage) {
        PackageManager pkgMgr = mContext.getPackageManager();
        try {
            pkgMgr.getPackageInfo(sensorPackage, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    /**
     * Reset all sensors in case of different on server and on local state.
     */
    public void resetToLocalState(){
        // DmVeritySensor responds by writing LOCAL_STATE to its modified-from setting, while
        // SilentSmsSensor's reset does nothing.
        for(int i=0;i<mSensors.size();i++){
            IDSSensor detection = mSensors.valueAt(i);
            if(detection!=null){
                detection.resetToLocalState();
            }
        }
    }


    /**
     * Enable the sensors by remote message.
     * @param isEnabled true for enable, otherwise false.
     */
    public void enableByServer(boolean isEnabled) {
        // Server-off stores ENABLE_STATE_OFF (0) in DmVeritySensor, whereas user-off stores 2.
        // Both read as disabled.
        for(int i=0;i<mSensors.size();i++){
            IDSSensor detection = mSensors.valueAt(i);
            if(detection!=null){
                detection.enableByServer(isEnabled);
            }
        }
    }

    /**
     * Fixes by force prineVia sensor that could be out of sync
     */
    public void validateSensorsSyncAndFixIfNeeded() {
        // The comparison needs two sensors, so the method gives up when fewer are registered.
        if(mSensors.size()<2) {
            return; // this is error..
        }

        // The casts depend on ids 2 and 1 holding PrineviaSensor and DmVeritySensor, as the
        // constructor sets them up.
        PrineviaSensor prineViaSensor = (PrineviaSensor) mSensors.get(IDSSensor.SENSOR_ZIPS);
        DmVeritySensor dmVerity = (DmVeritySensor) mSensors.get(IDSSensor.SENSOR_VELLERIO);
        if(prineViaSensor==null || dmVerity==null){
            return;// this is error..
        }

        // The condition is an exclusive or. If ZIPS is enabled and DmVerity is disabled, a
        // broadcast carrying true is sent; if both are enabled or both disabled, nothing is sent.
        if(prineViaSensor.isEnable() && !dmVerity.isEnable() ||
                !prineViaSensor.isEnable() && dmVerity.isEnable()){
            // re-apply the prineVia state through the settings flow
            Intent intent = new Intent("sirinlabs.intent.action.SET_IPS_SETTINGS");
            // The ZIPS state is the one sent, not DmVerity's. The implicit broadcast uses the
            // action that SettingsReceiver matches.
            intent.putExtra("cyber_protection", prineViaSensor.isEnable());
            mContext.sendBroadcast(intent);
        }
    }
}
