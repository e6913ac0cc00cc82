package com.fenvazo.ui.workout;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.SupportMapFragment;

/**
 * The map container of the route, share and live workout screens: the map's view inside a
 * MapTouchWrapper, so the host hears of touches and zooms through its MapHostListener.
 */
public class RouteMapFragment extends SupportMapFragment {
    private MapTouchWrapper wrapper;
    private MapTouchWrapper.MapHostListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View map = super.onCreateView(inflater, container, savedInstanceState);
        wrapper = new MapTouchWrapper(inflater.getContext());
        wrapper.addView(map);
        wrapper.setMapHostListener(listener);
        return wrapper;
    }

    public void setMapHostListener(MapTouchWrapper.MapHostListener listener) {
        this.listener = listener;
        if (wrapper != null) wrapper.setMapHostListener(listener);
    }
}
