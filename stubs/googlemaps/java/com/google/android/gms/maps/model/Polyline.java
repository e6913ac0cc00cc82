// Stand-in for Google Maps (a renderer, not rebuilt): a line on the map.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * isRemoved is an extra here; Google Maps' Polyline has no such method.
 */
public final class Polyline {
    private final PolylineOptions options;
    private final Runnable changed;
    private boolean removed;

    public Polyline(PolylineOptions options, Runnable changed) {
        this.options = options;
        this.changed = changed;
    }

    public void setPoints(List<LatLng> ps) {
        options.points.clear();
        options.points.addAll(ps);
        changed.run();
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(options.points);
    }

    public int getColor() {
        return options.color;
    }

    public float getWidth() {
        return options.width;
    }

    public void remove() {
        removed = true;
        changed.run();
    }

    public boolean isRemoved() {
        return removed;
    }
}
