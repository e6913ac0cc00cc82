/*
 * Draws the summary history chart as a row of eight columns taken from records, starting at
 * firstIndex, shown as bars or a polyline. Date labels run along the top and three value ticks
 * down the left. setData takes the InspectAttr, moves firstIndex so the selected bucket is on the
 * page, and may start a root BarAnimator whose updates move animatedRight to reveal the columns
 * left to right. Each drawn bucket can also get its own grow animation. onDraw runs a chain of
 * guards, calls prepareRange to fill the visible buckets and fit the y range, then drawAxes and
 * the bar or line drawing. A touch picks the column under the finger, and on release selectRecord
 * hands that column's time range to the controller.
 */
package com.branotix.fenvazo.ui.inspect;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import logging.Logger;
import app.training.DataManager;
import util.NetworkUtils;

import java.util.Calendar;
import java.util.GregorianCalendar;

@SuppressLint({"SimpleDateFormat", "DefaultLocale"})
public class SummaryChartView extends TimeChartView {
    private static final String TAG = SummaryChartView.class.getName();
    // Index in records of the leftmost visible column, set by setData, setScrollX and syncScroll.
    protected int firstIndex;
    SummaryFragment host;
    private InspectAttr.Grouping cycleType;
    // Cleared by prepareRange; while it is true, onDraw shows the chart and asks the controller to
    // reload its data.
    private boolean dataLoading;
    // Set when setData arrives before the layout is measured or the data is loaded; the runnable
    // posted by updateLayout then replays setData.
    private boolean needsRefresh;
    InspectAttr.TimeBuckets records;
    // -1 means unset. The first drawBars after setData records firstIndex here, and only columns
    // within eight of it may start a grow animation past the animated edge.
    private int cachedFirstIndex;
    // Pixels per column, computed in updateLayout and 0 before that. While it is 0, setData defers
    // and drawBars draws nothing.
    private double columnWidth;
    // True between ACTION_DOWN and ACTION_UP; during that time drawBars and drawXAxis also draw
    // the column left of firstIndex.
    private boolean touchActive;
    // Set by the first touch and cleared when setData restarts the animations; while it is set,
    // each bucket update ends that bucket's grow animation.
    private boolean touchDown;
    // Right clip edge in pixels, driven by the root animation so the bars are revealed from the
    // left.
    private int animatedRight;
    // The bucket under the finger at ACTION_DOWN, selected on ACTION_UP and cleared by any scroll.
    private InspectAttr.Bucket pressedRecord;

    public SummaryChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Pixels per chartRange unit along x: the screen x of 1.0 minus that of 0.0. It is 0 when either
    // conversion fails.
    private double rangeWidth(InspectUtils.ChartPadding range) {
        Double minX = toScreenX(1.0, false, range);
        Double maxX = toScreenX(0.0, false, range);
        if (minX == null || maxX == null) return 0.0;
        return minX - maxX;
    }

    private void resetPressed() {
        pressedRecord = null;
    }

