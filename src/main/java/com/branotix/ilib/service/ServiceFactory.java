package com.branotix.ilib.service;

import android.content.Context;

import tracking.DownloadListener;
import tracking.EpoHelper;
import tracking.TrackRecorder;

abstract class ServiceFactory
{
    /**
     * Looks the tracker up with the application context so no shorter-lived context is held. Only
     * the download listener is set here.
     */
    static EpoHelper createLocationSink(Context context, DownloadListener listener)
    {
        ActivityTracker2 obj = ActivityTracker2.getInstance(context.getApplicationContext());
        obj.setListener(listener);

        return obj;
    }

    /**
     * Same lookup as above, but this one sets only the UI listener.
     */
    static TrackRecorder createEventSink(Context context, LocationRequestObserver listener)
    {
        ActivityTracker2 obj = ActivityTracker2.getInstance(context.getApplicationContext());
        obj.setUiListener(listener);

        return obj;
    }
}
