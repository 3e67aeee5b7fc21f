package com.prinevia.position;

import android.os.Bundle;

/**
 * Receives position updates requested through {@link ZPositionManager#requestUpdates}.
 */
public interface ZPositionListener {

    void onPositionChanged(ZPosition position);

    void onProviderDisabled(String provider);

    void onProviderEnabled(String provider);

    /**
     * Status and extras come from the platform LocationListener unchanged.
     */
    void onStatusChanged(String provider, int status, Bundle extras);
}
