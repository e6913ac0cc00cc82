/*
 * Forwards every broadcast it receives to the listener's onStreetViewUpdate without looking at the
 * action or extras. ACTION_UPDATE_STREET_VIEW is an action string built from the class name.
 */
package com.branotix.fenvazo.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class StreetViewUpdateReceiver extends BroadcastReceiver
{
    public interface StreetViewUpdateListener
    {
        public void onStreetViewUpdate();
    }
    
    public static final String TAG = StreetViewUpdateReceiver.class.getSimpleName();
    
    public final static String ACTION_UPDATE_STREET_VIEW = StreetViewUpdateReceiver.class.getName() + ".UpdateStreetView";
    
    private StreetViewUpdateListener listener;
    
    public StreetViewUpdateReceiver(StreetViewUpdateListener l)
    {
        listener = l;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // With a null listener, broadcasts are ignored.
        if (listener != null)
            listener.onStreetViewUpdate();
    }
}
