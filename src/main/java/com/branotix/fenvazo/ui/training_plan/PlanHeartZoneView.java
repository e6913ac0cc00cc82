/*
 * Draws a scrollable heart-rate chart for a training plan: five filled zone bands, the plan's
 * target bars, a smoothed heart-rate curve and a time or distance x axis. refreshChart is the
 * entry point: it runs updateLayout to measure margins while noData is set, takes the plan from
 * the shared model, sets the value range in updateRange, places the x axis from topValue and then
 * posts a chart-width update to the model. onDraw stores its canvas in a field, and the drawing
 * helpers read that field. The view reads plan, data and scroll values from model and writes back
 * chart width, touch limits and cursor position.
 */
package com.branotix.fenvazo.ui.training_plan;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;

import com.branotix.fenvazo.R;
import com.branotix.fenvazo.ui.inspect.InspectUtils;
import com.branotix.fenvazo.ui.inspect.PathBuilder;
import com.branotix.fenvazo.ui.inspect.TimeChartView;

import java.util.List;

public class PlanHeartZoneView extends TimeChartView {

    private static final String CLASS_NAME = PlanHeartZoneView.class.getName();
    /**
     * Shared fragment state that this view both reads and writes; while it is null, updateLayout
     * leaves noData set and onDraw draws nothing.
     */
    TrainingPlanFragment model;

    private PlanAttr.ChartModel zoneAttr;
    /**
     * Measured in seconds in time mode, or in hundred meters scaled by the distance factor
     * otherwise; updateRange never leaves it at 0.
     */
    private int xEnd; //max amount of time or distance selectable on this chart

    /**
     * Zone boundaries from PlanAttr.getLevelList. Indices 0 to 5 are read: index 0 is the top of
     * the y range and index 5, less 40, is its bottom, so a list with fewer than six entries
     * throws.
     */
    protected List<Integer> zoneBounds;
    /**
     * Heart rate drawn on the x-axis line; refreshChart keeps it at least zoneBounds[5] - 40.
     */
    protected int topValue;

    protected boolean noData = true; //true while the layout could not be measured
    protected int labelWidth;
    protected int emptyTextY; //"no data" label vertical position
    protected Canvas canvas;

    /**
     * When set, the x range starts at model.shiftIndex, no chart width is posted, the axis spans a
     * fixed 25 minutes or 3 units, and the no-data message is not shown.
     */
    boolean inPreview;

    public PlanHeartZoneView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * With no saved training (id -1) the x range is 25 minutes. In time mode the larger of the
     * recorded length and the plan end gets 5 minutes of padding and is rounded up to whole 10
     * minutes: 1740 s becomes 2040 s, which is 3.4 tens of minutes, ceil 4, so 2400 s. In distance
     * mode the larger of the recorded and planned distance is scaled by the distance factor and
     * rounded up.
     */
    private void updateRange() {
        if (model.trainingInfoId == -1L) {
            xEnd = 25 * 60;
        } else {
            boolean showTime = PlanAttr.rawUnits;

            if (showTime) {
                int maxSeconds = Math.max(model.trainingInfo.totalCount, zoneAttr.endX);
                maxSeconds += 300; //5 minutes padding
                xEnd = (int) (Math.ceil(maxSeconds / 60.0 / 10.0) * 10 * 60); //round up to 10 minutes
            } else {
                double maxHundredMeters = Math.max(model.trainingInfo.totalDistance, zoneAttr.endY);
                xEnd = (int) Math.ceil(maxHundredMeters * PlanAttr.getDistanceFactor());
            }
        }
        // A zero end would leave the scrollable x range empty, so fail here instead.
        if (xEnd == 0) throw new RuntimeException("mXEnd=0");

        int yTop = zoneBounds.get(0);
        int padding = 40;
        int yBottom = zoneBounds.get(5) - padding; //start hr curve at this point
        if (inPreview) {
            int minX = model.shiftIndex;
            chartRange = new InspectUtils.ChartPadding(minX, yTop, minX + model.maxValue, yBottom);
        } else { //scrollable chart
            // The x span is capped at model.maxValue even when xEnd is larger.
            chartRange = new InspectUtils.ChartPadding(0, yTop, Math.min(xEnd, model.maxValue), yBottom);
        }
    }


