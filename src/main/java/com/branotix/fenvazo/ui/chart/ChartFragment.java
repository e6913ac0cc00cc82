/*
 * Draws one workout's samples as four stacked charts (primary, secondary, background, rainbow),
 * each driven by its own ChartAttr. Setters such as setWorkoutId, setSplitLength and the data-type
 * setters mark the fragment dirty through scheduleUpdate. Only scheduleUpdate(true, …) posts
 * computeData to a private worker thread. There loadData reads and filters samples, waits on
 * primaryAttr until the chart width count is known, and runs each series through buildChartData
 * (time offset, altitude clamp, pace, gap filling, bucket averaging). It writes points and value
 * ranges back onto the ChartAttr objects, then posts updateLayout to the main thread, which sizes
 * the header and heart-rate zone legend and hands the points to the BaseCanvasView instances. Both
 * threads share the static ChartAttr fields (sampleTime, scale, hasUnits, showGrid) and the
 * fragment's dirty and computing flags.
 */
package com.branotix.fenvazo.ui.chart;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.branotix.ilib.service.WorkoutTracker;
import com.branotix.fenvazo.R;
import com.branotix.fenvazo.ui.inspect.InspectUtils;

import java.util.ArrayList;
import java.util.List;

import display.DisplayUtils;

import util.NetworkUtils;

import app.training.DataManager;
import app.training.HistorySettings;
import app.training.WorkoutSample;
import app.training.WorkoutSummary2;

import app.util.AppUtils;

/**
 * Besides hosting the charts, the fragment is the click listener for both toggles and the one-shot
 * layout listener of the chart container that positions the cursor.
 */
public class ChartFragment extends Fragment implements View.OnClickListener, View.OnLayoutChangeListener {
    private static final String TAG = ChartFragment.class.getSimpleName();
    /**
     * Raw samples of the current workout, fetched once by loadData and reused until setWorkoutId
     * switches to a different id and clears them.
     */
    private List<WorkoutSample>                        dataPoints;
    private List<WorkoutSample>                        pendingPoints;
    /**
     * Set by scheduleUpdate and cleared at the start of computeData; if it is set again while a
     * load runs, computeData skips posting the now stale layout.
     */
    private boolean                                    dirty;
    /**
     * Flipped by the secondary toggle; when true and background data exists, updateCharts shows
     * the background series even if it is not heart rate.
     */
    protected boolean                                  secondaryFlipped;
    protected boolean                                  primaryFlipped;
    /**
     * True only while loadData runs on the worker thread; onClick ignores the secondary toggle
     * during that time.
     */
    private boolean                                    computing;
    /**
     * Five zone durations built from a seven-entry list, with the first two and the last two
     * entries summed; all stay zero when the list is missing or has another size.
     */
    private long[]                                     zoneDurations;
    /**
     * Denominator for the zone bar heights; zero hides the zone legend in updateLayout.
     */
    private long                                       zoneTotal;
    private ViewTreeObserver.OnScrollChangedListener   scrollListener;
    protected HorizontalScrollView                     scrollView;
    private TextView                                   primaryValue;
    private TextView                                   secondaryValue;
    protected View                                     overlay;
    private BaseCanvasView                             primaryChart;
    protected BaseCanvasView                           secondaryChart;
    protected BaseCanvasView                           backgroundChart;
    private BaseCanvasView                             rainbowChart;
    private ViewGroup                                  secondaryToggle;
    private ImageView                                  primaryToggle;
    private ImageView                                  secondaryToggleIcon;
    protected ViewGroup                                markerPanel;
    protected ViewGroup                                primaryInfoPanel;
    protected ImageView                                primaryInfoIcon;
    protected TextView                                 primaryInfoText;
    protected ViewGroup                                secondaryInfoPanel;
    protected ImageView                                secondaryInfoIcon;
    protected TextView                                 secondaryInfoText;
    protected View                                     chartContainer;
    protected ProgressBar                              progressBar;
    private LinearLayout                               zoneLegend;
    /**
     * Index i is one zone; zoneLabels[i][0] gets the minutes text and zoneLabels[i][1] the seconds
     * text of zoneDurations[i].
     */
    private View[]                                     zoneBars           = new View[5];
    private TextView[][]                               zoneLabels         = new TextView[5][2];
    /**
     * The primary, secondary and background attributes are saved in onSaveInstanceState and
     * restored in onCreate; rainbowAttr is not saved and starts fresh after recreation.
     */
    protected ChartAttr                                primaryAttr        = new ChartAttr();
    protected ChartAttr                                secondaryAttr      = new ChartAttr();
    protected ChartAttr                                backgroundAttr     = new ChartAttr();
    protected ChartAttr                                rainbowAttr        = new ChartAttr();
    /**
     * Runs every computeData call through handler; it is started in the constructor and quit in
     * onDestroy.
     */
    private HandlerThread                              workerThread       = new HandlerThread("com.branotix.chart");
    /**
     * A no-argument Handler binds to the looper of the thread that constructs the fragment;
     * computeData uses it to post updateLayout back to that thread.
     */
    private Handler                                    mainHandler        = new Handler();
    private Handler                                    handler;
    /**
     * -1 is a sentinel no real scroll offset equals, so the first scroll event always reaches the
     * primary chart.
     */
    private int                                        lastScrollX;

    /**
     * The thread must be started before getLooper, which returns a looper only for a started
     * thread; the worker handler is unusable otherwise.
     */
    public ChartFragment() {
        workerThread.start();
        handler = new Handler(workerThread.getLooper());
        lastScrollX = -1;
    }

