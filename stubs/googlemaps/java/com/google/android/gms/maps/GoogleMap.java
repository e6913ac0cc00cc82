// Stand-in for Google Maps (a renderer, not rebuilt): a plain map that draws its lines and markers
// on a grey ground through a Web Mercator camera, and tells its listeners when the camera moves.
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    static final float MIN_ZOOM = 2, MAX_ZOOM = 21;

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    private final View view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<Marker> markers = new ArrayList<>();
    private final int[] padding = new int[4];
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private OnCameraChangeListener changeListener;
    private OnCameraIdleListener idleListener;
    private OnMapLoadedCallback loadedCallback;
    private int mapType = MAP_TYPE_NORMAL;

    GoogleMap(View view) {
        this.view = view;
    }

    int width() {
        return view.getWidth();
    }

    int height() {
        return view.getHeight();
    }

    public void setMapType(int type) {
        // The type is only stored; draw paints the same plain ground for every type, unlike Google
        // Maps, which changes the tiles shown.
        mapType = type;
    }

    public int getMapType() {
        return mapType;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public float getMaxZoomLevel() {
        // Always 21 here, whereas in Google Maps the maximum zoom depends on the map type and the
        // location.
        return MAX_ZOOM;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera, width(), height(), padding);
    }

    public void moveCamera(CameraUpdate update) {
        CameraPosition p = update.move.apply(this);
        camera = new CameraPosition(p.target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, p.zoom)));
        view.invalidate();
        // Both listeners run before moveCamera returns, whereas Google Maps calls them later on
        // the main thread as the camera settles.
        if (changeListener != null) changeListener.onCameraChange(camera);
        if (idleListener != null) idleListener.onCameraIdle();
    }

    /** No animation: the camera moves at once. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline p = new Polyline(options, view::invalidate);
        polylines.add(p);
        view.invalidate();
        return p;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker m = new Marker(options, view::invalidate);
        markers.add(m);
        view.invalidate();
        return m;
    }

    public List<Polyline> getPolylines() {
        polylines.removeIf(Polyline::isRemoved);
        return polylines;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener l) {
        changeListener = l;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener l) {
        idleListener = l;
    }

    public void setOnMapLoadedCallback(OnMapLoadedCallback c) {
        loadedCallback = c;
    }

    void fireLoaded() {
        if (loadedCallback != null) loadedCallback.onMapLoaded();
    }

    public void snapshot(SnapshotReadyCallback callback) {
        Bitmap b = Bitmap.createBitmap(Math.max(1, width()), Math.max(1, height()), Bitmap.Config.ARGB_8888);
        draw(new Canvas(b));
        callback.onSnapshotReady(b);
    }

    void draw(Canvas canvas) {
        canvas.drawColor(0xffe8e4dc);
        Projection proj = getProjection();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        for (Polyline line : getPolylines()) {
            Path path = new Path();
            List<LatLng> ps = line.getPoints();
            for (int i = 0; i < ps.size(); i++) {
                Point p = proj.toScreenLocation(ps.get(i));
                if (i == 0) path.moveTo(p.x, p.y); else path.lineTo(p.x, p.y);
            }
            paint.setColor(line.getColor());
            paint.setStrokeWidth(line.getWidth());
            canvas.drawPath(path, paint);
        }
        markers.removeIf(Marker::isRemoved);
        for (Marker m : markers) m.draw(canvas, proj.toScreenLocation(m.getPosition()));
    }
}
