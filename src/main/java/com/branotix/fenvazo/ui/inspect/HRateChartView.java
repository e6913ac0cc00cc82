/*
 * Draws one day of heart-rate samples as a horizontally scrolling line over shaded heart-rate zone
 * bands. setData copies the series and time window from the attributes, retries on the next UI
 * loop until the view has a measured width, then builds the zone range and the baseline position
 * and posts the initial scroll. onDraw runs only after that setup has filled zoneBounds,
 * chartRange and seriesBuffer, and paints the zone bands and labels, then the clipped data curve,
 * then the time ticks. The scroll position, the content width and the baseline position are shared
 * with chartFragment and tabsFragment.
 */
package com.branotix.fenvazo.ui.inspect;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;

import app.fitness.AppSettings;
import com.branotix.ilib.service.WorkoutTracker;
import com.branotix.fenvazo.ui.training_plan.PlanHeartZoneView;
import util.NetworkUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class HRateChartView extends PlanHeartZoneView {
    private final static String TAG= HRateChartView.class.getName();

    HeartRateDayFragment chartFragment;
    InspectTabsFragment tabsFragment;
    private InspectAttr.SeriesBuffer seriesBuffer;
    // beginning and end timestamps of data window
    private long windowStart;
    /**
     * Time in seconds, as formatTick multiplies stamps by 1000 to build a Date.
     */
    protected long windowEnd;
    // Extra pixels allowed beyond the right edge of the content
    int extraPixels;

    // -----------------------------------------------------------------------------------------------------------
    //
    //   L I F E   C Y C L E
    //
    // -----------------------------------------------------------------------------------------------------------



    public HRateChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    /*
     * Get zone boundaries for the max heart rate, and then compute
     * the bounds of a range which includes those boundaries.
     */
    private void updateZoneRange() {
        // For the current day, or when the day has no positive max heart rate, the max from app
        // settings is used instead.
        boolean isCurrent = NetworkUtils.isSameDay(NetworkUtils.toDate(attr.selectedPoint.getDayStart()),Calendar.getInstance().getTime());
        int maxHR = attr.selectedPoint.getMaxHeartRate();
        if (maxHR <= 0 || isCurrent ) {
            // Fall back to the max HR from the app settings
            AppSettings settings = AppSettings.getInstance(InspectUtils.appContext);
            if (settings != null) {
                maxHR = settings.getMaxHr();
            }
        }

        // Reversed so index 0 is the highest bound; code below reads indices 0 to 5, so the list
        // must hold at least six entries.
        List<Integer> boundaryList = WorkoutTracker.getZoneBounds(maxHR);
        // We invert the boundaries so higher values have lower y coords
        Collections.reverse(boundaryList);
        zoneBounds = boundaryList;

        int top = boundaryList.get(0);
        // The lower edge sits 40 below the lowest bound, leaving room below the bottom zone.
        int bot = zoneBounds.get(5) - 40;
        double left = windowStart;

        // Default (COMPACT mode)
        double right = windowEnd;
        // Apply delta only to horizontal for FULL mode
        if (!InspectAttr.isCompact()) {
            // In full mode the right edge comes from pixelsForRange(rangeIndex) rather than from
            // windowEnd.
            right = windowStart + InspectAttr.pixelsForRange(InspectAttr.rangeIndex);
        }

        chartRange = new InspectUtils.ChartPadding(left,top,right,bot);
    }

    private void scheduleScroll(){
        post(new Runnable() {
            @Override
            public void run() {
                scrollPos = 0;

                // Content width is the screen x of windowEnd plus the right margin and one pixel;
                // chartFragment uses it to size the scrolling content.
                int w = (int) Math.ceil(toScreenX(windowEnd, false) + margins.right + 1);
                chartFragment.setLineWidth(w);

                // A pending offset from the attributes overrides the scroll position once,
                // then is reset.
                if (attr.offset != -1L) {
                    tabsFragment.value = attr.offset;
                    tabsFragment.count = 0;
                    attr.offset= -1L;
                }
                int offset = 0;
                // count selects how value is read: 0 puts that time at the left edge of the plot,
                // 1 centres it, 2 takes value as a pixel offset, and anything else scrolls to 0.
                switch (tabsFragment.count) {

                    case 0: {
                        // Scroll so the position is at the left edge
                        offset = getLeftX();
                        offset = (int) (toScreenX(tabsFragment.value, false) - offset);
                        break;
                    }


                    case 1: {
                        // Scroll so the position is centered
                        offset = (getLeftX() + getRightX()) / 2;
                        offset = (int) (toScreenX(tabsFragment.value, false) - offset);
                        break;
                    }

                    case 2: {
                        offset = (int) tabsFragment.value;
                        break;
                    }

                    default:
                        offset = 0;
                        break;
                }

                // Keeps the offset within the scrollable width w minus the visible width.
                offset = Math.min(Math.max(0, offset), w-viewWidth);
                // AFTER the size of the control has been set, scroll to the offset
                chartFragment.scrollView.setScrollX(offset);
                scrollPos = offset;

                // To ensure this sticks, run it again
                final int clamped = offset;

                // Posting again reapplies the same offset on a later loop, after the new content
                // width has taken effect.
                post(new Runnable() {
                    @Override
                    public void run() {
                        chartFragment.scrollView.setScrollX(clamped);
                        scrollPos = clamped;
                    }
                });
                invalidate();
                chartFragment.selectedIndex = 0;
            }
        });
    }

    /**
     * Ticks left of the plot or beyond the right edge plus extraPixels are skipped; an empty label
     * gets a 5dp tick, a labelled one 10dp.
     */
    private void drawTimeTick(long stamp){
        int xPos = (int)toScreenX(stamp,false).doubleValue();
        if (xPos < getLeftX()) {
            return;
        }
        if(xPos > getRightX()+this.extraPixels) {
            return;
        }
        String formatted = formatTick(stamp);
        canvas.drawText(formatted,xPos,labelY,textPaint);
        canvas.drawLine(xPos,chartFragment.position,xPos,chartFragment.position + InspectUtils.dpToPx(formatted.isEmpty() ? 5.0f : 10.0f),paint);
    }




    /*
     * Return a string which represents the hh:mm:ss components of the time, optionally
     * omitting seconds or minutes based on the rangeIndex value.
     */
    private String formatTick(long stamp){
        final String HH_MM_SS = "HH:mm:ss";
        final String HH_MM = "HH:mm";
        final String HH = "HH";
        int stepSecs = InspectAttr.stepSeconds[InspectAttr.rangeIndex];
        // windowEnd is formatted one second later; if windowEnd falls one second before a full
        // hour, the label shows that hour.
        if (stamp == windowEnd) {
            stamp = windowEnd + 1L;
        }
        SimpleDateFormat fmt = new SimpleDateFormat(HH_MM_SS,Locale.US);
        if (InspectAttr.isCompact()) {
            fmt = new SimpleDateFormat(HH,Locale.US);
        }
        else {
            // Only every weight-th step from windowStart gets a label; others return an empty
            // string. With stepSecs 1800 and weight 2, windowStart+1800 has index 1 and gets "",
            // while windowStart+3600 has index 2 and is labelled.
            int dataIndex = (int)(stamp - windowStart) / stepSecs;
            int weight = InspectAttr.stepWeights[InspectAttr.rangeIndex];
            int bucket = dataIndex % weight;
            if (bucket != 0) {
                return "";
            }
            // The format drops whatever the step cannot reach: a step of 1800 is not a multiple of
            // 3600 but is of 60, so labels read HH:mm.
            if ((stepSecs % 3600) == 0) {
                // HH
                fmt = new SimpleDateFormat(HH, Locale.US);
            } else if ((stepSecs % 60) == 0) {
                // HH:mm
                fmt = new SimpleDateFormat(HH_MM, Locale.US);
            }
        }
        // SimpleDateFormat uses the default time zone here.
        String s = fmt.format(new Date(stamp*1000L));
        // Midnight reads as 24 everywhere but at the window start, so a day-end tick shows 24:00
        // and the start shows 00:00.
        if (stamp != windowStart) {
            // NOTE: Show midnight as 24, except at the window beginning
            if (s.equals("00"))
                s = "24";
            if (s.equals("00:00"))
                s =  "24:00";
            if (s.equals("00:00:00"))
                s =  "24:00:00";
        }
        return s;
    }

    @Override
    protected void updateLayout() {
        this.viewWidth = getWidth();
        this.viewHeight = getHeight();

        textLineHeight = TimeChartView.getTextHeight(getContext());
        final float pad = InspectUtils.dpToPx(5.0f);
        // The label column is wide enough for three digits plus padding.
        labelWidth = (int)(textPaint.measureText("000")+pad);

        this.margins.left = (int)(labelWidth+pad);

        // wait until container size and resources are initialized
        if (this.chartFragment == null || this.viewWidth == 0) {
            this.noData = true;
            return;
        }

        float textTop = InspectUtils.dpToPx(14.0f);
        margins.top = (int)textTop;

        // Half the width of a full HH:mm:ss label, so a label centred on the right edge stays
        // inside the view.
        margins.right = (int)(textPaint.measureText("00:00:00") / 2 + pad);
        margins.bottom = 0 + (int) (3 * textTop );

        rightEdge = viewWidth - margins.right;


        this.noData = false;
    }


    /*
     * We implement a horizontal RIGHT(max) limit which is extended by a few pixels.
     */
    @Override
    public float clampScroll(float x) {
        // Without data only the left bound applies.
        return !noData ? Math.min(Math.max(getLeftX(), x), getRightX() + this.extraPixels) : Math.max(getLeftX(), x);
    }


    @Override
    protected void drawDataCurve() {
        // draw the curve
        paint.setColor(-1422145);
        paint.setStyle(Paint.Style.STROKE);
        paint.setPathEffect(new CornerPathEffect(10));
        paint.setStrokeWidth(3);
        PathBuilder pathBuilder = new PathBuilder(canvas,paint);

        double unused = 0.0;
        // Points up to 160 pixels outside the plot are still fed to the path, so line segments
        // that enter the visible area from outside are drawn.
        int slopFactor = 20 * 8;
        // Only the x of this point is used, as the time at the left edge minus the slop.
        TimeChartView.ChartPoint startPoint = fromScreen(getLeftX() - slopFactor, unused);
        int pinStart = 0;
        int pinEnd = seriesBuffer.size()-1;

        // binary search for the first point near the visible start
        while(pinEnd - pinStart > 1) {
            int middle = (pinEnd + pinStart) / 2;
            InspectAttr.DataPoint middlePoint = seriesBuffer.getPoint(middle);
            if (middlePoint.time > startPoint.x) {
                pinEnd = middle;
            }
            else {
                pinStart = middle;
            }
        }

        canvas.save();
        // The clip keeps the curve out of the label column and right margin; finally restores the
        // canvas even if drawing throws.
        canvas.clipRect(getLeftX(),0,getRightX(),viewHeight);
        try {
            for (int i= pinStart; i<seriesBuffer.size(); i++) {
                InspectAttr.DataPoint dataPoint = seriesBuffer.getPoint(i);
                // A null or negative value breaks the path, so gaps in the data show as gaps in
                // the line.
                if (dataPoint.value == null || dataPoint.value < 0) {
                    pathBuilder.breakLine();
                    continue;
                }
                TimeChartView.ChartPoint chartPoint = toScreen(dataPoint.time,dataPoint.value);
                if (chartPoint.x < getLeftX()-slopFactor) {
                    continue;
                }
                if (chartPoint.x > getRightX()+slopFactor) {
                    break;
                }

                pathBuilder.lineTo((float)chartPoint.x,(float)chartPoint.y);
                // Flagged samples get a filled dot of radius 5 in the curve colour, and the style
                // returns to STROKE for the path.
                if (dataPoint.flagged) {
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle((float)chartPoint.x,(float)chartPoint.y,5.0f,paint);
                    paint.setStyle(Paint.Style.STROKE);
                }
            }
            pathBuilder.flush();
        }
        finally {
            canvas.restore(); // remove clipping rect
        }
    }

    /*
     * Fill the heart rate zones and label their boundaries on the Y-axis.
     */
    @Override
    protected void drawYLabels() {
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i <= 5; i++) {
            int n = zoneBounds.get(i);
            // Interior bounds are labelled one above their value, the first and last as they are;
            // a bound of 152 at index 2 shows 153.
            int padding = (0 == i || i == 5) ? 0 : 1;
            int value = n + padding;
            float high = (float) toScreenY(n);
            if (i < 5) {
                int oo = zoneBounds.get(i + 1);
                padding = (i + 1) == 5 ? 0 : 1;
                int y2 = oo + padding;
                float low = (float) toScreenY(y2);
                // Draw filled rect
                int c = InspectUtils.zoneColors[i];
                c = InspectUtils.withAlpha(c,0.5f);
                paint.setColor(c);
                // Each band spans bound i to bound i+1 in that zone's colour at half alpha.
                canvas.drawRect(getLeftX(), high, getRightX(), low, paint);
            }
            textPaint.setTextAlign(Paint.Align.RIGHT);
            if (hasData) {
                canvas.drawText("" + value, labelWidth, high, textPaint);
            }
        }
        if (hasData) {
            // The value at the baseline is written just above it.
            canvas.drawText("" + topValue, labelWidth, chartFragment.position - InspectUtils.dpToPx(5.0f), textPaint);
        }
    }


    protected double getCenterTime(){
        int middle = (getLeftX() + getRightX()) / 2;
        TimeChartView.ChartPoint  screenPoint = fromScreen(middle,0.0);
        // Time at the horizontal centre of the plot, or 0.0 when fromScreen returns null.
        return screenPoint!= null ? screenPoint.x : 0.0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // These three are set only after setData has reached updateZoneRange, so nothing is drawn
        // before then.
        if (this.zoneBounds != null && this.chartRange != null && this.seriesBuffer != null) {
            this.canvas = canvas;
            hasData = this.seriesBuffer.rawSize() != 0;
            updateLayout();
            chartFragment.setLabelVisible(!hasData);
            // Zone bands are drawn before the curve, so the curve stays on top.
            drawYAxis();
            drawDataCurve();
            drawXAxis();

            chartFragment.onVisibilityChanged(false);
        }
    }

    @Override
    void setData(final InspectAttr attr) {
        if (attr == null) {
            seriesBuffer = null;
            return;
        }

        // tabsFragment is read on every call, so chartFragment must be set before setData.
        tabsFragment = chartFragment.parentFragment;

        seriesBuffer = attr.seriesBuffer;
        windowStart = attr.windowStart;
        windowEnd = attr.windowEnd;
        this.attr = attr;
        chartFragment.setTimeOption(InspectAttr.rangeIndex);

        // An empty window stops here, leaving zoneBounds and chartRange as they were.
        if (windowStart == windowEnd) {
            return;
        }
        // Adjust layout if needed
        if (noData) {
            updateLayout();
        }
        /*
         * If the width is 0, wait for layout to measure.
         */
        if (noData) {
            // Reposts itself each loop until layout gives the view a width.
            post(new Runnable() {
                @Override
                public void run() {
                    setData(attr);
                }
            });
        }
        else {
            // Set range, then schedule scrolling (next runloop)
            updateZoneRange();

            /* Use current position to update label */
            int maxValue = (int) fromScreen(0.0, viewHeight-InspectUtils.dpToPx(25.0f)).y;
            // topValue is the value at 25dp above the bottom of the view, but never below the
            // lowest bound minus 40.
            this.topValue = (int) Math.max(maxValue,zoneBounds.get(5) - 40);

            // The baseline position and labelY depend on chartRange, so they follow
            // updateZoneRange.
            chartFragment.position = (int)toScreenY(this.topValue);
            labelY = chartFragment.position + (int) InspectUtils.dpToPx(18.0f);

            scheduleScroll();
        }
    }



    @Override
    protected boolean drawXAxis() {
        if (!hasData) {
            return true;
        }

        int top = chartFragment.position;
        paint.setColor(-2171170);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4.0f);
        canvas.drawLine(20,top,viewWidth-20,top,paint);

        textPaint.setTextAlign(Paint.Align.CENTER);

        // The label step depends on the selected range; compact mode uses 8 hours.
        int step = InspectAttr.isCompact() ? (8 * 60 * 60) :  InspectAttr.stepSeconds[InspectAttr.rangeIndex];

        // Start 160 pixels before visible rect
        TimeChartView.ChartPoint refPoint = fromScreen(getLeftX()-160,0.0);
        // Align to steps counted from the window start
        long baseStamp =  windowStart;
        long rawStamp = refPoint.toTime();
        // Aligns the first tick to a whole step from windowStart; with windowStart 0, step 3600
        // and rawStamp 5000, startPos is 3600. Integer division truncates toward zero, so a
        // rawStamp before windowStart starts at windowStart.
        long startPos = baseStamp + ((rawStamp-baseStamp)/step)*step;

        // In full mode the scroll may pass the right edge by the dp value of the reciprocal of
        // stepWidth.
        this.extraPixels = InspectAttr.isCompact() ? 0 : (int)InspectUtils.dpToPx((float)(1.0/ InspectAttr.stepWidth(InspectAttr.rangeIndex)));
        for (long stamp=startPos; stamp <= windowEnd; stamp += step) {
            drawTimeTick(stamp);
        }
        // The window end always gets a tick, even when it is not on a step.
        drawTimeTick(windowEnd);

        return true;
    }

    @Override
    protected boolean drawYAxis() {
        drawYLabels();
        return true;
    }
}
