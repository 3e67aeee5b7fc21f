package com.prinevia.zdetection.api.v1.dangerzone;

/**
 * A place given by latitude and longitude, in degrees.
 */
public class DangerZoneLocation {

    /**
     * Stored as given. Values outside ±90 and ±180 are not refused.
     */
    private final double latitude;
    private final double longitude;

    public DangerZoneLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