    // Averages the values of consecutive time buckets of factor * interval length.
    private static List<WorkoutSample> averageBuckets(List<WorkoutSample> list, int interval, int factor) {
        if (list != null && !list.isEmpty()) {
            List<WorkoutSample> newPoints = new ArrayList<>();
            long bucketStart = list.get(0).getX();
            long lastTime = list.get(list.size() - 1).getX();
            long bucketInterval = factor * interval;
            long bucketEnd = bucketStart + bucketInterval;
            // Boxed so that a bucket whose samples were all null is emitted with a null value,
            // which keeps a gap in the chart.
            Double averageValue = 0.0;
            double totalY = 0.0;
            int count = 0;
            for (WorkoutSample workoutSample : list) {
                ChartAttr.DataPoint point = (ChartAttr.DataPoint) workoutSample;
                long x = point.getX();
                Double value = point.nullableValue;
                // The first sample at or past the bucket end closes the bucket before it is itself
                // accumulated, so it starts the next bucket.
                if (x >= bucketEnd) {
                    if (count != 0) {
                        averageValue = totalY / count;
                    } else {
                        averageValue = null;
                    }
                    newPoints.add(new ChartAttr.DataPoint(bucketStart, averageValue));
                    // Skips whole empty buckets without emitting points for them, so a long gap
                    // yields a single null or averaged point, not one per skipped bucket.
                    while (x >= bucketEnd) {
                        bucketStart = bucketEnd;
                        bucketEnd = bucketStart + bucketInterval;
                    }
                    count = 0;
                    totalY = 0.0;
                }
                if (value != null) {
                    totalY += value;
                    count++;
                }
            }
            // A trailing bucket with no values is not emitted, but averageValue keeps the previous
            // bucket's average for the closing point below.
            if (count != 0) {
                averageValue = totalY / count;
                newPoints.add(new ChartAttr.DataPoint(bucketStart, averageValue));
            }
            // Anchors the line at the last sample's time so the averaged series reaches the end of
            // the data.
            newPoints.add(new ChartAttr.DataPoint(lastTime, averageValue));
            return newPoints;
        }
        // A null or empty list is returned unchanged, so callers may get the same instance back.
        return list;
    }

    /**
     * Keeps the samples whose type equals the chart code, in their original order; the list itself
     * must not be null because it is iterated directly.
     */
    private List<WorkoutSample> filterByType(List<WorkoutSample> list, int type) {
        List<WorkoutSample> filtered = new ArrayList<>();
        for (WorkoutSample sample : list) {
            if (sample.getType() == type) {
                filtered.add(sample);
            }
        }
        return filtered;
    }

    /**
     * Returns (0,0) for a null or empty list. The first real value seeds both min and max. Example
     * with values -10000, 50, 80: DROP_TO_ZERO gives min 0 and max 80, any other strategy gives
     * min 50 and max 80.
     */
    private static BaseCanvasView.ValueRange computeRange(List<WorkoutSample> list, ChartAttr.LossStrategy lossStrategy) {
        double min = 0.0;
        double max;
        if (list != null && !list.isEmpty()) {
            boolean first = true;
            min = 0.0;
            max = 0.0;
            for (WorkoutSample sample : list) {
                double y = sample.getY();
                // -10000 is the lost-data sentinel used throughout this class. It never sets max,
                // and it lowers min to zero only when losses are drawn as zero.
                if (y == -10000.0) {
                    if (lossStrategy == ChartAttr.LossStrategy.DROP_TO_ZERO) {
                        min = Math.min(0.0, min);
                        // Clearing first here stops the next real value from replacing the zero
                        // minimum.
                        first = false;
                    }
                    continue;
                }
                // A DataPoint carries a fractional value, which replaces the integral getY reading
                // for min and max.
                if (sample instanceof ChartAttr.DataPoint) {
                    y = ((ChartAttr.DataPoint) sample).nullableValue;
                }
                if (first) {
                    min = y;
                    max = min;
                    first = false;
                }
                max = Math.max(y, max);
                min = Math.min(y, min);
            }
        } else {
            max = 0.0;
        }
        return new BaseCanvasView.ValueRange(min, max);
    }

    /**
     * Reads the sampling interval recorded for the current workout from the split type. It falls
     * back to 5 when no record exists and keeps 5 for split types other than DISTANCE and TIME.
     */
    private static int getSampleInterval(ChartAttr attr, DataManager dataManager) {
        HistorySettings settings = dataManager.getRecordById(ChartAttr.sampleTime);
        short interval = 5;
        if (settings == null) {
            return 5;
        }
        switch (attr.getSplitType()) {
            case DISTANCE:
                interval = settings.getDistanceInterval();
                break;
            case TIME:
                interval = settings.getTimeInterval();
                break;
            default:
                break;
        }
        return interval;
    }

    /**
     * Initialises InspectUtils with the context before the fragment exists; the constructor then
     * starts the worker thread.
     */
    public static ChartFragment newInstance(Context context) {
        InspectUtils.init(context);
        return new ChartFragment();
    }

