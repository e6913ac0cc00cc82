/*
 * Draws one layer of a workout chart on an Android canvas: a line, bar, stem or range plot of
 * samples, optional heart-rate zone bands, and the axes with their labels. setData reads the axis
 * and value types from attr, then computeRange and computeStep choose a y range of four even steps
 * and an x span of up to eight steps, kept in dataRange. onSizeChanged must already have set
 * plotRect and pxPerStep. onDraw prepares the background or zone bands, clips to the animated
 * right edge, draws the plot in the current style and finally the axes. Scroll offset, scroll step
 * index, the reveal animator and its right edge are static, so the FIRST chart drives them and
 * every instance converts between data and pixels with the same values.
 */
package com.branotix.fenvazo.ui.chart;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.branotix.ilib.service.WorkoutTracker;
import com.branotix.fenvazo.R;
import com.branotix.fenvazo.ui.history.WorkoutDetailsActivity;
import com.branotix.fenvazo.ui.inspect.InspectUtils;
import com.branotix.fenvazo.ui.inspect.PathBuilder;

import java.util.List;

import app.training.WorkoutSample;

import display.DisplayUtils;

@SuppressLint("DefaultLocale")
public class BaseCanvasView extends View {
    private static final String TAG = BaseCanvasView.class.getSimpleName();
    /**
     * Static, so one animator serves all chart views; setData on the FIRST chart cancels and
     * replaces it, and onDetachedFromWindow drops its listeners.
     */
    private static ValueAnimator animator;
    /**
     * Right edge of the clip used in onDraw; the animator moves it from plot left to plot right so
     * the plot is revealed left to right in every instance.
     */
    private static int animatedRight;
    /**
     * Index of the x step at the left edge, used by drawXAxis to start its labels.
     */
    private static int scrollIndex;
    /**
     * Pixel scroll offset set by setScrollX, subtracted in xToPixel and added back in toDataPoint.
     */
    private static int scrollPos;
    private final Paint textPaint;
    protected View scrollContent;
    protected ChartAttr attr;
    protected ChartFragment fragment;
    ChartAttr.ColorScheme colorScheme;
    private ChartAttr.XAxisType xType;
    private ChartAttr.ValueType yType;
    private List<WorkoutSample> samples;
    private ChartAttr.DrawStyle drawStyle = ChartAttr.DrawStyle.POLY_LINE;
    Paint zoneLabelPaint;
    private final Paint paint = new Paint();
    /**
     * mainPath collects the plain segments and highlightPath the hidden ones, which drawPolyLine
     * strokes dashed in black.
     */
    private Path mainPath = new PathBuilder();
    private Path highlightPath = new Path();
    private int lineColorCount;
    /**
     * Six heart-rate zone limits in the reverse of the list order from WorkoutTracker; null for
     * value types other than HRM, which turns off zone bands and zone labels.
     */
    private long[] zoneBounds;
    private String xUnit = "not set";
    private String yUnit = "not set";
    private boolean dataShown;
    private double scaleX = 1.0;
    private double scaleY = 1.0;
    private int viewWidth;
    private long xStart;
    private int labelOffset;
    private ChartAttr.DataPoint lastPoint;
    private ChartAttr.DataPoint currentPoint;
    /**
     * curPoint is the raw sample being drawn, currentPoint its pixel version and lastPoint the
     * previous pixel point the path continues from.
     */
    private ChartAttr.DataPoint curPoint;
    private ChartAttr.DataPoint prevPoint;
    private int plotWidth;
    private int plotHeight;
    private double rangeMax;
    private int stepCount;
    private double stepSize;
    private double elapsedSpan;
    private int smallTextSize;
    private int labelTextSize;
    private int titleTextSize;
    private int tickLength;
    private int viewHeight;
    private int bgColor;
    private int axisColor;
    private int textHeight;
    private double rangeMin;
    private int rightInset;
    private int baselineGap;
    private boolean autoScaled;
    private double pxPerStep;
    private int rightEdge;
    private long prevTime;
    private long nextTime;
    private long prevValue;
    private int dataColor;
    private long xStep;
    /**
     * left and top are the plot's left and top edges, while right and bottom are insets from the
     * view's right and bottom edges, not coordinates.
     */
    private Rect plotRect;
    private InspectUtils.Bounds dataRange;
    private Canvas drawCanvas;

