package com.prinevia.position;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ZPositionManager over the platform's LocationManager and Geocoder.
 */
public class ZPositionManagerImpl implements ZPositionManager {

    private final LocationManager locationManager;

    /**
     * The platform listener registered for each ZPositionListener, so that it can be removed.
     */
    private final Map<ZPositionListener, LocationListener> listeners = new HashMap<>();

    public ZPositionManagerImpl(Context context) {
        // The application context, so the manager does not keep a passed-in activity alive.
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Location.getTime is in milliseconds since the epoch, as ZPosition expects.
     */
    private static ZPosition toPosition(Location location) {
        return new ZPosition(location.getLatitude(), location.getLongitude(), location.getTime());
    }

    @Override
    public String getBestProvider() {
        // An empty Criteria accepts any provider. true limits the choice to enabled ones, hence
        // null when none is.
        return locationManager.getBestProvider(new Criteria(), true);
    }

    @Override
    public List<String> getProviders() {
        return locationManager.getProviders(true);
    }

    @SuppressLint("MissingPermission")
    @Override
    public ZPosition getLastKnownPosition(String provider) {
        Location location = locationManager.getLastKnownLocation(provider);
        return location != null ? toPosition(location) : null;
    }

    @Override
    public ZAddress getZAddress(Context context, ZPosition position) {
        try {
            // Asks for at most one result. Geocoder blocks while it looks the address up, so
            // callers should be off the main thread.
            List<Address> addresses = new Geocoder(context).getFromLocation(position.getLatitude(), position.getLongitude(), 1);
            if (addresses == null || addresses.isEmpty()) {
                return null;
            }
            Address address = addresses.get(0);
            // Country name, admin area and locality become country, state and city. Any of them
            // may be null, which ZAddress turns into "".
            return new ZAddress(address.getCountryName(), address.getAdminArea(), address.getLocality());
        } catch (IOException e) {
            // No network or no geocoder service.
            return null;
        }
    }

    @SuppressLint("MissingPermission")
    @Override
    public void requestUpdates(final ZPositionListener listener, long minTimeMs, int minDistance) {
        // Wraps the caller's listener so that it receives ZPositions instead of platform
        // Locations.
        LocationListener locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onPositionChanged(toPosition(location));
            }

            @Override
            public void onProviderDisabled(String provider) {
                listener.onProviderDisabled(provider);
            }

            @Override
            public void onProviderEnabled(String provider) {
                listener.onProviderEnabled(provider);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                listener.onStatusChanged(provider, status, extras);
            }
        };
        // The main looper, because callers may be on threads without one.
        locationManager.requestLocationUpdates(getBestProvider(), minTimeMs, minDistance, locationListener, Looper.getMainLooper());
        synchronized (listeners) {
            listeners.put(listener, locationListener);
        }
    }

    @SuppressLint("MissingPermission")
    @Override
    public void removeUpdates(ZPositionListener listener) {
        LocationListener locationListener;
        // requestUpdates and removeUpdates may run on different threads. Only the map is locked;
        // the platform call stays outside.
        synchronized (listeners) {
            locationListener = listeners.remove(listener);
        }
        // null when the listener was never registered or was already removed; there is nothing to
        // stop then.
        if (locationListener != null) {
            locationManager.removeUpdates(locationListener);
        }
    }
}
