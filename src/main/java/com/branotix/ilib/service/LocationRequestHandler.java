/*
 * Each session callback becomes a message with a code in what, its small ints in arg1 and arg2 and
 * its objects in obj. handleMessage is given a listener and a message, reads the code and calls
 * the matching Listener method, taking the values from the same places the send method put them. A
 * send method and its switch case must therefore change together.
 */
package com.branotix.ilib.service;

import android.location.Location;
import android.os.Message;

import app.location.gps.GnssStatusHolder;
import util.ProfileMessages;

/**
 * SensorService's workout listeners (addUserListener): turns each event LocationLogger reports for
 * the live session into a handler message, so the listeners hear it on the main thread.
 */
public class LocationRequestHandler extends ProfileMessages<LocationRequest.Listener> {
    /**
     * Message codes: each send method uses one and handleMessage's switch maps it back, so they
     * must stay distinct.
     */
    private static final int CB_STARTED = 1;
    private static final int CB_STOPPED = 2;
    private static final int CB_PAUSED = 3;
    private static final int CB_PROGRESS = 4;
    private static final int CB_EVENT = 5;
    private static final int CB_LOCATION = 6;
    private static final int CB_GPS_STATUS = 7;

    public void onStarted(LocationRequest session, int resultCode) {
        sendMessage(CB_STARTED, resultCode, 0, session);
    }

    /** A stop without a session (a refused start) reaches the listeners as an error. */
    public void onStopped(LocationRequest session, int resultCode) {
        sendMessage(CB_STOPPED, resultCode, 0, session);
    }

    public void onPaused(LocationRequest session, int reason) {
        sendMessage(CB_PAUSED, reason, 0, session);
    }

    public void onProgress(LocationRequest session, int newState, int oldState) {
        sendMessage(CB_PROGRESS, newState, oldState, session);
    }

    public void onEvent(LocationRequest session, int cause, Object state) {
        // A message carries a single obj, so the session and the event's state travel as a
        // ProfileValue pair, read back as first and second.
        sendMessage(CB_EVENT, cause, 0, new ProfileValue(session, state));
    }

    /** fromTracker: the session took the fix (false for fixes it filtered out). */
    public void onLocation(LocationRequest session, Location location, boolean fromTracker) {
        // The flag rides in arg1 as 1 or 0 and becomes a boolean again through arg1 != 0.
        sendMessage(CB_LOCATION, fromTracker ? 1 : 0, 0, new ProfileValue(session, location));
    }

    public void onResult(int event, GnssStatusHolder status) {
        // GPS status has no session: obj is the status holder alone.
        sendMessage(CB_GPS_STATUS, event, 0, status);
    }

    @Override
    protected boolean handleMessage(LocationRequest.Listener listener, Message msg) {
        switch (msg.what) {
            case CB_STARTED:
                listener.onWorkoutStarted((LocationRequest) msg.obj, msg.arg1);
                return true;
            case CB_STOPPED:
                // The result code becomes the error code, with null for both the session and the
                // param.
                if (msg.obj == null) {
                    listener.onWorkoutError(null, msg.arg1, null);
                } else {
                    listener.onWorkoutFinished((LocationRequest) msg.obj, msg.arg1);
                }
                return true;
            case CB_PAUSED:
                listener.onWorkoutPaused((LocationRequest) msg.obj, msg.arg1);
                return true;
            case CB_PROGRESS:
                // arg1 holds the new state and arg2 the old one, as onProgress packed them.
                listener.onWorkoutStateChanged((LocationRequest) msg.obj, msg.arg1, msg.arg2);
                return true;
            case CB_EVENT: {
                ProfileValue value = (ProfileValue) msg.obj;
                listener.onWorkoutEvent((LocationRequest) value.first, msg.arg1, value.second);
                return true;
            }
            case CB_LOCATION: {
                ProfileValue value = (ProfileValue) msg.obj;
                listener.onLocationChanged((LocationRequest) value.first, (Location) value.second, msg.arg1 != 0);
                return true;
            }
            case CB_GPS_STATUS:
                listener.onGpsStatusChanged(msg.arg1, (GnssStatusHolder) msg.obj);
                return true;
            default:
                // An unknown code is reported as not handled.
                return false;
        }
    }
}
