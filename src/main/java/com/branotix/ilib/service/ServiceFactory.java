/*
 * Both methods fetch the tracker through ActivityTracker2.getInstance with the application
 * context, attach the given listener and return the tracker as the requested callback interface.
 */
package com.branotix.ilib.service;

import android.content.Context;

import sync.DownloadListener;
import sync.SyncCallback;
import sync.WorkoutCallback;

abstract class ServiceFactory
{
    static SyncCallback createLocationSink(Context context, DownloadListener listener)
    {
        ActivityTracker2 obj = ActivityTracker2.getInstance(context.getApplicationContext());
        obj.setDownloadListener(listener);

        return obj;
    }

    static WorkoutCallback createEventSink(Context context, LocationRequestObserver listener)
    {
        ActivityTracker2 obj = ActivityTracker2.getInstance(context.getApplicationContext());
        obj.setObserver(listener);

        return obj;
    }
}