    /**
     * Does nothing in preview. Otherwise it posts work to the UI thread that finds the screen x of
     * xEnd, then passes margins.right plus that x, rounded up, plus one pixel to
     * model.setChartWidth.
     */
    private void updateScrollAfterLayout() {
        if (!inPreview) {

            post(new Runnable() {
                @Override
                public void run() {
                    //get max scroll (translate to last X position)
                    int savedScroll = scrollPos;
                    // Zeroing scrollPos measures xEnd from the chart origin rather than from the
                    // current scroll, and restoring it afterwards keeps the visible position.
                    scrollPos = 0;
                    double lastX = toScreenX(xEnd, false);

                    //call setChartWidth with lastX
                    int chartWidth = margins.right + (int) Math.ceil(lastX) + 1;
                    scrollPos = savedScroll;

                    model.setChartWidth(chartWidth);

                    model.pendingValue = 0;
                    // A pending first display is used only once: the flag is cleared, and the
                    // cursor is placed at the x origin with value 0 in a later UI-thread message.
                    if (model.ready) {
                        model.ready = false;
                        final double origin = toScreenX(0, false);
                        post(new Runnable() {
                            @Override
                            public void run() {
                                model.showCursor((float)origin, model.pendingValue);
                                model.lastTouchX = (int)origin;
                            }
                        });
                    }
                    invalidate();
                }
            });
        }
    }


    /**
     * Each plan bar spans its start to end x and its upper to lower heart-rate bound, so p1 is its
     * upper-left screen corner and p2 its lower-right. Normal bars are counted first because a
     * range label is drawn only when exactly one of them exists.
     */
    private void drawHeartZones() {
        Paint graphRect = new Paint(linePaint);

        int heartRateRectangleCnt = 0;
        int cntZones = zoneAttr.getBarCount();
        for(int i = 0; i < cntZones; i++)
        {
            PlanAttr.ChartBar hrZone = zoneAttr.getBar(i);
            if (hrZone.type == PlanAttr.BarType.HZB_NORMAL)
            {
                heartRateRectangleCnt++;
            }
        }

        // Save and restore around the clip, so that drawing after this method is not limited to
        // the inner rectangle.
        canvas.save();
        canvas.clipRect(getLeftX(), 0, getRightX(), getBottomY()); //inner rect of graph

        for(int i = 0; i < cntZones; i++)
        {
            PlanAttr.ChartBar hrZone = zoneAttr.getBar(i);

            // Each bar gets its own copy, so the dash effect and colors set below never reach
            // linePaint or the next bar.
            Paint keyPoint = new Paint(graphRect);
            keyPoint.setStrokeWidth(2.0f);

            int hrCurrentLimitTop = hrZone.upperBound;
            int hrCurrentLimitBottom = hrZone.lowerBound;

            double x1 = hrZone.getStartX();
            double x2 = hrZone.getEndX();

            ChartPoint p1 = toScreen(x1, hrCurrentLimitTop);
            ChartPoint p2 = toScreen(x2, hrCurrentLimitBottom);

            // Bar types not listed here draw nothing.
            switch(hrZone.type)
            {
                case HZB_DASH:
                case HZB_LESS:
                case HZB_GREATER:
                    keyPoint.setColor(Color.BLACK);
                    keyPoint.setPathEffect(new DashPathEffect(new float[]{5, 3}, 0));
                    keyPoint.setStyle(Paint.Style.STROKE);

                    if (hrCurrentLimitTop != -9999) //-9999 means borders not set
                        canvas.drawLine((float) p1.x, (float) p1.y, (float) p2.x, (float) p1.y, keyPoint);
                    if (hrCurrentLimitBottom != -9999)
                        canvas.drawLine((float) p1.x, (float) p2.y, (float) p2.x, (float) p2.y, keyPoint);

                    // Only limit bars get an arrow at the bar's left edge, 14 dp tall and 10 dp
                    // wide: GREATER draws an up arrow just above the lower line, and LESS draws a
                    // down arrow just below the upper line.
                    if(hrZone.type != PlanAttr.BarType.HZB_DASH)
                    {
                        int iconWidth = (int) InspectUtils.dpToPx(14);
                        int xIcon = (int)p1.x;
                        int iconId;
                        int yIcon;

                        if(hrZone.type == PlanAttr.BarType.HZB_GREATER)
                        {
                            yIcon = (int) (p2.y - iconWidth);
                            iconId = R.drawable.arrow_green_up;
                        }
                        else
                        {
                            yIcon = (int) p1.y;
                            iconId = R.drawable.arrow_green_down;
                        }

                        BitmapDrawable myDrawable = (BitmapDrawable)getResources().getDrawable(iconId);
                        Rect imageBounds = new Rect(xIcon, yIcon, (int) (p1.x + InspectUtils.dpToPx(10)), yIcon + iconWidth);
                        canvas.drawBitmap(myDrawable.getBitmap(), null, imageBounds, null);
                    }

                    // Both limits are labelled only when the plan holds a single bar of any type.
                    // Their x is kept inside the chart, so a bar that starts left of the view
                    // still shows readable text.
                    if(cntZones == 1)
                    {
                        // Max frequency line
                        String textMaxHeartRate = getStringRes(R.string.max_heartrate) + " " +
                                hrZone.upperBound;
                        labelPaint.setTextAlign(Paint.Align.LEFT);
                        canvas.drawText(textMaxHeartRate, (float)Math.max(getLeftX(), p1.x), (float)p1.y - InspectUtils.dpToPx(5),
                                labelPaint);

                        // min frequency line
                        String textMinHeartRate = getStringRes(R.string.min_heartrate) + " " +
                                hrZone.lowerBound;
                        labelPaint.setTextAlign(Paint.Align.RIGHT);
                        canvas.drawText(textMinHeartRate, (float)Math.min(p2.x, getRightX()), (float)p2.y + textLineHeight,
                                labelPaint);
                    }
                    break;

                case HZB_EASY:
                    keyPoint.setColor(InspectUtils.zoneColors[4]);
                    keyPoint.setStyle(Paint.Style.FILL);

                    canvas.drawRect((float)p1.x, (float)p1.y, (float)p2.x, (float)p2.y, keyPoint);
                    break;


                case HZB_NORMAL:
                    // The fill shade comes from where the bar's bounds fall among the zone bounds.
                    int shade = PlanAttr.interpolateColor(zoneBounds, hrZone.upperBound, hrZone.lowerBound, false);
                    keyPoint.setColor(shade);
                    keyPoint.setStyle(Paint.Style.FILL);

                    canvas.drawRect((float)p1.x, (float)p1.y, (float)p2.x, (float)p2.y, keyPoint);


                    if(heartRateRectangleCnt == 1)
                    {
                        float y = (float)p1.y - 10;
                        String strHeartRate = String.format("%s %d - %d", getStringRes(R.string.heart_rate),
                                hrZone.lowerBound, hrZone.upperBound);
                        labelPaint.setTextAlign(Paint.Align.LEFT);
                        canvas.drawText(strHeartRate, (float)Math.max(getLeftX(), p1.x), y,
                                labelPaint);
                    }
                    break;
            }
        }

        canvas.restore();
    }