    // Inserts points every step between samples; pass 0 handles raw data, pass 1 the resampled data.
    private static List<WorkoutSample> fillGaps(int pass, int endTime, List<WorkoutSample> list, int step,
            ChartAttr.ValueType valueType, ChartAttr.LossStrategy lossStrategy) {
        // An empty list is returned as is, with no end sentinel appended.
        if (list.isEmpty()) {
            return list;
        }
        List<WorkoutSample> samples = new ArrayList<>();
        // Works on a copy, so appending the end sentinel below leaves the caller's list untouched.
        samples.addAll(list);
        List<WorkoutSample> result = new ArrayList<>();
        WorkoutSample last = samples.get(samples.size() - 1);
        long lastX = last.getX();
        long end = endTime;
        // When the data ends in a loss before endTime, a second loss sentinel is added at endTime
        // so the gap is filled right up to the end of the axis.
        if (lastX < end && last.getY() == -10000L) {
            samples.add(new WorkoutSample(end, -10000L));
        }
        int runLength = 0;
        ChartAttr.DataPoint runStart = null;
        Long prevX = null;
        Double prevValue = null;
        for (WorkoutSample sample : samples) {
            long x = sample.getX();
            Double value = (double) sample.getY();
            if (sample instanceof ChartAttr.DataPoint) {
                value = ((ChartAttr.DataPoint) sample).nullableValue;
            } else {
                // For heart rate, a raw -1 means no reading and is treated like the -10000 loss
                // sentinel; both become null.
                if (valueType == ChartAttr.ValueType.HRM && value.doubleValue() == -1.0) {
                    value = null;
                }
                if (value != null && value.doubleValue() == -10000.0) {
                    value = null;
                }
            }
            double slope = 0.0;
            // Each loss strategy acts in only one pass: CONNECT_LOSS_DATA drops nulls in pass 0
            // and interpolates there, CONNECT_LOSS_DATA_TO_INFINITE does both in pass 1,
            // DROP_TO_ZERO turns nulls into 0 in pass 1. A dropped null lets the next real sample
            // interpolate across the loss.
            if (value == null) {
                switch (lossStrategy) {
                    case CONNECT_LOSS_DATA:
                        if (pass == 0) {
                            continue;
                        }
                        break;
                    case CONNECT_LOSS_DATA_TO_INFINITE:
                        if (pass == 1) {
                            continue;
                        }
                        break;
                    case DROP_TO_ZERO:
                        if (pass == 1) {
                            value = 0.0;
                        }
                        break;
                    default:
                        break;
                }
            }
            // The first kept sample seeds the previous point, so no fill is inserted before it.
            if (prevX == null) {
                prevX = x;
                prevValue = value;
            }
            long fillX = prevX;
            // The slope is the value change per step and is computed only when both ends have
            // values. Example with step 5, previous (0,10), next (15,40): slope = 30/15*5 = 10,
            // and the loop inserts (5,20) and (10,30). Without interpolation the slope stays 0 and
            // fills hold the previous value, which may be null.
            if (x != prevX.longValue() && value != null && prevValue != null) {
                slope = (value - prevValue) / (x - prevX) * step;
            }
            boolean gapFilled = false;
            // A zero step would never advance fillX, so the loop is skipped entirely in that case.
            while (step != 0) {
                long current = prevX;
                long stepLength = step;
                // Fills are added only strictly before the current sample's x, so no fill lands on
                // a real sample.
                if (current + stepLength >= x) {
                    break;
                }
                fillX += stepLength;
                switch (lossStrategy) {
                    case CONNECT_LOSS_DATA:
                        if (pass == 0) {
                            prevValue = prevValue + slope;
                        }
                        break;
                    case CONNECT_LOSS_DATA_TO_INFINITE:
                        if (pass == 1) {
                            prevValue = prevValue + slope;
                        }
                        break;
                    default:
                        break;
                }
                ChartAttr.DataPoint filled = new ChartAttr.DataPoint(fillX, prevValue);
                if (pass == 1) {
                    // In pass 1 a fill ends the current run of real points; if that run had fewer
                    // than 3 points, its first point is flagged.
                    if (runLength < 3 && runStart != null) {
                        runStart.flagged = true;
                    }
                    // Filled points in pass 1 are marked hidden, and gapFilled makes the real
                    // point right after the gap hidden too; in pass 0 gapFilled stays false.
                    filled.hidden = true;
                    gapFilled = true;
                    runStart = null;
                }
                result.add(filled);
                prevX = fillX;
            }
            ChartAttr.DataPoint point = new ChartAttr.DataPoint(x, value);
            if (pass == 1) {
                // Only pass 1 tracks runs: a new run starts at the first real point after a gap
                // and counts every point until the next fill.
                if (runStart == null) {
                    runStart = point;
                    runLength = 0;
                }
                runLength++;
            }
            point.hidden = gapFilled;
            result.add(point);
            prevX = x;
            prevValue = value;
        }
        // The run still open at the end gets the same under-3 check; in pass 0 runStart is always
        // null, so nothing is flagged.
        if (runLength < 3 && runStart != null) {
            runStart.flagged = true;
        }
        return result;
    }

    // Converts speed samples into pace (seconds per kilometre) per bucket.
    private static List<WorkoutSample> computePace(List<WorkoutSample> list, int interval, ChartAttr.XAxisType xAxisType, int factor) {
        // Speed samples of 0 or -10000 add no time or distance; buckets are factor * interval
        // wide, as in averageBuckets.
        if (list.isEmpty()) {
            return list;
        }
        List<WorkoutSample> result = new ArrayList<>();
        long bucketStart = list.get(0).getX();
        long bucketInterval = factor * interval;
        long bucketEnd = bucketStart + bucketInterval;
        double totalTime = 0.0;
        double totalDistance = 0.0;
        for (WorkoutSample sample : list) {
            long x = sample.getX();
            long speed = sample.getY();
            if (speed != 0L && speed != -10000L) {
                // Divides the per-hour speed by 3600 to get a per-second speed before using it.
                double speedPerSecond = speed / 3600.0F;
                double distance = interval;
                double time;
                // Each sample covers one interval. On a distance axis that interval is a distance
                // and time is derived from it; on a time axis it is a time span and distance is
                // derived. Example on a time axis: speed 12000 and interval 5 give 16.67 distance
                // per sample, and a bucket of one sample has pace 5/(16.67/1000) = 300.
                if (xAxisType == ChartAttr.XAxisType.DISTANCE) {
                    time = distance / speedPerSecond;
                } else {
                    time = distance;
                    distance = speedPerSecond * distance;
                }
                totalTime += time;
                totalDistance += distance;
            }
            // The sample that crosses the boundary was already accumulated above, so it counts in
            // the bucket it closes.
            if (x >= bucketEnd) {
                double pace = totalTime / (totalDistance / 1000.0);
                // Buckets with a pace above 3600, or NaN from 0/0 when no usable speed was seen,
                // are left out instead of plotted.
                if (!(pace > 3600.0) && !Double.isNaN(pace)) {
                    result.add(new ChartAttr.DataPoint(bucketStart, Double.valueOf(pace)));
                }
                for (; x >= bucketEnd; bucketEnd += bucketInterval) {
                    bucketStart = bucketEnd;
                }
                totalTime = 0.0;
                totalDistance = 0.0;
            }
        }
        // Flushes the last, possibly partial, bucket under the same limits.
        double pace = totalTime / (totalDistance / 1000.0);
        if (!(pace > 3600.0) && !Double.isNaN(pace)) {
            result.add(new ChartAttr.DataPoint(bucketStart, Double.valueOf(pace)));
        }
        return result;
    }

