/*
 * Draws a scrollable horizontal bar chart with one row per day from rangeStart onward, where each
 * bar's length shows that day's bucket value. setData takes the buckets, chart type and style from
 * an InspectAttr, sets the row count and the row to scroll to, and posts the chart height and
 * scroll offset to weeklyFragment. Each onDraw rebuilds the scale in prepareRange, draws the axes,
 * then draws plain, percent or stacked zone bars inside a clip. Bars grow through one BarAnimator
 * per bucket, whose updates and end call back into this view. scrollPos and scrollStep are kept in
 * step as a pixel offset and a whole row index.
 */
package com.branotix.fenvazo.ui.inspect;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.branotix.fenvazo.R;
import com.branotix.fenvazo.ui.inspect.InspectAttr.ChartType;
import com.branotix.fenvazo.ui.inspect.InspectAttr.Grouping;

import app.util.AppUtils;
import app.util.AppUtils2;
import display.DisplayUtils;
import util.NetworkUtils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

@SuppressLint("SimpleDateFormat")
public class PeriodChartView extends TimeChartView  {
    public PeriodChartView(Context theContext, AttributeSet attributeSet) {
        super(theContext, attributeSet);
    }
    private static final String TAG = PeriodChartView.class.getName();
    InspectWeeklyFragment weeklyFragment;

    /**
     * Row index of the current scroll position. setScrollY and syncScroll derive it from scrollPos
     * by rounding, and scrollToPosition turns it back into pixels.
     */
    private int scrollStep = 0;

    /**
     * Pixel height of one row, set by updateLayout. Bars are drawn half this tall, so a value
     * under 2 makes the half truncate to zero and every bar pass returns false.
     */
    private double barHeight;

    /**
     * Copied from weeklyFragment.density. Plus 6, it is the last argument of every Bounds this
     * view builds; plus 7, it is the row count used in setData's month scroll.
     */
    private int fontSize;
    private int labelMargin;

    /**
     * Set in onDraw before prepareRange, so the first valued bucket of that pass seeds maxBarValue
     * instead of the previous draw's maximum.
     */
    private boolean firstPass;

    /**
     * Buckets looked up by row index. When null, onDraw, prepareRange and the posted scroll code
     * do nothing.
     */
    InspectAttr.TimeBuckets timeBuckets;

    /**
     * Pixel distance between values 1 and 0 as valueToPixel maps them for these bounds and edges;
     * updateLayout uses it as the row height.
     */
    static double barSpan(InspectUtils.Bounds b, int top, int bottom) {
        return (valueToPixel(1.0, b, top, bottom, 0) - valueToPixel(0.0, b, top, bottom, 0));
    }

    /**
     * Draws each row as a grey bar for bucket.sum, a purple bar for bucket.count over it, and
     * bucket.min as a percent label at the bar end. A cancelled controller stops the loop but
     * still returns true. A null or unselected bucket ends the pass with false and leaves later
     * rows undrawn.
     */
    private boolean drawPercentBars() {
        long min = margins.left;
        long barsize = (long) (barHeight/2.0);
        if (barsize == 0)   return false;

        linePaint.setStrokeWidth(4f);
        textPaint.setTextAlign(Paint.Align.LEFT);

        for (int x = 0; x <= timeBuckets.maxIndex; x++) {
            if (controller.isCancelled())  return true;

            InspectAttr.Bucket bucket = timeBuckets.getOrCreate(x);
            if (bucket == null || !bucket.selected) return false;

            // Rows with a zero sum get no bar, no label and no animator.
            if (bucket.sum == 0)  continue;

            ChartHit sumHit = toPoint(bucket.sum, x);
            linePaint.setStyle(Paint.Style.FILL);
            float rb = (float)sumHit.x;
            // The first draw of a bucket starts an animator from the left margin to the bar's end.
            // While it runs, its current value replaces the end, so the bar grows across the
            // frames that onAnimationUpdate requests.
            if (bucket.listener == null) {
                BarAnimator ba = BarAnimator.create(min, rb);
                bucket.listener = ba;
                ba.addUpdateListener(this);
                ba.setTarget(bucket);
                ba.addListener(this);
                ba.start();
            }
            if (BarAnimator.isActive(bucket.listener))
                rb = (Float)bucket.listener.getAnimatedValue();

            linePaint.setColor(0xFF7E7E7E);
            canvas.drawRect((float) min, (float) (sumHit.y - barsize), rb, (float) sumHit.y, linePaint);

            ChartHit countHit = toPoint(bucket.count, x);
            if (countHit == null)   return false;
            // The count bar is clamped to the animated sum bar, so it never sticks out past it
            // while growing. For example, a count at 300px with the sum animated to 180px draws
            // the purple part only to 180.
            float rl = Math.min((float)countHit.x, rb);
            linePaint.setColor(0xFF662D91);
            canvas.drawRect((float) min, (float)(countHit.y - barsize), rl, (float)countHit.y, linePaint);

            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setColor(0xFF9E9E9E);
            // The outline spans the full sum width on the count row, framing both fills in one
            // rectangle.
            canvas.drawRect((float)min, (float)(countHit.y - barsize), rb, (float)countHit.y, linePaint);

            // The label sits 10px right of the animated end, so it moves with the bar as it grows.
            canvas.drawText(String.format("%d%%", bucket.min), rb+10, (float)countHit.y, textPaint);
        }
        return true;
    }

