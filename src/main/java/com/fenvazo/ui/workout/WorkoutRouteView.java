/*
 * setPath keeps the screen points and its own copy of the segment list, sets the stroke width and
 * redraws. onDraw then draws each segment in list order, so later segments paint over earlier
 * ones. clearPath and clear drop both the points and the segments. A single Paint is shared by all
 * segments, so its colour, shader and dash are set again for each one.
 */
package com.fenvazo.ui.workout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws a route over the map as coloured runs of screen points. Each segment runs from one point
 * index to another in one colour, or blends from its first colour to its second; a paused segment
 * is dashed.
 */
public class WorkoutRouteView extends View {

    public static class ColorSegment {
        public final int begin, end, beginColor, endColor;
        public final boolean blend, paused;

        public ColorSegment(int begin, int end, int beginColor, int endColor, boolean blend, boolean paused) {
            this.begin = begin;
            this.end = end;
            this.beginColor = beginColor;
            this.endColor = endColor;
            this.blend = blend;
            this.paused = paused;
        }
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Point[] points;
    private List<ColorSegment> segments = new ArrayList<>();

    public WorkoutRouteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setPath(Point[] points, List<ColorSegment> segments, float strokeWidth) {
        this.points = points;
        // Copied so that later changes to the caller's list do not change what is drawn.
        this.segments = new ArrayList<>(segments);
        paint.setStrokeWidth(strokeWidth);
        invalidate();
    }

    public void clearPath() {
        points = null;
        segments = new ArrayList<>();
        invalidate();
    }

    public void clear() {
        clearPath();
    }

    public List<ColorSegment> getSegments() {
        return segments;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (points == null) return;
        for (ColorSegment s : segments) {
            // Segments that run outside the points or backwards are skipped. With 3 points, begin
            // 1 and end 3 is dropped because 3 >= 3.
            if (s.begin < 0 || s.end >= points.length || s.begin > s.end) continue;
            Path path = new Path();
            Point a = points[s.begin], b = points[s.end];
            path.moveTo(a.x, a.y);
            for (int i = s.begin + 1; i <= s.end; i++) path.lineTo(points[i].x, points[i].y);
            // A one-point segment would have a path of zero length; this tiny step gives the round
            // cap something to draw as a dot.
            if (s.begin == s.end) path.lineTo(a.x + 0.1f, a.y);
            paint.setColor(s.beginColor);
            // The gradient runs in a straight line from the first point to the last, not along the
            // path. When those two points coincide it has no direction, so the solid begin colour
            // is used instead. Setting null otherwise clears a shader left by an earlier segment.
            paint.setShader(s.blend && (a.x != b.x || a.y != b.y)
                    ? new LinearGradient(a.x, a.y, b.x, b.y, s.beginColor, s.endColor, Shader.TileMode.CLAMP) : null);
            // Dashes one stroke width long with gaps twice that: a 6 px stroke gives 6 px dashes
            // and 12 px gaps. Null clears the dash for unpaused segments.
            paint.setPathEffect(s.paused ? new DashPathEffect(new float[]{paint.getStrokeWidth(), paint.getStrokeWidth() * 2}, 0) : null);
            canvas.drawPath(path, paint);
        }
    }
}
