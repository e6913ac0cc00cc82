package com.branotix.fenvazo.ui.inspect;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;

import app.util.AppUtils;
import logging.Logger;
import util.NetworkUtils;

import java.util.Date;

/**
 * Period chart of zone buckets, one bucket per day offset from baseTime, drawn either as two zone
 * curves (POLY_LINE) or as stacked zone bars (VZONEBAR).
 */
public class HRPeriodChartView extends TimeChartView {
    private final static String TAG= HRPeriodChartView.class.getName();

    protected InspectAttr.TimeBuckets buckets;
    HeartRateFragment heartRateFragment;

    protected int layoutMode;

    private double unitWidth;
    private InspectAttr.Grouping grouping;

    // -----------------------------------------------------------------------------------------------------------
    //
    //   L I F E   C Y C L E
    //
    // -----------------------------------------------------------------------------------------------------------

    public HRPeriodChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    // -----------------------------------------------------------------------------------------------------------
    //
    //   D R A W
    //
    // -----------------------------------------------------------------------------------------------------------

    /*
     * Draw label(s) under the grid.
     * x = day index offset
     * label1 = day of month
     * label2 = day name (weekly grouping only)
     */
    private void drawXLabel(long x){
        Double x1 = toScreenX(x, true);
        if (x1 == null) {
            Logger.warn(TAG,"hjc#75223,drawXAxis:x1=null,chartRange=%s,pin=%d",chartRange,x);
            return;
        }
        // Each offset adds a fixed 86400 seconds, so x = 7 gives baseTime + 604800.
        long timeValue = baseTime + (x *86400);
        Date d = NetworkUtils.toDate(timeValue);
        String s = "" + NetworkUtils.getDayOfMonth(d);
        canvas.drawText(s,(float)x1.doubleValue(),labelY,textPaint);
        // two rows for weekly summary
        if (grouping == InspectAttr.Grouping.Weeks) {
            // The -1 turns the 1-based day of week into an index into weekdayNames.
            s  = InspectUtils.weekdayNames[NetworkUtils.getDayOfWeek(d)-1];
            canvas.drawText(s,(float)x1.doubleValue(),labelY+ textLineHeight,textPaint);
        }
    }

    /*
     * Return the width of a single unit on the time axis. The width is the horizontal distance
     * between 0 and 1.
     */
    private double computeUnitWidth(InspectUtils.ChartPadding padding) {
        double p1 = 1.0;
        Double x1 = toScreenX(p1, false, padding);
        p1 = 0.0;
        Double x0 = toScreenX(p1, false, padding);
        if (x1 == null || x0 == null) {
            return 0.0;
        }
        return x1.doubleValue() - x0.doubleValue();
    }