    /**
     * Draws one bar per row for bucket.sum, with the same growth animation, cancellation result
     * and early false return as drawPercentBars.
     */
    private boolean drawHBars() {
        this.linePaint.setStrokeWidth(4f);
        long min = margins.left;
        long barsize = (long) (barHeight/2.0);
        if (barsize == 0)   return false;

        for (int x = 0; x <= timeBuckets.maxIndex; x++) {
            if (controller.isCancelled())  return true;

            InspectAttr.Bucket bucket = timeBuckets.getOrCreate(x);
            if (bucket == null || !bucket.selected) return false;

            if (bucket.sum == 0)  continue;

            ChartHit p = toPoint(bucket.sum, x);
            float rb = (float)p.x;
            if (bucket.listener == null) {
                BarAnimator ba = BarAnimator.create(min, rb);
                bucket.listener = ba;
                ba.addUpdateListener(this);
                ba.setTarget(bucket);
                ba.addListener(this);
                ba.start();
            }
            if (BarAnimator.isActive(bucket.listener))
                rb = (Float)bucket.listener.getAnimatedValue();

            this.linePaint.setStyle(Paint.Style.FILL);
            // Sums at or above timeBuckets.minTime are drawn blue and lower ones grey. For
            // example, with minTime 6000 a sum of 5999 is grey.
            this.linePaint.setColor( bucket.sum >= timeBuckets.minTime ? 0xFF3E47CB: 0xFF7E7E7E);
            this.canvas.drawRect(min, (float)p.y-barsize, rb, (float)p.y, this.linePaint);
            // The stroke pass draws a grey frame over the fill, using the same rectangle.
            this.linePaint.setStyle(Paint.Style.STROKE);
            this.linePaint.setColor(0xFF9E9E9E);
            canvas.drawRect(min, (float)p.y-barsize, rb, (float)p.y, this.linePaint);
        }
        if (this.chartType == InspectAttr.ChartType.DISTANCE_VS_PERIOD) {
            long minTime = this.timeBuckets.minTime;
        }

        return true;
    }

