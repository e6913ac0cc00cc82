// Stand-in for Google Maps (a renderer, not rebuilt): the map's gesture switches, kept only.
package com.google.android.gms.maps;

public final class UiSettings {
    boolean scroll = true, zoom = true;

    public void setCompassEnabled(boolean b) {
    }

    public void setScrollGesturesEnabled(boolean b) {
        scroll = b;
    }

    public void setTiltGesturesEnabled(boolean b) {
    }

    public void setZoomGesturesEnabled(boolean b) {
        zoom = b;
    }

    public void setZoomControlsEnabled(boolean b) {
    }

    public void setMyLocationButtonEnabled(boolean b) {
    }

    public boolean isScrollGesturesEnabled() {
        return scroll;
    }

    public boolean isZoomGesturesEnabled() {
        return zoom;
    }
}