    public BaseCanvasView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
    }

    /**
     * Used for VBAR charts: writes the labels 0 to 5 at intervals of a seventh of the plot width,
     * starting one interval right of the plot's left edge, then draws the x axis line. With
     * plotWidth 351 the interval is 50, so labels sit at left+50 through left+300.
     */
    private void drawXTicks() {
        int xStep = (plotWidth - 1) / 7;
        int x = getPlotLeft();
        textPaint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < 6; i++) {
            x += xStep;
            drawCanvas.drawText(Integer.toString(i), x,
                    viewHeight - baselineGap, textPaint);
        }
        drawCanvas.drawLine(rightEdge, getPlotBottom(),
                getPlotLeft(), getPlotBottom(), paint);
    }

    /**
     * Runs on every onDraw, so a data color changed in attr shows on the next frame.
     */
    private void initColors() {
        axisColor = Color.argb(255, 79, 79, 79);
        bgColor = Color.argb(255, 255, 255, 255);
        dataColor = attr.getDataColor();
    }

    /**
     * Computes layout from the current view size; with no fragment it returns at once and the plot
     * sizes stay unset until a later size change.
     */
    private void initDimensions() {
        if (fragment == null) return;
        lineColorCount = ChartAttr.LINE_COLORS.length;
        viewWidth = getWidth();
        viewHeight = getHeight();
        smallTextSize = (int) DisplayUtils.dpToPx(10, getContext());
        labelTextSize = smallTextSize;
        textPaint.setTextSize(smallTextSize);
        Paint.FontMetricsInt metrics = textPaint.getFontMetricsInt();
        textHeight = metrics.bottom - metrics.top;
        labelOffset = 0;
        baselineGap = (int) DisplayUtils.dpToPx(3, getContext());

        int plotTop = textHeight + baselineGap;
        // The top leaves one text line plus a gap for the y unit above the plot; the bottom inset
        // reserves one text line under the plot for x labels.
        plotRect = new Rect((int) DisplayUtils.dpToPx(35, getContext()), plotTop,
                (int) DisplayUtils.dpToPx(15, getContext()), textHeight);
        rightInset = plotRect.right;
        // rightEdge is the view width minus the right inset and getPlotRight steps in by the inset
        // again: a 1080 px view with a 45 px inset gives rightEdge 1035 and a plot ending at 989.
        rightEdge = viewWidth - rightInset;
        plotWidth = getPlotRight() - getPlotLeft() + 1;
        // notify needs attr's monitor held; this wakes a thread waiting on attr so it can read the
        // new count.
        synchronized (attr) {
            attr.count = plotWidth;
            attr.notify();
        }
        plotHeight = getPlotBottom() - getPlotTop() + 1;
        titleTextSize = (int) DisplayUtils.dpToPx(14, getContext());
        tickLength = (int) DisplayUtils.dpToPx(5, getContext());
        // Divides the plot into eight x steps, so 400 px of plot gives 50 px per step; setData
        // sizes the scroll content and setScrollX finds scrollIndex from it.
        pxPerStep = (double) (getPlotRight() - getPlotLeft()) / (8);
    }

    /**
     * Extends the path chosen by curPoint's hidden flag up to currentPoint. A subpath starts at
     * lastPoint when there is none or the hidden flag changed. On the first point lastPoint
     * becomes a clone, and for BACKGROUND that clone's y is moved to the plot bottom so the filled
     * area rises from the axis.
     */
    private void addPathPoint() {
        Path path = mainPath;
        if (curPoint.hidden) path = highlightPath;
        if (lastPoint == null || lastPoint.hidden != currentPoint.hidden) {
            if (lastPoint == null) {
                ChartAttr.DataPoint p = lastPoint = currentPoint.clone();
                if ((colorScheme == ChartAttr.ColorScheme.BACKGROUND)) {
                    p.setNullableValue((double) getPlotBottom());
                }
            }
            path.moveTo((float) lastPoint.value, (float) lastPoint.nullableValue.doubleValue());
        }
        path.lineTo((float) currentPoint.value, (float) currentPoint.nullableValue.doubleValue());
    }


    /**
     * Draws a filled 5 px dot at currentPoint unless it lies more than 160 px outside the plot
     * horizontally, then returns the paint to STROKE for the path.
     */
    private void drawPointDot() {
        double px = currentPoint.value;
        if (px < getPlotLeft() - 160) return;
        if (px > rightEdge + 160) return;

        paint.setStyle(Paint.Style.FILL);
        drawCanvas.drawCircle((float) currentPoint.value, (float) currentPoint.nullableValue.doubleValue(), 5, paint);
        paint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Builds dataRange from attr.renderMode and throws when no range is set; rangeMin and rangeMax
     * may be changed on the way.
     */
    private void computeRange() {
        ValueRange range = attr.renderMode;
        if (range == null) throw new RuntimeException("range null");
        rangeMin = range.min;
        rangeMax = range.max;
        // Auto-scaled charts include zero: a minimum of 40 becomes 0, while a negative minimum
        // stays.
        if (autoScaled) rangeMin = Math.min(0, rangeMin);
        // bars leave some room below the lowest value; the original minimum is restored at the end
        Double originalMin = null;
        if (drawStyle == ChartAttr.DrawStyle.VPOLY_BAR) {
            originalMin = rangeMin;
            // With a minimum of 50 the y range is worked out from 40.
            rangeMin *= 0.8;
        }
        // Percentage values are capped at 1000 before the steps are chosen, and the range top is
        // capped again further down.
        if (yType == ChartAttr.ValueType.PERCENTAGE) rangeMax = Math.min(rangeMax, 1000);
        InspectUtils.UnitConversion scales = attr.getUnitConversion();
        scaleX = scales.distance;
        scaleY = scales.value;
        xStart = 0;
        elapsedSpan = attr.elapsed;
        // stepCount is the number of x steps over the whole workout, at least 2, and xStep the x
        // span shown on screen, at most eight steps. With elapsedSpan 60, scaleX 1 and stepCount
        // 20, xStep is 480.
        stepCount = (int) Math.max(Math.ceil(ChartAttr.scale * scaleX / elapsedSpan), 2);
        xStep = (long) (elapsedSpan / scaleX * (Math.min(8, stepCount)));
        double rangeFinish;
        double rangeBottom;
        // The top snaps to the first zone limit above the maximum, checked from index 5 down to 0,
        // and the bottom to the first limit below the minimum, checked from 0 up to 5. Both widen
        // by a reserve of one twentieth of zoneBounds[0], so 190 gives 9. Without a matching limit
        // the range end itself is widened, and the bottom does not drop below 0.
        if (yType == ChartAttr.ValueType.HRM && zoneBounds != null && zoneBounds.length >= 6) {
            int reserve = (int) zoneBounds[0] / 20;
            if (rangeMax < zoneBounds[5]) rangeFinish = zoneBounds[5] + reserve;
            else if (rangeMax < zoneBounds[4]) rangeFinish = zoneBounds[4] + reserve;
            else if (rangeMax < zoneBounds[3]) rangeFinish = zoneBounds[3] + reserve;
            else if (rangeMax < zoneBounds[2]) rangeFinish = zoneBounds[2] + reserve;
            else if (rangeMax < zoneBounds[1]) rangeFinish = zoneBounds[1] + reserve;
            else if (rangeMax < zoneBounds[0]) rangeFinish = zoneBounds[0] + reserve;
            else rangeFinish = rangeMax + reserve;

            if (rangeMin > zoneBounds[0]) rangeBottom = zoneBounds[0] - reserve;
            else if (rangeMin > zoneBounds[1]) rangeBottom = zoneBounds[1] - reserve;
            else if (rangeMin > zoneBounds[2]) rangeBottom = zoneBounds[2] - reserve;
            else if (rangeMin > zoneBounds[3]) rangeBottom = zoneBounds[3] - reserve;
            else if (rangeMin > zoneBounds[4]) rangeBottom = zoneBounds[4] - reserve;
            else if (rangeMin > zoneBounds[5]) rangeBottom = zoneBounds[5] - reserve;
            else rangeBottom = Math.max(rangeMin - reserve, 0);
        } else {
            computeStep();
            // The bottom rounds the minimum down to a whole step in scaled units: minimum 23,
            // scaleY 1 and step 10 give 20, and the top four steps higher is 60.
            rangeBottom = Math.floor(rangeMin * scaleY / stepSize) * stepSize / scaleY;
            // For VPOLY_BAR2 a nonzero minimum lying exactly on a step is lowered by a step and
            // the step chosen again, so the lowest bar does not have zero height.
            if (drawStyle == ChartAttr.DrawStyle.VPOLY_BAR2 && rangeMin != 0 && rangeBottom == rangeMin) {
                rangeMin = rangeMin - stepSize;
                computeStep();
                rangeBottom = Math.floor(rangeMin * scaleY / stepSize) * stepSize / scaleY;
            }
            rangeFinish = stepSize / scaleY * 4 + rangeBottom;
        }
        if (yType == ChartAttr.ValueType.PERCENTAGE) rangeFinish = Math.min(rangeFinish, 1000);

        // x runs from 0 over xStep, y from rangeBottom to rangeFinish.
        dataRange = new InspectUtils.Bounds(xStart, rangeFinish, xStep, rangeBottom);
        if (originalMin != null) rangeMin = originalMin;
    }

    /**
     * Picks stepSize in scaled units: the first candidate in list order, multiplied by growing
     * powers of ten, for which the range needs at most four steps. For a range 0 to 37 with scaleY
     * 1 a step of 10 gives floor 0 and ceil 4, a count of 4, and is accepted.
     */
    private void computeStep() {
        double[] stepArray;
        switch (yType) {
            case PACE:
                stepArray = ChartAttr.TIME_STEPS;
                break;
            case SPEED:
                stepArray = InspectUtils.metricUnits ? ChartAttr.SMALL_STEPS : InspectUtils.stepValues;
                break;
            default:
                stepArray = ChartAttr.SMALL_STEPS;
                break;
        }
        // Plain bars start at zero, so steps are counted from 0.
        if (drawStyle == ChartAttr.DrawStyle.VBAR) {
            rangeMin = 0;
        }
        int found = 0;
        stepSize = 1;
        int scale = 1;
        // try every step size, growing by powers of ten, until at most 4 steps cover the range
        while (true) {
            for (double s : stepArray) {
                stepSize = s * scale;
                double min = Math.floor(rangeMin * scaleY / stepSize);
                double max = Math.ceil(rangeMax * scaleY / stepSize);
                // count reduces to max minus min, since the scaleY and stepSize conversions
                // cancel.
                int count = (int) Math.ceil((max * stepSize / scaleY - min * stepSize / scaleY) * scaleY / stepSize);
                if (count <= 4) {
                    double minStep = 1;
                    if (yType == ChartAttr.ValueType.SPEED) {
                        if (InspectUtils.metricUnits) minStep = 10;
                        else minStep = 52.8;
                    }
                    // A step below minStep, an empty count or a flat range widens the range to
                    // include 0 and minStep/scaleY, rounded to whole numbers; if that then needs
                    // more than four steps, the next candidate is tried. The widened range is
                    // kept.
                    if (stepSize < minStep || count == 0 || rangeMax == rangeMin) {
                        rangeMax = (long) Math.ceil(Math.max(rangeMax, minStep / scaleY));
                        rangeMin = Math.min(0, (long) Math.floor(Math.min(rangeMin, minStep / scaleY)));
                        if ((int) ((rangeMax - rangeMin) * scaleY / stepSize) > 4) continue;
                    }
                    // Only a step of at least minStep ends the search; the outer loop keeps
                    // multiplying by ten until one does.
                    if (!(stepSize < minStep)) {
                        found = 1;
                        break;
                    }
                }
            }
            if (found != 0) return;
            scale *= 10;
        }
    }

    /**
     * xToPixel runs without its bounds check, so points outside the x range still map to pixels
     * off the plot.
     */
    private ChartAttr.DataPoint toPixelPoint(double x, double y) {
        Double px = xToPixel(x, false);
        double py = yToPixel(y);
        if (px == null) return null;
        return new ChartAttr.DataPoint(px, py);
    }

    private ChartAttr.DataPoint toPixelSample(WorkoutSample s) {
        ChartAttr.DataPoint pixelPoint;
        if (s instanceof ChartAttr.DataPoint) {
            ChartAttr.DataPoint p = (ChartAttr.DataPoint) s;
            Double value = p.nullableValue;
            // A DataPoint keeps x in value and y in nullableValue. The hidden and flagged flags
            // are carried over to the pixel point.
            if (value == null) throw new RuntimeException("y value lost");
            pixelPoint = toPixelPoint(p.value, value);
            pixelPoint.hidden = p.hidden;
            pixelPoint.flagged = p.flagged;
        } else {
            // Other samples use -10000 as the missing-y marker, the same value getLabelAt starts
            // from.
            if (s.getY() == -10000) throw new RuntimeException("y value lost");
            pixelPoint = toPixelPoint(s.getX(), s.getY());
        }
        return pixelPoint;
    }

    /**
     * Maps x linearly onto the plot's left-to-right span and shifts by the shared scroll offset: x
     * range 0 to 100, plot 35 to 335 and no scroll put x 50 at 185. With checkBounds, x outside
     * the range gives null; a range without width throws.
     */
    private Double xToPixel(double x, boolean checkBounds) {
        InspectUtils.Bounds range = dataRange;
        if (range == null) throw new RuntimeException("data range null");

        double l = range.xMin;
        double r = range.xMax;
        double left = getPlotLeft();
        double right = getPlotRight();

        if (r == l) throw new RuntimeException("data range error, r=l");

        if (checkBounds) {
            if (x < l || x > r) return null;
        }
        return ((x - l) / (r - l)) * (right - left) + left - scrollPos;
    }

    /**
     * Screen y grows downward, so yMin maps to the plot bottom and yMax to the top: range 0 to 200
     * on a plot from 20 to 280 puts y 50 at 215. Scrolling does not affect it.
     */
    private double yToPixel(double y) {
        InspectUtils.Bounds range = dataRange;
        if (range == null) throw new RuntimeException("data range null");

        double t = range.yMax;
        double b = range.yMin;
        double top = getPlotTop();
        double bottom = getPlotBottom();

        if (t == b) throw new RuntimeException("data range error, t=b");

        return ((y - b) / (t - b)) * (top - bottom) + bottom;
    }

    /**
     * Asks the activity's view pager not to intercept touches while true, so the gesture stays
     * with this chart; the view must live in a WorkoutDetailsActivity.
     */
    private void setCursorMove(boolean scroll) {
        ((WorkoutDetailsActivity) getContext()).viewPager.requestDisallowInterceptTouchEvent(scroll);
    }

    /**
     * Stores the first six bounds reversed, so zoneBounds[0] is the list's sixth entry; a shorter
     * list leaves the earlier zoneBounds in place.
     */
    private void setExtraData(List<Integer> zoneBounds) {
        if (yType == ChartAttr.ValueType.HRM && zoneBounds.size() >= 6) {
            this.zoneBounds = new long[]{zoneBounds.get(5), zoneBounds.get(4), zoneBounds.get(3), zoneBounds.get(2), zoneBounds.get(1), zoneBounds.get(0)};
        }
    }

    /**
     * Draws the samples as a connected path. Each sample is cast to DataPoint, and the binary
     * search below finds the right start only when samples are in ascending x order.
     */
    private void drawPolyLine() {
        currentPoint = null;
        lastPoint = null;
        prevPoint = null;
        CornerPathEffect pathEffect = new CornerPathEffect(10);
        if (colorScheme == ChartAttr.ColorScheme.BACKGROUND) {
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setColor(Color.argb(255, 174, 200, 150));
            paint.setPathEffect(null);
        } else {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(dataColor);
            paint.setPathEffect(pathEffect);
        }
        if (ChartAttr.showGrid) {
            ChartAttr.metric = true;
        }
        mainPath.reset();
        highlightPath.reset();

        Paint hlPaint = new Paint(paint);
        hlPaint.setPathEffect(new DashPathEffect(new float[]{5, 5}, 0));
        hlPaint.setColor(Color.BLACK);

        // Only points within 160 px of the plot edges are drawn; startPx is the data x at that
        // left margin, found with toDataPoint.
        int screenStart = getPlotLeft() - 160;
        double px = 0.0;
        double startPx = toDataPoint(screenStart, 0).value;
        int count = samples.size();
        // binary search for the last sample left of the visible area
        int a = 0, b = count - 1;
        while (b - a > 1) {
            int idx = (a + b) / 2;
            curPoint = (ChartAttr.DataPoint) samples.get(idx);
            if (curPoint.value > startPx) b = idx;
            else a = idx;
        }
        // A sample with no y value resets lastPoint, so the next point starts a new subpath and
        // the line shows a gap.
        for (int v = a; v < count; v++) {
            curPoint = (ChartAttr.DataPoint) samples.get(v);
            if (curPoint.nullableValue != null) {
                currentPoint = toPixelSample(curPoint);
                px = currentPoint.value;

                // The first point beyond the right margin ends the loop without being added here;
                // the addPathPoint call after the loop adds it so the line runs off the right
                // edge.
                if (px > rightEdge + 160) break;
                // Points left of the margin are skipped for BACKGROUND without becoming lastPoint;
                // other schemes keep them as lastPoint.
                if (px < getPlotLeft() - 160) {
                    if (colorScheme == ChartAttr.ColorScheme.BACKGROUND) continue;
                } else {
                    if (currentPoint.flagged && colorScheme != ChartAttr.ColorScheme.BACKGROUND)
                        drawPointDot();
                    addPathPoint();
                }
                lastPoint = currentPoint;
            } else {
                lastPoint = null;
            }
            prevPoint = curPoint;
        }
        // BACKGROUND closes the filled area with a line down to the plot bottom at the last x,
        // matching the baseline start made in addPathPoint.
        if (colorScheme == ChartAttr.ColorScheme.BACKGROUND) {
            mainPath.lineTo((float) px, getPlotBottom());
        } else if (curPoint != null && currentPoint != null) {
            addPathPoint();
        }
        paint.setStrokeWidth(3);
        drawCanvas.drawPath(mainPath, paint);
        hlPaint.setStrokeWidth(3);
        drawCanvas.drawPath(highlightPath, hlPaint);
        // The corner effect is removed so later drawing with the shared paint has sharp corners.
        paint.setPathEffect(null);
        ChartAttr.metric = false;
        ChartAttr.showGrid = false;
    }

    /**
     * Draws one bar per sample at equal spacing, ignoring x: the plot splits into count+1 gaps and
     * each bar's half-width is 5/12 of a gap. With plotWidth 301 and five samples the gap is 50
     * and the half-width 20, so bars center at left+50 through left+250. Each bar is filled in the
     * next gradient color, cycling, then outlined in the data color.
     */
    private void drawVerticalBars() {
        int count = samples.size();
        int maxCount = (plotWidth - 1) / (count + 1);
        int x = getPlotLeft();
        int width = maxCount * 5 / 12;
        int idx = 0;
        Paint barPaint = paint;
        for (WorkoutSample s : samples) {
            x += maxCount;
            // Only y is used, so x is set to 0.
            WorkoutSample pt = new WorkoutSample(0, s.getY());
            pt = toPixelSample(pt);
            barPaint.setColor(ChartAttr.GRADIENT_COLORS[idx++ % ChartAttr.GRADIENT_COLORS.length]);
            barPaint.setStyle(Paint.Style.FILL);
            drawCanvas.drawRect(x - width,
                    (float) pt.getY(),
                    (float) x + width,
                    getPlotBottom(),
                    barPaint);

            barPaint.setColor(dataColor);
            barPaint.setStyle(Paint.Style.STROKE);
            drawCanvas.drawRect(x - width,
                    (float) pt.getY(),
                    (float) x + width,
                    getPlotBottom() + 1,
                    barPaint);
        }
    }

    /**
     * Draws a 4 px vertical line from each value down to the plot bottom, skipping samples without
     * a value or left of the 160 px margin and stopping at the first one beyond the right margin.
     */
    private void drawStemLines() {
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(dataColor);
        mainPath.reset();
        paint.setStrokeWidth(4);
        for (WorkoutSample s : samples) {
            if (s instanceof ChartAttr.DataPoint && ((ChartAttr.DataPoint) s).nullableValue == null) continue;
            ChartAttr.DataPoint pt = toPixelSample(s);
            Double value = pt.nullableValue;
            if (value == null) continue;
            double px = pt.value;
            if (px < getPlotLeft() - 160) continue;
            if (px > rightEdge + 160) break;

            drawCanvas.drawLine((float) px, value.floatValue(), (float) px, getPlotBottom(), paint);
        }
    }

    /**
     * Each valued sample fills a half-transparent rectangle from the previous end x to its own x
     * and from its value down to the bottom, then outlines it in gray. A sample without value only
     * moves the start of the next bar to its x, leaving a gap; the first bar starts at data x 0.
     */
    private void drawRangeBars() {
        double prevEnd, startPx;
        prevEnd = xToPixel(0.0, false);
        paint.setStyle(Paint.Style.FILL);
        for (WorkoutSample s : samples) {
            ChartAttr.DataPoint p = (ChartAttr.DataPoint) s;
            if (p.nullableValue == null) {
                prevEnd = xToPixel(p.value, false);
                continue;
            }
            ChartAttr.DataPoint pt = toPixelSample(p);
            startPx = pt.value;
            // Skipped bars do not move prevEnd, so the next drawn bar starts from the last drawn
            // edge.
            if (startPx < getPlotLeft() - 160) continue;
            if (startPx > rightEdge + 160) break;
            paint.setColor(dataColor);
            paint.setAlpha(127);
            paint.setStyle(Paint.Style.FILL);
            drawCanvas.drawRect((float) prevEnd, pt.nullableValue.floatValue(), (float) startPx, getPlotBottom(), paint);

            paint.setColor(0xFF606060);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2);
            drawCanvas.drawRect((float) prevEnd, pt.nullableValue.floatValue(), (float) startPx, getPlotBottom(), paint);
            prevEnd = startPx;
        }
    }


    /**
     * Labels five y steps in scaled units, converting each back by scaleY for its pixel height;
     * FIRST charts put labels and ticks left of the plot, other schemes on the right. HRM charts
     * skip these labels because drawZoneBars marks the zone limits instead.
     */
    void drawYAxis() {
        double y;
        // First label is the first step at or above the range bottom: yMin 20, scaleY 1 and step
        // 10 give labels 20 to 60.
        y = Math.ceil(dataRange.yMin * scaleY / stepSize) * stepSize;
        yUnit = attr.buildYLabel(y, stepSize).unit;
        textPaint.setColor(axisColor);
        paint.setColor(axisColor);

        if (dataRange.getXSpan() != 0 &&
                yType != ChartAttr.ValueType.HRM) {
            String value;
            for (int i = 0; i <= 4; i++) {
                double wy = y + stepSize * i;
                ChartAttr.DataPoint p = toPixelPoint(0, wy / scaleY);
                value = attr.buildYLabel(wy, stepSize).value;
                float x;
                if (colorScheme == ChartAttr.ColorScheme.FIRST) {
                    textPaint.setTextAlign(Paint.Align.RIGHT);
                    x = getPlotLeft() - 10;
                } else {
                    textPaint.setTextAlign(Paint.Align.LEFT);
                    x = getPlotRight() + 10;
                }
                drawCanvas.drawText(value, x, p.nullableValue.floatValue(), textPaint);

                float startX, stopX;
                if (colorScheme == ChartAttr.ColorScheme.FIRST) {
                    startX = getPlotLeft() - 5;
                    stopX = getPlotLeft() + tickLength - 2;
                } else {
                    startX = getPlotRight() + 5;
                    stopX = getPlotRight() - tickLength + 2;
                }
                drawCanvas.drawLine(startX, p.nullableValue.floatValue(), stopX, p.nullableValue.floatValue(), paint);
            }
        }

        // With zone bounds the unit text is replaced by the zone string; only FIRST draws it,
        // above the plot.
        if (zoneBounds != null) {
            yUnit = getContext().getString(R.string.zone);
        }
        textPaint.setTextAlign(Paint.Align.LEFT);
        if (colorScheme == ChartAttr.ColorScheme.FIRST) {
            drawCanvas.drawText(yUnit, getPlotLeft() + tickLength, textHeight, textPaint);
            drawCanvas.drawLine(getPlotLeft(), getPlotTop(), getPlotLeft(), getPlotBottom(), paint);
        }
        if (colorScheme == ChartAttr.ColorScheme.SECOND || zoneBounds != null) {
            drawCanvas.drawLine(getPlotRight(), getPlotTop(), getPlotRight(), getPlotBottom(), paint);
        }
    }

    /**
     * Fills each zone band between consecutive limits, clipped to the plot, in its line color and
     * labels the limits. A label needs more than 0.9 of a label height below the previous one, so
     * more than 18 px for 20 px text; otherwise labelTextSize drops by one.
     */
    boolean drawZoneBars() {
        paint.setAlpha(255);
        zoneLabelPaint = new Paint(textPaint);
        zoneLabelPaint.setTextSize(labelTextSize);
        Paint.FontMetricsInt fontMetrics = zoneLabelPaint.getFontMetricsInt();
        int labelHeight = fontMetrics.bottom - fontMetrics.top;

        float startX1 = getPlotLeft() - 5;
        float stopX1 = getPlotLeft() + tickLength - 2;
        float xPos1 = getPlotLeft() - 10;

        float startX2 = getPlotRight() + 5;
        float stopX2 = getPlotRight() - tickLength + 2;
        float xPos2 = getPlotRight() + 10;
        Integer l = null;
        // Labels go on the right when the secondary chart shows heart rate and on the left when
        // the primary one does; both can apply.
        boolean leftLabeled = fragment.secondaryAttr.getYType() == ChartAttr.ValueType.HRM;
        boolean rightLabeled = fragment.primaryAttr.getYType() == ChartAttr.ValueType.HRM;

        int prevEnd = 0;
        int next;
        // a false result shrinks the label text so the next draw can fit the zone labels
        for (int z = 0; z < lineColorCount; z = next) {
            int left = getPlotLeft();
            int right = getPlotRight();
            // Bands after the first start one above the previous limit, so adjacent bands do not
            // share a limit value.
            int zStart = (int) zoneBounds[z] + (z == 0 ? 0 : 1);
            next = z + 1;
            int zEnd = (int) zoneBounds[next];
            long startY = (long) yToPixel(zStart);
            long stopY = (long) yToPixel(zEnd);
            int startYi = (int) Math.max(startY, getPlotTop());
            int stopYi = (int) Math.min(stopY, getPlotBottom());
            if (stopYi >= startYi) {
                paint.setColor(ChartAttr.LINE_COLORS[z]);
                drawCanvas.drawRect(left, startYi, right, stopYi, paint);
                paint.setColor(axisColor);
                zoneLabelPaint.setColor(axisColor);
                // A band's start limit is labeled only when the plot top did not clip it.
                if (startYi == startY) {
                    float delta = startYi - prevEnd;
                    if (delta > labelHeight * 0.9F) {
                        if (l == null) l = startYi;
                        if (leftLabeled)
                            drawZoneLabel(startX2, stopX2, xPos2, startYi, zStart, Paint.Align.LEFT);
                        if (rightLabeled)
                            drawZoneLabel(startX1, stopX1, xPos1, startYi, zStart, Paint.Align.RIGHT);
                        prevEnd = startYi;
                    } else {
                        labelTextSize--;
                        return false;
                    }
                }
                // The last band's far limit is labeled too, under the same spacing rule.
                if (z == lineColorCount - 1 && stopYi == stopY) {
                    float delta = stopYi - prevEnd;
                    if (delta > labelHeight * 0.9F) {
                        if (l == null) l = stopYi;
                        paint.setColor(axisColor);
                        if (leftLabeled)
                            drawZoneLabel(startX2, stopX2, xPos2, stopYi, zEnd, Paint.Align.LEFT);
                        if (rightLabeled)
                            drawZoneLabel(startX1, stopX1, xPos1, stopYi, zEnd, Paint.Align.RIGHT);
                        prevEnd = stopYi;
                    } else {
                        labelTextSize--;
                        return false;
                    }
                }
            }
        }
        // The range ends get extra labels at the plot top and bottom when they lie beyond the
        // outer zone limits and there is room.
        int top = getPlotTop();
        if ((l - top > labelHeight * 0.9F) &&
                (dataRange.yMax > zoneBounds[0])) {
            paint.setColor(axisColor);
            if (leftLabeled) {
                drawZoneLabel(startX2, stopX2, xPos2, top, (int) dataRange.yMax, Paint.Align.LEFT);
            }
            if (rightLabeled) {
                drawZoneLabel(startX1, stopX1, xPos1, top, (int) dataRange.yMax, Paint.Align.RIGHT);
            }
        }
        int bottom = getPlotBottom();
        if ((bottom - prevEnd > labelHeight * 0.9F) &&
                (dataRange.yMin < zoneBounds[5])) {
            paint.setColor(axisColor);
            if (leftLabeled) {
                drawZoneLabel(startX2, stopX2, xPos2, bottom, (int) dataRange.yMin, Paint.Align.LEFT);
            }
            if (rightLabeled) {
                drawZoneLabel(startX1, stopX1, xPos1, bottom, (int) dataRange.yMin, Paint.Align.RIGHT);
            }
        }
        return true;
    }

    /**
     * Finds the first sample at or after x that has a predecessor and reports the predecessor's y,
     * saving both x values and that y in prevTime, nextTime and prevValue; past the last sample y
     * stays -10000. Returns an empty LabelRange when samples or fragment are missing, and null
     * only when neither label got filled.
     */
    ChartAttr.LabelRange getLabelAt(double x) {
        int resId = 0;
        long y = -10000;
        ChartAttr.LabelRange info = new ChartAttr.LabelRange();
        if (samples == null) return info;
        if (fragment == null) return info;
        WorkoutSample prevS = null;
        for (WorkoutSample s : samples) {
            if (x <= s.getX() && prevS != null) {
                prevTime = prevS.getX();
                nextTime = s.getX();
                y = prevValue = (int) prevS.getY();
                break;
            }
            prevS = s;
        }
        // Stores an integer per value type in startIndex; other types leave 0.
        switch (yType) {
            case ALTITUDE:
                resId = 2131165804;
                break;
            case HRM:
                resId = 2131165819;
                break;
            case PACE:
                resId = 2131165841;
                break;
            case SPEED:
                resId = 2131165845;
                break;
            default:
                break;
        }
        InspectUtils.LabelInfo labels = attr.buildYLabel(y, stepSize);
        if (labels != null) {
            info.startIndex = resId;
            info.startLabel = labels.value + " " + labels.unit;
        }
        ChartFragment f = fragment;
        // When the secondary chart is flipped, the background chart's label at the same x fills
        // the end fields, except for the background chart itself and for altitude.
        if (f.secondaryFlipped && colorScheme != ChartAttr.ColorScheme.BACKGROUND && yType != ChartAttr.ValueType.ALTITUDE) {
            ChartAttr.LabelRange labels2 = f.backgroundChart.getLabelAt(x);
            if (labels2 != null) {
                info.endIndex = labels2.startIndex;
                info.endLabel = labels2.startLabel;
            }
        }
        if (info.startLabel == null && info.endLabel == null) return null;
        return info;
    }

    /**
     * Reverses xToPixel and yToPixel, scroll offset included: x range 0 to 100, plot 35 to 335 and
     * no scroll turn pixel 185 into x 50. Throws when the plot has no width; x goes in value and y
     * in nullableValue, as in other DataPoints.
     */
    ChartAttr.DataPoint toDataPoint(double x, double y) {
        InspectUtils.Bounds range = dataRange;
        if (range == null) throw new RuntimeException("data range null");

        double l = range.xMin;
        double t = range.yMax;
        double r = range.xMax;
        double b = range.yMin;
        double left = getPlotLeft();
        double top = getPlotTop();
        double right = getPlotRight();
        double bottom = getPlotBottom();

        if (right == left) throw new RuntimeException("data range error, r=l");

        double x2 = ((x + scrollPos - left) / (right - left)) * (r - l) + l;
        Double y2 = ((y - bottom) / (top - bottom)) * (t - b) + b;
        return new ChartAttr.DataPoint(x2, y2);
    }

    /**
     * plotRect.bottom is the text-line inset below the plot, not a coordinate.
     */
    protected int getPlotBottom() {
        return viewHeight - plotRect.bottom - 1;
    }

    protected int getPlotLeft() {
        return plotRect.left;
    }

    /**
     * rightEdge already excludes the right inset; the plot's right edge is one more inset further
     * in.
     */
    protected int getPlotRight() {
        return rightEdge - rightInset - 1;
    }

    protected int getPlotTop() {
        return plotRect.top;
    }

    /**
     * Draws a tick at height startYi in the current paint color and the limit value as text at
     * xPos1 with the given alignment.
     */
    void drawZoneLabel(float startX1, float stopX1, float xPos1, float startYi, int zEnd, Paint.Align alignCenter) {
        drawCanvas.drawLine(startX1, startYi, stopX1, startYi, paint);
        zoneLabelPaint.setTextAlign(alignCenter);
        drawCanvas.drawText("" + zEnd, xPos1, startYi + labelOffset, zoneLabelPaint);
    }

    /**
     * The static animator outlives this view, so its listeners are dropped to stop invalidating a
     * detached view.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (animator != null) animator.removeAllUpdateListeners();
    }

    /**
     * Returns before drawing while fragment, attr, chart type, y type, samples or dataRange is
     * missing.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        drawCanvas = canvas;
        super.onDraw(canvas);
        if (fragment == null) return;
        ChartAttr attr = this.attr;
        if (attr == null || attr.getChartType() == null || this.attr.getChartType() == ChartAttr.ChartType.INVALID || yType == null || samples == null) {
            return;
        }

        if (dataRange == null) return;
        initColors();

        // A false prepare means zone labels did not fit; the frame is dropped and redrawn with the
        // smaller label size.
        if (!prepare()) {
            invalidate();
            return;
        }
        try {
            // An empty FIRST chart shows a centered no-data message; the finally block still draws
            // the axes and hides the progress indicator.
            if ((samples == null || samples.isEmpty()) &&
                    colorScheme == ChartAttr.ColorScheme.FIRST) {
                dataShown = false;

                textPaint.setTextAlign(Paint.Align.CENTER);
                textPaint.setTextSize(titleTextSize);
                textPaint.setColor(dataColor);
                drawCanvas.drawText(getContext().getString(R.string.no_data), viewWidth / 2, viewHeight / 2, textPaint);
                textPaint.setTextSize(smallTextSize);
                return;
            }

            dataShown = true;
            fragment.setInfoHighlighted(true);
            if (colorScheme == ChartAttr.ColorScheme.FIRST) {
                // attr.value of -1 means no cursor position, so the cursor goes to the plot's left
                // edge and attr is marked enabled, which the next touch down clears.
                if (attr.value != -1) {
                    Double px = xToPixel(attr.value, false);
                    fragment.onCursorMoved(px.floatValue());
                } else {
                    attr.enabled = true;
                    fragment.onCursorMoved(getPlotLeft());
                }
            }
            drawCanvas.save();
            // Clipping to animatedRight hides everything right of the animated edge while the
            // reveal runs.
            drawCanvas.clipRect(getPlotLeft() + 1, getPlotTop() - 5, animatedRight, getPlotBottom());
            switch (drawStyle) {
                case POLY_LINE:
                    drawPolyLine();
                    break;
                case VBAR:
                    drawVerticalBars();
                    break;
                case VPOLY_BAR:
                    drawStemLines();
                    break;
                case VPOLY_BAR2:
                    drawRangeBars();
                    break;
            }
            drawCanvas.restore();
        } finally {
            finishDrawing();
            fragment.setProgressVisible(false);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        // Layout values are recomputed on every size change.
        initDimensions();
    }

    /**
     * Touches are swallowed while progress is visible. On down, an enabled cursor is cleared once,
     * a click is reported and the pager is kept from intercepting until up. Returning true keeps
     * later events of the gesture coming here.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (fragment.isProgressVisible()) return true;
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                setCursorMove(false);
                break;

            case MotionEvent.ACTION_DOWN:
                if (attr.enabled) {
                    fragment.onChartCleared();
                    attr.enabled = false;
                }
                performClick();

                setCursorMove(true);
                break;
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * Reads types, zone bounds, scaling and style from attr, computes the range and redraws; attr
     * and fragment must be set first.
     */
    void setData(List<WorkoutSample> samples) {
        this.samples = samples;
        xType = attr.getXType();
        yType = attr.getYType();
        if (yType == ChartAttr.ValueType.HRM) {
            List<Integer> zoneBounds = WorkoutTracker.getZoneBounds(InspectUtils.getMaxHeartRate(ChartAttr.sampleTime));
            setExtraData(zoneBounds);
        } else {
            zoneBounds = null;
        }
        autoScaled = attr.isCurrentAutoScaled();
        drawStyle = attr.getCurrentDrawStyle();

        // When ChartAttr.hasUnits is set, the FIRST chart clears it and scrolls back to 0.
        if (colorScheme == ChartAttr.ColorScheme.FIRST && ChartAttr.hasUnits) {
            ChartAttr.hasUnits = false;
            setScrollX(0);
        }

        if (attr == null ||
                attr.getChartType() == null ||
                attr.getChartType() == ChartAttr.ChartType.INVALID ||
                yType == null || samples == null) {
            // With incomplete data only the RAINBOW and BACKGROUND layers redraw.
            if (colorScheme == ChartAttr.ColorScheme.RAINBOW || colorScheme == ChartAttr.ColorScheme.BACKGROUND) {
                invalidate();
            }
            return;
        }
        computeRange();
        if (dataRange == null) return;

        // Only the FIRST chart sizes the scroll content and starts the reveal, which also redraws
        // the secondary and background charts.
        if (colorScheme == ChartAttr.ColorScheme.FIRST) {
            post(new Runnable() {
                @Override
                public void run() {
                    // Content width fits max(8, stepCount) steps plus the margins outside the
                    // plot: 20 steps at 50 px with 80 px of margins gives 1080 px.
                    double size = Math.max(8, stepCount) * pxPerStep + (viewWidth - plotWidth);
                    ViewGroup.LayoutParams params = scrollContent.getLayoutParams();
                    params.width = (int) Math.ceil(size);
                    scrollContent.setLayoutParams(params);

                    attr.needsRedraw = false;
                    fragment.scrollView.setScrollX(scrollPos);
                    invalidate();
                }
            });

            if (animator != null) animator.cancel();
            animator = ValueAnimator.ofInt(getPlotLeft(), getPlotRight());
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    animatedRight = (int) animation.getAnimatedValue();
                    invalidate();
                    fragment.secondaryChart.invalidate();
                    fragment.backgroundChart.invalidate();
                }
            });
            animator.start();
        }
        invalidate();
    }

    /**
     * Stores the shared offset without calling View's version, so the view itself does not move;
     * charts shift their content by scrollPos. scrollIndex rounds to the nearest step: 100 px at
     * 37.5 px per step gives 3.
     */
    @Override
    public void setScrollX(int scrollX) {
        scrollPos = scrollX;
        scrollIndex = (int) Math.round(scrollPos / pxPerStep);
        invalidate();
        fragment.secondaryChart.invalidate();
        fragment.backgroundChart.invalidate();
    }

    /**
     * Called at the start of each frame: BACKGROUND fills the view with the background color, and
     * RAINBOW with zone bounds draws the zone bands, returning false when their labels need
     * smaller text.
     */
    boolean prepare() {
        if (colorScheme == ChartAttr.ColorScheme.BACKGROUND) {
            drawCanvas.drawARGB(0xFF, Color.red(bgColor), Color.green(bgColor), Color.blue(bgColor));
        }
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeWidth(1);
        paint.setAntiAlias(true);
        textPaint.setColor(dataColor);
        paint.setColor(dataColor);
        if (zoneBounds != null &&
                colorScheme == ChartAttr.ColorScheme.RAINBOW &&
                samples != null) {
            if (!drawZoneBars()) {
                return false;
            }
        }
        return true;
    }

    /**
     * BACKGROUND and RAINBOW draw no axes; other schemes draw the y axis and, for VBAR, numbered
     * ticks in place of the x axis.
     */
    boolean finishDrawing() {
        if (colorScheme == ChartAttr.ColorScheme.BACKGROUND || colorScheme == ChartAttr.ColorScheme.RAINBOW) return true;
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeWidth(1);
        paint.setAntiAlias(true);
        textPaint.setColor(dataColor);
        paint.setColor(dataColor);
        drawYAxis();
        if (drawStyle == ChartAttr.DrawStyle.VBAR) drawXTicks();
        else drawXAxis();
        return true;
    }

    /**
     * Draws ticks and labels for nine steps from scrollIndex, so labels follow the scroll; ticks
     * outside the plot are skipped and a label shows only when it ends before the unit text at the
     * right.
     */
    void drawXAxis() {
        double x;
        textPaint.setColor(axisColor);
        paint.setColor(axisColor);
        textPaint.setTextAlign(Paint.Align.CENTER);
        xUnit = attr.buildXLabel(0, elapsedSpan).unit;
        float maxX = rightEdge - 10 - textPaint.measureText(xUnit);
        if (dataRange.getYSpan() != 0 && !samples.isEmpty()) {
            for (int i = scrollIndex; i < scrollIndex + 8 + 1; i++) {
                // Label positions are whole multiples of elapsedSpan in scaled units; dividing by
                // scaleX gives data x.
                x = (long) (i * elapsedSpan);
                ChartAttr.DataPoint p = toPixelPoint(x / scaleX, 0);
                String value = attr.buildXLabel((long) x, elapsedSpan).value;
                float startX = (float) p.value;
                if (getPlotLeft() <= startX && startX < getPlotRight()) {
                    drawCanvas.drawLine(startX, getPlotBottom() - 7, startX, getPlotBottom() + 5, paint);
                    if (startX < (maxX - textPaint.measureText(value))) {
                        drawCanvas.drawText(value, startX, viewHeight - baselineGap, textPaint);
                    }
                }
            }
        }
        textPaint.setTextAlign(Paint.Align.RIGHT);
        drawCanvas.drawText(xUnit, rightEdge - 10, viewHeight - baselineGap, textPaint);
        drawCanvas.drawLine(getPlotRight(), getPlotBottom(), getPlotLeft(), getPlotBottom(), paint);
    }

    /**
     * Minimum and maximum of the y data, read from attr.renderMode by computeRange.
     */
    static class ValueRange {
        double max, min;

        public ValueRange(double min, double max) {
            this.min = min;
            this.max = max;
        }
    }
}
