package com.prinevia.position;

import android.content.Context;

import java.util.List;

/**
 * Access to the device's location: providers, last known fixes, updates and reverse geocoding.
 * The calls that need a location permission throw SecurityException without it.
 */
public interface ZPositionManager {

    /**
     * The name of the best enabled location provider, or null when none is enabled.
     */
    String getBestProvider();

    /**
     * The names of the enabled location providers.
     */
    List<String> getProviders();

    /**
     * The provider's last fix, or null when it has none.
     */
    ZPosition getLastKnownPosition(String provider);

    /**
     * The address at the position, or null when it cannot be found.
     */
    ZAddress getZAddress(Context context, ZPosition position);

    /**
     * Sends the listener position updates from the best provider, on the main thread.
     *
     * @param minTimeMs   the least time between updates, in milliseconds
     * @param minDistance the least distance between updates, in meters
     */
    void requestUpdates(ZPositionListener listener, long minTimeMs, int minDistance);

    /**
     * Stops the updates of a listener given to requestUpdates. A listener without updates is
     * ignored.
     */
    void removeUpdates(ZPositionListener listener);
}
