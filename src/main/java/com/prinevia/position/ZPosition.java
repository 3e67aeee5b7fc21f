package com.prinevia.position;

/**
 * A location fix: latitude and longitude in degrees and the time of the fix.
 */
public class ZPosition {

    private final double latitude;
    private final double longitude;
    private final long time;

    /**
     * @param time the time of the fix, in milliseconds since the epoch
     */
    public ZPosition(double latitude, double longitude, long time) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.time = time;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public long getTime() {
        return time;
    }

    @Override
    public String toString() {
        // For logs. The time is printed raw in milliseconds, e.g. ZPosition[52.37,4.89,time=1000].
        return "ZPosition[" + latitude + "," + longitude + ",time=" + time + "]";
    }
}