    private boolean drawPolyLine(Canvas canvas) {
        canvas.save();
        // Dots and line segments outside the plot columns are cut off.
        canvas.clipRect(getLeftX(), 0, getRightX(), viewHeight);
        try {
            var path = new PathBuilder();
            ChartHit lastPoint = null;
            for (int i = 0 + firstIndex; i < firstIndex + 8; i++) {
                InspectAttr.Bucket entry = records.getOrCreate(i);
                if (entry == null || entry.sum == -10000) continue;
                // The value is scaled to display units, passed through NetworkUtils.round and
                // scaled back, so each point sits at the value the labels show.
                lastPoint = toPoint(i, NetworkUtils.round(entry.sum * scaleFactor) / scaleFactor);
                // Screen y grows downward, so taking the maximum with getTopY keeps points above
                // yMax pinned to the top edge.
                lastPoint.y = Math.max(lastPoint.y, getTopY());
                path.lineTo((float) lastPoint.x, (float) lastPoint.y);
            }
            if (lastPoint != null) path.lineTo((float) lastPoint.x, (float) lastPoint.y);
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setStrokeWidth(4);
            linePaint.setColor(Color.RED);
            canvas.drawPath(path, linePaint);

            //draw dots
            for (int i = 0 + firstIndex; i < firstIndex + 8; i++) {
                InspectAttr.Bucket entry = records.getOrCreate(i);
                if (entry == null || entry.sum == -10000) continue;
                var pt = toPoint(i, NetworkUtils.round(entry.sum * scaleFactor) / scaleFactor);
                int fillColor = Color.WHITE;
                // Buckets starting inside [rangeStart, rangeEnd) get a red fill, all others white;
                // both get the red outline drawn next.
                if (rangeStart <= entry.startMillis
                        && entry.startMillis < rangeEnd)
                    fillColor = Color.RED;
                linePaint.setStyle(Paint.Style.FILL);
                linePaint.setColor(fillColor);
                pt.y = Math.max(pt.y, getTopY());
                canvas.drawCircle((float) pt.x, (float) pt.y, 10, linePaint);
                linePaint.setStyle(Paint.Style.STROKE);
                linePaint.setColor(Color.RED);
                canvas.drawCircle((float) pt.x, (float) pt.y, 10, linePaint);
            }
        } finally {
            canvas.restore();
        }
        return true;
    }

    private boolean drawBars(Canvas canvas) {
        // With columnWidth 60 this gives 20, so bars are 40 px wide. It is 0 when columnWidth is
        // below 3, and then nothing is drawn and onDraw stops.
        final var halfWidth = (long) (columnWidth / 3);
        if (halfWidth == 0) return false;
        canvas.save();
        // Clipping at animatedRight is what reveals the bars while the root animation runs.
        canvas.clipRect(getLeftX(), 0, animatedRight, viewHeight);
        int curX = -1;
        // Column index under the animated edge while the root animation is active, otherwise -1.
        if (BarAnimator.isActive(animator))
            curX = (int) Math.round(fromScreen(animatedRight, 0).x);

        try {
            int mal = -1;
            int numBar = 9;
            // While a finger is down, nine columns are drawn starting one left of firstIndex;
            // otherwise eight starting at firstIndex.
            if (!touchActive) {
                mal = 0;
                numBar = 8;
            }
            for (int i = mal + firstIndex; i < firstIndex + numBar; i++) {
                InspectAttr.Bucket entry = records.getOrCreate(i);
                if (entry == null) continue;
                // In daily history the front bar shows the bucket's sum, otherwise its max; max is
                // also used for the total bar.
                long v = (controller.getHistoryMode() == InspectAttr.HistoryMode.DAILY_HISTORY) ? entry.sum : entry.max;
                long totalV = entry.max;
                final var pos = toPoint(i, v);
                final var totalPos = toScreenY(totalV);

                if (cachedFirstIndex == -1) cachedFirstIndex = firstIndex;
                if (entry.listener == null) {
                    boolean cacheValid = true;
                    // columns past the animated edge are only cached once the root animation is done
                    // and while they lie within a page of the first cached column
                    if (i > curX) {
                        if (animator != BarAnimator.DUMMY)
                            cacheValid = false;
                        else if (cachedFirstIndex > i)
                            cacheValid = false;
                        else if (i >= cachedFirstIndex + 8)
                            cacheValid = false;
                    }
                    // The grow animation runs for 500 ms from the bottom to the taller of the two
                    // bar tops, with the bucket as its target. Once listener is set it is never
                    // rebuilt here, and onAnimationEnd swaps it for DUMMY.
                    if (cacheValid) {
                        final var min = Math.min(pos.y, totalPos);
                        final var dummyBar = BarAnimator.create(getBottomY(), (float) min);
                        dummyBar.tag = "summary cache";
                        entry.listener = dummyBar;
                        dummyBar.addUpdateListener(this);
                        dummyBar.setTarget(entry);
                        dummyBar.addListener(this);
                        dummyBar.setDuration(500);
                        dummyBar.start();
                    }
                }

                int totalColor = attr.pageType == InspectAttr.PageType.PAGE_SLEEP ? InspectAttr.lineColors[4] : 0xFF1D7CC8;
                int rectColor;
                if (rangeStart <= entry.startMillis
                        && entry.startMillis < rangeEnd) {
                    rectColor = 0xFF40BEF4;
                } else {
                    rectColor = 0xFF9CDEFA;
                }

                linePaint.setStyle(Paint.Style.FILL);
                boolean animating = BarAnimator.isActive(entry.listener);
                // While the bucket animates, the bar top is held at or below the animated y, so
                // the bar rises from the bottom. Bars with value 0 are skipped.
                if (v != 0) {
                    if (animating)
                        pos.y = Math.max(pos.y, (float) entry.listener.getAnimatedValue());
                    pos.y = Math.max(pos.y, getTopY());
                    linePaint.setColor(rectColor);
                    // Bars run 5 px past the bottom edge.
                    canvas.drawRect((float) (pos.x - halfWidth), (float) pos.y, (float) (pos.x + halfWidth), getBottomY() + 5, linePaint);
                }
                // In daily history the total bar is drawn after the value bar, at the same x and
                // width, in totalColor.
                if (controller.getHistoryMode() == InspectAttr.HistoryMode.DAILY_HISTORY
                        && totalV != 0) {
                    final var totalY = Math.max(
                            animating ? Math.max(totalPos, (float) entry.listener.getAnimatedValue()) : totalPos,
                            getTopY());
                    linePaint.setColor(totalColor);
                    canvas.drawRect((float) (pos.x - halfWidth), (float) totalY, (float) (pos.x + halfWidth), getBottomY() + 5, linePaint);
                }
            }
        } finally {
            canvas.restore();
        }
        return true;
    }

