package app.picker;

import com.google.android.gms.maps.model.LatLng;

/**
 * One point of a workout route: when (seconds), how long into the workout, where, how high, how
 * fast (m/s), the heart rate, and whether the workout was paused there. Distance (m) and accuracy
 * (m) are filled by the loader that reads stored waypoints.
 */
public class RoutePoint {
    private final long timestamp;
    private final long elapsedTime;
    private final LatLng latLng;
    private final double altitude;
    private final float speed;
    private final int heartRate;
    private final boolean paused;
    private double distance;
    private float accuracy;
    private boolean breakPoint;

    public RoutePoint(long timestamp, long elapsedTime, LatLng latLng, double altitude, float speed, int heartRate, boolean paused) {
        this.timestamp = timestamp;
        this.elapsedTime = elapsedTime;
        this.latLng = latLng;
        this.altitude = altitude;
        this.speed = speed;
        this.heartRate = heartRate;
        this.paused = paused;
        this.breakPoint = paused;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getElapsedTime() {
        return elapsedTime;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public double getLatitude() {
        return latLng.latitude;
    }

    public double getLongitude() {
        return latLng.longitude;
    }

    public double getAltitude() {
        return altitude;
    }

    public float getSpeed() {
        return speed;
    }

    public int getHeartRate() {
        return heartRate;
    }

    public boolean isPaused() {
        return paused;
    }

    /** A point where the route breaks (a pause or a lost fix): it is never thinned away. */
    public boolean isBreakPoint() {
        return breakPoint;
    }

    public void setBreakPoint(boolean breakPoint) {
        this.breakPoint = breakPoint;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }
}
