// Stand-in for Google Maps (a renderer, not rebuilt): camera moves on a Web Mercator plane.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(LatLng target) {
        return new CameraUpdate(m -> new CameraPosition(target, m.getCameraPosition().zoom));
    }

    public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        return new CameraUpdate(m -> new CameraPosition(target, zoom));
    }

    public static CameraUpdate zoomIn() {
        return new CameraUpdate(m -> new CameraPosition(m.getCameraPosition().target, m.getCameraPosition().zoom + 1));
    }

    public static CameraUpdate zoomOut() {
        return new CameraUpdate(m -> new CameraPosition(m.getCameraPosition().target, m.getCameraPosition().zoom - 1));
    }

    /** Fits the box into the laid-out map less the padding; a map of no size can't. */
    public static CameraUpdate newLatLngBounds(LatLngBounds b, int padding) {
        return new CameraUpdate(m -> {
            int w = m.width() - 2 * padding, h = m.height() - 2 * padding;
            if (m.width() <= 0 || m.height() <= 0) throw new IllegalStateException("Map size can't be 0");
            double dx = Projection.worldX(b.northeast.longitude, 0) - Projection.worldX(b.southwest.longitude, 0);
            double dy = Projection.worldY(b.southwest.latitude, 0) - Projection.worldY(b.northeast.latitude, 0);
            // A box that crosses the 180° meridian gives dx below zero here and is shown at
            // maximum zoom, whereas Google Maps fits such a box across the meridian.
            double zx = dx <= 0 ? m.getMaxZoomLevel() : Math.log(Math.max(w, 1) / dx) / Math.log(2);
            double zy = dy <= 0 ? m.getMaxZoomLevel() : Math.log(Math.max(h, 1) / dy) / Math.log(2);
            float zoom = (float) Math.max(GoogleMap.MIN_ZOOM, Math.min(m.getMaxZoomLevel(), Math.min(zx, zy)));
            return new CameraPosition(b.getCenter(), zoom);
        });
    }
}