    /**
     * Writes the period title at the top left: the formatted range, followed after " - " by the
     * anchor value of timeBuckets for every chart type except heart rate, weight and sleep.
     */
    private void drawSummaryText() {
        long endTime = rangeEnd;
        Grouping grouping = controller.getGrouping();
        String tStr = formatRange(rangeStart, endTime, grouping);

        switch(chartType) {
            case HRATE2_VS_PERIOD:
            case WEIGHT_VS_PERIOD:
            case SLEEP_VS_PERIOD:
                break;
            default: {
                long offset = timeBuckets.anchor;
                // Calorie anchors are divided by 1000 before formatting, so 2,345,678 shows as
                // 2,345 with weeklyFragment.unitLabel. For distance, formatDistance replaces the
                // whole value text.
                if (chartType == InspectAttr.ChartType.CALORIE_VS_PERIOD) {
                    offset = offset/1000L;
                } else if (chartType == InspectAttr.ChartType.HRATE2_VS_PERIOD) {
                    offset = offset/60L;
                }
                String valueStr = String.format("%s %s", new DecimalFormat("#,###,###").format(offset), weeklyFragment.unitLabel);
                if (chartType == InspectAttr.ChartType.DISTANCE_VS_PERIOD) {
                    valueStr = InspectAttr.formatDistance(offset);
                }
                tStr = String.format("%s - %s", tStr, valueStr);
                break;
            }
        }

        String[] lines = tStr.split("\n");
        // Centres multi-line text around the second line height. For example, with 3 lines and
        // textLineHeight 40, h is 40 and the lines land at 40, 80 and 120.
        float h = (lines.length - 1) * textLineHeight / 2;
        textPaint.setTextAlign(Paint.Align.LEFT);
        int n = 0;
        for (String line: lines) {
            canvas.drawText(line, labelMargin, (n + 2) * textLineHeight - h, this.textPaint);
            n++;
        }
    }

    /**
     * Draws each row as up to four adjacent segments for zoneValues[1] to [4], coloured
     * seriesColors[3] down to [0]. n holds the running total, so each segment ends at the pixel of
     * the cumulative value and starts 1px right of the previous end. For example, values 10, 0, 5,
     * 20 give segments ending at 10, 15 and 35; the empty zone draws nothing and keeps the start.
     * A bucket that is null, not a ZoneBucket or not selected ends the pass with false.
     */
    private boolean drawZoneBars() {
        linePaint.setStrokeWidth(2f);
        long barsize = (long) (barHeight/2.0);
        if (barsize == 0)   return false;

        for (int x = 0; x <= timeBuckets.maxIndex; x++) {
            if (controller.isCancelled())  return true;

            // The left edge restarts at the margin for every row, before any segment moves it.
            float rl = margins.left;
            InspectAttr.Bucket bucket = timeBuckets.getOrCreate(x);
            if (bucket == null) return false;
            if (!(bucket instanceof InspectAttr.ZoneBucket)) return false;
            InspectAttr.ZoneBucket zb = (InspectAttr.ZoneBucket)bucket;
            if (!zb.selected)  return false;
            // A zone bucket without a zone array leaves its row empty.
            if (zb.zoneValues == null)
                continue;

            int color;
            float rb;
            long n = 0;
            if ((n += zb.zoneValues[1]) != 0) {
                ChartHit p = toPoint(n, x);
                rb = (float)p.x;
                color = InspectUtils.seriesColors[3];
                linePaint.setStyle(Paint.Style.FILL);
                linePaint.setColor(color);
                canvas.drawRect(rl, (float)p.y - barsize, rb, (float)p.y, linePaint);
                linePaint.setStyle(Paint.Style.STROKE);
                linePaint.setColor(0xFF9E9E9E);
                canvas.drawRect(rl, (float)p.y - barsize, rb, (float) p.y, linePaint);
                rl = rb + 1f;
            }
            if ((n += zb.zoneValues[2]) != 0) {
                ChartHit p = toPoint(n, x);
                rb = (float)p.x;
                color = InspectUtils.seriesColors[2];
                linePaint.setStyle(Paint.Style.FILL);
                linePaint.setColor(color);
                canvas.drawRect(rl, (float)p.y - barsize, rb, (float)p.y, linePaint);
                linePaint.setStyle(Paint.Style.STROKE);
                linePaint.setColor(0xFF9E9E9E);
                canvas.drawRect(rl, (float)p.y - barsize, rb, (float) p.y, linePaint);
                rl = rb + 1f;
            }
            if ((n += zb.zoneValues[3]) != 0) {
                ChartHit p = toPoint(n, x);
                rb = (float)p.x;
                color = InspectUtils.seriesColors[1];
                linePaint.setStyle(Paint.Style.FILL);
                linePaint.setColor(color);
                canvas.drawRect(rl, (float)p.y - barsize, rb, (float)p.y, linePaint);
                linePaint.setStyle(Paint.Style.STROKE);
                linePaint.setColor(0xFF9E9E9E);
                canvas.drawRect(rl, (float)p.y - barsize, rb, (float) p.y, linePaint);
                rl = rb + 1f;
            }
            if ((n += zb.zoneValues[4]) != 0) {
                ChartHit p = toPoint(n, x);
                rb = (float)p.x;
                color = InspectUtils.seriesColors[0];
                linePaint.setStyle(Paint.Style.FILL);
                linePaint.setColor(color);
                canvas.drawRect(rl, (float)p.y - barsize, rb, (float)p.y, linePaint);
                linePaint.setStyle(Paint.Style.STROKE);
                linePaint.setColor(0xFF9E9E9E);
                canvas.drawRect(rl, (float)p.y - barsize, rb, (float) p.y, linePaint);
            }
        }
        return true;
    }

