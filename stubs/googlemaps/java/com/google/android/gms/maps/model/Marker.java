// Stand-in for Google Maps (a renderer, not rebuilt): a marker on the map.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

public final class Marker {
    private final MarkerOptions options;
    private final Runnable changed;
    private boolean removed;

    public Marker(MarkerOptions options, Runnable changed) {
        this.options = options;
        this.changed = changed;
    }

    public LatLng getPosition() {
        return options.position;
    }

    public void remove() {
        removed = true;
        changed.run();
    }

    public boolean isRemoved() {
        return removed;
    }

    /** Draws the icon with its anchor on the given screen point. */
    public void draw(Canvas canvas, Point p) {
        Bitmap b = options.icon == null ? null : options.icon.bitmap;
        if (b == null) return;
        Paint paint = new Paint();
        paint.setAlpha((int) (options.alpha * 255));
        canvas.drawBitmap(b, p.x - options.anchorU * b.getWidth(), p.y - options.anchorV * b.getHeight(), paint);
    }
}
