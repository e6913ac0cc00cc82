// Stand-in for Google Maps (a renderer, not rebuilt): what a marker is made from.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    LatLng position;
    BitmapDescriptor icon;
    float anchorU = 0.5f, anchorV = 1f, alpha = 1f;

    public MarkerOptions position(LatLng p) {
        position = p;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor d) {
        icon = d;
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        anchorU = u;
        anchorV = v;
        return this;
    }

    public MarkerOptions alpha(float a) {
        alpha = a;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }
}
