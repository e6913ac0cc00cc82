// Stand-in for Google Maps (a renderer, not rebuilt): what a line is made from.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {
    final List<LatLng> points = new ArrayList<>();
    int color = 0xff000000;
    float width = 10;

    public PolylineOptions add(LatLng... ps) {
        for (LatLng p : ps) points.add(p);
        return this;
    }

    public PolylineOptions addAll(Iterable<LatLng> ps) {
        for (LatLng p : ps) points.add(p);
        return this;
    }

    public PolylineOptions color(int c) {
        color = c;
        return this;
    }

    public PolylineOptions width(float w) {
        width = w;
        return this;
    }

    /**
     * The flag is ignored here, unlike Google Maps, which keeps it and draws great-circle
     * segments.
     */
    public PolylineOptions geodesic(boolean g) {
        return this;
    }

    public List<LatLng> getPoints() {
        return points;
    }
}