    /**
     * Builds the title text for the range. It switches on the controller's grouping, not on the
     * grouping argument. For Weeks it uses short dates when the start falls in the current week
     * and shares a week with the end. It puts the start year before short dates when only start
     * and end share a week, and uses long dates otherwise. For Months it gives the start's year
     * and month name. Any other grouping returns null.
     */
    @SuppressLint("DefaultLocale")
    private String formatRange(long startTime, long endTime, InspectAttr.Grouping grouping) {
        String retv = null;
        Date startDate = NetworkUtils.toDate(startTime);
        Date endDate = NetworkUtils.toDate(endTime);
        Calendar c0 = Calendar.getInstance();
        switch (controller.getGrouping()) {
            case Weeks:
                String startStr = AppUtils2.formatDateShort(getContext(), startDate);
                String endStr = AppUtils2.formatDateShort(getContext(), endDate);
                // c0 still holds the current time here; only the else branch moves it to the start
                // date to read the year.
                if (AppUtils.isSameWeek(c0.getTime(), startDate) && AppUtils.isSameWeek(startDate, endDate)) {
                    retv = String.format("%s - %s", startStr, endStr);
                } else {
                    c0.setTime(startDate);
                    if (AppUtils.isSameWeek(startDate, endDate)) {
                        retv = String.format("%d %s - %s", c0.get(Calendar.YEAR), startStr, endStr);
                    } else {
                        startStr = AppUtils2.formatDateLong(getContext(), startDate);
                        endStr = AppUtils2.formatDateLong(getContext(), endDate);
                        retv = String.format("%s - %s", startStr, endStr);
                    }
                }
                break;
            case Months:
                retv = new SimpleDateFormat("yyyy MMMM").format(startDate);
                break;
        }
        return retv;
    }

    /**
     * Returns the x difference that toDataPoint gives between inputs 0 and 1 under the current
     * bounds. prepareRange scales it by InspectUtils.dpToPx(2) to get the smallest zone value it
     * keeps.
     */
    private double getMinorValue() {
        ChartHit p0 = toDataPoint(0, 0);
        ChartHit p1 = toDataPoint(1, 0);
        return p1.x - p0.x;
    }

    /**
     * Recomputes margins and row height from the view size and text height. It is skipped until
     * weeklyFragment is set, and setData calls it again whenever the chart type changes.
     */
    @Override
    protected void updateLayout() {
        if (weeklyFragment == null)
            return;

        Context context = getContext();
        viewWidth = this.getWidth();
        viewHeight = this.getHeight();

        textLineHeight = TimeChartView.getTextHeight(context);
        this.margins.left = (int) DisplayUtils.dpToPx(70.0f, context);
        this.margins.top = 5 * textLineHeight;
        this.margins.right = (int) DisplayUtils.dpToPx(15.f, context);
        // Sleep charts get extra right margin as wide as the text "100%".
        if (chartType == ChartType.SLEEP_VS_PERIOD || chartType == ChartType.SLEEP_VS_SUMMARY) {
            this.margins.right = (int) ( DisplayUtils.dpToPx(15.f, context) + textPaint.measureText("100%"));
        }

        this.rightEdge = viewWidth-margins.right;

        this.labelMargin = (int) DisplayUtils.dpToPx(20.0f, context);
        this.margins.bottom = 3* textLineHeight;

        fontSize = weeklyFragment.density;
        int top = getTopY();
        int bottom = getBottomY();
        // The row height uses the same bounds shape as prepareRange but with a zero maximum; only
        // the last argument comes from fontSize.
        InspectUtils.Bounds b = new InspectUtils.Bounds(0, 0, 0, fontSize + 6);
        barHeight = barSpan(b, top, bottom);
    }