    /**
     * Leaves noData set when there is no model, or when a saved training (id not -1) has no loaded
     * info. Because && binds tighter than ||, an unsaved training with no info still takes the
     * measuring branch.
     */
    @Override
    protected void updateLayout() {
        viewWidth = getWidth();
        viewHeight = getHeight();
        textLineHeight = TimeChartView.getTextHeight(getContext());

        boolean empty = false;
        if (model == null || model.trainingInfo == null && model.trainingInfoId != -1L)
            empty = true;
        else {
            int numWidth;
            if (InspectUtils.appContext == null)
                InspectUtils.init(getContext());
            float textHeight = InspectUtils.dpToPx(14f);
            float padding = InspectUtils.dpToPx(5);
            // Left labels are sized for three digits plus padding.
            labelWidth = numWidth = (int) (labelPaint.measureText("000") + padding);
            emptyTextY = (int) (2f * textHeight - 1f * padding);

            margins.top = (int) (3f * textHeight);
            margins.left = (int) (numWidth + padding);
            String lbl = PlanAttr.rawUnits ? "00:00" : PlanAttr.formatHundredMeters(88000);
            // Half the widest x label is enough on the right because x labels are centered on
            // their ticks.
            margins.right = (int) (labelPaint.measureText(lbl) / 2 + padding);

            // Any view height above 272 dp goes into the bottom margin, on top of three text
            // lines.
            int chartHeight = (int) (viewHeight - InspectUtils.dpToPx(272));
            margins.bottom = (int) ((3f * textHeight) + chartHeight);

            viewportWidth = viewWidth - margins.right; //chart viewport width

            zoneBounds = PlanAttr.getLevelList(model.trainingInfo);
        }

        noData = empty;
    }


