package gps;

import android.location.Location;

/**
 * Checks each GPS fix of a live workout against the fix before it. getStatus tells why the last
 * fix fell short: 0 taken, 1 not accurate enough, 2 too soon, 4 too fast, 5 too slow, 9 the same
 * position, 10 moved less than the fix's accuracy. The workout engine drops 1, 2 and 4 and weighs
 * 5, 9 and 10.
 */
public class LocationFilter {
    public static final int SUCCESS = 0;
    public static final int ERROR_ACCURACY = 1;
    public static final int ERROR_INTERVAL = 2;
    public static final int ERROR_SPEED_MAX = 4;
    public static final int ERROR_SPEED_MIN = 5;
    public static final int ERROR_POS_SAME = 9;
    public static final int ERROR_DIST_MIN = 10;

    private long interval;
    private int mode;
    private float minAccuracy = Float.MAX_VALUE;
    private float minSpeed;
    private float maxSpeed = Float.MAX_VALUE;
    private int status;

    /** Least time between two fixes, ms. */
    public void setInterval(long interval) {
        this.interval = interval;
    }

    /** Mode 2 and above also refuse a move shorter than the fix's accuracy. */
    public void setMode(int mode) {
        this.mode = mode;
    }

    /** Largest accuracy radius a fix may have, m. */
    public void setMinAccuracy(float minAccuracy) {
        this.minAccuracy = minAccuracy;
    }

    public float getMinAccuracy() {
        return minAccuracy;
    }

    /** Speeds (m/s) outside this range mark the fix. */
    public void setSpeedRange(float minSpeed, float maxSpeed) {
        this.minSpeed = minSpeed;
        this.maxSpeed = maxSpeed;
    }

    public int getStatus() {
        return status;
    }

    /** True when the fix passes every check; getStatus then reads 0. */
    public boolean accept(Location location, Location previous) {
        status = check(location, previous);
        return status == SUCCESS;
    }

    private int check(Location location, Location previous) {
        if (location.hasAccuracy() && location.getAccuracy() > minAccuracy) {
            return ERROR_ACCURACY;
        }
        if (previous == null) {
            return SUCCESS;
        }
        long elapsed = location.getTime() - previous.getTime();
        if (elapsed < interval) {
            return ERROR_INTERVAL;
        }
        float distance = previous.distanceTo(location);
        if (distance == 0f) {
            return ERROR_POS_SAME;
        }
        float speed = elapsed > 0 ? distance * 1000f / elapsed : Float.MAX_VALUE;
        if (speed > maxSpeed) {
            return ERROR_SPEED_MAX;
        }
        if (mode >= 2 && location.hasAccuracy() && distance < location.getAccuracy()) {
            return ERROR_DIST_MIN;
        }
        if (speed < minSpeed) {
            return ERROR_SPEED_MIN;
        }
        return SUCCESS;
    }
}
