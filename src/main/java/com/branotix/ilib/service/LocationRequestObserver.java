package com.branotix.ilib.service;

/** Hears a workout session tick, start and stop, as ActivityTracker2 fires them. */
public interface LocationRequestObserver {
    void onTick(LocationRequest session, int cause, Object state);

    void onSessionStarted(LocationRequest session, int resultCode);

    void onSessionStopped(LocationRequest session, int resultCode);
}
