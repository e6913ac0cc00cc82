// Stand-in for Google Maps (a renderer, not rebuilt): Web Mercator between the camera and the screen.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final CameraPosition camera;
    private final int cx, cy, width, height;

    Projection(CameraPosition camera, int width, int height, int[] padding) {
        this.camera = camera;
        this.width = width;
        this.height = height;
        this.cx = padding[0] + (width - padding[0] - padding[2]) / 2;
        this.cy = padding[1] + (height - padding[1] - padding[3]) / 2;
    }

    static double worldX(double lng, float zoom) {
        return (lng + 180) / 360 * 256 * Math.pow(2, zoom);
    }

    static double worldY(double lat, float zoom) {
        // Latitudes are clamped to ±85°, a little short of the ±85.0511° where Google Maps' Web
        // Mercator ends, so points near the poles land slightly off.
        double s = Math.sin(Math.toRadians(Math.max(-85, Math.min(85, lat))));
        return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * 256 * Math.pow(2, zoom);
    }

    public Point toScreenLocation(LatLng p) {
        float z = camera.zoom;
        return new Point((int) Math.round(worldX(p.longitude, z) - worldX(camera.target.longitude, z) + cx),
                (int) Math.round(worldY(p.latitude, z) - worldY(camera.target.latitude, z) + cy));
    }

    public LatLng fromScreenLocation(Point p) {
        double size = 256 * Math.pow(2, camera.zoom);
        double x = worldX(camera.target.longitude, camera.zoom) + p.x - cx;
        double y = worldY(camera.target.latitude, camera.zoom) + p.y - cy;
        double lng = x / size * 360 - 180;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / size))));
        return new LatLng(lat, lng);
    }

    public VisibleRegion getVisibleRegion() {
        LatLng sw = fromScreenLocation(new Point(0, height));
        LatLng ne = fromScreenLocation(new Point(width, 0));
        return new VisibleRegion(new LatLngBounds(sw, ne));
    }
}