    /**
     * Turns one filtered sample list into chart points plus a value range; a null list is treated
     * as empty.
     */
    private static ChartResult buildChartData(int endTime, List<WorkoutSample> list, int interval, ChartAttr.ChartType chartType,
            ChartAttr.XAxisType xAxisType, ChartAttr.ValueType valueType, int offset, ChartAttr.LossStrategy lossStrategy, int factor) {
        List<WorkoutSample> samples;
        if (list == null) {
            samples = new ArrayList<>();
        } else {
            samples = list;
        }
        // Only time-axis series are shifted by the attribute's offset, into new WorkoutSample
        // objects.
        if (xAxisType == ChartAttr.XAxisType.TIME) {
            List<WorkoutSample> shifted = new ArrayList<>();
            for (WorkoutSample sample : samples) {
                shifted.add(new WorkoutSample(sample.getX() + offset, sample.getY()));
            }
            samples = shifted;
        }
        List<WorkoutSample> points;
        if (valueType == ChartAttr.ValueType.ALTITUDE) {
            points = new ArrayList<>();
            for (WorkoutSample sample : samples) {
                long x = sample.getX();
                long y = sample.getY();
                // Altitudes below -500 become the loss sentinel, so they show as gaps and are left
                // out of the range.
                if (y < -500L) {
                    y = -10000L;
                }
                points.add(new WorkoutSample(x, y));
            }
        } else {
            points = samples;
        }
        BaseCanvasView.ValueRange range;
        // Zone charts skip gap filling and get no range. When points is still the caller's list
        // (no time shift, not altitude), the merge below changes that list in place.
        if (chartType == ChartAttr.ChartType.HRM_ZONE) {
            // Merge the last two zones into one.
            if (points.size() == 7) {
                WorkoutSample zone = points.get(5);
                points.set(5, new WorkoutSample(zone.getX(), zone.getY() + points.get(6).getY()));
                points.remove(6);
            }
            range = null;
        } else if (valueType == ChartAttr.ValueType.PACE) {
            // Pace is bucketed first and gap-filled only in pass 1 with a step of interval *
            // factor; its range comes from the filled pace values.
            points = fillGaps(1, endTime, computePace(points, interval, xAxisType, factor), interval * factor, valueType, lossStrategy);
            range = computeRange(points, lossStrategy);
        } else {
            // The range is taken from the unfilled samples, before interpolation or averaging.
            // Pass 0 fills at the raw interval, optional averaging merges factor buckets, and pass
            // 1 fills again at the averaged step.
            range = computeRange(points, lossStrategy);
            List<WorkoutSample> filled = fillGaps(0, endTime, points, interval, valueType, lossStrategy);
            points = fillGaps(1, endTime, factor >= 2 ? averageBuckets(filled, interval, factor) : filled, interval * factor, valueType, lossStrategy);
        }
        // An altitude series with no value other than 0 or the sentinel becomes empty, so no
        // background curve is drawn.
        if (valueType == ChartAttr.ValueType.ALTITUDE) {
            boolean hasData = false;
            for (WorkoutSample sample : points) {
                if (sample.getY() != 0L && sample.getY() != -10000L) {
                    hasData = true;
                    break;
                }
            }
            if (!hasData) {
                points = new ArrayList<>();
            }
        }
        ChartResult chartResult = new ChartResult();
        chartResult.points = points;
        chartResult.range = range;
        return chartResult;
    }

    /**
     * Fills chartAttr.dataPoints and chartAttr.renderMode from buildChartData. For every series
     * except pace, the first DataPoint then gets setValue with the first raw sample's x minus the
     * interval, e.g. first x 120 and interval 5 give 115.
     */
    private static void applyData(ChartAttr chartAttr, int endTime, List<WorkoutSample> list, int interval, int factor) {
        int startOffset = (list != null & list.size() != 0) ? (int) list.get(0).getX() - interval : 0;
        ChartResult result = buildChartData(endTime, list, interval, chartAttr.getChartType(), chartAttr.getXType(),
                chartAttr.getYType(), chartAttr.offset, chartAttr.getLossStrategy(), factor);
        chartAttr.dataPoints = result.points;
        if (chartAttr.getYType() != ChartAttr.ValueType.PACE) {
            List<WorkoutSample> points = chartAttr.dataPoints;
            if (points != null && points.size() > 0 && points.get(0) instanceof ChartAttr.DataPoint) {
                ((ChartAttr.DataPoint) chartAttr.dataPoints.get(0)).setValue(startOffset);
            }
        }
        chartAttr.renderMode = result.range;
    }

    /**
     * The title is stored on the attribute even when the view is not yet created, so updateLayout
     * can apply it later; the text colour follows the attribute's data colour.
     */
    private void setPrimaryTitle(final String text) {
        if (this.primaryValue != null) {
            this.primaryValue.setText(text);
            if (this.primaryAttr != null) {
                this.primaryValue.setTextColor(this.primaryAttr.getDataColor());
            }
        }
        if (this.primaryAttr != null) {
            this.primaryAttr.title = text;
        }
    }

    /**
     * INVISIBLE, not GONE, keeps the toggle's layout space; the background resource follows
     * primaryFlipped.
     */
    private void setPrimaryToggleVisible(boolean visible) {
        primaryToggle.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        int background = primaryFlipped ? 2131165702 : 2131165701;
        primaryToggle.setBackgroundResource(background);
    }

    /**
     * Uses the opposite resource mapping from the primary toggle for the same flip state.
     */
    private void setSecondaryToggleVisible(boolean visible) {
        secondaryToggleIcon.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        int background = secondaryFlipped ? 2131165701 : 2131165702;
        secondaryToggleIcon.setBackgroundResource(background);
    }