    /**
     * Captures scrollStep now, then on a later turn of the UI message queue sizes the fragment's
     * chart and scrolls it to that row.
     */
    protected void scrollToPosition() {
        final int e = this.scrollStep;
        post(new Runnable() {
            @Override
            public void run() {
                if (timeBuckets == null)
                    return;
                // The height covers every row plus the visible area below the top margin and 10dp.
                // For example, maxIndex 30, barHeight 50, viewHeight 800 and margins.top 200 give
                // 1500 + 600 + 10dp.
                double maxY = timeBuckets.maxIndex * barHeight + (viewHeight-margins.top) + DisplayUtils.dpToPx(10.f, getContext());
                weeklyFragment.setChartHeight((int)Math.ceil(maxY));
                final int i = (int)Math.round(e * barHeight);
                weeklyFragment.scrollView.setScrollY(i);
                scrollPos = i;
                // The nested post writes the same offset again on a still later turn, after
                // setChartHeight has been called.
                post(new Runnable() {
                    @Override
                    public void run() {
                        weeklyFragment.scrollView.setScrollY(scrollPos);
                        scrollPos = i;
                    }
                });
            }
        });
    }

    /**
     * Snaps the scroll offset to whole rows and pushes it to the fragment's scrollView. setData
     * calls it before taking new data.
     */
    protected void syncScroll() {
        if (weeklyFragment == null)
            return;

        // Snaps the offset to whole rows. For example, with barHeight 50 and scrollPos 130, the
        // step is 3 and the view and scrollView both move to 150, because setScrollY rewrites
        // scrollPos.
        this.scrollStep = (int)Math.round(this.scrollPos / barHeight);
        int vp = (int)Math.round(scrollStep * barHeight);
        setScrollY(vp);
        // This view's own offset is already updated even when the fragment has no scrollView.
        if (weeklyFragment.scrollView == null)
            return;
        weeklyFragment.scrollView.setScrollY(this.scrollPos);
        invalidate();
    }

    /**
     * Sets bounds from the largest bar value, seeded by the first valued bucket while firstPass is
     * set. Zone charts measure each row as the total of zone values 1 to 4, and return false for
     * any bucket that is not a ZoneBucket.
     */
    @Override
    protected boolean prepareRange() {
        if (timeBuckets == null)  return false;
        boolean redraw = false;

        for (int bIdx : timeBuckets.keys()) {
            InspectAttr.Bucket bucket = timeBuckets.getOrCreate(bIdx);
            if (controller.isCancelled())   return false;
            if (bucket == null)   continue;
            // -10000 marks a bucket without a value
            if (bucket.sum == -10000L)  continue;
            if (firstPass) {
                maxBarValue = bucket.sum;
                firstPass = false;
            }
            long m = bucket.sum;
            if (this.chartStyle == InspectAttr.ChartStyle.HZONEBAR) {
                if (!(bucket instanceof InspectAttr.ZoneBucket)) return false;
                InspectAttr.ZoneBucket zb = (InspectAttr.ZoneBucket)bucket;
                if (zb.zoneValues == null) continue;
                m = zb.zoneValues[1] + zb.zoneValues[2] + zb.zoneValues[3] + zb.zoneValues[4];
            }
            maxBarValue = Math.max(m, maxBarValue);
        }
        // The scale always reaches at least minTime, so the min marker drawn by drawXAxis fits on
        // the chart.
        maxBarValue = Math.max(maxBarValue, timeBuckets.minTime);
        maxBarValue = Math.max(maxBarValue, 1L); // keep the scale non-zero
        bounds = new InspectUtils.Bounds(0, 0, maxBarValue, fontSize + 6);
        if (this.chartStyle != InspectAttr.ChartStyle.HZONEBAR)  return true;

        // smallest visible zone segment
        int maxValue = (int) Math.ceil(getMinorValue() * InspectUtils.dpToPx(2));
        redraw = false;
        // Raises every non-zero zone value below that minimum up to it, changing the buckets in
        // place. For example, with a minimum of 12 a zone of 3 becomes 12, while zeros stay zero
        // and remain undrawn.
        for (int i : timeBuckets.keys()) {
            InspectAttr.ZoneBucket bucket = (InspectAttr.ZoneBucket)timeBuckets.getOrCreate(i);
            if (bucket.sum == -10000L)  continue;
            if (bucket.zoneValues == null)  continue;
            for (int j = 0; j < 5; j++) {
                if (bucket.zoneValues[j] == 0)  continue;
                if (bucket.zoneValues[j] < maxValue) {
                    bucket.zoneValues[j] = maxValue;
                    redraw = true;
                }
            }
        }
        // After any raise the range is computed again with firstPass already false. The earlier
        // maximum carries over, and only a larger row total can replace it.
        if (redraw) return prepareRange();
        return true;
    }

