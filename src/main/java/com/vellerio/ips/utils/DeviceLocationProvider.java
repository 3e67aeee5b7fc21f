/*
 * Defines a callback interface for receiving a device Location, and a provider class that keeps a
 * Context and a last-known Location, which is null at construction.
 */
package com.vellerio.ips.utils;

import android.content.Context;
import android.location.Location;

public class DeviceLocationProvider {
    private static final String TAG = "DeviceLocationProvider";

    /**
     * Implemented by callers that want a Location handed to them through gotLastLocation.
     */
    public interface LastLocationCallback {
        public void gotLastLocation(Location location);
    }

    private Context mContext;
    private Location mLastLocation;

    public DeviceLocationProvider(Context context, LastLocationCallback callback) {
        mContext = context;
        mLastLocation = null;

        /*
         * TODO: Complete implementation
         */
    }

    public void start() {
        /*
         * TODO: Complete implementation
         */
    }

    public void stop() {
        /*
         * TODO: Complete implementation
         */
    }

    public void setLastLocationCallback(LastLocationCallback callback) {
        /*
         * TODO: Complete implementation
         */
    }
}