    @Override
    protected void updateLayout() {
        if (hostFragment == null) return;
        viewWidth = getWidth();
        viewHeight = getHeight();
        final var top = InspectUtils.dpToPx(10);
        // Leave room for the two label rows drawXAxis writes at textLineHeight and at textLineHeight * 2.
        margins.top = (int) top + textLineHeight * 2;
        String dateLabel = getStringRes(2131559355);
        String yearLabel = getStringRes(2131559707);
        // The left margin fits the wider of the two labels plus 10 dp, with 40 dp as the minimum.
        final var width = Math.max(InspectUtils.dpToPx(40), Math.max(textPaint.measureText(dateLabel), textPaint.measureText(yearLabel)) + InspectUtils.dpToPx(10));
        margins.left = (int) width;
        margins.right = 0;
        View hostChildView = hostFragment.getChartView();
        if (hostChildView != null)
            margins.bottom = (int) (viewHeight - hostChildView.getY() - hostChildView.getHeight());
        rightEdge = viewWidth - margins.right;
        // The x chartRange from -8/12 to 7.5 spans about 8.17 columns, so a 490 px plot gives 60 px
        // per column. computeBounds uses the same x range, so bars and labels line up.
        columnWidth = rangeWidth(new InspectUtils.ChartPadding(-8.0 / 12.0, 0, 7.5, 0));

        // wait until data has been set
        post(new Runnable() {
            @Override
            public void run() {
                if (records == null) {
                    // The runnable re-posts itself until setData has supplied records.
                    post(this);
                    return;
                }

                host.layoutMarkers(records.todayMillis, columnWidth, viewWidth, (getBottomY() - getTopY()));

                // Replays a setData that arrived before columnWidth or the data was ready.
                if (needsRefresh)
                    refreshData();

            }
        });
    }

    // Maps the touch x to a column, clamps it to [firstIndex, maxIndex] and rounds it. With
    // firstIndex 2, an x mapping to 3.4 gives bucket 3. The y argument is not used. The method
    // returns null when the column is already selected, so tapping it again does nothing.
    protected InspectAttr.Bucket findRecordAt(float posX, float posY) {
        ChartPoint pos = fromScreen(posX, 0);
        if (pos == null) return null;
        if (records.isEmpty()) return null;
        double index = Math.min(Math.max(pos.x, firstIndex), records.maxIndex);
        var entry = records.getOrCreate((int) Math.round(index));
        if (attr.selectedBucket == entry) return null;
        return entry;
    }