    /**
     * Marks the finished bucket with BarAnimator.DUMMY. Its listener stays non-null, so the draw
     * loops do not start another animator, and the redraw shows the final width.
     */
    @Override
    public void onAnimationEnd(Animator animation) {
        if (animation instanceof BarAnimator) {
            Object obj = ((BarAnimator)animation).getTarget();
            if (obj instanceof InspectAttr.Bucket) {
                InspectAttr.Bucket bucket = (InspectAttr.Bucket) obj;
                bucket.listener.trace("before dummy");
                bucket.listener = BarAnimator.DUMMY;
                invalidate();
            }
        }
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // redraw on every animation frame
        invalidate();
    }

    /**
     * Skips drawing until the fragment, controller, a valid chart type and buckets are present,
     * and draws nothing for day grouping.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (weeklyFragment == null)    return;
        if (controller == null)  return;
        if (controller.getGrouping() == InspectAttr.Grouping.Days)  return;
        if (chartType == InspectAttr.ChartType.INVALID_VALUE)  return;
        if (this.timeBuckets == null)  return;
        // The order matters: firstPass must be set before prepareRange, and drawXAxis returns
        // false while prepareRange has not yet set bounds.
        firstPass = true;
        if (!prepareRange())  return;
        this.canvas = canvas;
        if (!drawAxes())   return;
        if (controller.isCancelled())  return;

        canvas.save();
        // The clip spans the full width, from half a row plus 10px above the top edge to 10px
        // below the bottom edge. Scrolled rows outside that band are cut off.
        canvas.clipRect(0, (float)(getTopY() - barHeight/2.0 - 10), viewWidth, (float) getBottomY() + 10);

        switch(this.chartStyle) {
            case HBar:
                if (!drawHBars()) break;
                break;
            case H2Bar:
                if (!drawPercentBars()) break;
                break;
            case HZONEBAR:
                if (!drawZoneBars()) break;
                break;
        }
        canvas.restore();
        // Loading is cleared after any bar pass, even one that returned false. It stays set when
        // the axes fail or the controller is cancelled.
        weeklyFragment.setLoading(false);
    }

    /**
     * Consumes touches only under month grouping; elsewhere, returning false passes the event on.
     * Down calls performClick and starts cursor movement, and up stops it and notifies the
     * fragment. Other actions are consumed with no effect.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // months only
        if (controller.getGrouping() != InspectAttr.Grouping.Months) {
            return false;
        }

        int act = event.getAction();
        switch(act) {
            case MotionEvent.ACTION_UP:
                setCursorMove(false);
                weeklyFragment.onCursorReleased();
                break;
            case MotionEvent.ACTION_DOWN:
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
     * Takes a new data set. It snaps the current scroll first, then copies the range, controller,
     * buckets, chart type, unit, value kind and style, sets the row count and posts the scroll.
     * Null data clears timeBuckets so drawing stops.
     */
    @Override
    void setData(InspectAttr data) {
        syncScroll();

        if (data == null) {
            this.timeBuckets = null;
            return;
        }
        this.rangeStart = data.rangeStart;
        this.rangeEnd = data.rangeEnd;

        this.attr = data;
        this.controller = weeklyFragment.getSettings();
        this.timeBuckets = this.attr.primaryGroups;
        if (timeBuckets == null)
            return;

        ChartType ctype = this.attr.currentChartType();
        if (this.chartType != ctype) {
            this.chartType = ctype;
            updateLayout();
        }
        this.timeUnit = this.attr.currentTimeUnit();
        this.valueKind = this.attr.currentValueKind();
        this.chartStyle = this.attr.currentChartStyle();
        this.fontSize = this.weeklyFragment.density;

        Calendar c0 = new GregorianCalendar();
        int cp = fontSize+7;
        c0.setTime(NetworkUtils.toDate(rangeStart));
        int n = AppUtils.daysBetween(rangeEnd, rangeStart);
        // maxIndex is the last row index, and the draw loops run from 0 through it inclusive.
        this.timeBuckets.maxIndex = n;

        Grouping grouping = this.controller.getGrouping();
        // Under month grouping with today inside [rangeStart, rangeEnd), the scroll row is today's
        // day of month minus fontSize + 7, floored at 0. For example, with fontSize 8 the 20th
        // gives row 5 and the 10th gives 0. In every other case the chart scrolls to the top.
        if (grouping == Grouping.Months) {
            long millis = this.timeBuckets.todayMillis;
            if (rangeStart <= millis && millis < rangeEnd) {
                c0.setTime(NetworkUtils.toDate(millis));
                int DAY_OF_MONTH = c0.get(Calendar.DAY_OF_MONTH);
                this.scrollStep = Math.max(0, DAY_OF_MONTH - cp);
            } else {
                this.scrollStep = 0;
            }
        } else
            this.scrollStep = 0;

        scrollToPosition();
    }