    public int getScrollOffset() {
        return scrollPos;
    }

    /**
     * Once layout has been measured, this keeps a touch x between the chart's left and right
     * edges; while noData is set, pos is returned unchanged. When clamping changes the value, the
     * model's lastTouchX and scrollOffset are updated to match.
     */
    public float clampScroll(float pos) {
        float min = pos;
        if (!noData) {
            min = Math.min(Math.max(getLeftX(), pos), getRightX());
        }
        if (min != pos) {
            model.lastTouchX = min;
            model.scrollOffset = scrollPos;
        }
        return min;
    }


    /**
     * Builds the path while holding the pool's lock, so the point count and the points read stay
     * consistent, then draws after releasing it. Each point maps to x = time times the distance
     * factor and y = value. A missing point or value breaks the line, so gaps are never bridged.
     */
    protected void drawDataCurve() {
        PlanAttr.DataPoint2 pt;
        PathBuilder path; //line
        double yStart;
        PlanAttr.DataPool pool = model.dataPool;
        synchronized (pool) {
            int count = pool.getSmoothedCount();
            path = new PathBuilder();
            yStart = toScreenY(topValue);

            for (int i = 0; i < count; i++) {
                pt = pool.getSmoothedPoint(i);
                if (pt == null || pt.value == null) {
                    path.breakLine();   //draw nothing in this area (between valid data points)
                    continue;
                }
                ChartPoint xy = toScreen(pt.time * PlanAttr.getDistanceFactor(), pt.value);
                path.lineTo((float)xy.x, (float)xy.y);
            }
        }
        //do the drawing
        canvas.save();
        // Clipping at the y of topValue, which is the x-axis line, hides any part of the curve
        // beyond the axis.
        canvas.clipRect(getLeftX(), 0, getRightX(), (int)(yStart)); //inner rect of graph
        linePaint.setColor(0xFFEA4CBF);
        linePaint.setStrokeWidth(4f);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setPathEffect(new CornerPathEffect(10f));
        canvas.drawPath(path, linePaint);
        // The corner effect is cleared because linePaint is shared with the axis and zone drawing.
        linePaint.setPathEffect(null);
        canvas.restore();
    }

    /**
     * Fills five half-transparent bands between consecutive bounds and labels all six bounds at
     * the y of their raw value. Inner bounds 1 to 4 are shown plus one, so a bound of 150 is
     * labelled 151, and a band that ends at an inner bound stops at that bound plus one. Bounds 0
     * and 5 are used as they are.
     */
    protected void drawYLabels() {
        linePaint.setStyle(Paint.Style.FILL);
        for(int i = 0; i <= 5; i++)
        {
            int hr = zoneBounds.get(i);
            int hrLevel = hr;

            int adjustHR = 0;
            if(i != 0 && i != 5)
                adjustHR = 1;
            hr += adjustHR;

            int textValue = hr;
            String yText = "" + textValue;

            float yValue = (float) toScreenY(hrLevel);

            if(i < 5)
            {
                //Draw Zones
                int nextValue = zoneBounds.get(i+1);
                int adjustNextValue = 1;
                if(i+1 == 5 ) adjustNextValue = 0;
                nextValue += adjustNextValue;
                float yLineNext = (float) toScreenY(nextValue);
                float alpha = 0.5f;
                int color = InspectUtils.withAlpha(InspectUtils.zoneColors[i], alpha);
                linePaint.setColor(color);
                canvas.drawRect(getLeftX(), yValue, getRightX(), yLineNext, linePaint);
            }

            labelPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(yText, labelWidth, yValue, labelPaint);
        }

        //Max Heartrate label
        canvas.drawText("" + topValue, labelWidth, model.touchTopLimit - InspectUtils.dpToPx(5), labelPaint);
    }