    /*
     * For line plots (type=POLY_LINE): one curve for the zone start values,
     * one for the zone end values.
     */
    private boolean drawLineSeries() {
        // A value of -1.0 breaks the path so a gap is not bridged; a null bucket is skipped
        // without breaking it.
        PathBuilder upper = new PathBuilder();

        TimeChartView.ChartPoint chartPoint =null;

        int i=0;
        while (i <= buckets.maxIndex) {
            InspectAttr.ZoneBucket zoneBucket = (InspectAttr.ZoneBucket)buckets.getOrCreate(i);
            if (zoneBucket == null) {
                i++;
                continue;
            }
            if (zoneBucket.zoneStart == -1.0) {
                upper.breakLine();
                chartPoint = null;
                i++;
                continue;
            }
            chartPoint = toScreen(i, zoneBucket.zoneStart);
            upper.lineTo((float)chartPoint.x,(float)chartPoint.y);
            i++;
        }
        // chartPoint is reset to null at every gap, so the last point is added again only when the
        // series ends on a value.
        if (chartPoint != null) {
            upper.lineTo((float)chartPoint.x,(float)chartPoint.y);
        }
        PathBuilder lower = new PathBuilder();
        i = 0;
        while (i <= buckets.maxIndex) {
            InspectAttr.ZoneBucket zoneBucket = (InspectAttr.ZoneBucket)buckets.getOrCreate(i);
            if (zoneBucket == null) {
                i++;
                continue;
            }
            if (zoneBucket.zoneEnd == -1.0) {
                lower.breakLine();
                chartPoint= null;
                i++;
                continue;
            }
            chartPoint = toScreen(i,zoneBucket.zoneEnd);
            lower.lineTo((float)chartPoint.x,(float)chartPoint.y);
            i++;
        }
        if (chartPoint != null){
            lower.lineTo((float)chartPoint.x,(float)chartPoint.y);
        }

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        paint.setColor(-1422145);
        // draw the zone start curve
        canvas.drawPath(upper,paint);
        paint.setColor(-16740120);
        // draw the zone end curve
        canvas.drawPath(lower,paint);
        // The style must go back to FILL before the dots, or the circles would be drawn as rings.
        paint.setStyle(Paint.Style.FILL);

        paint.setColor(-1422145);
        // Dots are drawn after both curves so they sit on top of the lines.
        for (i=0; i<=buckets.maxIndex; i++) {
            InspectAttr.ZoneBucket zoneBucket = (InspectAttr.ZoneBucket)buckets.getOrCreate(i);
            if (zoneBucket == null) {
                continue;
            }
            if (zoneBucket.zoneStart != -1.0) {
                TimeChartView.ChartPoint pt = toScreen(i,zoneBucket.zoneStart);
                canvas.drawCircle((float)pt.x,(float)pt.y,InspectUtils.dpToPx(2.5f),paint);
            }
        }
        paint.setColor(-16740120);
        for (i=0; i<=buckets.maxIndex; i++) {
            InspectAttr.ZoneBucket zoneBucket = (InspectAttr.ZoneBucket)buckets.getOrCreate(i);
            if (zoneBucket == null){
                continue;
            }
            if (zoneBucket.zoneEnd != -1.0) {
                TimeChartView.ChartPoint pt = toScreen(i,zoneBucket.zoneEnd);
                canvas.drawCircle((float)pt.x,(float)pt.y,InspectUtils.dpToPx(2.5f),paint);
            }
        }
        return true;
    }

