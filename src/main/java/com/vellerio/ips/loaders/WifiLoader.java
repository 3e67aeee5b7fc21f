/*
 * Background loader that returns the SENSOR_ZIPS Wi-Fi whitelist. Each nameless entry is given its
 * BSSID as its name, and the list is sorted by WLWifiInfo's natural order. Loading runs under the
 * same SYNC lock as ApplicationLoader.
 */
package com.vellerio.ips.loaders;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import com.vellerio.ips.VellerioIPSApplication;
import com.vellerio.ips.sensor.IDSSensor;
import com.vellerio.ips.ui.whitelist.WLWifiInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressLint("NewApi")
public class WifiLoader extends AbstractSipsLoader<List<WLWifiInfo>> {

    public WifiLoader(Context context) {
        super(context);
    }

    @Override
    public List<WLWifiInfo> loadInBackground() {
        List<WLWifiInfo> entries = new ArrayList<WLWifiInfo>();
        List<WLWifiInfo> filtered = null;
        synchronized (SYNC) {
            filtered = VellerioIPSApplication.getInstance().getSensorManager().getWifiWhitelist(IDSSensor.SENSOR_ZIPS);
            if(filtered!=null){
                // fall back to the BSSID for networks without a name
                for(WLWifiInfo wifi: filtered){
                    // TextUtils.isEmpty is true for both null and "", so either kind of name is
                    // replaced by the BSSID on the entry object itself.
                    if(TextUtils.isEmpty(wifi.getName())){
                        wifi.setName(wifi.getBssid());
                    }
                }
            }
        }

        if (filtered != null) {
            Collections.sort(filtered);
        }

        // This is null when no whitelist came back; callers get null rather than an empty list.
        return filtered;
    }
}