    /**
     * Order matters: updateRange needs zoneBounds from updateLayout and zoneAttr from the model,
     * and topValue must be known before touchTopLimit and xLabelBaseline are set from it.
     */
    void refreshChart() {
        if (noData) updateLayout(); //first time load or reset
        zoneAttr = model.plan;
        updateRange();

        ChartPoint pt = fromScreen(0d, viewHeight - InspectUtils.dpToPx(25));
        // topValue is the heart rate found 25 dp above the view bottom, but never less than
        // zoneBounds[5] - 40.
        topValue = Math.max((int) pt.y, zoneBounds.get(5) - 40);

        //y position of the x axis
        model.touchTopLimit = (int) toScreenY(topValue);
        xLabelBaseline = (int) (model.touchTopLimit + InspectUtils.dpToPx(18));
        updateScrollAfterLayout();
        invalidate();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn until refreshChart has supplied zone bounds and a range, and for a
        // saved training until the plan is loaded.
        if (model == null || zoneAttr == null && model.trainingInfoId != -1L
                || zoneBounds == null || chartRange == null)
            return;

        this.canvas = canvas;

        // The label color is set before drawAxes and changed after it, so the axis pass uses black
        // or white by day mode and the zone labels use the second color.
        int xLabelColor = (model.dayMode) ? Color.BLACK : Color.WHITE;
        labelPaint.setColor(xLabelColor);

        //x axis - time or dist in hundred meters
        drawAxes();
        int yLabelColor = (!model.dayMode) ? 0xFF4F4F4F : Color.BLACK;
        labelPaint.setColor(yLabelColor);

        //HeartZone Frequencies
        if (model.trainingInfoId != -1L)
            drawHeartZones();

        //hr curve
        drawDataCurve();

        // The model's progress indicator is hidden once a frame has been drawn.
        model.setProgressVisible(false);
    }


    @Override
    public void setScrollX(int scrollX) {
        // View.setScrollX is not called: the scroll is kept in scrollPos, which the screen
        // conversions read, and the chart is redrawn.
        scrollPos = scrollX;
        invalidate();
    }


    /**
     * Draws the axis line across the view with 20 px margins at touchTopLimit, plus a tick and
     * label every 5 minutes in time mode or every unit in distance mode. Indices run from
     * model.shiftIndex up to the larger of maxValue and xEnd beyond it. Ticks left of the chart
     * are skipped, and the loop stops at the first tick past the right edge, since x grows with
     * the index.
     */
    @Override
    protected boolean drawXAxis() {
        int edgeMargin = 20;
        int lastIndex = Math.max(model.maxValue, xEnd);
        int firstIndex = model.shiftIndex;
        lastIndex += firstIndex;

        int inc = 1;
        double factor = PlanAttr.getDistanceFactor();
        boolean showTime = PlanAttr.rawUnits;
        if (showTime)
            inc = 5 * 60;
        String hourLabel;
        int x, y = model.touchTopLimit;
        if (inPreview)
            lastIndex = ((PlanAttr.rawUnits) ? 25 * 60 : 3) + firstIndex;

        linePaint.setColor(0xffdedede);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(4f);
        canvas.drawLine(edgeMargin, y, viewWidth - edgeMargin, y, linePaint);

        labelPaint.setTextAlign(Paint.Align.CENTER);
        for (int index = firstIndex; index <= lastIndex; index += inc) {
            x = (int) toScreenX(index, false).doubleValue();
            if (x < getLeftX()) continue;
            if (x > getRightX()) break;

            if (showTime) {
                hourLabel = PlanAttr.formatHm(index);
            } else { //miles
                // Undoes the distance factor to get hundred meters for the label, truncated to an
                // int.
                double dist = index / factor;
                hourLabel = PlanAttr.formatHundredMeters((int)dist);
            }
            canvas.drawText(hourLabel, x, xLabelBaseline, labelPaint);
            canvas.drawLine(x, y, x, y + InspectUtils.dpToPx(10), linePaint);
        }
        return true;
    }


    @Override
    protected boolean drawYAxis() {
        drawYLabels(); //zone bands, numeric labels and "max" label
        messagePaint.setColor((model.dayMode) ? Color.BLACK : Color.WHITE);

        //No data warning
        if (!inPreview && (model.trainingInfo == null || !model.trainingInfo.hasExercise())) {
            canvas.drawText(getStringRes(R.string.exercise_no_data), getLeftX(), emptyTextY, messagePaint);
        }
        return true;
    }
}