    /**
     * Runs on the worker thread. dirty is cleared first, so any scheduleUpdate that arrives during
     * the load marks it again and suppresses the layout post below.
     */
    private void computeData(final String reason) {
        this.dirty = false;
        ChartAttr.hasUnits = true;
        this.computing = true;
        boolean loaded;
        try {
            loaded = this.loadData(reason);
        } finally {
            this.computing = false;
        }
        if (!loaded) {
            return;
        }
        if (this.isDirty()) {
            return;
        }
        // updateLayout touches views, so it is posted to mainHandler instead of being run on the
        // worker thread.
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ChartFragment.this.updateLayout();
            }
        });
    }

    // Maps the alternative chart codes to their base code.
    @NonNull
    private Integer normalizeChartCode(Integer chartCode) {
        int code = chartCode;
        if (code == 1101) {
            return 1100;
        }
        if (code == 1201) {
            return 1200;
        }
        return chartCode;
    }

    /**
     * Returns false and leaves all attributes unchanged when no workout is set, a chart code is
     * null, or there is no cached entry for the workout. On success every attribute holds fresh
     * points and ranges.
     */
    boolean loadData(final String reason) {
        if (ChartAttr.sampleTime == 0L) {
            return false;
        }
        final Integer primaryCode = this.primaryAttr.getCurrentChartCode();
        final Integer secondaryCode = this.secondaryAttr.getCurrentChartCode();
        final ChartAttr.DataType heartRate = ChartAttr.DataType.HEART_RATE;
        // Heart rate on either main chart switches the background and rainbow series to heart
        // rate; otherwise the background shows altitude and the rainbow has no data type.
        if (this.primaryAttr.getDataType() != heartRate && this.secondaryAttr.getDataType() != heartRate) {
            this.backgroundAttr.setDataType(ChartAttr.DataType.ALTITUDE);
            this.rainbowAttr.setDataType(null);
        } else {
            this.backgroundAttr.setDataType(heartRate);
            this.rainbowAttr.setDataType(heartRate);
        }
        final Integer backgroundCode = this.backgroundAttr.getCurrentChartCode();
        if (primaryCode != null && secondaryCode != null && backgroundCode != null) {
            final DataManager dataManager = new DataManager(this.getActivity());
            final WorkoutSummary2 cachedDayEntry = dataManager.getCachedDayEntry(ChartAttr.sampleTime);
            final int interval = getSampleInterval(this.primaryAttr, dataManager);
            if (cachedDayEntry == null) {
                return false;
            }
            // Samples are fetched once per workout id; setWorkoutId clears the cache when the id
            // changes.
            if (this.dataPoints == null) {
                this.dataPoints = dataManager.getSummariesSince(ChartAttr.sampleTime);
            }
            final List<WorkoutSample> samples = this.dataPoints;
            // The primary and secondary codes pass through normalizeChartCode before filtering;
            // the background code is used as is.
            final List<WorkoutSample> primaryPoints = this.filterByType(samples, this.normalizeChartCode(primaryCode));
            if (this.backgroundAttr.getDataType() == heartRate) {
                this.zoneDurations = new long[5];
                final int zoneBase = InspectUtils.getMaxHeartRate(ChartAttr.sampleTime);
                final List hrZoneTimeFromDb = WorkoutTracker.getHrZoneTimeFromDb(dataManager, ChartAttr.sampleTime, zoneBase);
                if (hrZoneTimeFromDb != null && hrZoneTimeFromDb.size() == 7) {
                    // Seven zone values fold into five: entries 0 and 1 form the first zone,
                    // entries 5 and 6 the last.
                    this.zoneDurations[0] = ((Integer) hrZoneTimeFromDb.get(1)).intValue() + ((Integer) hrZoneTimeFromDb.get(0)).intValue();
                    this.zoneDurations[1] = ((Integer) hrZoneTimeFromDb.get(2)).intValue();
                    this.zoneDurations[2] = ((Integer) hrZoneTimeFromDb.get(3)).intValue();
                    this.zoneDurations[3] = ((Integer) hrZoneTimeFromDb.get(4)).intValue();
                    this.zoneDurations[4] = ((Integer) hrZoneTimeFromDb.get(5)).intValue() + ((Integer) hrZoneTimeFromDb.get(6)).intValue();
                }
                final HistorySettings zoneSettings = dataManager.getRecordById(ChartAttr.sampleTime);
                this.zoneTotal = zoneSettings != null ? zoneSettings.getHeartRateCount() : 0L;
            }
            // ChartAttr.scale is the workout's total distance or duration for the split type and
            // serves as the end time for gap filling; it keeps its old value for other split
            // types.
            switch (this.primaryAttr.getSplitType()) {
                case DISTANCE: {
                    ChartAttr.scale = cachedDayEntry.getDistance();
                    break;
                }
                case TIME: {
                    ChartAttr.scale = cachedDayEntry.getDuration();
                    break;
                }
                default:
                    break;
            }
            this.pendingPoints = null;
            final List<WorkoutSample> secondaryPoints = this.filterByType(samples, this.normalizeChartCode(secondaryCode));
            final ChartAttr attr = this.primaryAttr;
            // Computed before the wait below; elapsed comes from setSplitLength.
            final int splitSamples = (int) (attr.elapsed * 8L / interval);
            // This blocks the worker thread until the chart width is known. Whatever sets
            // count (BaseCanvasView.initDimensions) must notify on primaryAttr, or the load never finishes.
            synchronized (attr) {
                final ChartAttr currentAttr = this.primaryAttr;
                // Wait until the chart width is known.
                if (currentAttr.count == 0) {
                    try {
                        currentAttr.wait();
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
            }
            // The averaging factor scales sample density to the chart width, and count must be at
            // least 10 because count/10 is the divisor. Example: elapsed 300 and interval 5 give
            // 480 split samples; with count 1000 that is 480/100 = 4.
            final int factor = Math.max(splitSamples / (this.primaryAttr.count / 10), 1);
            applyData(this.primaryAttr, (int) ChartAttr.scale, primaryPoints, interval, factor);
            applyData(this.secondaryAttr, (int) ChartAttr.scale, secondaryPoints, interval, factor);
            // When the primary or secondary chart already shows heart rate, background and rainbow
            // share one empty list and reuse that chart's range instead of loading a second
            // series.
            if (this.primaryAttr.getDataType() == heartRate) {
                this.rainbowAttr.dataPoints = this.backgroundAttr.dataPoints = new ArrayList<>();
                this.rainbowAttr.renderMode = this.backgroundAttr.renderMode = this.primaryAttr.renderMode;
            } else if (this.secondaryAttr.getDataType() != heartRate) {
                final List<WorkoutSample> backgroundPoints = this.filterByType(samples, backgroundCode);
                applyData(this.backgroundAttr, (int) ChartAttr.scale, backgroundPoints, interval, factor);
            } else {
                this.rainbowAttr.dataPoints = this.backgroundAttr.dataPoints = new ArrayList<>();
                this.rainbowAttr.renderMode = this.backgroundAttr.renderMode = this.secondaryAttr.renderMode;
            }
            // Resets the cursor value; onCursorMoved sets it again from the cursor position.
            this.primaryAttr.value = -1.0;
            return true;
        }
        return false;
    }

    boolean isDirty() {
        return this.dirty;
    }

    boolean isProgressVisible() {
        return this.progressBar.getVisibility() == View.VISIBLE;
    }

    /**
     * Empty body; nothing in this class calls it.
     */
    void onChartCleared() {
    }

    /**
     * Runs on the main thread after a load or a toggle and hands the current points to the four
     * canvases.
     */
    void updateCharts() {
        final List<WorkoutSample> backgroundPoints = this.backgroundAttr.dataPoints;
        boolean hasBackground;
        if (backgroundPoints != null && !backgroundPoints.isEmpty()) {
            hasBackground = true;
        } else {
            hasBackground = false;
        }
        this.setSecondaryToggleVisible(hasBackground);
        this.primaryChart.setData(this.primaryAttr.dataPoints);
        this.secondaryChart.setData(this.secondaryAttr.dataPoints);
        List<WorkoutSample> shownBackground;
        // The background is drawn when it is heart rate, or when it has data and the secondary
        // toggle is flipped.
        if (this.backgroundAttr.getYType() != ChartAttr.ValueType.HRM && !(hasBackground & this.secondaryFlipped)) {
            shownBackground = null;
        } else {
            shownBackground = this.backgroundAttr.dataPoints;
        }
        this.backgroundChart.setData(shownBackground);
        List<WorkoutSample> rainbowPoints;
        // The rainbow canvas gets data only for heart rate; otherwise it is cleared with null.
        if (this.rainbowAttr.getYType() == ChartAttr.ValueType.HRM) {
            rainbowPoints = this.rainbowAttr.dataPoints;
        } else {
            rainbowPoints = null;
        }
        this.rainbowChart.setData(rainbowPoints);
    }

    /**
     * Converts the cursor's x into a value on the primary chart (0 when no point lies there),
     * stores it in primaryAttr.value, aligns the container and marker panel to x, and fills both
     * info panels from the label at that value.
     */
    void onCursorMoved(final float x) {
        final BaseCanvasView chart = this.primaryChart;
        double value = 0.0;
        final ChartAttr.DataPoint point = chart.toDataPoint(x, 0.0);
        if (point != null) {
            value = point.value;
        }
        this.primaryAttr.value = value;
        AppUtils.alignToX(this.primaryChart, x, this.chartContainer);
        AppUtils.alignHeaderToX(this.primaryChart, x, 0, this.markerPanel);
        final ChartAttr.LabelRange label = chart.getLabelAt(value);
        if (label == null) {
            this.setInfoVisible(false);
            return;
        }
        // A start or end index of 0 hides its panel; otherwise the index is used directly as the
        // icon resource.
        this.primaryInfoPanel.setVisibility(label.startIndex == 0 ? View.GONE : View.VISIBLE);
        this.primaryInfoIcon.setImageResource(label.startIndex);
        this.primaryInfoText.setText(label.startLabel);
        this.secondaryInfoPanel.setVisibility(label.endIndex != 0 ? View.VISIBLE : View.GONE);
        this.secondaryInfoIcon.setImageResource(label.endIndex);
        this.secondaryInfoText.setText(label.endLabel);
        if (this.primaryAttr.enabled) {
            this.setInfoVisible(false);
        } else {
            this.setInfoVisible(true);
            this.setInfoHighlighted(true);
        }
    }

    /**
     * Defaults the background to altitude if it has no type yet, and only marks the fragment
     * dirty; no load is posted.
     */
    public void setPrimaryDataType(final ChartAttr.DataType dataType) {
        this.primaryAttr.setDataType(dataType);
        if (this.backgroundAttr.getDataType() == null) {
            this.backgroundAttr.setDataType(ChartAttr.DataType.ALTITUDE);
        }
        this.scheduleUpdate(false, "setDataType");
    }

    /**
     * Unlike setPrimaryDataType, this posts a full recompute.
     */
    public void setSecondaryDataType(final ChartAttr.DataType dataType, final List<WorkoutSample> list) {
        this.secondaryAttr.setDataType(dataType);
        this.scheduleUpdate(true, "setDataType2");
    }

    /**
     * needsRedraw makes the scroll listener stop forwarding offsets until the chart is redrawn.
     * Progress and info changes are made only while the fragment is resumed, as the views may not
     * exist otherwise.
     */
    void scheduleUpdate(final boolean compute, final String reason) {
        this.dirty = true;
        this.primaryAttr.needsRedraw = true;
        if (this.isResumed()) {
            this.setInfoVisible(false);
            this.setProgressVisible(true);
        }
        if (!compute) {
            return;
        }
        // Posts computeData onto the worker handler, so loading never runs on the calling thread.
        NetworkUtils.postDelayed(this.handler, new Runnable() {
            @Override
            public void run() {
                ChartFragment.this.computeData(reason);
            }
        }, "setDirty", 0, true);
    }

    /**
     * Gives the same split type to all four attributes, but the converted length only to primary,
     * secondary and background.
     */
    public void setSplitLength(final ChartAttr.SplitType splitType, long length) {
        this.primaryAttr.setSplitType(splitType);
        this.secondaryAttr.setSplitType(splitType);
        this.backgroundAttr.setSplitType(splitType);
        this.rainbowAttr.setSplitType(splitType);
        switch (splitType) {
            case DISTANCE: {
                if (InspectUtils.metricUnits) {
                    this.secondaryAttr.elapsed = length;
                    this.primaryAttr.elapsed = length;
                    this.backgroundAttr.elapsed = length;
                    break;
                }
                // Non-metric distances are scaled by 5280/1000 with integer division, e.g. 1000
                // becomes 5280 and 3 becomes 15.
                length = length * 5280L / 1000L;
                this.secondaryAttr.elapsed = length;
                this.primaryAttr.elapsed = length;
                this.backgroundAttr.elapsed = length;
                break;
            }
            case TIME: {
                // Time lengths are multiplied by 60, e.g. 5 becomes 300.
                length *= 60L;
                this.secondaryAttr.elapsed = length;
                this.primaryAttr.elapsed = length;
                this.backgroundAttr.elapsed = length;
                break;
            }
            default:
                break;
        }
        this.scheduleUpdate(false, "setSplitBase");
    }

    public void setSecondaryTitle(final String text) {
        if (this.secondaryValue != null) {
            this.secondaryValue.setText(text);
            if (this.secondaryAttr != null) {
                this.secondaryValue.setTextColor(this.secondaryAttr.getDataColor());
            }
        }
        if (this.secondaryAttr != null) {
            this.secondaryAttr.title = text;
        }
    }

    /**
     * sampleTime is static, so the workout id is shared by every ChartFragment. Passing the same
     * id keeps the cached samples.
     */
    public void setWorkoutId(final long workoutId) {
        if (ChartAttr.sampleTime != workoutId) {
            ChartAttr.sampleTime = workoutId;
            this.dataPoints = null;
        }
        this.scheduleUpdate(false, "setWorkoutId");
    }

    /**
     * Empty body; the calls from scheduleUpdate and onCursorMoved have no effect in this class.
     */
    void setInfoVisible(final boolean visible) {
    }

    /**
     * Empty body; onCursorMoved's call has no effect in this class.
     */
    void setInfoHighlighted(final boolean highlighted) {
    }

    void setProgressVisible(final boolean visible) {
        this.progressBar.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Returns early when the fragment is not resumed, because the views may not be ready.
     */
    void updateLayout() {
        if (!this.isResumed()) {
            return;
        }
        this.setPrimaryTitle(this.primaryAttr.title);
        this.setSecondaryTitle(this.secondaryAttr.title);
        // The zone legend appears only for a heart-rate background with durations loaded and a
        // nonzero total.
        if (this.backgroundAttr.getDataType() == ChartAttr.DataType.HEART_RATE && this.zoneDurations != null && this.zoneTotal != 0L) {
            final int width = this.scrollView.getWidth();
            final int valueWidth = (int) DisplayUtils.dpToPx(80.0f, InspectUtils.appContext);
            final ViewGroup.LayoutParams primaryParams = this.primaryValue.getLayoutParams();
            primaryParams.width = valueWidth;
            this.primaryValue.setLayoutParams(primaryParams);
            final ViewGroup.LayoutParams legendParams = this.zoneLegend.getLayoutParams();
            // The legend takes the width between the two fixed-width value labels, e.g. a 1080 px
            // scroll view with 80 dp = 240 px labels leaves 1080 - 480 = 600 px.
            legendParams.width = -valueWidth * 2 + width;
            this.zoneLegend.setLayoutParams(legendParams);
            final ViewGroup.LayoutParams secondaryParams = this.secondaryValue.getLayoutParams();
            secondaryParams.width = valueWidth;
            this.secondaryValue.setLayoutParams(secondaryParams);
            this.zoneLegend.setVisibility(View.VISIBLE);
            final int maxBarHeight = (int) InspectUtils.dpToPx(25.0f);
            for (int i = 0; i < 5; ++i) {
                final int duration = (int) this.zoneDurations[i];
                this.zoneLabels[i][0].setText(InspectUtils.formatMinutes(duration));
                this.zoneLabels[i][1].setText(InspectUtils.formatSeconds(duration));
                final ViewGroup.LayoutParams barParams = this.zoneBars[i].getLayoutParams();
                // Bar height is the zone's share of zoneTotal times 25 dp, e.g. 900 of 3600 with
                // 75 px gives 18 px after truncation; any duration above 1 gets at least 1 px, so
                // it stays visible.
                int barHeight = (int) ((double) duration / this.zoneTotal * maxBarHeight);
                if (duration > 1) {
                    barHeight = Math.max(1, barHeight);
                }
                barParams.height = barHeight;
                this.zoneBars[i].setLayoutParams(barParams);
            }
        } else {
            // Without zone data the legend is hidden and both value labels return to wrap-content
            // width.
            this.zoneLegend.setVisibility(View.GONE);
            final ViewGroup.LayoutParams primaryParams = this.primaryValue.getLayoutParams();
            primaryParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            this.primaryValue.setLayoutParams(primaryParams);
            final ViewGroup.LayoutParams secondaryParams = this.secondaryValue.getLayoutParams();
            secondaryParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            this.secondaryValue.setLayoutParams(secondaryParams);
        }
        this.updateCharts();
    }

    /**
     * The primary toggle also sets the static showGrid flag; both toggles end with a full
     * updateLayout.
     */
    @Override
    public void onClick(final View view) {
        if (view == this.primaryToggle) {
            ChartAttr.showGrid = true;
            this.primaryFlipped = !this.primaryFlipped;
            this.setPrimaryToggleVisible(true);
        } else {
            if (view != this.secondaryToggle) {
                return;
            }
            // Ignored during a load because backgroundAttr.dataPoints is being replaced on the
            // worker thread.
            if (this.computing) {
                return;
            }
            this.secondaryFlipped = !this.secondaryFlipped;
            final List<WorkoutSample> dataPoints = this.backgroundAttr.dataPoints;
            this.setSecondaryToggleVisible(dataPoints != null && !dataPoints.isEmpty());
        }
        this.updateLayout();
    }

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        // Restores the attributes before onCreateView hands them to the canvases; the keys must
        // match onSaveInstanceState.
        if (bundle != null) {
            this.primaryAttr = (ChartAttr) bundle.getParcelable("mAttr");
            this.secondaryAttr = (ChartAttr) bundle.getParcelable("mAttr2");
            this.backgroundAttr = (ChartAttr) bundle.getParcelable("mBgAttr");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
        final View view = layoutInflater.inflate(R.layout.fragment_chart, viewGroup, false);
        (this.scrollView = (HorizontalScrollView) view.findViewById(R.id.scroll_view)).getViewTreeObserver()
                .addOnScrollChangedListener(this.scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // Offsets are not forwarded while a redraw is pending, and a repeated offset is
                // not sent to the primary chart again.
                if (ChartFragment.this.primaryAttr == null || ChartFragment.this.primaryAttr.needsRedraw) {
                    return;
                }
                final int scrollX = ChartFragment.this.scrollView.getScrollX();
                if (ChartFragment.this.lastScrollX != scrollX) {
                    ChartFragment.this.primaryChart.setScrollX(scrollX);
                }
                ChartFragment.this.lastScrollX = scrollX;
            }
        });
        this.overlay = view.findViewById(R.id.overlay);
        (this.primaryChart = (BaseCanvasView) view.findViewById(R.id.primary_chart)).scrollContent = this.overlay;
        this.primaryChart.attr = this.primaryAttr;
        this.primaryChart.colorScheme = ChartAttr.ColorScheme.FIRST;
        (this.secondaryChart = (BaseCanvasView) view.findViewById(R.id.secondary_chart)).attr = this.secondaryAttr;
        this.secondaryChart.colorScheme = ChartAttr.ColorScheme.SECOND;
        (this.backgroundChart = (BaseCanvasView) view.findViewById(R.id.background_chart)).attr = this.backgroundAttr;
        this.backgroundChart.colorScheme = ChartAttr.ColorScheme.BACKGROUND;
        (this.rainbowChart = (BaseCanvasView) view.findViewById(R.id.rainbow_chart)).attr = this.rainbowAttr;
        this.rainbowChart.colorScheme = ChartAttr.ColorScheme.RAINBOW;
        // The canvases keep a back-reference to the fragment, which onDestroyView clears.
        this.backgroundChart.fragment = this;
        this.rainbowChart.fragment = this;
        this.secondaryChart.fragment = this;
        this.primaryChart.fragment = this;
        this.primaryValue = (TextView) view.findViewById(R.id.primary_value);
        this.secondaryValue = (TextView) view.findViewById(R.id.secondary_value);
        this.secondaryToggle = (ViewGroup) view.findViewById(R.id.secondary_toggle);
        (this.primaryToggle = (ImageView) view.findViewById(R.id.primary_toggle)).setOnClickListener(this);
        this.secondaryToggleIcon = (ImageView) view.findViewById(R.id.secondary_toggle_icon);
        this.secondaryToggle.setOnClickListener(this);
        this.primaryInfoPanel = (ViewGroup) view.findViewById(R.id.primary_info_panel);
        this.markerPanel = (ViewGroup) view.findViewById(R.id.marker_panel);
        this.primaryInfoIcon = (ImageView) view.findViewById(R.id.primary_info_icon);
        this.secondaryInfoIcon = (ImageView) view.findViewById(R.id.secondary_info_icon);
        this.secondaryInfoPanel = (ViewGroup) view.findViewById(R.id.secondary_info_panel);
        this.primaryInfoText = (TextView) view.findViewById(R.id.primary_info_text);
        this.secondaryInfoText = (TextView) view.findViewById(R.id.secondary_info_text);
        (this.chartContainer = view.findViewById(R.id.chart_container)).addOnLayoutChangeListener(this);
        this.zoneLegend = (LinearLayout) view.findViewById(R.id.zone_legend);
        this.zoneBars[0] = view.findViewById(R.id.zone_bar_1);
        this.zoneBars[1] = view.findViewById(R.id.zone_bar_2);
        this.zoneBars[2] = view.findViewById(R.id.zone_bar_3);
        this.zoneBars[3] = view.findViewById(R.id.zone_bar_4);
        this.zoneBars[4] = view.findViewById(R.id.zone_bar_5);
        this.zoneLabels[0][0] = (TextView) view.findViewById(R.id.value_1);
        this.zoneLabels[0][1] = (TextView) view.findViewById(R.id.time_1);
        this.zoneLabels[1][0] = (TextView) view.findViewById(R.id.value_2);
        this.zoneLabels[1][1] = (TextView) view.findViewById(R.id.time_2);
        this.zoneLabels[2][0] = (TextView) view.findViewById(R.id.value_3);
        this.zoneLabels[2][1] = (TextView) view.findViewById(R.id.time_3);
        this.zoneLabels[3][0] = (TextView) view.findViewById(R.id.value_4);
        this.zoneLabels[3][1] = (TextView) view.findViewById(R.id.time_4);
        this.zoneLabels[4][0] = (TextView) view.findViewById(R.id.value_5);
        this.zoneLabels[4][1] = (TextView) view.findViewById(R.id.time_5);
        this.progressBar = (ProgressBar) view.findViewById(R.id.progress);
        // Titles are rebuilt from the (possibly restored) attributes; updateLayout later pushes
        // them into the value labels.
        this.primaryAttr.title = this.primaryAttr.buildTitle();
        this.secondaryAttr.title = this.secondaryAttr.buildTitle();
        this.setPrimaryToggleVisible(false);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Quitting the looper drops any computeData calls still queued on the worker handler.
        this.workerThread.quit();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the back-references so the canvases no longer point at this fragment once its
        // view is gone.
        this.backgroundChart.fragment = null;
        this.rainbowChart.fragment = null;
        this.secondaryChart.fragment = null;
        this.primaryChart.fragment = null;
        this.requireActivity().getWindow().getDecorView().getViewTreeObserver().removeOnScrollChangedListener(this.scrollListener);
    }

    @Override
    public void onLayoutChange(final View view, final int left, final int top, final int right, final int bottom, final int oldLeft, final int oldTop, final int oldRight, final int oldBottom) {
        if (!this.isResumed()) {
            return;
        }
        view.removeOnLayoutChangeListener(this);
        if (view == this.chartContainer) {
            AppUtils.layoutCursor(this.getActivity(), this.chartContainer, this.primaryChart.getPlotTop(), this.primaryChart.getPlotBottom());
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putParcelable("mAttr", this.primaryAttr);
        bundle.putParcelable("mAttr2", this.secondaryAttr);
        bundle.putParcelable("mBgAttr", this.backgroundAttr);
    }

    /**
     * Return value of buildChartData; range is null for heart-rate zone charts and is stored as
     * the attribute's renderMode by applyData.
     */
    private static class ChartResult
    {
        List<WorkoutSample> points;
        BaseCanvasView.ValueRange range;
    }
}