    /**
     * Overrides without calling super. It stores the pixel offset and rounds it to a row, so 130
     * with barHeight 50 gives step 3, then redraws.
     */
    @Override
    public void setScrollY(int p) {

        this.scrollPos = p;
        this.scrollStep = (int)Math.round(p / barHeight);
        invalidate();
    }

    /**
     * Draws a dashed vertical line at timeBuckets.maxTime, or at maxBarValue for heart rate,
     * labelled with its value. For steps and calories it adds a min line, then draws the summary
     * title. The finally block clears the dash from the shared linePaint on every exit, so later
     * bar strokes are not dashed.
     */
    @Override
    protected boolean drawXAxis() {
        DecimalFormat formatter = new DecimalFormat("#,###,###");
        if (bounds == null)  return false;

        Double px = xPixel(timeBuckets.maxTime, true);
        if (this.chartType == InspectAttr.ChartType.HRATE2_VS_PERIOD)
            px = xPixel(maxBarValue, true);

        boolean retv = false;
        try {
            long maxValue = timeBuckets.maxTime;
            long minValue = timeBuckets.minTime;
            if (this.chartType == InspectAttr.ChartType.CALORIE_VS_PERIOD) {
                maxValue = maxValue / 1000;
                minValue = minValue / 1000;
            }

            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setStrokeWidth(4f);
            linePaint.setPathEffect(new DashPathEffect(new float[]{5, 5}, 0));
            if (px != null) {
                this.canvas.drawLine((float) px.doubleValue(), (float) (2.5 * textLineHeight), (float) px.doubleValue(), viewHeight - this.margins.bottom + 2 * textLineHeight, this.linePaint);
                // Labels in the left half are left-aligned 10px right of the line; others are
                // right-aligned 10px left of it, so the text stays on the wider side.
                boolean left = px < viewWidth / 2;
                this.textPaint.setTextAlign(left ? Paint.Align.LEFT : Paint.Align.RIGHT);
                if (this.chartType == InspectAttr.ChartType.HRATE2_VS_PERIOD) {
                    canvas.drawText(getStringRes(2131559730) + " 2+", (float) px.doubleValue() + (left ? +10 : -10), 3 * textLineHeight, this.textPaint);
                } else {
                    canvas.drawText(getStringRes(R.string.inspect_summary_max), (float) px.doubleValue() + (left ? +10 : -10), 3 * textLineHeight, this.textPaint);
                }
                String valueStr = "";
                switch (this.chartType) {
                    case WEIGHT_VS_PERIOD:
                        valueStr = InspectAttr.formatWeight(maxValue);
                        break;
                    case SLEEP_VS_PERIOD:
                        // Sleep and heart-rate values are divided by 60 with rounding to nearest:
                        // 89 gives 1 and 90 gives 2.
                        maxValue = (maxValue + 30) / 60;
                        valueStr = AppUtils.formatDuration(maxValue);
                        break;
                    case DISTANCE_VS_PERIOD:
                        valueStr = InspectAttr.formatDistance(maxValue);
                        break;
                    case HRATE2_VS_PERIOD:
                        maxValue = (maxValue + 30) / 60;
                        valueStr = AppUtils.formatDuration(maxValue);
                        break;
                    default:
                        valueStr = String.format("%s %s", formatter.format(maxValue), weeklyFragment.unitLabel);
                        break;
                }
                this.canvas.drawText(valueStr, (float) px.doubleValue() + (left ? +10 : -10), 4 * textLineHeight, this.textPaint);
            }

            // Steps and calories also mark minTime, with its label near the bottom margin. If that
            // position is null, the method returns false without drawing the title.
            switch (this.chartType) {
                case STEP_VS_PERIOD:
                case CALORIE_VS_PERIOD:
                    px = xPixel(timeBuckets.minTime, true);
                    if (px == null) return false;
                    this.canvas.drawLine((float) px.doubleValue(), (float) (2.5 * textLineHeight), (float) px.doubleValue(), viewHeight - this.margins.bottom + 2 * textLineHeight, this.linePaint);
                    boolean left = px < viewWidth / 2;
                    this.textPaint.setTextAlign(left ? Paint.Align.LEFT : Paint.Align.RIGHT);
                    this.canvas.drawText(getStringRes(R.string.inspect_summary_min), (float) px.doubleValue() + (left ? +10 : -10), viewHeight - this.margins.bottom + textLineHeight, this.textPaint);
                    this.canvas.drawText(String.format("%s %s", formatter.format(minValue), weeklyFragment.unitLabel), (float) px.doubleValue() + (left ? +10 : -10), viewHeight - this.margins.bottom + 2 * textLineHeight, this.textPaint);
                    break;
            }

            drawSummaryText();
            retv = true;
        } finally {
            linePaint.setPathEffect(null);
        }
        return retv;
    }

