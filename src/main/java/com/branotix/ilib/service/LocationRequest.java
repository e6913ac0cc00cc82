package com.branotix.ilib.service;

import android.location.Location;

import app.location.gps.GnssStatusHolder;
import hrm.HrmMeasure;

/**
 * A live workout session: its sport type, workout id and mode flags (1 GPS, 4 record on the
 * band), its state (0 new, 1 running, 2 paused, 3 started), its workout engine and the latest
 * GPS fix, band measure and heart-rate strap measure the session was fed.
 */
public class LocationRequest {
    public Location location;
    public Object sender;
    public HrmMeasure connection;

    private final int type;
    private final long id;
    private final int mode;
    private int state;
    private long startTime;
    private final WorkoutTracker tracker = new WorkoutTracker();

    LocationRequest(int type, long id, int mode) {
        this.type = type;
        this.id = id;
        this.mode = mode;
    }

    /**
     * Hears the live session through SensorService.addUserListener: its start, stop (with the
     * result: 0 saved, 204 discarded), pause, state changes (1 running, 2 paused), tracker events,
     * the GPS fixes and the GPS status.
     */
    public interface Listener {
        void onWorkoutStarted(LocationRequest workout, int result);

        void onWorkoutFinished(LocationRequest workout, int result);

        void onWorkoutError(LocationRequest workout, int errorCode, Object param);

        void onWorkoutPaused(LocationRequest workout, int reason);

        void onWorkoutStateChanged(LocationRequest workout, int newState, int oldState);

        void onWorkoutEvent(LocationRequest workout, int event, Object param);

        void onLocationChanged(LocationRequest workout, Location location, boolean fromTracker);

        void onGpsStatusChanged(int status, GnssStatusHolder holder);
    }

    /** A workout's data flags show GPS (bit 2). */
    public static boolean hasFlag(long flags) {
        return SportType.hasGps(flags);
    }

    public WorkoutTracker getTracker() {
        return tracker;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getFlags() {
        return mode;
    }

    /** Indoor sports need no GPS. */
    public boolean isValidType() {
        return SportType.isIndoor(type);
    }

    /** The workout's id in the database. */
    public long getId() {
        return id;
    }

    /** The start, in ms. */
    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTimeMs) {
        this.startTime = startTimeMs;
    }

    /** The latest band measure. */
    public Object getLastMeasure() {
        return sender;
    }

    /** The heart-rate strap's latest measure. */
    public HrmMeasure getDeviceInfo() {
        return connection;
    }
}
