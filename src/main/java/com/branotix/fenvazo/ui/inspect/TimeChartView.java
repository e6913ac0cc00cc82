/*
 * Draws a timeline chart of per-interval values (steps, distance, calories, or sleep states 0 to
 * 4) over a time axis in seconds, with session bands and icons, and reports the reading under the
 * finger. setData or setDebugData copies lists and the chart type from an InspectAttr and
 * invalidates the view. onDraw then calls prepareRange to fix the x and y bounds, draws the axes,
 * session bands and blocks or bars, and on its first pass starts a BarAnimator whose updates move
 * a clip edge. Touches go through selectAt and buildDataRow, which fill the hit fields and ask the
 * host fragment to show detail rows. updateLayout sizes the margins once the fragment's layout has
 * settled. The lower part holds ChartPoint and chartRange-based mapping for subclasses that use
 * their own data window.
 */
package com.branotix.fenvazo.ui.inspect;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.branotix.fenvazo.R;

import display.DisplayUtils;
import app.training.DayRecord;
import app.training.TimeRange;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class TimeChartView extends View implements Animator.AnimatorListener, ValueAnimator.AnimatorUpdateListener {
    /**
     * Shared palette indexed by the rate buckets that DayRecord returns in colorForValue.
     */
    private static final int[] barColors = InspectAttr.barColors;
    private static final String TAG = TimeChartView.class.getName();
    /**
     * Sessions that colorFor checks for whole-interval overlap; the plain list is kept separately
     * for bands and hit tests.
     */
    private List<InspectAttr.Session> filteredSessions;
    /**
     * Entries sorted by start. getStart is a time in seconds, and getEnd is the value that holds
     * until the next entry's start; -10000 marks an entry with no value.
     */
    private List<TimeRange> entries;
    private List<InspectAttr.Session> sessions;
    private DayRecord dayRecord;
    /**
     * Pixel rows for the x-axis tick ends and label baseline, set in updateLayout.
     */
    protected int tickBottom, tickTop, labelY;
    protected InspectHostFragment hostFragment;
    protected Paint paint = new Paint();
    protected Paint axisPaint;
    protected Rect margins = new Rect();
    protected InspectUtils.Bounds bounds;
    protected Canvas canvas;
    protected InspectController controller;
    protected int axisHeight;
    protected int viewHeight;
    protected int viewWidth;
    protected int labelWidth;
    protected boolean startAtZero = true;
    /**
     * Set by onDraw before each prepareRange, so that the first valued entry seeds minValue and
     * maxValue instead of stale values from the last frame.
     */
    protected boolean firstValue;
    protected long minValue, maxValue;
    protected long baseValue;
    /**
     * Top of the value axis in data units. prepareRange sets it to exactly three steps, so the
     * highest grid line lands on the plot top.
     */
    protected double rangeMax;
    /**
     * False when prepareRange found no usable range. onDraw and onTouchEvent then switch to their
     * empty-chart paths.
     */
    protected boolean rangeValid;
    InspectAttr.TimeUnit timeUnit = InspectAttr.TimeUnit.None;
    InspectAttr.ValueKind valueKind = InspectAttr.ValueKind.None;
    protected InspectAttr attr;
    protected int xOffset, yOffset;
    protected TimeChartFragment fragment;
    protected InspectAttr.ChartType chartType = InspectAttr.ChartType.INVALID_VALUE;
    protected InspectAttr.ChartStyle chartStyle;
    /**
     * Divisor between stored values and displayed units, taken from the current unit scale.
     */
    protected double scaleFactor = 1.0;
    private boolean processMouseEvents;
    protected int minWidth;
    protected double stepValue;
    /**
     * The time window on the x axis in seconds: the whole day for value charts, and first to last
     * entry start for sleep charts.
     */
    protected long rangeStart, rangeEnd;
    protected int rightEdge;
    /**
     * The data's own time range, used only to align the four-hour grid in drawXAxis.
     */
    protected long dataStart, dataEnd;
    String distanceLabel;
    /**
     * Set when updateLayout ran before the fragment's layout settled; setData then runs
     * updateLayout again.
     */
    boolean needsLayout;
    /**
     * Null until the first drawn frame with bounds creates it. Afterwards it is swapped for
     * BarAnimator.DUMMY when it ends, so it is not restarted on later frames.
     */
    BarAnimator animator;
    InspectAttr.Session selectedSession;
    private int iconSize;
    /**
     * Top edge of the clip rect while the bar animation runs, taken from the animator's current
     * value.
     */
    private int clipTop;
    private float cursorY;
    /**
     * Written by buildDataRow for the interval found under a touch and read back by selectAt:
     * interval start, end and value.
     */
    private long hitEnd;
    private long hitStart;
    private long hitValue;

    public TimeChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        final Context ctx = getContext();

        // Static setup happens once per process. It runs before createAxisPaint below, which
        // converts dp through InspectUtils without a context.
        if (InspectUtils.appContext == null) {
            InspectUtils.init(ctx);
        }
        axisPaint = createAxisPaint(ctx);
        axisHeight = getAxisHeight(ctx);

        // textPaint is declared without an initializer, so the value assigned here is the one that
        // stays.
        textPaint = createTextPaint(ctx);
    }

    public static int getTextHeight(final Context ctx) {
        Paint.FontMetricsInt m = createTextPaint(ctx).getFontMetricsInt();
        // bottom minus top covers the full glyph extent, including padding beyond ascent and
        // descent.
        return m.bottom - m.top;
    }

    protected static Paint createTextPaint(Context ctx) {
        // Copies a plain TextView's paint so that the text matches the platform's default
        // typeface; only the size changes, to 14 dp here and 10 dp in createAxisPaint.
        Paint p = new Paint(new TextView(ctx).getPaint());
        p.setTextSize((int) DisplayUtils.dpToPx(14.0F, ctx));
        return p;
    }

    public static int getAxisHeight(final Context ctx) {
        Paint.FontMetricsInt m = createAxisPaint(ctx).getFontMetricsInt();
        return m.bottom - m.top;
    }

    protected Paint textPaint;

    public static Paint createAxisPaint(Context ctx) {
        Paint p = new Paint(new TextView(ctx).getPaint());
        p.setTextSize((int) InspectUtils.dpToPx(10.0F));
        return p;
    }

    protected String getStringRes(int resId) {
        return getContext().getString(resId);
    }

    public boolean isProcessMouseEvents() {
        return processMouseEvents;
    }

    /**
     * Finds the interval that covers data time x and fills a row with its time label, formatted
     * value, color and icon. As a side effect it records the interval in hitStart, hitEnd and
     * hitValue for selectAt.
     */
    InspectAttr.DataRow buildDataRow(double x) {
        InspectAttr.DataRow row = new InspectAttr.DataRow();
        DateFormat fmt = new SimpleDateFormat("HH:mm");
        if (entries == null) {
            return row;
        }
        if (hostFragment == null) {
            return row;
        }
        // The loop walks adjacent pairs: a is the previous entry and b the current one. The first
        // entry whose start is at or after x closes the interval opened by a. For starts 600 and
        // 1200 with x = 900, the interval is 600 to 1200 and the value is the first entry's
        // getEnd. When x lies before the second start, a is null on the first match and the search
        // goes on.
        TimeRange a, b = null;
        // -10000 stays as the value when no pair encloses x, for example when x is past the last
        // start. The row then gets an empty value.
        long beg = 0, end = 0, value = -10000;
        // find the entry pair enclosing x and remember it for hit testing
        for (TimeRange e : entries) {
            a = b;
            b = e;
            if (x <= e.getStart()) {
                if (a == null)
                    continue;
                beg = a.getStart();
                hitStart = beg;
                end = b.getStart();
                hitEnd = end;
                value = (int) a.getEnd();
                hitValue = value;

                break;
            }
        }
        String title;
        // Sleep charts label the touched instant; the other charts label the whole interval, with
        // its end capped at rangeEnd so the last block never shows a time past the window.
        if (chartType == InspectAttr.ChartType.SLEEP_VS_TIME || chartType == InspectAttr.ChartType.SLEEP_VS_TIME_DEBUG) {
            long xx = (long) x * 1000;
            title = fmt.format(new Date(xx));
        } else {
            String s1 = fmt.format(new Date(beg * 1000));
            String s2 = fmt.format(new Date(Math.min(end, rangeEnd) * 1000));
            title = s1 + '-' + s2;
        }
        row.title = title;
        if (value == -10000) {
            row.value = "";
        } else {
            switch (chartType) {
                case DISTANCE_VS_TIME:
                    InspectUtils.LabelInfo li = InspectAttr.formatDistanceWithThreshold(value, stepValue);
                    row.value = li.value;
                    row.subValue = li.unit;
                    break;
                case CALORIE_VS_TIME:
                    // Calories are stored in thousandths, so 12500 shows as 12.5.
                    row.value = String.format("%.1f", value / 1000.0);
                    break;
                case SLEEP_VS_TIME:
                    int sleep = (int) value;
                    int resid;
                    switch (sleep) {
                        case 0:
                            resid = 2131559380;
                            break;
                        case 1:
                            resid = 2131559385;
                            break;
                        case 2:
                            resid = 2131559381;
                            break;
                        case 3:
                            resid = 2131559391;
                            break;
                        default:
                            resid = -1;
                    }
                    if (resid != -1) {
                        row.value = getStringRes(resid);
                    }
                    break;
                case SLEEP_VS_TIME_DEBUG:
                case STEP_VS_TIME:
                    row.value = "" + value;
                    break;
                default:
                    break;
            }
            // Zero readings are blanked, including the locale-formatted 0.0 that can differ from
            // the literal "0.0". Non-zero readings without a unit take the host fragment's title
            // as their subtitle.
            if (row.value != null && (row.value.equals("0.0") || row.value.equals("0")
                    || row.value.equals(String.format("%.1f", 0.0)))) {
                row.value = "";
                row.subValue = null;
            } else {
                if (row.subValue == null) {
                    row.subValue = hostFragment.title;
                }
            }
        }
        row.color = colorFor(beg, end, value);

        row.iconRes = attr.currentPageIconRes();
        return row;
    }

    /**
     * Builds the detail row for a selected session: its time span, step count, calories in
     * thousandths shown to one decimal, an optional sample count and the session's icon. It
     * returns null when no session is given.
     */
    InspectAttr.DataRow buildSessionRow(InspectAttr.Session session) {
        InspectAttr.DataRow row = new InspectAttr.DataRow();
        DateFormat fmt = new SimpleDateFormat("HH:mm");
        if (session == null) {
            return null;
        }
        row.title = fmt.format(new Date(selectedSession.startMillis * 1000L)) + "-"
                + fmt.format(new Date(selectedSession.durationMillis * 1000L));
        row.summary = String.format("%d %s", selectedSession.steps, getStringRes(2131559362));
        row.detail = String.format("%.1f %s", selectedSession.calories / 1000.0, getStringRes(2131559354));
        Long extra = selectedSession.sampleCount;
        if (extra != null) {
            row.extra = String.valueOf(extra);
        }
        row.iconRes = session.getIconRes();
        return row;
    }

    /**
     * Returns the first session whose span from startMillis to durationMillis contains the
     * midpoint of the given interval; for 600 and 1200 the test point is 900.
     */
    private InspectAttr.Session findSessionAt(long start, long end) {
        InspectAttr.Session e;
        if (sessions == null) {
            return null;
        }
        long t = (start + end) / 2;
        for (Iterator<InspectAttr.Session> it = sessions.iterator(); it.hasNext(); ) {
            e = it.next();
            if (e.startMillis <= t && e.durationMillis >= t) {
                return e;
            }
        }
        return null;
    }

    /**
     * On step and distance charts, an interval lying wholly inside a filtered session gets one
     * fixed color instead of its rate color.
     */
    private int colorFor(long start, long end, long value) {
        int c;
        switch (chartType) {
            case STEP_VS_TIME:
            case DISTANCE_VS_TIME:
                if (isSleepOverlap(start, end)) {
                    c = 0xff7e7e7e;
                } else {
                    c = colorForValue(start, end, value);
                }
                break;

            default:
                c = colorForValue(start, end, value);
                break;
        }
        return c;
    }

    /**
     * Returns 0 without a DayRecord. Step, distance and calorie values are turned into a barColors
     * index by the matching DayRecord rating call over the interval; sleep states 0 to 4 take the
     * matching line color.
     */
    private int colorForValue(long start, long end, long value) {
        int c;
        c = 0;
        if (dayRecord == null) {
            return 0;
        }
        switch (chartType) {
            case DISTANCE_VS_TIME:
                // The distance value is divided by 100 in long arithmetic before rating, so any
                // remainder is dropped.
                int index = (int) dayRecord.rateByCoef(value / 100, 600L, start, end);
                c = barColors[index];
                break;
            case STEP_VS_TIME:
                index = (int) dayRecord.rateByTime(value, 600L, start, end);
                c = barColors[index];
                break;
            case CALORIE_VS_TIME:
                index = (int) dayRecord.rateDualCalorie(value, 600L, start, end);
                c = barColors[index];
                break;

            case SLEEP_VS_TIME:
                int v = (int) value;
                switch (v) {
                    case 0:
                        c = InspectAttr.lineColors[0];
                        break;
                    case 1:
                        c = InspectAttr.lineColors[1];
                        break;
                    case 2:
                        c = InspectAttr.lineColors[2];
                        break;
                    case 3:
                        c = InspectAttr.lineColors[3];
                        break;
                    case 4:
                        c = InspectAttr.lineColors[4];
                        break;
                }
            default:
                break;
        }
        return c;
    }

    /**
     * True only when [start, end] lies wholly inside a filtered session, ends inclusive. Partial
     * overlaps return false.
     */
    private boolean isSleepOverlap(long start, long end) {
        if (filteredSessions == null) {
            return false;
        }
        boolean result = false;
        for (Iterator<InspectAttr.Session> it = filteredSessions.iterator(); it.hasNext(); ) {
            InspectAttr.Session e = it.next();
            if (e.startMillis <= start && end <= e.durationMillis) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * While a session is selected, its detail stays in place and drags do nothing. Otherwise the
     * touch x is held inside the plot before the fragment shows the reading there.
     */
    private void clampCursor(float x) {
        if (selectedSession != null) {
            return;
        }
        float xx = Math.min(Math.max(getLeftX(), x), getRightX());

        fragment.showDetailAt(xx);
    }

    /**
     * Draws one filled, black-outlined rectangle per interval. Each spans from the previous
     * entry's start to the current one's and is colored and sized by the previous entry's value,
     * so the last entry only closes the block before it. Intervals whose opening entry has no
     * value are skipped.
     */
    private void drawBlocks(Canvas canvas) {
        paint.setStrokeWidth(1);
        ChartHit prevChartPoint = null;
        TimeRange previousEntry = null, e;

        for (Iterator<TimeRange> it = entries.iterator(); it.hasNext(); ) {
            e = it.next();
            controller.isCancelled();
            ChartHit chartPoint = toChartHit(e);
            if (!(previousEntry == null || previousEntry.getEnd() == -10000L)) {
                float y = (float) prevChartPoint.y;
                paint.setStyle(Paint.Style.FILL);
                if (chartType == InspectAttr.ChartType.SLEEP_VS_TIME) {
                    // map sleep state to a fixed block height
                    switch ((int) previousEntry.getEnd()) {
                        case 0:
                            y = 2;
                            break;
                        case 1:
                            y = 3;
                            break;
                        case 2:
                        case 3:
                            y = 4;
                            break;
                        case 4:
                            y = 1;
                            break;
                    }
                    y = (float) yPixel(y);
                }
                int c = colorFor(previousEntry.getStart(), e.getStart(), previousEntry.getEnd());
                paint.setColor(c);
                canvas.drawRect((float) prevChartPoint.x, y, (float) chartPoint.x, getBottomY(), paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(Color.BLACK);
                canvas.drawRect((float) prevChartPoint.x, y, (float) chartPoint.x, getBottomY(), paint);

                // A state-4 interval of non-zero width also gets a centered notice, drawn at half
                // the view height.
                if ((chartType == InspectAttr.ChartType.SLEEP_VS_TIME) &&
                        previousEntry.getEnd() == 4L && (previousEntry.getStart() != e.getStart())) {
                    String msg = getStringRes(R.string.inspect_not_enough_data);
                    Paint p1 = new Paint(axisPaint);
                    p1.setTextAlign(Paint.Align.CENTER);
                    p1.setTextSize((int) DisplayUtils.dpToPx(14.0F, getContext()));
                    canvas.drawText(msg, (float) (prevChartPoint.x + chartPoint.x) / 2,
                            viewHeight / 2, p1);
                }
            }
            previousEntry = e;
            prevChartPoint = chartPoint;
        }
    }

    /**
     * Debug sleep chart: one vertical line per valued entry, from its value pixel down to the plot
     * bottom, drawn half-transparent. It stops as soon as the controller reports cancellation.
     */
    private void drawBars(Canvas canvas) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.BLACK);
        if (chartType == InspectAttr.ChartType.SLEEP_VS_TIME_DEBUG) {
            paint.setColor(0x80000000);
        }
        paint.setStrokeWidth(1);
        for (TimeRange e : entries) {
            if (controller.isCancelled()) {
                return;
            }

            ChartHit p = toChartHit(e);

            if (p == null || e.getEnd() == -10000L) {
                continue;
            }

            canvas.drawLine((float) p.x, (float) p.y,
                    (float) p.x, getBottomY(), paint);
        }
    }

    private ChartHit toChartHit(TimeRange e) {
        return toPoint(e.getStart(), e.getEnd());
    }

    /**
     * Linear map from data y to a pixel row, with yMin at bottom and yMax at top. For example,
     * with yMin 0, yMax 300, top 50 and bottom 450, y = 150 gives 0.5 × (50 − 450) + 450 = 250,
     * minus yOffset. Equal bounds would divide by zero, so they throw.
     */
    protected static double valueToPixel(double y, InspectUtils.Bounds bounds, int top, int bottom, int yOffset) {
        if (bounds == null) {
            throw new RuntimeException("data range null");
        }
        double yMax = bounds.yMax;
        double yMin = bounds.yMin;
        double t = top;
        double b = bottom;
        if (yMax == yMin) {
            throw new RuntimeException("data range error, t=b");
        }
        return (y - yMin) / (yMax - yMin) * (t - b) + b - yOffset;
    }

    /**
     * For each session, shades its span clipped to the plot width and outlines both edges. It
     * places the session's icon centered on the start just above the plot, but only when the start
     * itself is on screen.
     */
    private boolean drawSessionBands(Canvas canvas) {
        InspectAttr.Session e;
        long startMillis, durationMillis;
        int offset = iconSize;
        for (Iterator<InspectAttr.Session> it = sessions.iterator(); it.hasNext(); ) {
            e = it.next();
            startMillis = e.startMillis;
            durationMillis = e.durationMillis;
            float x1 = (float) xPixel(startMillis, false).doubleValue();
            float x2 = (float) xPixel(durationMillis, false).doubleValue();
            float left = Math.max(getLeftX(), x1);
            float right = Math.min(getRightX(), x2);
            paint.setColor(0x7f00bbf3);
            paint.setStyle(Paint.Style.FILL);

            canvas.drawRect(left, getTopY(), right, getBottomY(), paint);

            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2);
            canvas.drawLine(left, getTopY(), left, getBottomY(), paint);
            canvas.drawLine(right, getTopY(), right, getBottomY(), paint);
            // icon only when the session starts inside the chart
            if (x1 >= getLeftX()) {
                BitmapDrawable icon = (BitmapDrawable) (getResources().getDrawable(e.getIconRes()));
                Rect to = new Rect((int) x1 - offset / 2, getTopY() - iconSize, (int) x1 + offset / 2, getTopY());
                canvas.drawBitmap(icon.getBitmap(), null, to, null);
            }
        }
        return true;
    }

    /**
     * Tap tolerance in pixels. Callers compare distances against half of it, so a 40 px icon gives
     * 45 and a window of 22 px on each side.
     */
    private int hitRadius() {
        return iconSize + 5;
    }

    /**
     * Inverse of xPixel and yPixel: turns a screen point back into data time and value. The same
     * xOffset and yOffset are added back before scaling.
     */
    public ChartHit toDataPoint(double x, double y) {
        if (bounds == null)
            return null;
        double xMin = bounds.xMin, yMax = bounds.yMax;
        double xMax = bounds.xMax, yMin = bounds.yMin;
        double l = getLeftX(), t = getTopY();
        double r = getRightX(), b = getBottomY();
        if (r == l) {
            throw new RuntimeException("data range error, r=l");
        }
        if (t == b) {
            throw new RuntimeException("data range error, t=b");
        }
        int a = xOffset;
        return new ChartHit((x + a - l) / (r - l) * (xMax - xMin) + xMin,
                (y + yOffset - b) / (t - b) * (yMax - yMin) + yMin);
    }

    /**
     * Recomputes the plot margins and axis geometry from the current size. Without a host fragment
     * it does nothing. Before the fragment reports layoutSettled, only the width, height and left
     * margin are updated, and needsLayout asks setData to retry.
     */
    protected void updateLayout() {
        if (hostFragment == null) {
            return;
        }

        needsLayout = false;
        viewWidth = getWidth();
        viewHeight = getHeight();
        margins.left = (int) InspectUtils.dpToPx(35.0F);
        if (!fragment.layoutSettled) {
            needsLayout = true;
            return;
        }
        // The top margin leaves room for the fragment's header stack plus 10 dp, so the session
        // icons drawn above the plot stay under the header.
        margins.top = fragment.getTotalHeaderHeight() + (int) InspectUtils.dpToPx(10.0F);
        margins.right = (int) InspectUtils.dpToPx(15.0F);
        margins.bottom = (int) InspectUtils.dpToPx(22.0F);
        rightEdge = viewWidth - margins.right;
        cursorY = fragment.getCursorIconY();
        iconSize = (int) DisplayUtils.dpToPx(20.0F, getContext());  // also used for hit radius
        axisHeight = getAxisHeight(getContext());
        labelWidth = (int) Math.ceil(axisPaint.measureText("00:00 "));
        labelY = viewHeight - margins.bottom + axisHeight;
        tickTop = viewHeight - margins.bottom + 1;
        // The tick length is 15/41 of the axis text height in integer pixels, for example 15 px
        // for a 41 px line.
        tickBottom = viewHeight - margins.bottom + axisHeight * 15 / 41;
    }

    protected int getChartHeight() {
        // Edges are inclusive pixel indices, so the size is the difference plus one.
        return getBottomY() - getTopY() + 1;
    }

    protected int getChartWidth() {
        return getRightX() - getLeftX() + 1;
    }

    protected int getBottomY() {
        return viewHeight - margins.bottom - 1;
    }

    protected int getLeftX() {
        return margins.left;
    }

    protected int getRightX() {
        return viewWidth - margins.right - 1;
    }

    protected int getTopY() {
        return margins.top;
    }

    /**
     * Sets the x window and the y scale for the current chart type, then builds bounds. It returns
     * false, leaving bounds null, when there are no entries, no DayRecord for a value chart, or
     * the window falls within a single minute, which would also make xPixel divide by zero.
     */
    protected boolean prepareRange() {
        bounds = null;
        if (entries == null) {
            return false;
        }
        switch (chartType) {
            case SLEEP_VS_TIME:
                if (entries.isEmpty()) {
                    return false;
                }
                rangeStart = entries.get(0).getStart();
                rangeEnd = entries.get(entries.size() - 1).getStart();
                break;
            case SLEEP_VS_TIME_DEBUG:
                if (entries.isEmpty()) {
                    return false;
                }
                // The debug chart borrows its time window from the fragment's main timeChart
                // entries, so both charts share the same x axis.
                rangeStart = fragment.timeChart.entries.get(0).getStart();
                rangeEnd = fragment.timeChart.entries.get(fragment.timeChart.entries.size() - 1).getStart();
                break;
            default:
                if (dayRecord == null) {
                    return false;
                }
                rangeStart = dayRecord.getDayStart();
                // 86400 seconds less one, so the window ends on the last second of the same day.
                rangeEnd = rangeStart + 86400L - 1;
                break;
        }

        if (rangeStart / 60 == rangeEnd / 60) {
            return false;
        }

        for (Iterator<TimeRange> it = entries.iterator(); it.hasNext(); ) {
            TimeRange e = it.next();
            if (controller.isCancelled()) {
                return false;
            }
            // Entries without a value take no part in the min and max.
            if (e.getEnd() == -10000L)
                continue;
            if (firstValue) {
                maxValue = minValue = e.getEnd();
                firstValue = false;
            }
            maxValue = Math.max(e.getEnd(), maxValue);
            minValue = Math.min(e.getEnd(), minValue);
        }
        // The y range always includes zero.
        minValue = Math.min(0, minValue);
        scaleFactor = attr.currentUnitScale().factor;
        baseValue = minValue;
        if (chartType == InspectAttr.ChartType.SLEEP_VS_TIME) {
            maxValue = 4L;
            minValue = 0L;
            rangeMax = 4L;
        } else {
            computeSteps();
            if (chartType == InspectAttr.ChartType.CALORIE_VS_TIME) {
                // Calorie steps are at least 1000 stored units, that is 1.0 as shown.
                stepValue = Math.max(stepValue, 1000);
            }
            baseValue = 0;
            rangeMax = stepValue / scaleFactor * 3;
        }
        bounds = new InspectUtils.Bounds(rangeStart, rangeMax, rangeEnd, baseValue);
        return !entries.isEmpty();
    }

    /**
     * Picks stepValue as the smallest candidate, one of the table units times a power of ten, that
     * covers the value range in at most three steps. If units held 1, 2 and 5 for a range of 0 to
     * 1200 at scale 1, the factor 1 gives 1200, 600 and 240 steps, the factor 10 gives 120, 60 and
     * 24, and the factor 100 gives 12, 6 and then 3 at 500, so stepValue becomes 500.
     */
    protected void computeSteps() {
        double[] units;
        switch (valueKind) {
            case HRateTime:
                units = InspectAttr.minuteIntervals;
                break;
            case TIME:
                units = InspectAttr.periodSeconds;
                break;
            case Distance:
                if (InspectUtils.metricUnits) {
                    units = InspectAttr.timeSteps;
                } else {
                    units = InspectUtils.stepValues;
                }
                break;
            default:
                units = InspectAttr.timeSteps;
                break;
        }
        int n = 1;
        int k;

        if (this.startAtZero) {
            rangeMax = maxValue;
            baseValue = 0;
        } else {
            baseValue = Math.min(baseValue, minValue);
            // When the axis does not start at zero, the ends are floored and ceiled to whole
            // displayed units, then converted back to stored units.
            baseValue = (long) (Math.floor(baseValue * scaleFactor) / scaleFactor);
            rangeMax = (long) (Math.ceil(maxValue * scaleFactor) / scaleFactor);
        }
        stepValue = 1;
        boolean done = false;
        // try unit steps scaled by powers of ten until the range fits in at most 3 steps
        while (!done) {
            for (int j = 0; j < units.length; j++) {
                stepValue = n * units[j];
                k = (int) Math.ceil((rangeMax - baseValue) * scaleFactor / stepValue);
                if (k <= 3) {
                    // An empty range (k = 0) is widened to at least 1 and checked again without
                    // rounding up. A unit that would still need more than three steps is passed
                    // over.
                    if (k == 0) {
                        firstValue = true;
                        // scale range if zero
                        rangeMax = (long) Math.ceil(Math.max(rangeMax, 1));
                        k = (int) ((rangeMax - baseValue) * scaleFactor / stepValue);
                        if (k > 3) {
                            continue;
                        }
                    }
                    done = true;
                    break;
                }
            }
            n *= 10;
        }
    }

    /**
     * Handles a tap at (x, y). A point away from the icon row above the plot selects the session
     * under the touched interval. Otherwise the session whose icon is within half the hit radius
     * of x is selected. Passing y = -1 always takes the icon-row path, which onDraw uses to select
     * by x alone.
     */
    protected boolean selectAt(float x, float y) {
        int rad = hitRadius();
        InspectAttr.Session session;

        selectedSession = null;
        if (y != -1.0F && Math.abs(y - (getTopY() - iconSize / 2)) > rad / 2) {
            // touch inside the chart area: select the session under the bar
            double x1 = toDataPoint(x, 0).x;
            // Cleared before buildDataRow so that a miss leaves zeros rather than the previous
            // hit.
            hitValue = 0;
            hitEnd = 0;
            hitStart = 0;
            buildDataRow(x1);
            session = findSessionAt(hitStart, hitEnd);
            if (session == null) {
                return false;
            }
            double y1 = yPixel(hitValue = Math.max(hitValue, 0));
            // A touch whose y is greater than the pixel row of the interval's value is not a
            // selection. Negative values are treated as zero first.
            if (y > y1) {
                return false;
            }
            selectedSession = session;
            Double dx = xPixel(session.startMillis, false);
            if (dx == null) {
                return false;
            }
            int x2 = (int) dx.doubleValue();
            x2 = Math.max(x2, getLeftX());
            fragment.showSelectedDetail(x2);
            return true;
        }

        // touch on the session icon row
        if (sessions != null) {
            int lastLine = sessions.size() - 1;
            int x1 = 0;
            // Scans from the last session backwards and stops at the first one that starts left of
            // the plot, since its icon is not drawn.
            for (int i = lastLine; i >= 0; i--) {
                session = sessions.get(i);
                Double dx1 = xPixel(session.startMillis, false);
                if (dx1 == null) {
                    return false;
                }
                x1 = (int) dx1.doubleValue();

                if (x1 < getLeftX()) {
                    break;
                }
                if (Math.abs(x - x1) <= rad / 2) {
                    selectedSession = session;
                    break;
                }
            }
            if (selectedSession != null) {
                fragment.showSelectedDetail(x1);
            }
            // The icon-row path reports the touch as handled even when nothing was hit.
            return true;
        }
        return true;
    }

    protected ChartHit toPoint(double x, double y) {
        return new ChartHit(xPixel(x, false), yPixel(y));
    }

    protected Double xPixel(double x, boolean clip) {
        return xPixelIn(x, clip, bounds);
    }

    /**
     * Linear map from data time to a pixel column across the plot, shifted by xOffset. For
     * example, noon in a day window from rangeStart to rangeStart + 86399, with l = 35 and r =
     * 1064, gives 43200 / 86399 × 1029 + 35 ≈ 549.5. With clip, times outside the window return
     * null instead of a pixel.
     */
    protected Double xPixelIn(double x, boolean clip, InspectUtils.Bounds bounds) {
        if (bounds == null) {
            throw new RuntimeException("data range null");
        }
        double xMin = bounds.xMin;
        double xMax = bounds.xMax;
        double l = getLeftX();
        double r = getRightX();
        if (xMax == xMin) {
            throw new RuntimeException("data range error, r=l");
        }
        if (clip && (x < xMin || x > xMax)) {
            return null;
        }
        return (x - xMin) / (xMax - xMin) * (r - l) + l - xOffset;
    }

    @Override
    public void onAnimationCancel(Animator animator) {
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        this.animator.trace("before dummy");
        this.animator = BarAnimator.DUMMY;
        this.invalidate();
    }

    @Override
    public void onAnimationRepeat(Animator animator) {

    }

    @Override
    public void onAnimationStart(Animator animator) {

    }

    @Override
    public void onAnimationUpdate(ValueAnimator animator) {
        // The animated float becomes the clip rect's top edge, so each frame shows the bars below
        // it.
        clipTop = (int) ((Float) animator.getAnimatedValue()).floatValue();
        this.invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!InspectAttr.hasSleepPage) {
            return;
        }
        if (attr == null) {
            return;
        }
        if (attr.currentChartType() == InspectAttr.ChartType.INVALID_VALUE) {
            return;
        }
        if (chartType != attr.currentChartType()) {
            return;
        }
        if (entries == null) {
            return;
        }
        if (controller == null) {
            return;
        }

        this.canvas = canvas;
        rangeValid = true;
        firstValue = true;
        if (!prepareRange()) {
            rangeValid = false;
            sessions = null;
        }

        if (rangeValid && rangeStart / 60 == rangeEnd / 60) {
            return;
        }
        if (controller.isCancelled()) {
            return;
        }

        fragment.setCursorIconVisible(rangeValid);
        fragment.setAnchorVisible(rangeValid);
        fragment.setToggleLabelVisible(!rangeValid);

        Double xxx = null;
        selectedSession = null;
        // With no valid range, entries are cleared, the legend and the left-edge detail are shown,
        // and stepValue is reset so drawYAxis draws no grid.
        if (!rangeValid) {
            entries.clear();
            attr.showLegend = true;
            fragment.setHeaderVisible(false);
            fragment.showDetailAt(getLeftX());
            stepValue = 0;
        } else {
            // attr.scale is the cursor time. If it lies outside the window the cursor goes to the
            // left edge with the legend shown; if not, showAverage selects by x alone through the
            // icon-row path of selectAt.
            xxx = xPixel(attr.scale, true);

            if (xxx == null) {
                xxx = (double) getLeftX();
                attr.showLegend = true;
            } else {
                if (attr.showAverage) {
                    selectAt((float) xxx.doubleValue(), -1);
                }
            }
            if (selectedSession == null) {
                fragment.showDetailAt((float) xxx.doubleValue());
            }
        }
        drawAxes();

        if (sessions != null) {
            drawSessionBands(canvas);
        }

        // The first frame with bounds starts a 500 ms animation created with the plot bottom and
        // the pixel row of maxValue. Its updates set clipTop, and the clip below limits drawing
        // while it is active.
        if (animator == null && bounds != null) {
            double y = yPixel(maxValue);
            animator = BarAnimator.create(getBottomY(), (int) y);
            animator.addUpdateListener(this);
            animator.addListener(this);
            animator.setDuration(500);
            animator.start();
        }
        canvas.save();
        if (BarAnimator.isActive(animator)) {
            canvas.clipRect(getLeftX(), clipTop, getRightX(), getBottomY());
        }

        // VBar falls through to VBlock on purpose: only the debug sleep chart draws bars, and
        // every other VBar chart draws blocks.
        switch (chartStyle) {
            case VBar:
                if (chartType == InspectAttr.ChartType.SLEEP_VS_TIME_DEBUG) {
                    drawBars(canvas);
                    break;
                }

            case VBlock:
                drawBlocks(canvas);
                break;
            default:
                break;
        }

        canvas.restore();

        fragment.onVisibilityChanged(false);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateLayout();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isProcessMouseEvents()) {
            return false;
        }
        if (rangeValid == false) {
            if (sessions == null) {
                return false;
            }
            if (sessions.size() == 0) {
                return false;
            }
        }

        // Get finger/mouse positions on screen
        float x = event.getX();
        float y = event.getY();
        int action = event.getAction();
        switch (action) {

            case MotionEvent.ACTION_DOWN:

                if (attr.showLegend) {
                    fragment.resetValueViews();
                    attr.showLegend = false;
                }
                if (selectedSession != null) {
                    fragment.resetValueViews();
                    selectedSession = null;
                }
                performClick();
                selectAt(x, y);
                setCursorMove(true);
                break;

            case MotionEvent.ACTION_MOVE:
                break;

            case MotionEvent.ACTION_UP:
                setCursorMove(false);
                return true;

            case MotionEvent.ACTION_CANCEL:
                setCursorMove(false);
                return true;

            default:
                return true;
        }

        clampCursor(x);
        return true;
    }

    protected double yPixel(double y) {
        return valueToPixel(y, bounds, getTopY(), getBottomY(), yOffset);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    protected boolean drawAxes() {
        if (!drawYAxis()) {
            return false;
        }
        if (!drawXAxis()) {
            return false;
        }
        return true;
    }

    /**
     * Asks the controller's container not to intercept touches while the cursor is dragged, so a
     * scrolling parent doesn't take the gesture; it is released on up or cancel.
     */
    protected void setCursorMove(boolean enabled) {
        if (controller == null) {
            return;
        }
        controller.container.requestDisallowInterceptTouchEvent(enabled);
    }

    /**
     * Takes the lists, the DayRecord and the chart settings from attr and redraws. A null attr
     * clears the entries and drops the animator, so the next data set animates again. hostFragment
     * must be set before any non-null call, because the controller is looked up through it.
     */
    void setData(InspectAttr attr) {
        if (needsLayout) {
            updateLayout();
        }
        if (attr == null) {
            entries = null;
            if (animator != null) {
                animator.cancel();
                animator.trace("time chart root");
            }
            animator = null;

            return;
        }
        dataStart = attr.rangeStart;
        dataEnd = attr.rangeEnd;
        entries = attr.cachedGroups;
        sessions = attr.sessions;
        filteredSessions = attr.filteredSessions;
        setProcessMouseEvent(true);
        dayRecord = attr.selectedPoint;
        this.attr = attr;
        chartType = attr.currentChartType();
        timeUnit = this.attr.currentTimeUnit();
        valueKind = this.attr.currentValueKind();
        this.chartStyle = this.attr.currentChartStyle();
        controller = this.hostFragment.findHostFragment();
        invalidate();
    }

    /**
     * Sets up the debug sleep view from attr's period groups, with no sessions and touch handling
     * off. It marks attr as a debug-sleep source, and the DayRecord and controller stay as they
     * were.
     */
    void setDebugData(InspectAttr attr) {
        dataStart = attr.rangeStart;
        dataEnd = attr.rangeEnd;
        entries = attr.periodGroups;
        sessions = null;
        filteredSessions = null;
        setProcessMouseEvent(false);
        this.attr = attr;
        attr.debugSleep = true;
        chartType = attr.currentChartType();
        timeUnit = this.attr.currentTimeUnit();
        valueKind = this.attr.currentValueKind();
        this.chartStyle = this.attr.currentChartStyle();
        invalidate();
    }


    public void setProcessMouseEvent(boolean enable) {
        processMouseEvents = enable;
    }

    /**
     * Draws the window's start and end times under the plot and a tick at each, then a tick and
     * label every four hours aligned to dataStart. Labels closer than labelWidth to either end are
     * skipped so they don't overlap the end labels.
     */
    protected boolean drawXAxis() {
        if (chartType == InspectAttr.ChartType.SLEEP_VS_TIME_DEBUG) {
            return true;
        }
        if (bounds == null) {
            return false;
        }
        paint.setColor(Color.argb(255, 0, 0, 0));
        paint.setStrokeWidth(4);
        if (rangeValid) {
            DateFormat fmt = new SimpleDateFormat("HH:mm");

            axisPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(fmt.format(new Date(rangeStart * 1000L)), getLeftX(), labelY, axisPaint);

            canvas.drawText(fmt.format(new Date(rangeEnd * 1000L)), rightEdge, labelY, axisPaint);

            Double x1, x2;
            x1 = xPixel(rangeStart, true);
            if (x1 != null) {
                canvas.drawLine((float) x1.doubleValue(), tickTop, (float) x1.doubleValue(), tickBottom, paint);
            }
            x2 = xPixel(rangeEnd, true);
            if (x2 != null) {
                canvas.drawLine((float) x2.doubleValue(), tickTop, (float) x2.doubleValue(), tickBottom, paint);
            }

            long e = dataStart;
            long e2 = dataEnd;

            // extend the data range in 4-hour steps to cover the chart range
            for (; e > rangeStart; e -= 14400) {
            }
            for (; e2 < rangeEnd; e2 += 14400) {
            }
            for (; e <= e2; e += 14400) {
                x1 = xPixel(e, true);
                if (x1 != null) {
                    // skip ticks whose labels would overlap the start/end labels
                    if ((x1 - getLeftX() < labelWidth) || ((rightEdge - x1 < labelWidth))) {
                        continue;
                    }
                    canvas.drawLine((float) x1.doubleValue(), tickTop, (float) x1.doubleValue(), tickBottom, paint);
                    canvas.drawText(fmt.format(new Date(e * 1000)), (float) x1.doubleValue(), labelY, axisPaint);
                }
            }
        }
        return true;
    }

    /**
     * Sleep charts have no value axis. Other charts get three grid lines at stepValue, twice it
     * and three times it, each labelled through attr.formatCurrent. Because rangeMax is three
     * steps, the last line sits on the plot top; with stepValue 500 at scale 1 the lines fall at
     * 500, 1000 and 1500.
     */
    protected boolean drawYAxis() {
        switch (chartType) {
            case SLEEP_VS_TIME:
            case SLEEP_VS_TIME_DEBUG:
                break;
            default:
                axisPaint.setTextAlign(Paint.Align.RIGHT);

                paint.setColor(Color.BLACK);
                paint.setStrokeWidth(1);

                distanceLabel = null;
                if (stepValue != 0) {
                    distanceLabel = attr.formatCurrent(0, stepValue).unit;
                    for (long d = (long) stepValue; d <= stepValue * 3; d += stepValue) {
                        double y = yPixel(d / scaleFactor);
                        InspectUtils.LabelInfo lblinfo = attr.formatCurrent((long) d, stepValue);
                        String label = lblinfo.value;
                        canvas.drawText(label, getLeftX() - 10, (float) y, axisPaint);
                        canvas.drawLine(getLeftX(), (float) y, getRightX(), (float) y, paint);
                    }
                }

                axisPaint.setTextAlign(Paint.Align.LEFT);
                if (valueKind == InspectAttr.ValueKind.Distance && distanceLabel != null) {
                    // The distance chart's title shows the unit chosen for the current step size.
                    fragment.titleText.setText(String.format("%s(%s)", getStringRes(R.string.inspect_distance), distanceLabel));
                }
                break;
        }

        return true;
    }

    /**
     * A screen point that is also a TimeRange: start and end hold x and y truncated to long, while
     * x and y keep the exact values for drawing.
     */
    public class ChartHit extends TimeRange {
        public double x, y;

        public ChartHit(double x, double y) {
            super((long) x, (long) y);
            this.x = x;
            this.y = y;
        }
    }

    // ---- Shared by the chart views built on this one (plan zones, heart rate, periods, summary) ----

    /** A point on a chart: in screen pixels, or in data units (x a time or distance, y a value). */
    public static class ChartPoint {
        public double x;
        public double y;

        public ChartPoint(double x, double y) {
            this.x = x;
            this.y = y;
        }

        /**
         * Truncates toward zero, so fractional times are dropped.
         */
        public long toTime() {
            return (long) x;
        }
    }

    protected Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected Paint labelPaint = createAxisPaint(getContext());
    protected Paint messagePaint = createTextPaint(getContext());
    /** The data window shown: minX..maxX across, minY at the top of the plot and maxY at its bottom. */
    protected InspectUtils.ChartPadding chartRange;
    /** How far the chart is scrolled to the left, in pixels. */
    protected int scrollPos;
    protected int textLineHeight;
    /** Width of the plot window, and the baseline of the x labels. */
    protected int viewportWidth, xLabelBaseline;
    protected boolean hasData;
    /** Period charts: the value range shown, the first point flag, the axis line, the unit label. */
    protected long yMin;
    protected double yMax;
    protected boolean first;
    protected int axisY;
    protected String topLabel = "";
    protected boolean unitShown;
    /** Period charts: the first and last day shown. */
    protected long baseTime, endTime;
    /** Period bar charts: the largest bar value. */
    protected long maxBarValue;

    /** Screen x of a data x in chartRange; with clip, kept inside the plot. */
    protected Double toScreenX(double x, boolean clip) {
        return toScreenX(x, clip, chartRange);
    }

    /** Screen x of a data x in the given data window. */
    protected Double toScreenX(double x, boolean clip, InspectUtils.ChartPadding range) {
        double w = getRightX() - getLeftX();
        // Scrolling shifts everything left by scrollPos. For minX 0, maxX 100 and a plot from 35
        // to 1035, x = 50 with scrollPos 200 lands at 35 + 500 − 200 = 335. With clip, the result
        // is pinned to the plot edges instead of dropped.
        double sx = getLeftX() + (x - range.minX) / (range.maxX - range.minX) * w - scrollPos;
        if (clip) sx = Math.min(Math.max(sx, getLeftX()), getRightX());
        return sx;
    }

    /** Screen y of a data y in chartRange. */
    protected double toScreenY(double y) {
        // Grows downward: minY maps to the top row and maxY to the bottom one, which is the
        // reverse of yPixel above.
        return getTopY() + (y - chartRange.minY) / (chartRange.maxY - chartRange.minY) * (getBottomY() - getTopY());
    }

    protected ChartPoint toScreen(double x, double y) {
        return new ChartPoint(toScreenX(x, false), toScreenY(y));
    }

    /** The data point at a screen position. */
    public ChartPoint fromScreen(double sx, double sy) {
        // The inverse of toScreenX and toScreenY, with scrollPos added back before scaling.
        if (chartRange == null) return null; // not drawn yet
        double w = getRightX() - getLeftX();
        double x = chartRange.minX + (sx + scrollPos - getLeftX()) / w * (chartRange.maxX - chartRange.minX);
        double y = chartRange.minY + (sy - getTopY()) / (getBottomY() - getTopY()) * (chartRange.maxY - chartRange.minY);
        return new ChartPoint(x, y);
    }
}