    void refreshData() {
        setData(attr);
        needsRefresh = false;
    }

    // Stores the bucket as selected and refreshes the host chart. It returns false only when there
    // is no controller. When the controller accepts the range, the range bounds are copied back
    // from it, the controller is refreshed and its range listener is told. onDraw calls this on
    // every draw while a bucket is selected.
    boolean selectRecord(InspectAttr.Bucket entry) {
        attr.selectedBucket = entry;
        hostFragment.refreshChart();

        if (controller == null)
            return false;

        if (controller.selectRange(entry.startMillis, entry.endMillis, cycleType)) {
            controller.setSelectedTime(entry.startMillis);
            rangeStart = controller.getRangeStart();
            rangeEnd = controller.getRangeEnd();
            controller.refresh();
            if (cycleType == InspectAttr.Grouping.Months)
                InspectAttr.initialized = true;

            InspectController hostFragment = controller;
            InspectController.RangeListener listener = hostFragment.rangeListener;
            if (listener != null)
                listener.onRangeSelected(entry.startMillis, entry.endMillis, hostFragment.getGrouping());
        }

        return true;
    }

    protected void syncScroll() {
        if (hostFragment == null) return;
        // Snaps the scroll to whole columns: scrollPos 130 with columnWidth 60 gives firstIndex 2
        // and scroll 120. setScrollX also sets scrollPos to 120, which is then copied to the
        // host's scroll view.
        firstIndex = (int) Math.round(scrollPos / columnWidth);
        setScrollX((int) Math.round(firstIndex * columnWidth));
        if (host.currentScroll != null)
            host.currentScroll.setScrollX(scrollPos);
        invalidate();
    }

