package com.branotix.fenvazo.ui.inspect;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * A line through chart points: the first point, and the first after a break, start a new piece,
 * so gaps in the data stay open. Built with a canvas and paint, flush() draws it there.
 */
public class PathBuilder extends Path {
    private final Canvas canvas;
    private final Paint paint;
    private boolean broken = true;

    public PathBuilder() {
        this(null, null);
    }

    public PathBuilder(Canvas canvas, Paint paint) {
        this.canvas = canvas;
        // the line is drawn as the paint was when it began (a caller turns it to fill for its dots)
        this.paint = paint != null ? new Paint(paint) : null;
    }

    @Override
    public void lineTo(float x, float y) {
        if (broken) {
            moveTo(x, y);
            broken = false;
        } else {
            super.lineTo(x, y);
        }
    }

    /** The next point starts a new piece. */
    public void breakLine() {
        broken = true;
    }

    /** Draws what was built on the canvas it was made with, and starts again. */
    public void flush() {
        if (canvas != null && paint != null) canvas.drawPath(this, paint);
        reset();
    }

    @Override
    public void reset() {
        super.reset();
        broken = true;
    }
}