    /**
     * Draws a right-aligned label for each row, ending 10px left of the left margin. It uses the
     * same vertical clip as the bars but only out to getRightX. Each label is the weekday name and
     * day of month for rangeStart plus j days. Today's row shows the today string, and rows later
     * than the start of today are grey.
     */
    @Override
    protected boolean drawYAxis() {
        textPaint.setTextAlign(Paint.Align.RIGHT);
        Date todayDate = Calendar.getInstance().getTime();
        canvas.save();
        canvas.clipRect(0, (float)(getTopY() - barHeight/2.0 - 10), getRightX(), (float) getBottomY() + 10);
        try {
            for (int j = 0; j <= timeBuckets.maxIndex; j++) {
                double y = yPixel(j);

                Calendar c0 = new GregorianCalendar();
                long millis = NetworkUtils.dayOffset(j, rangeStart);
                Date date = NetworkUtils.toDate(millis);
                c0.setTime(date);
                // DAY_OF_WEEK runs from 1 to 7, so subtracting 1 gives indexes 0 to 6 into
                // weekdayNames.
                int weekdayIdx = c0.get(Calendar.DAY_OF_WEEK) - 1;
                int day = c0.get(Calendar.DAY_OF_MONTH);
                String label = InspectUtils.weekdayNames[weekdayIdx] + " " + day;

                // Each row gets its own Paint copy, so the grey colour never sticks to the shared
                // textPaint.
                Paint textPaint0 = new Paint(textPaint);
                boolean isToday = NetworkUtils.isSameDay(todayDate, date);
                if (isToday)  label = this.getStringRes(R.string.inspect_summary_today);
                if (millis > NetworkUtils.startOfDayMillis(todayDate)) textPaint0.setColor(0xFFB0B0B0);
                canvas.drawText(label, margins.left - 10, (float) y, textPaint0);
            }
        } finally {
            canvas.restore();
        }
        return true;
    }
}