    @Override
    protected boolean prepareRange() {
        if (records == null) return false;
        scaleFactor = attr.currentUnitScale().factor;
        dataLoading = false;

        var tdm = new DataManager(InspectUtils.appContext);
        for (int i = 0 + firstIndex; i < firstIndex + 8; i++) {
            InspectAttr.Bucket entry = records.getOrCreate(i);
            if (entry == null) continue;
            // Buckets not yet marked selected are filled from DataManager before their values are
            // read.
            if (!entry.selected)
                InspectHostFragment.fillEntryOnce(tdm, attr, entry);

            // The larger of sum and max decides the range; a value of -10000 is left out.
            long v = Math.max(entry.sum, entry.max);
            if (v == -10000) continue;

            // Weight values are rounded in display units so the range matches the labels.
            if (valueKind == InspectAttr.ValueKind.Weight)
                v = (long) (NetworkUtils.round(v * scaleFactor) / scaleFactor);

            // firstValue is only reset to true by setData, so minValue and maxValue keep widening
            // across draws and scrolls until the next setData.
            if (firstValue) {
                minValue = v;
                maxValue = v;
                firstValue = false;
            }
            maxValue = Math.max(v, maxValue);
            minValue = Math.min(v, minValue);
        }

        // With no usable value, the range collapses to 0..0.
        if (firstValue) {
            minValue = 0;
            maxValue = 0;
            firstValue = false;
        }

        // Without a unit shown, the data takes the top 80 %. With max 100 and min 60, yMin
        // becomes 100 - 40 / 0.8 = 50.
        if (!unitShown) {
            long top = maxValue;
            yMin = top - (long) ((top - minValue) / 0.8);
        }
        computeSteps();
        switch (chartType) {
            case CALORIE_VS_SUMMARY:
                // Calorie and distance charts keep a minimum step whatever computeSteps chose.
                stepValue = Math.max(stepValue, 1000.0);
                break;
            case DISTANCE_VS_SUMMARY:
                stepValue = Math.max(stepValue, InspectUtils.metricUnits ? 100.0 : 528.0);
                break;
            default:
                break;
        }

        // stepValue is in display units, so it is divided by scaleFactor to get data units. With yMin
        // 50, step 20 and scale 1, yMax is 110.
        yMax = yMin + stepValue / scaleFactor * 3;

        // lower the range by one step while it stays positive and the top keeps a step of headroom
        if (yMin - stepValue / scaleFactor > 0
                && yMax - maxValue >= stepValue / scaleFactor) {
            yMin = (long) (yMin - stepValue / scaleFactor);
            yMax = yMax - stepValue / scaleFactor;
        }
        // A second pass can lower the range once more. With min and max both 60, no unit and step
        // 10, yMin 60 and yMax 90 become 50..80 and then 40..70.
        if (yMin - stepValue / scaleFactor > 0
                && yMax - maxValue >= stepValue / scaleFactor) {
            yMin = (long) (yMin - stepValue / scaleFactor);
            yMax = yMax - stepValue / scaleFactor;
        }
        // yMax is passed as the top, minY, and yMin as the bottom, maxY.
        chartRange = new InspectUtils.ChartPadding(-8.0 / 12.0, yMax, 7.5, yMin);
        // the same window for the bars and lines, which toPoint maps through bounds
        bounds = new InspectUtils.Bounds(-8.0 / 12.0, yMax, 7.5, yMin);

        return true;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        if (animation instanceof BarAnimator) {
            BarAnimator animator = (BarAnimator) animation;
            Object target = animator.getTarget();
            if (target == this) {
                this.animator.trace("before dummy");
                this.animator = BarAnimator.DUMMY;
            } else if (target instanceof InspectAttr.Bucket) {
                ((InspectAttr.Bucket) target).listener.trace("before dummy");
                ((InspectAttr.Bucket) target).listener = BarAnimator.DUMMY;
                // Redraws once so the bar is shown at full height.
                invalidate();
            }
        }
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        if (animation instanceof BarAnimator) {
            BarAnimator animator = (BarAnimator) animation;
            Object target = animator.getTarget();
            if (target == this)
                animatedRight = (int) ((Float) animation.getAnimatedValue()).floatValue();
            else {
                if (touchDown) {
                    ((InspectAttr.Bucket) target).listener.trace("before dummy");
                    ((InspectAttr.Bucket) target).listener = BarAnimator.DUMMY;
                }
            }
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (hostFragment == null) return;
        if (records == null) return;
        if (attr.viewMode == null) return;
        // The chart draws nothing while its cached chartType differs from the one attr now
        // reports; setData refreshes the cached value.
        if (chartType != attr.currentChartType())
            return;
        if (chartType == InspectAttr.ChartType.INVALID_VALUE) return;
        if (controller == null) return;
        if (!prepareRange()) return;
        if (attr.selectedBucket != null)
            selectRecord(attr.selectedBucket);
        this.canvas = canvas;

        if (!drawAxes()) return;

        InspectAttr.PageType P = attr.pageType;
        if (controller.getHistoryMode() == InspectAttr.HistoryMode.WORKOUT_HISTORY) {
            if (P == InspectAttr.PageType.PAGE_WEIGHT) ;
            else if (P == InspectAttr.PageType.PAGE_HRATE) ;
        }

        switch (chartStyle) {
            case VBar:
                if (!drawBars(canvas)) return;
                break;
            case POLY_LINE:
                if (!drawPolyLine(canvas)) return;
                break;
            default:
                break;
        }
        if (dataLoading) {
            hostFragment.setChartVisibility(true);
            controller.refreshData();
        } else if (!InspectAttr.hasSleepPage) {
            hostFragment.setChartVisibility(false);
            InspectAttr.hasSleepPage = true;
            post(new Runnable() {
                @Override
                public void run() {
                    controller.refresh();
                }
            });
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Calls performClick so the view still reports clicks, as Android expects of views
                // that handle their own touches.
                performClick();
                touchActive = true;
                pressedRecord = findRecordAt(event.getX(), event.getY());
                touchDown = true;
                break;

            case MotionEvent.ACTION_UP:
                touchActive = false;
                if (pressedRecord != null)
                    selectRecord(pressedRecord);
                hostFragment.getChartChild().setTouchLocked(false);
                break;
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    void setData(InspectAttr data) {
        // Lets the next onDraw run its one-time visibility and refresh step again.
        InspectAttr.hasSleepPage = false;
        if (data.pageType == null) return;
        rangeStart = data.rangeStart;
        rangeEnd = data.rangeEnd;
        attr = data;
        records = data.summaryGroups;
        // Nothing past this point runs until the layout has a column width and the data is loaded.
        // Until then needsRefresh is set so updateLayout can replay the call.
        if (columnWidth != 0 && data.loaded) {
            cycleType = data.currentGrouping();
            if (cycleType == null) return;
            final var bucket = data.selectedBucket;
            if (bucket == null) return;

            // Keeps the page from running past the last bucket. With maxIndex 20 and a selected
            // label 18, firstIndex becomes 13.
            if (records.maxIndex + 1 - 8 < bucket.getLabelId())
                firstIndex = records.maxIndex + 1 - 8;
            // If the selected bucket is still off the page, the page starts at it. With firstIndex
            // 0, label 5 stays on the page and label 9 moves firstIndex to 9.
            if (firstIndex > bucket.getLabelId() || bucket.getLabelId() >= firstIndex + 8)
                firstIndex = bucket.getLabelId();

            final var scrollX = (int) Math.round(firstIndex * columnWidth);
            host.currentScroll.setScrollX(scrollX);
            setScrollX((int) Math.round(firstIndex * columnWidth));
            // Restarts the min and max gathering in prepareRange.
            firstValue = true;

            chartType = data.currentChartType();
            timeUnit = data.currentTimeUnit();
            valueKind = data.currentValueKind();
            unitShown = data.isUnitShown();
            chartStyle = data.currentChartStyle();
            InspectController chartSettings = hostFragment.findHostFragment();
            controller = chartSettings;
            InspectAttr.PageType pageType = data.pageType;
            // Animations and scroll syncing are skipped for weight and heart-rate pages in workout
            // history, and when the host finder returns null.
            if (chartSettings != null
                    && (chartSettings.getHistoryMode() != InspectAttr.HistoryMode.WORKOUT_HISTORY
                    || pageType != InspectAttr.PageType.PAGE_WEIGHT && pageType != InspectAttr.PageType.PAGE_HRATE)) {
                host.showOnlyCurrentScroll();
                post(new Runnable() {
                    @Override
                    public void run() {
                        host.currentScroll.setScrollX(scrollPos);
                    }
                });

                // Lets the next drawBars record a fresh first column and start new grow
                // animations.
                cachedFirstIndex = -1;
                touchDown = false;

                // reveal animation of the whole chart
                if (animator != null) animator.cancel();
                // The root animation runs for 500 ms from the left plot edge to the right, with
                // this view as its target.
                animator = BarAnimator.create(getLeftX(), getRightX());
                animator.tag = "summary root";
                animator.setTarget(this);
                animator.addUpdateListener(this);
                animator.addListener(this);
                animator.setDuration(500);
                animator.start();
            }
            return;
        }
        needsRefresh = true;
        invalidate();
    }

    @Override
    public void setScrollX(int value) {
        // super is not called; the offset is kept here (bars and dots place themselves by xOffset,
        // labels by scrollPos) and turned into the first visible column.
        scrollPos = xOffset = value;
        // Rounds to the nearest column: 130 px with columnWidth 60 gives firstIndex 2.
        final var leftIndex = (int) Math.round(value / columnWidth);
        firstIndex = leftIndex;
        // Scrolling drops any pending press, so a drag does not select a column when the finger
        // lifts.
        resetPressed();

        invalidate();
    }

    @Override
    protected boolean drawXAxis() {
        textPaint.setTextAlign(Paint.Align.CENTER);
        canvas.save();
        canvas.clipRect(getLeftX(), 0, getRightX(), viewHeight);
        try {
            int mal = -1;
            int numBar = 9;
            if (!touchActive) {
                mal = 0;
                numBar = 8;
            }
            var hasBold = false;
            for (var i = mal + firstIndex; i < firstIndex + numBar; i++) {
                var currentX = toScreenX(i, false);
                var currentRecord = records.getOrCreate(i);
                var previousRecord = records.getOrCreate(i - 1);
                if (currentRecord == null) continue;
                // Each label gets its own copy of textPaint, so bold text stays on the label it
                // belongs to.
                Paint labelPaint = new Paint(textPaint);
                // Labels of buckets starting in [rangeStart, rangeEnd) are bold; a second bold
                // label in one pass is written to the debug log.
                if (rangeStart <= currentRecord.startMillis
                        && currentRecord.startMillis < rangeEnd) {
                    labelPaint.setFakeBoldText(true);
                    if (hasBold)
                        Logger.debug(TAG, "hjc#74710,drawXAxis:cycleType=%s,day=%s,%s,%s,qTime=%s", cycleType, NetworkUtils.formatDate(rangeStart), NetworkUtils.formatDate(currentRecord.startMillis), NetworkUtils.formatDate(rangeEnd), attr.selectedTime);
                    hasBold = true;
                }
                canvas.drawText(currentRecord.label, (float) currentX.doubleValue(), textLineHeight, labelPaint);
                if (previousRecord != null) {
                    // The second row is drawn only when the sub-label changes from the previous
                    // column.
                    if (previousRecord.subLabel != currentRecord.subLabel)
                        canvas.drawText(currentRecord.subLabel, (float) currentX.doubleValue(), textLineHeight * 2, labelPaint);
                }
            }
        } finally {
            canvas.restore();
        }

        textPaint.setTextAlign(Paint.Align.LEFT);
        return true;
    }

    @Override
    protected boolean drawYAxis() {
        // Without a bucket at firstIndex, no axis is drawn and the caller is told it failed.
        if (records.getOrCreate(firstIndex) == null) return false;

        textPaint.setTextAlign(Paint.Align.RIGHT);

        linePaint.setColor(Color.BLACK);
        linePaint.setStrokeWidth(1);
        if (stepValue != 0) {
            // Three ticks are drawn, skipping the bottom one: yMin 50, scale 1 and step 20 give
            // 70, 90 and 110. The footer comes from the last tick.
            final var min = Math.round(yMin * scaleFactor + stepValue);
            final var max = Math.round(yMin * scaleFactor + stepValue * 3);
            var y = min;
            while (y <= max) {
                final var currentY = toScreenY(y / scaleFactor);
                // formatCurrent splits each tick into the shown value and its unit; the unit of
                // the last tick is drawn near the bottom.
                final var tick = attr.formatCurrent(y, stepValue);
                var yText = tick.value;
                topLabel = tick.unit;
                canvas.drawText(yText, getLeftX() - 10, (float) currentY, textPaint);
                y += stepValue;
            }
            if (topLabel != null)
                canvas.drawText(topLabel, getLeftX() - 10, getBottomY() - 10, textPaint);
            String monthT = null;
            // The corner label comes from the first visible bucket: the month name for daily
            // grouping, the year for weekly and monthly grouping, and nothing otherwise.
            var calendar = new GregorianCalendar();
            calendar.setTime(NetworkUtils.toDate(records.getOrCreate(firstIndex).startMillis));
            var yearT = "" + calendar.get(Calendar.YEAR);
            var numOfMonthsT = calendar.get(Calendar.MONTH);
            String monthName = InspectUtils.monthNames[numOfMonthsT];
            switch (cycleType) {
                case Days:
                    monthT = monthName;
                    break;
                case Months:
                case Weeks:
                    monthT = yearT;
                    break;
                default:
                    break;
            }
            if (monthT != null)
                canvas.drawText(monthT, getLeftX() - 10, textLineHeight, textPaint);
        }
        textPaint.setTextAlign(Paint.Align.LEFT);

        Paint mBorderPaint = new Paint(linePaint);
        mBorderPaint.setPathEffect(new DashPathEffect(new float[]{5, 5}, 0));
        // A dashed line marks the left edge of the plot from top to bottom.
        canvas.drawLine(getLeftX(), getTopY(), getLeftX(), getBottomY(), mBorderPaint);
        return true;
    }
}