    /*
     *
     * For three-zone plots (type=VZONEBAR)
     */
    private boolean drawZoneBars() {

        int i;
        long zoneWidth;

        paint.setStrokeWidth(2.0f);

        // Each bar spans 2 * zoneWidth, two thirds of a unit, leaving a third as the gap between
        // days: a 30 px unit gives zoneWidth 10 and bars 20 px wide. A unit under 3 px truncates
        // to 0, and false makes onDraw stop before updating the labels.
        zoneWidth = (long)unitWidth / 3;
        if (zoneWidth == 0) {
            return false;
        }
        for (i = 0; i <= buckets.maxIndex; i++) {

            // Cancellation ends the pass but still returns true, so onDraw goes on to update the
            // labels.
            if (controller.isCancelled()) {
                return true;
            }

            // baseline is read again on each iteration
            float y0 = getBottomY();

            InspectAttr.ZoneBucket zoneBucket = (InspectAttr.ZoneBucket) buckets.getOrCreate(i);
            // One unselected bucket ends the whole pass and returns false, so onDraw skips the
            // label and visibility updates.
            if (zoneBucket.selected == false) {
                return false;
            } else if (zoneBucket.zoneValues == null) {
                continue;
            }
            paint.setStrokeWidth(InspectUtils.dpToPx(0.5f));
            // Segment tops are running sums: zoneValues[2] = 10, [3] = 5 and [4] = 3 put the tops
            // at 10, 15 and 18. Index 2 uses barColors[2] at the bottom, and index 4 uses
            // barColors[0] at the top.
            long z2Value = 0L, z3Value = 0, z4Value = 0;

            /*
             * Bottom bar, [0..z2Data]
             */
            z2Value = z2Value + zoneBucket.zoneValues[2];
            float y2 = y0;
            // A zero running total draws nothing and keeps the lower edge, so the next segment
            // starts from the baseline.
            if (z2Value != 0) {
                TimeChartView.ChartPoint chartPoint = toScreen(i, z2Value);
                // Draw the top of the (stacked) bar
                y2 = (float) chartPoint.y;
                int c = InspectUtils.zoneColors[2];
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(c);
                canvas.drawRect((float) chartPoint.x - zoneWidth,y2,(float) chartPoint.x + zoneWidth,y0, paint);
                // The same rectangle is drawn again as an outline so the border lies over the
                // fill.
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(-6381922);
                canvas.drawRect((float) chartPoint.x - zoneWidth,y2,(float) chartPoint.x + zoneWidth,y0, paint);
            }

            /*
             * Center bar, (z2,z3] (drawn on top of bottom bar)
             */
            z3Value = z2Value + zoneBucket.zoneValues[3];
            float y3 = y2;
            if (z3Value != 0) {
                TimeChartView.ChartPoint chartPoint = toScreen(i, z3Value);
                // Draw the top of the (stacked) bar
                y3 = (float) chartPoint.y;
                int c = InspectUtils.zoneColors[1];
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(c);
                canvas.drawRect((float) chartPoint.x - zoneWidth,y3,(float) chartPoint.x + zoneWidth,y2, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(-6381922);
                canvas.drawRect((float) chartPoint.x - zoneWidth,y3,(float) chartPoint.x + zoneWidth,y2, paint);
            }

            /*
             * Top bar, (z3,z4] (drawn on top of top-center bar)
             */
            z4Value = z3Value + zoneBucket.zoneValues[4];
            if (z4Value != 0) {
                TimeChartView.ChartPoint chartPoint = toScreen(i, z4Value);
                // Draw the top of the (stacked) bar
                float y4 = (float) chartPoint.y;
                int c = InspectUtils.zoneColors[0];
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(c);
                canvas.drawRect((float) chartPoint.x - zoneWidth,y4,(float) chartPoint.x + zoneWidth,y3, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(-6381922);
                canvas.drawRect((float) chartPoint.x - zoneWidth,y4,(float) chartPoint.x + zoneWidth,y3, paint);
            }
        }
        return true;
    }

    @Override
    protected void updateLayout() {
        viewWidth = getWidth();
        viewHeight = getHeight();

        String s = getStringRes(2131559697);
        String s95 = getStringRes(2131559713);
        // The left inset fits the wider of the two loaded strings plus 10 dp, and is never less
        // than 35 dp.
        margins.left = (int)Math.max(InspectUtils.dpToPx(35.0f),Math.max(textPaint.measureText(s),textPaint.measureText(s95))+InspectUtils.dpToPx(10.0f));
        margins.top = (int)InspectUtils.dpToPx(10.0f);
        margins.right = (int)InspectUtils.dpToPx(15.0f);
        // Three text rows below the axis: labelY is the baseline of the first, and weekly grouping
        // also uses the second for day names.
        margins.bottom = textLineHeight * 3;
        axisY = viewHeight - margins.bottom + 1;
        rightEdge = viewWidth - margins.right;
        labelY = viewHeight - margins.bottom + textLineHeight;

        unitWidth = computeUnitWidth(new InspectUtils.ChartPadding(0-5.0,0.0,35.0,0.0));

    }


    @Override
    protected boolean prepareRange() {
        /*
         * Load data range. Iterate over all data points, accumulating the minimum and
         * maximum values.
         */

        if (buckets == null) {
            return false;
        }

        // Scale + units K,M,G as necessary
        scaleFactor = attr.currentUnitScale().factor;

        // Any bucket that is not a ZoneBucket aborts the draw.
        for (Integer key : buckets.keys()) {
            InspectAttr.Bucket entry = buckets.getOrCreate(key);
            if (!(entry instanceof InspectAttr.ZoneBucket)) {
                return false;
            }
            InspectAttr.ZoneBucket bucket = (InspectAttr.ZoneBucket) entry;
            if (bucket == null) {
                continue; // missing value; move along
            }
            long value;
            // Bars are ranged on their zone total, and lines on zoneStart here and on zoneEnd in
            // the second pass. Values of -1 and -10000 are left out of the range.
            if (chartStyle == InspectAttr.ChartStyle.VZONEBAR) {
                if (bucket.zoneValues != null) {
                    value = bucket.totalZone();
                } else {
                    value = -1;
                }
                } else {
                // POLY_LINE
                value = bucket.zoneStart;
            }
            if (value != -10000L && value != -1L) {
                if (first) {
                    maxValue = minValue = value;
                    first = false;
                }
                maxValue = Math.max(value, maxValue);
                minValue = Math.min(value, minValue);
            }
        }
        if (chartStyle == InspectAttr.ChartStyle.POLY_LINE) {
            for (Integer key : buckets.keys()) {
                InspectAttr.ZoneBucket b = (InspectAttr.ZoneBucket) buckets.getOrCreate(key);
                if (b == null) {
                    continue;
                }
                long value = b.zoneEnd;
                if (value == -10000L || value == -1L) {
                    continue;
                }
                if (first) {
                    maxValue = minValue = value;
                    first = false;
                }
                maxValue = Math.max(value, maxValue);
                minValue = Math.min(value, minValue);
            }
            }
        // With no usable value, the range collapses to 0..0.
        if (first) {
            maxValue=minValue=0;
            first = false;
        }

        /*
        * Adjust range in order to provide headroom and scroll space
        */
        if (!unitShown) {
            // The data fills the top 80% of the range: max 150 and min 110 give 40 / 0.80 = 50, so
            // yMin = 100.
            yMin = maxValue - (long) ((maxValue-minValue)/0.80);
            // When max equals min, yMin would equal the data, so it is lowered by 1 to keep a
            // nonzero span.
            if (yMin == minValue) {
                yMin = yMin - 1;
            }
            // round down to nearest 10
            yMin = (yMin / 10) * 10;

            // Only this branch rounds the stepValue up to a multiple of 10; with units shown, the stepValue
            // is used as computeStep leaves it.
            computeSteps();

            // round the stepValue up to a multiple of 10
            stepValue = Math.ceil(stepValue/ 10) * 10;

        }
        else {
            // Value steps represent the stepValue size in K,M,G
            computeSteps();
        }

        // The axis spans three steps above yMin. The stepValue is in display units, and dividing by
        // scaleFactor converts it to data units: yMin 100, stepValue 20 and scaleFactor 1 give yMax 160.
        yMax = yMin + stepValue / scaleFactor * 3;

        /*
        * Move the range down by an additional tick, when there is room for it
        */
        if (((double)(yMin - stepValue / scaleFactor)) > 0 && (yMax - maxValue) >= (stepValue / scaleFactor)) {
            yMin -= +stepValue/ scaleFactor;
            yMax = yMax - stepValue/ scaleFactor;
        }
        if (((double)(yMin - stepValue / scaleFactor)) > 0 && (yMax - maxValue) >= (stepValue / scaleFactor)) {
            yMin -= +stepValue/ scaleFactor;
            yMax = yMax - stepValue/ scaleFactor;
        }

        /*
        * Establish the data range
        */
        int daysLeft = grouping == InspectAttr.Grouping.Weeks ? -1 : -5;
        int daysRight = grouping == InspectAttr.Grouping.Weeks ? 7 : 35;
        chartRange = new InspectUtils.ChartPadding(daysLeft, yMax, daysRight, yMin);

        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        this.canvas = canvas; // convenience, so functions need not pass a canvas as arg

        // The flag is reset on every draw, so the min and max are rebuilt from scratch.
        first = true; // used to detect the first data point

        // Load data range
        if (!prepareRange()) {
            return;
        }

        updateLayout();

        switch (this.chartStyle) {

            case POLY_LINE:
                if (!drawLineSeries()) {
                    return;
                }
                break;

            case VZONEBAR:
                if (!drawZoneBars()) {
                    return;
                }
                break;

            default:
                break;
        }
        heartRateFragment.setLabelsVisible(true);
        heartRateFragment.onVisibilityChanged(false);
    }

    @Override
    void setData(InspectAttr attr) {
        if (attr == null) {
            buckets = null;
            return;
        }
        this.attr = attr;
        chartType = attr.currentChartType();
        buckets = attr.primaryGroups;
        grouping = attr.currentGrouping();
        if (this.buckets == null) {
            return;
        }

        this.chartStyle = attr.currentChartStyle();
        this.baseTime = attr.rangeStart;
        this.endTime = attr.rangeEnd;
        // Buckets are visited for indexes 0..maxIndex inclusive.
        this.buckets.maxIndex = AppUtils.daysBetween(endTime,baseTime);
        this.unitShown = attr.isUnitShown();
        this.valueKind = attr.currentValueKind();

        // Layout mode 2 forces stacked bars with units shown and HRateTime values, whatever attr
        // says.
        if (this.layoutMode == 2) {
            this.chartStyle = InspectAttr.ChartStyle.VZONEBAR;
            this.unitShown = true;
            this.valueKind = InspectAttr.ValueKind.HRateTime;
        }

        controller = heartRateFragment.findHostFragment();

        invalidate();
    }


    @Override
    protected boolean drawXAxis() {

        // Output x-axis labels, spaced according to the grouping (Weeks vs Months).
        int skip = (grouping == InspectAttr.Grouping.Weeks) ? 1 : 5;
        // Month name of the range start, left of the labels
        String monthName = InspectUtils.monthNames[NetworkUtils.getMonth(NetworkUtils.toDate(baseTime))-1];
        textPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(monthName, getLeftX() - InspectUtils.dpToPx(5.0f), labelY, textPaint);

        // numerical labels arranged evenly along x-axis
        textPaint.setTextAlign(Paint.Align.CENTER);
        // Six labels: days 0..5 for weeks, or 0, 5, ... 25 for months, then one more at maxIndex.
        for (long i = 0; i < skip * 6; i += skip) {
            drawXLabel(i);
        }
        drawXLabel(buckets.maxIndex);
        paint.setStrokeWidth(4.0f);
        canvas.drawLine(0, axisY, getRightX(), axisY, paint);
        return true;
    }

    @Override
    protected boolean drawYAxis() {
        paint.setColor(-2236963);
        paint.setStrokeWidth(2.0f);
        canvas.drawLine(getLeftX(), getTopY(), getLeftX(), axisY, paint);
        // prepare for dashed lines
        Paint dashPaint = new Paint(paint);
        dashPaint.setColor(-4473925);
        dashPaint.setPathEffect(new DashPathEffect (new float[] {10.0f,10.0f},10.0f));
        if (stepValue != 0) {
            // Labels run from one stepValue above yMin up to yMax, so the yMin line has no label.
            // Values are in display units and are divided by scaleFactor for yFor: yMin 100, stepValue 20 and
            // scaleFactor 1 label 120, 140 and 160.
            long value = Math.round(yMin * scaleFactor + stepValue);
            long limit = Math.round(yMin * scaleFactor + stepValue * 3);
            textPaint.setTextAlign(Paint.Align.RIGHT);
            while (value <= limit) {
                float y = (float) toScreenY(value / scaleFactor);
                InspectUtils.LabelInfo labelData = attr.formatValue(value, this.stepValue, this.valueKind);
                String label = labelData.value;
                topLabel = labelData.unit;
                canvas.drawText(label, getLeftX() - InspectUtils.dpToPx(5.0f), y, textPaint);
                // Dashed grid lines are drawn only in layout mode 1.
                if (layoutMode == 1) {
                    canvas.drawLine(getLeftX(), y, getRightX(), y, dashPaint);
                }

                value += stepValue;
            }
        }
        // Units label appears top-left
        canvas.drawText(topLabel, getLeftX() - InspectUtils.dpToPx(5.0f),labelY- textLineHeight - InspectUtils.dpToPx(5.0f), textPaint);
        return true;
    }
}
