/*
 * Turns training-plan data into what the plan screen shows: per-day labels, small heart-rate-zone
 * bar charts drawn into bitmaps, and downsampled time series for a larger chart. PlanDay wraps one
 * day of a TrainingPlan and caches its title, subtitle, label and rendered drawable. buildChart
 * turns the first exercise's actions into a ChartModel of bars, and interpolateColor colours each
 * bar from the zone bounds. DayMap keeps the visible days keyed by position and handles selection
 * and neighbour lookups. A single PlanAttr instance owns a worker HandlerThread used by
 * startWorkout. The static rawUnits, cellWidth and cellHeight values are shared by every day.
 */
package com.branotix.fenvazo.ui.training_plan;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import app.util.AppUtils;
import app.training.DataManager;
import app.training.TrainingPlan;
import app.training.WorkoutSummary2;

import com.branotix.ilib.service.WorkoutTracker;
import com.branotix.fenvazo.ui.MainActivity;
import com.branotix.fenvazo.ui.inspect.InspectAttr;
import com.branotix.fenvazo.ui.inspect.InspectUtils;
import com.branotix.fenvazo.ui.inspect.TimeChartView;
import com.fenvazo.ui.workout.WorkoutTrackingFragment;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import util.NetworkUtils;

/**
 * Single process-wide object reached through getInstance; most helpers are static and use the
 * static unit and cell-size fields, plus appContext and metricUnits from InspectUtils.
 */
public class PlanAttr extends InspectUtils {

    /**
     * FOLDER rows are skipped by selectDays, getNextDay and getPreviousDay and get progress-style
     * text; REST is assigned when a day's exercises total zero seconds.
     */
    enum DayKind {
        NORMAL,
        FOLDER,
        REST
    }

    enum SelectMode {
        SELECT,
        UNSELECT,
        TODAY
    }

    enum ScrollState {
        LM_IDLE,
        LM_SWAPING,
        LM_SCROLLING
    }

    /**
     * buildChart picks the type from which heart-rate bounds an action sets.
     */
    enum BarType {
        HZB_DASH,
        HZB_NORMAL,
        HZB_GREATER,
        HZB_LESS,
        HZB_EASY
    }

    /**
     * Collects raw samples as they arrive and keeps a downsampled copy for drawing; every list
     * access locks on the instance, and only rawPoints travels through a Parcel.
     */
    static class DataPool implements Parcelable {
        private List<DataPoint2> rawPoints = new ArrayList<>();
        private List<DataPoint2> smoothedPoints = new ArrayList<>();

        /**
         * Time spacing between consecutive raw samples; rebuildSmoothed divides by it, so it must
         * be non-zero before that call.
         */
        public int step;

        protected void addRawPoint(DataPoint2 point) {
            synchronized (this) {
                rawPoints.add(point);
            }
        }

        protected DataPoint2 getRawPoint(int i) {
            synchronized (this) {
                return rawPoints.get(i);
            }
        }

        protected int getRawCount() {
            synchronized (this) {
                return rawPoints.size();
            }
        }

        /**
         * Bucket size is chosen so the smoothed series has at most about one point per chart
         * pixel; gaps are first filled at the raw step, then averaged, then refilled at the bucket
         * spacing so missing stretches stay null.
         */
        void rebuildSmoothed(int maxTime) {
            int minWidth = getChartWidth();
            // Example: maxTime 3600, step 1, chart width 900 px gives 3600 / 900 = 4, so each
            // bucket spans 4 steps; the inner division is integer division before the ceiling.
            int second = (int) Math.ceil((double) (maxTime / step) / minWidth);
            // When maxTime / step is below the width the ceiling yields 0, so this keeps buckets
            // at least one step wide.
            second = (int) Math.max(second, 1);

            synchronized (this) {
                // 1. insert null points into the gaps of the raw data
                List<DataPoint2> fusedPoints = interpolate(0, rawPoints, step);

                // 2. average the values of each time bucket
                List<DataPoint2> aggregatedPoints = aggregate(fusedPoints, second);
                // 3. insert null point according to pooling data
                smoothedPoints = interpolate(1, aggregatedPoints, second * step);
            }
        }

        /**
         * Returns the input unchanged when empty; otherwise copies the points and inserts
         * null-valued points wherever two neighbours are more than one interval apart, which gives
         * the chart a break instead of a joined line.
         */
        private List<DataPoint2> interpolate(int lineStyle, List<DataPoint2> rawPoints, int interval) {
            List<DataPoint2> result;

            if(rawPoints.isEmpty())
                return rawPoints;
            Double valueY;
            Long lastTime = null;
            result = new ArrayList<>();
            for (DataPoint2 point : rawPoints) {
                long timeX = point.time;
                valueY = point.value;
                if (lastTime == null) {
                    lastTime = timeX;
                }
                // Example with interval 1: points at 1 then 5 add nulls at 2, 3 and 4 before the
                // point at 5; a gap of exactly one interval adds nothing.
                while (lastTime + interval < timeX) {
                    lastTime = lastTime + interval;
                    result.add(new DataPoint2(lastTime, null));
                }
                result.add(new DataPoint2(timeX, valueY));
                lastTime = timeX;
            }
            return result;
        }

        /**
         * Averages non-null values within buckets of second * step time units, each result stamped
         * with its bucket start; buckets holding only nulls yield a null average.
         */
        private List<DataPoint2> aggregate(List<DataPoint2> rawPoints, int second) {
            List<DataPoint2> result;
            Double avg = 0.0;
            double sum;
            int count;
            int lastTime;
            int endTime;
            synchronized (this) {
                if(rawPoints.isEmpty())
                    return rawPoints;
                // average the values of each time bucket
                result = new ArrayList<>();
                count = 0;
                sum = 0.0;
                lastTime = rawPoints.get(0).time;
                endTime = rawPoints.get(rawPoints.size() - 1).time;
                // Example with second 2, step 1 and times 0,1,2,3,5 valued 10,20,30,null,50: the
                // output is (0,15), (2,30), (4,50) plus a closing (5,50).
                int pivot = lastTime + second * step;
                for (DataPoint2 point : rawPoints) {
                    long timeX = point.time;
                    Double valueY = point.value;
                    // packet data
                    if (timeX >= pivot) {
                        // count is zero when the bucket held only null values, so the emitted
                        // point carries null rather than 0.
                        if (count != 0)
                            avg = sum / count;
                        else
                            avg = null;
                        result.add(new DataPoint2(lastTime, avg));
                        // Several pivots can pass at once across a long gap; those empty buckets
                        // get no entry here, and the second interpolate pass fills them with
                        // nulls.
                        while (timeX >= pivot) {
                            lastTime = pivot;
                            pivot = pivot + second * step;
                        }
                        count = 0;
                        sum = 0.0;
                    }
                    if (valueY != null) {
                        sum += valueY;
                        count++;
                    }
                }
            }
            // Flushes the last open bucket, which the loop never closes.
            if (count != 0) {
                avg = sum / count;
                result.add(new DataPoint2(lastTime, avg));
            }

            // Repeats the last average at the final raw time so the smoothed line reaches the end
            // of the data.
            if (endTime > lastTime)
                result.add(new DataPoint2(endTime, avg));
            return result;
        }

        /**
         * Stops at the first point at or after time, so it only trims a leading run and relies on
         * rawPoints being in ascending time order.
         */
        protected void removeBefore(int time) {
            synchronized (this) {
                for (final Iterator<DataPoint2> iter = rawPoints.iterator(); iter.hasNext(); ) {
                    DataPoint2 point = iter.next();
                    if (point.time >= time)
                        break;
                    iter.remove();
                }
            }
        }

        protected int getSmoothedCount() {
            synchronized (this) {
                return smoothedPoints.size();
            }
        }

        protected DataPoint2 getSmoothedPoint(int i) {
            synchronized (this) {
                return smoothedPoints.get(i);
            }
        }

        public static final Creator<DataPool> CREATOR = new Creator<DataPool>() {
            @Override
            public DataPool createFromParcel(Parcel in) {
                return new DataPool(in);
            }

            @Override
            public DataPool[] newArray(int size) {
                return new DataPool[size];
            }
        };

        DataPool() {
        }

        /**
         * Restores only the raw samples; step is 0 and the smoothed list is empty until the caller
         * sets step and calls rebuildSmoothed.
         */
        protected DataPool(Parcel in) {
            synchronized (this) {
                in.readList(rawPoints, null);
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            synchronized (this) {
                dest.writeList(rawPoints);
            }
        }

        void clearAll() {
            synchronized (this) {
                rawPoints.clear();
                smoothedPoints.clear();
            }
        }

        /**
         * Plot width in pixels: the screen width less a left margin sized for a three-digit axis
         * label plus two 5 dp gaps and a right margin of half a time label plus one gap.
         */
        private int getChartWidth() {
            float dMargin = dpToPx(5);
            Paint paintLabel = TimeChartView.createAxisPaint(appContext);
            int leftMargin = (int) ((int) (paintLabel.measureText("000") + dMargin) + dMargin);
            int rightMargin = (int) (paintLabel.measureText("00:00") / 2 + dMargin);

            // The -1 and +1 cancel, so the result is screen width minus both margins.
            return getScreenWidth() - rightMargin - 1 - leftMargin + 1;
        }
    }

    /**
     * One sample: an int time and a value that may be null for gaps.
     */
    static class DataPoint2 implements Serializable {
        int time;
        Double value;

        DataPoint2(long x, long y) {
            // The long overload treats -10000 and -1 as missing and stores null.
            setValues((int) x, y == -10000 || y == -1 ? null : Double.valueOf(y));
        }

        DataPoint2(long x, Double y) {
            setValues((int) x, y);
        }

        DataPoint2(int x, Double y) {
            setValues(x, y);
        }

        void setValues(int x, Double y) {
            this.time = x;
            this.value = y;
        }

        @Override
        public String toString() {
            return String.format("@%s,x=%d,y=%f", Integer.toHexString(hashCode()), time, this.value);
        }
    }

    /**
     * Bar of one action: X values run along the time axis, Y values along the distance axis, and
     * -9999 in a bound means that bound is unset.
     */
    static class ChartBar {
        int startX, endX;
        int startY, endY;
        int upperBound = -9999;
        int lowerBound = -9999;
        BarType type;

        /**
         * With rawUnits the time end is returned; otherwise the distance end is converted by
         * getDistanceFactor, e.g. 2500 with metric units gives 2.5.
         */
        double getEndX() {
            if (rawUnits)
                return endX;
            else
                return endY * PlanAttr.getDistanceFactor();
        }

        double getStartX() {
            if (rawUnits)
                return startX;
            else
                return startY * PlanAttr.getDistanceFactor();
        }
    }

    /**
     * endX and endY hold the summed time and distance of all actions, used to scale bars and to
     * choose between a time or distance label.
     */
    static class ChartModel {
       private List<ChartBar> bars;
       int endX, endY;

       ChartModel() {
           bars = new ArrayList<>();
       }

        protected void addBar(ChartBar bar) {
            bars.add(bar);
        }

        protected ChartBar getBar(int i) {
            return bars.get(i);
        }

        protected int getBarCount() {
            return bars.size();
        }
    }

    /**
     * Holder-class singleton: the instance, and so its worker thread, is created on the first
     * getInstance call, and JVM class initialisation makes that creation happen once.
     */
    private static class InstanceHolder {
        private static final PlanAttr INSTANCE = new PlanAttr();
    }

    public static PlanAttr getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Background thread and handler that startWorkout posts to; they are started in the
     * constructor and stay running.
     */
    HandlerThread workerThread;
    Handler workerHandler;

    boolean ready;
    boolean paused;
    /**
     * Static and shared by every chart: when set, bar positions use raw time values instead of
     * converted distance.
     */
    static boolean rawUnits;
    /**
     * Bitmap cell size in pixels, computed on the first renderChart call and then reused for all
     * days.
     */
    static int cellWidth;
    static int cellHeight;
    /**
     * Total chart height; renderChart subtracts the axis height and divides the rest by 4 for each
     * cell.
     */
    static int chartHeight = (int) dpToPx(65);

    /**
     * The worker thread must be started before its Looper can back the handler.
     */
    private PlanAttr() {
        workerThread = new HandlerThread("com.branotix.training_plan");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
    }

  /**
   * Holds the plan's rows keyed by integer; addDay keys them 0, 1, 2… in insertion order, which
   * clearSelection, selectDays and the neighbour lookups rely on.
   */
  static class DayMap {
        private Hashtable<Integer, PlanDay> days = new Hashtable<>();

        /**
         * Records the key in the day itself so the day knows its own position.
         */
        protected void putDay(Integer key, PlanDay value) {
            value.key = key;
            days.put(key, value);
        }

        protected void clearDays() {
            days.clear();
        }

        private PlanDay findDay(int key) {
            Integer k = Integer.valueOf(key);
            return days.get(k);
        }

        /**
         * Visits keys 0 to size - 1 by autoboxed Integer, so it expects the contiguous keys that
         * addDay produces.
         */
        protected void clearSelection() {
           int count = days.size();
            int n = 0;

            for (n = 0; n < count; n++) {
                PlanDay day = days.get(n);
                day.selected = false;
            }
        }

        /**
         * Using the current size as key makes keys follow insertion order.
         */
        protected void addDay(PlanDay planDay) {
            putDay(days.size(), planDay);
        }

    // Selects today's and future days without a recorded exercise; unless moveupWeek is -1,
    // only the days in the same week as that day are selected.
    protected void selectDays(int moveupWeek) {
        int count = days.size();
        int n = 0;
        int currentWeek = -1;
        int day_id = NetworkUtils.currentDayId();

        // moveupWeek is a key in this map; the week of that row limits which days get selected.
        if (moveupWeek != -1) {
            currentWeek = days.get(moveupWeek).getWeekNumber();
        }

        clearSelection();
        for (n = 0; n < count; n++) {
            PlanDay day = days.get(n);
            if (day.kind == PlanAttr.DayKind.FOLDER) {
                continue;
            }
            // Past days and days whose first exercise already has a start time are never selected.
            if (day.dayId < day_id || day.hasExercise()) {
                continue;
            }
            if (currentWeek != -1 && day.getWeekNumber() != currentWeek) {
                continue;
            }
            day.selected = true;
        }
    }

    protected int getDayCount() {
        return days.size();
    }

    protected PlanDay getDay(int key) {
        return findDay(key);
    }

    /**
     * Returns null at the end of the map and at a FOLDER row, so stepping through days stops at
     * folder boundaries.
     */
    protected PlanDay getNextDay(int key) {
        PlanDay value = days.get(key + 1);
        if (value == null)
            return null;
        if (value.kind == PlanAttr.DayKind.FOLDER)
            return null;
        return value;
    }

    protected PlanDay getPreviousDay(int key) {
        PlanDay value = days.get(key - 1);
        if (value == null)
            return null;
        if (value.kind == PlanAttr.DayKind.FOLDER)
            return null;

        return value;
    }

}
/**
 * View model for one plan day: wraps the plan's day data, derives totals and ids, and lazily
 * builds and caches the labels and chart drawable shown for it.
 */
public static class PlanDay {

        int dayId;
        /**
         * Stays -1 until DayMap.putDay assigns the day's position.
         */
        int key = -1;
        boolean selected;

        /**
         * Summed duration of the recorded workouts linked to the day's exercises; totalDistance is
         * the matching distance sum, and both appear in FOLDER rows.
         */
        int totalCount;
        int totalDistance;
        /** Seconds the day's workout spent in heart-rate zones 3 to 6. */
        int weekSlot;

        TrainingPlan.PlanDay dayData;

        /**
         * Caches filled lazily by renderChart, getLabel, getTitle or getStatusLabel, and
         * getSubtitle; clearCaches resets all of them.
         */
        private BitmapDrawable cachedDrawable;
        private String cachedTitle;
        private String cachedSubtitle;
        private String cachedLabelLeft;
        TrainingPlan plan;

        /**
         * Defaults to NORMAL; findDayAt and getTodayDay switch it to REST when the day totals zero
         * seconds.
         */
        DayKind kind = DayKind.NORMAL;

        public PlanDay() {
        }

        /**
         * Linear map from one range to another, e.g. scale(30, 0, 120, 0, 240) = 60.
         */
        private Double scale(double valueIn, double baseMin, double baseMax, double limitMin, double limitMax) {
            return (valueIn - baseMin) / (baseMax - baseMin) * (limitMax - limitMin) + limitMin;
        }

        /**
         * Maps the exercise style 0 to 11 to a string resource; styles 12 and 13 keep the initial
         * resource and any other style returns null.
         */
        private String typeLabel(TrainingPlan.DayData data) {
            String out = null;
            int id = 2131559584;

            switch (data.style) {
                case 0:
                    id = 2131559590;
                    break;
                case 1:
                    id = 2131559581;
                    break;
                case 2:
                    id = 2131559579;
                    break;
                case 3:
                    id = 2131559583;
                    break;
                case 4:
                    id = 2131559587;
                    break;
                case 5:
                    id = 2131559588;
                    break;
                case 6:
                    id = 2131559585;
                    break;
                case 7:
                    id = 2131559591;
                    break;
                case 8:
                    id = 2131559580;
                    break;
                case 9:
                    id = 2131559582;
                    break;
                case 10:
                    id = 2131559589;
                    break;
                case 11:
                    id = 2131559586;
                    break;
                case 12:
                case 13:
                    break;
                // Unknown styles set id to 0, so no string is loaded and null is returned.
                default:
                    id = 0;
            }
            if (id != 0)
                out = appContext.getString(id);

            return out;
        }

        @Override
        public String toString() {
            String out = String.format("%s,key=%d,dayid=%d,status=%s\n", super.toString(), key, dayId, kind);
            out += String.format("dbg, d1:dayData=%s\n", dayData);
            if (dayData != null)
                out += String.format("dbg, d1:day=%d\n", dayData.day);
            return out;
        }

        /**
         * A null argument leaves the day unchanged; otherwise it stores the data, adds recorded
         * totals and derives dayId from the plan day.
         */
        void setDayData(TrainingPlan.PlanDay d) {
            if (d == null)
                return;
            dayData = d;
            accumulateTotals();
            dayId = NetworkUtils.planDayId(d);
        }

        /**
         * Adds each linked record's duration and distance to the running totals; items with no
         * start time or no cached record add nothing.
         */
        private void accumulateTotals() {
            if (dayData == null)
                return;
            List<TrainingPlan.DayData> exercises = dayData.items;
            DataManager dm = new DataManager(appContext);

            for (TrainingPlan.DayData item : exercises) {
                if (item == null)
                    continue;
                // bgnTime doubles as the record key; 0 means the exercise was never started.
                long recId = item.bgnTime;
                if (recId == 0)
                    continue;
                WorkoutSummary2 record = dm.getCachedEntry(recId);
                if (record != null) {
                    totalCount += record.getDuration();
                    totalDistance += record.getDistance();
                }
            }
        }


        /**
         * Levels 0 to 9 map to string resources; any other level gives an empty string.
         */
        private String labelForLevel(int level, Context c) {
            int resId;
            Resources r = c.getResources();

            if (level == 0)
                resId = 2131559688;
            else if (level == 1)
                resId = 2131559683;
            else if (level == 2)
                resId = 2131559687;
            else if (level == 3)
                resId = 2131559682;
            else if (level == 4)
                resId = 2131559678;
            else if (level == 5)
                resId = 2131559680;
            else if (level == 6)
                resId = 2131559684;
            else if (level == 7)
                resId = 2131559691;
            else if (level == 8)
                resId = 2131559679;
            else if (level == 9)
                resId = 2131559695;
            else
                return "";
            return r.getString(resId);
        }

        /**
         * Returns "" for a null record and null for a weekType outside 0 to 4.
         */
        private String labelForStatus(TrainingPlan.ProfileUpdate rec) {
            if (rec == null)
                return "";
            String status = null;
            int id = 0;

            switch (rec.weekType) {
                case 0:
                    id = 2131559768;
                    break;
                case 1:
                    id = 2131559767;
                    break;
                case 2:
                    id = 2131559770;
                    break;
                case 3:
                    id = 2131559766;
                    break;
                case 4:
                    id = 2131559769;
                    break;
            }

            if (id != 0)
                status = appContext.getString(id);
            return status;
        }

        /**
         * Compares this day's id with the current day's id.
         */
        boolean isToday() {
            return dayId == NetworkUtils.currentDayId();
        }

        /**
         * Drops the rendered chart and all cached labels.
         */
        void clearCaches() {
            clearLabel();
            cachedDrawable = null;
            cachedTitle = null;
            cachedSubtitle = null;
        }

        /**
         * Resets only the subtitle cache, leaving title, status and drawable cached.
         */
        void clearLabel() {
            cachedLabelLeft  = null;
        }

        /**
         * Draws one bitmap of cellWidth by cellHeight in which each chart bar is a full-height
         * rectangle coloured by its heart-rate bounds.
         */
        Drawable renderChart(View view) {
            BitmapDrawable out;

            // The cache is used only when a view is passed; a null view always renders a fresh
            // bitmap and replaces the cache.
            if (view != null && cachedDrawable != null) {
                out = cachedDrawable;
                return out;
            }
            ChartModel model = buildChart(this, false);

            // Computed once: four cells across the screen after 70 dp of margin, and four rows in
            // the chart height below the axis.
            if (cellWidth == 0) {
                cellWidth =  (int) (getScreenWidth() - dpToPx(70)) / 4;
            }
            if (cellHeight == 0) {
                cellHeight = chartHeight - TimeChartView.getAxisHeight(appContext);
                cellHeight = (cellHeight) / 4;
            }
            Bitmap bitmap = Bitmap.createBitmap(cellWidth, cellHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            int count = model.getBarCount();
            // Zone bounds for the day in the order interpolateColor scans them.
            List<Integer> levelList = getLevelList(this);
            double startX, endX;
            int clr, i = 0;

            for (i = 0; i < count; i++) {
                ChartBar chartBar = model.getBar(i);
                paint.setStrokeWidth(2);

                // scale value in model to width
                startX = scale(chartBar.startX, 0, model.endX, 0, cellWidth);
                // Example: model.endX 1200 and cellWidth 240 place a bar running 300 to 600 at
                // pixels 60 to 120.
                endX = scale(chartBar.endX, 0, model.endX, 0, cellWidth);
                clr = interpolateColor(levelList, chartBar.upperBound, chartBar.lowerBound, false);
                paint.setColor(clr);
                // Bars fill the whole cell height; only their width and colour vary.
                canvas.drawRect((float) startX, 0, (float) endX, cellHeight, paint);
            }

            cachedDrawable = new BitmapDrawable(appContext.getResources(), bitmap);
            return cachedDrawable;
        }

        /**
         * Day of the month of this day.
         */
        int getDayOfMonth() {
            Calendar instance = Calendar.getInstance();
            instance.setTime(NetworkUtils.millisToDate(NetworkUtils.dayIdToMillis(dayId)));
            int day = instance.get(Calendar.DAY_OF_MONTH);

            return day;
        }

        /**
         * Returns the first exercise's type label, or the style-0 label when the day has no
         * exercises; it shares cachedSubtitle with getStatusLabel, so whichever runs first fills
         * the value both return until clearCaches.
         */
        String getTitle() {

            if (cachedSubtitle != null)
                return cachedSubtitle;
            List<TrainingPlan.DayData> exercises = null;

            if(dayData != null)
                 exercises = dayData.items;

            if (exercises == null || exercises.size() == 0)
                cachedSubtitle = appContext.getString(2131559590);
            else {
                TrainingPlan.DayData first = exercises.get(0);
                cachedSubtitle = typeLabel(first);
            }
            return cachedSubtitle;
        }

        /**
         * Sums getAmount of every exercise, truncating to int; 0 when there is no data, which
         * marks a REST day.
         */
        int getTotalSeconds() {
            List<TrainingPlan.DayData> exercises = null;
            if(dayData != null)
                exercises = dayData.items;
            long value = 0;

            if (exercises == null || exercises.size() == 0) {
                return 0;
            }
            for (TrainingPlan.DayData item : exercises) {
                long duration = item.getAmount();
                value += duration;
            }
            return (int) value;
        }

        /**
         * FOLDER rows show progress text joined to the status label; other rows show the day of
         * the month.
         */
        String getSubtitle() {
            String subTitle = cachedLabelLeft;
            String dayOfMonth;

            if (null != subTitle) {
                return subTitle;
            }

            subTitle = "";
            if (kind == DayKind.FOLDER) {
                subTitle = "";
                dayOfMonth = getStatusLabel();
                subTitle = getProgressText();
                // An empty progress text returns "" without caching it, so the next call
                // recomputes.
                if(subTitle.isEmpty())
                    return "";
                subTitle = String.format("%s - %s", subTitle, dayOfMonth);
            } else {
                dayOfMonth = "" + getDayOfMonth();
                subTitle = subTitle + dayOfMonth;
            }
            cachedLabelLeft = subTitle;
            return cachedLabelLeft;
        }

        /**
         * FOLDER rows show total time and distance, e.g. 3725 s and 25 give "01:02:05 - " followed
         * by the distance of 2500; other rows show the weekday name.
         */
        String getDurationText() {
            String out;

            if (kind == DayKind.FOLDER) {
                int totalSeconds = totalCount;
                int totalMeters = totalDistance;
                String s = formatHms(totalSeconds);
                String meters = formatHundredMeters(totalMeters);
                out = String.format("%s - %s", s, meters);
            } else {
                 // getWeekdayIndex yields 0 for Sunday through 6 for Saturday.
                 out = weekdayNames[getWeekdayIndex()];
            }
            return out;
        }
        /**
         * Uses the total distance from the chart model when the actions have any, otherwise the
         * summed exercise duration, and caches the text.
         */
        String getLabel() {
            String label = cachedTitle;

            if (null != label)
                return label;

            ChartModel model = buildChart(this, false);
            int total = model.endY;

            // endY stays 0 when no action carried a distance.
            if (total == 0) {
                total =  getTotalSeconds();
                label = AppUtils.formatDuration(total);
            } else {
                label = formatHundredMeters(total);
            }
            cachedTitle = label;
            return cachedTitle;
        }

        TrainingPlan.DayData getFirstExercise() {
            List<TrainingPlan.DayData> exercises = null;

            if(dayData != null)
                exercises = dayData.items;

            return (exercises == null || exercises.size() <= 0) ? null : exercises.get(0);
        }

        /**
         * Weeks are counted from the week start before the plan's first day, e.g. first day 100
         * and dayId 113 give 13 / 7 + 1 = week 2.
         */
        int getWeekNumber() {
            int firstDay = PlanAttr.getFirstWeekDay(plan);
            int week = (dayId - firstDay) / 7 + 1;

            return week;
        }

        /**
         * Null when the week falls before the first profile record or beyond the list.
         */
        TrainingPlan.ProfileUpdate getRecordForDay() {
            List<TrainingPlan.ProfileUpdate> records = plan.getProfiles();
            int k = getRecordIndex();

            if (k < 0 || k >= records.size()) {
                return null;
            }

            return records.get(k);
        }

        /**
         * Calendar.DAY_OF_WEEK starts at 1 for Sunday, so subtracting 1 gives a 0-based index.
         */
        int getWeekdayIndex() {
            Calendar instance = Calendar.getInstance();
            Date d = NetworkUtils.millisToDate(NetworkUtils.dayIdToMillis(dayId));

            instance.setTime(d);
            int out = instance.get(Calendar.DAY_OF_WEEK) - 1;

            return out;
        }

        /**
         * Profiles are matched to the plan's last weeks, e.g. 10 weeks and 8 records give offset
         * 2, so week 3 maps to index 0 and week 1 to -2.
         */
        int getRecordIndex() {
            List<TrainingPlan.ProfileUpdate> records = plan.getProfiles();
            int weekCount = PlanAttr.weekCount(plan);
            int size = records.size();
            int offset = weekCount - size;
            int weekNumber = getWeekNumber();
            int k = weekNumber - 1 - offset;

            return k;
        }

        public boolean isPlanActive() {
            return plan.getStatus() == 1;
        }


        /**
         * Fills the resource's format text with "week / weeks", e.g. "3 / 10".
         */
        String getProgressText() {
            String text = appContext.getString(2131559108);
            int weekCount = PlanAttr.weekCount(plan);
            int weekNumber = getWeekNumber();
            String progress = String.format("%d / %d", weekNumber, weekCount);

            progress = String.format(text, progress);
            return progress;
        }

        /**
         * Status of this day's week profile, or the style-0 label when no profile matches.
         */
        String getStatusLabel() {
            if(cachedSubtitle != null)
                return cachedSubtitle;

            TrainingPlan.ProfileUpdate rec = getRecordForDay();

            if (rec==null)
                cachedSubtitle = appContext.getString(2131559590);
            else
                cachedSubtitle = labelForStatus(rec);
            return cachedSubtitle;
        }

       /**
        * Without an exercise the text is empty; a recorded exercise prefers the record's type
        * description, then its level label; an unrecorded one uses its type name, or its level
        * label when unnamed.
        */
       String getSubtitleText() {
            long recordId = getRecordId();
            TrainingPlan.DayData exercise = getFirstExercise();
            if (exercise==null)
                return "";
            String out = "";

            if (recordId != -1) {
                DataManager manager = new DataManager(appContext);
                String s = manager.getCachedDayEntry(recordId).getTypeDescription();

                if (!s.isEmpty()) {
                    out = s;
                } else {
                    out = labelForLevel(exercise.degree, appContext);
                }
            }
            // fall back to the exercise name, or its level label when unnamed
            if (out.isEmpty()) {
                if (exercise.typeName == null || exercise.typeName.isEmpty())
                    out = labelForLevel(exercise.degree, appContext);
                else
                    out = exercise.typeName;
            }
            return out;
        }

        /**
         * -1 when there is no first exercise or it has no start time; otherwise the record id the
         * data manager returns for that start time.
         */
        public long getRecordId() {
            TrainingPlan.DayData exercise = getFirstExercise();
            if (exercise == null)
                return -1;
           if (exercise.bgnTime == 0)
               return -1;
            DataManager manager = new DataManager(appContext);
            long recordId = manager.getCachedIdValue(exercise.bgnTime);
            return recordId;
        }

        boolean isActiveToday() {
            return isPlanActive() && isToday();
        }

        /**
         * A day counts as having an exercise once its first exercise has a start time.
         */
        public boolean hasExercise() {
            TrainingPlan.DayData item = getFirstExercise();
            if (item == null)
                return false;
            return item.bgnTime != 0;
        }

        /**
         * True when a start time exists but getRecordId finds no record for it.
         */
        public boolean isUnrecorded() {
            return hasExercise() && getRecordId() == -1;
        }
    }

    /**
     * Posts the day-status reset to the main handler, then schedules the switch to the tracking
     * screen on that same handler.
     */
    private static void launchWorkout(MainActivity soloTracking, long planId) {
        resetDayRecord(planId);
        NetworkUtils.postDelayed(AppUtils.mainHandler, new Runnable() {
            @Override
            public void run() {
                openWorkout(soloTracking, planId);
            }
        }, "Enter Workout", 0, true);
    }

    /**
     * Runs on the main handler and touches the stored plan only when today is playable.
     */
    private static void resetDayRecord(long planId) {
        AppUtils.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                DataManager m = new DataManager(appContext);
                TrainingPlan plan = m.getPlan(planId);
                PlanAttr.PlanDay today = findTodayDay(plan);
                // Only an active plan's NORMAL day with no started exercise is reset.
                if (isPlayable(today))
                    clearDayStatus(m, today);
            }
        });
    }

    /**
     * Sets the week profile's distance and duration to -1 and saves the whole profile list.
     */
    private static void clearDayStatus(DataManager m, PlanDay today) {
        ArrayList<TrainingPlan.ProfileUpdate> profiles = today.plan.getProfiles();
        TrainingPlan.ProfileUpdate dayProfile = today.getRecordForDay();
        if (dayProfile != null) {
            dayProfile.distance = -1;
            dayProfile.duration = -1;
            m.saveSeries(profiles);
        }
    }

    /**
     * Day id of the plan's start date, from its year, month and day fields.
     */
    static int startDayId(TrainingPlan plan) {
        int out = NetworkUtils.dayIdOf(plan.startYear, plan.startMonth, plan.startDay);

        return out;
    }

    static int endDayId(TrainingPlan plan) {
        int out = NetworkUtils.dayIdOf(plan.endYear, plan.endMonth, plan.endDay);

        return out;
    }

    // first day of the week that contains the plan's start day
    static int getFirstWeekDay(TrainingPlan plan) {
        // Example: start day id 1000 with a weekday offset of 3 gives 997.
        int startDayId = startDayId(plan);
        int offset = NetworkUtils.weekdayOffset(NetworkUtils.dayIdToCalendar(startDayId));
        int out = startDayId - offset;

        return out;
    }

    /**
     * Does nothing unless PlanListFragment.listener is set; otherwise hops to the worker thread,
     * which hands the launch back to the main handler.
     */
    static void startWorkout(final MainActivity soloTracking, final long planId) {
        if(PlanListFragment.listener == null)
            return;

        NetworkUtils.postDelayed(getInstance().workerHandler, new Runnable() {
            @Override
            public void run() {
                launchWorkout(soloTracking, planId);
            }
        }, 0, true);
    }

    static void openWorkout(MainActivity soloTracking, long planId) {
        soloTracking.replaceFragmentWithBack(WorkoutTrackingFragment.newTrainingInstance(planId));
    }

    /**
     * Builds today's PlanDay by setting fields directly, so unlike findDayAt it does not add
     * recorded totals.
     */
    static PlanDay getTodayDay(TrainingPlan plan) {
        PlanDay out = null;
        int todayDayId = NetworkUtils.currentDayId();

        for (TrainingPlan.PlanDay day : plan.getDays()) {
            int dayId = NetworkUtils.planDayId(day);

            if (dayId == todayDayId) {
                out = new PlanDay();
                out.dayData = day;
                out.dayId = NetworkUtils.planDayId(day);
                out.plan = plan;
                if (out.getTotalSeconds() == 0)
                    out.kind = DayKind.REST;
                break;
            }
            // Stops once day ids pass today, so the plan's days are expected in ascending order.
            if (dayId > todayDayId)
                break;
        }
        return out;
    }

    static PlanAttr.PlanDay findTodayDay(TrainingPlan plan) {
        int todayIndex = NetworkUtils.currentDayId();

        return findDayAt(plan, todayIndex);
    }

    /**
     * Linear scan for the day with the given id, stopping early once ids exceed it; setDayData
     * also fills totals and dayId; returns null when absent.
     */
    private static PlanAttr.PlanDay findDayAt(TrainingPlan plan, int todayIndex) {
        PlanAttr.PlanDay out = null;

        for (TrainingPlan.PlanDay day : plan.getDays()) {
            int currentDayId = NetworkUtils.planDayId(day);
            if (currentDayId == todayIndex) {
                out = new PlanAttr.PlanDay();
                out.setDayData(day);

                out.plan = plan;
                if (out.getTotalSeconds() == 0)
                    out.kind = DayKind.REST;
                break;
            }

            if (currentDayId > todayIndex)
                break;
        }
        return out;
    }

    /**
     * Loads the plan by id and returns its day with the given day id, or null.
     */
    static PlanAttr.PlanDay getDayByTime(long planId, int dayId) {
        DataManager dm = new DataManager(appContext);
        TrainingPlan plan = dm.getPlan(planId);
        PlanAttr.PlanDay out = findDayAt(plan, dayId);

        return out;
    }

    /**
     * True only for a non-null NORMAL day of an active plan whose first exercise has not been
     * started.
     */
    private static boolean isPlayable(PlanDay today) {
        return today!=null && today.isPlanActive() && today.kind==DayKind.NORMAL && !today.hasExercise();
    }

    static boolean isTodayPlayable(TrainingPlan plan) {
        return isPlayable(getTodayDay(plan));
    }

    /**
     * Example: 3725 seconds gives "01:02:05"; hours are not capped at 24.
     */
    static String formatHms(int seconds) {
        long h = seconds / 3600;
        long m = seconds / 60 % 60;
        long s = seconds % 60;
        String out = String.format("%02d:%02d:%02d", h, m, s);

        return out;
    }

    /**
     * Example: 3725 seconds gives "01:02", dropping the seconds.
     */
    static String formatHm(int seconds) {
        long h = seconds / 3600;
        long m = seconds / 60 % 60;

        return String.format("%02d:%02d", h, m);
    }

    /**
     * Scales the stored value by 100 before formatting, e.g. 25 becomes 2500.
     */
    static String formatHundredMeters(int distance) {
        distance *= 100;

        return PlanAttr.formatDistance(distance);
    }

    public static String formatDistance(long distance) {
        LabelInfo vl = buildDistanceValue(distance);

        return String.format("%s %s", vl.value, vl.unit);
    }

    /**
     * Applies the distance unit scale, divides by 1000 when metricUnits is set or by 5280
     * otherwise, rounds, and pairs the number with the matching unit string.
     */
    static LabelInfo buildDistanceValue(long distance) {
        LabelInfo vl = new LabelInfo();
        double f = InspectAttr.unitScale(null, InspectAttr.ValueKind.Distance).factor;
        double value = distance * f;
        // Groups thousands and keeps at most two decimals, e.g. 12345.678 prints as "12,345.68".
        DecimalFormat format = new DecimalFormat("#,###,###.##");
        int unit;

        if(metricUnits) {
            double roundTo = NetworkUtils.roundTo((value / 1000D));

            vl.value = format.format(roundTo);
            unit = 2131559707;
        } else {
            double roundTo = NetworkUtils.roundTo((value / 5280D));

            vl.value = format.format(roundTo);
            unit = 2131559711;
        }
        vl.unit = unitString(unit);
        return vl;
    }

    /**
     * Whole weeks from the first week start to the end day, counting a partial week, e.g. 997 to
     * 1040 gives 43 / 7 + 1 = 7.
     */
    static int weekCount(TrainingPlan plan) {
        int firstDay = getFirstWeekDay(plan);
        int lastDay = endDayId(plan);
        int diff = lastDay - firstDay;
        return diff / 7 + 1;
    }

    /**
     * 1 when rawUnits is set; otherwise 0.001 for metric or 0.000621371192 (the meters-to-miles
     * factor).
     */
    static double getDistanceFactor() {
        if (rawUnits)
            return 1;


        double f = metricUnits ? 0.001d : 0.000621371192d;

        return f;
    }

    /**
     * Expired only once today is past the end day; the end day itself still counts as active.
     */
    static boolean isExpired(TrainingPlan plan) {
        int todayDayId = NetworkUtils.currentDayId();
        int endDayId = NetworkUtils.dayIdOf(plan.endYear, plan.endMonth, plan.endDay);

        return todayDayId > endDayId;
    }

    /**
     * Reverses the bounds returned by getZoneBounds in place, since interpolateColor takes the
     * first bound the value reaches.
     */
    static List<Integer> getLevelList(PlanDay day) {
        int dayId = dayIndexOf(day);
        List<Integer> out = WorkoutTracker.getZoneBounds(dayId);
        Collections.reverse(out);
        return out;
    }

    /**
     * Passes the day's record id, or -1 for a null day, to toDayId.
     */
    static int dayIndexOf(PlanDay day) {
        return NetworkUtils.toDayId(day != null ? day.getRecordId() : -1);
    }

    /**
     * Walks the first exercise's actions in order, turning types 3 and 4 into bars laid end to end
     * on cumulative time and distance axes; other types are skipped and a day without exercises
     * gives an empty model.
     */
    static ChartModel buildChart(PlanDay day, boolean withLabel) {
        ChartModel model = new ChartModel();
        TrainingPlan.DayData exercise = day.getFirstExercise();
        if (exercise == null)
            return model;
        List<TrainingPlan.TrainingAction> actions = exercise.actions;
        int size = actions.size();
        int dayId = dayIndexOf(day);
        long startX = 0, startY = 0;

        for (int i = 0; i < size; i++) {
            TrainingPlan.TrainingAction action = actions.get(i);
            ChartBar bar;

            switch (action.actionType) {
                case 3:
                    bar = new ChartBar();
                    // boundType 1 uses the action's own bounds; any other boundType gets the fixed
                    // 50 to 60 easy range.
                    if (action.boundType == 1) {
                        if (action.lowerBound() != -9999 && action.upperBound() != -9999) {
                            bar.lowerBound = WorkoutTracker.minPercentOf((int) action.lowerBound(), dayId);
                            // The upper bound is lowered by 1 except when it is 100, as is done
                            // for the easy range.
                            bar.upperBound = WorkoutTracker.minPercentOf((int) action.upperBound(), dayId) - (action.upperBound() == 100 ? 0 : 1);
                            bar.type = BarType.HZB_NORMAL;
                        } else if (action.lowerBound() != -9999) {
                            bar.lowerBound = WorkoutTracker.minPercentOf((int) action.lowerBound(), dayId) ;
                            bar.type = BarType.HZB_GREATER;
                        } else if (action.upperBound() != -9999) {
                            bar.upperBound = WorkoutTracker.minPercentOf((int) action.upperBound(), dayId) ;
                            bar.type = BarType.HZB_LESS;
                        }
                    } else {
                        bar.lowerBound = WorkoutTracker.minPercentOf(50, dayId);
                        bar.upperBound = WorkoutTracker.minPercentOf(60, dayId) - 1;
                        bar.type = BarType.HZB_EASY;
                    }
                    // A -9999 time leaves startX and endX at 0 and does not advance the time axis.
                    if (action.valueAt(0) != -9999) {
                        bar.startX = (int) startX;
                        startX += action.valueAt(0);
                        bar.endX = (int) startX;
                    }
                    // Distance advances a separate cursor, so a bar can have a time span, a
                    // distance span or both.
                    long distance = action.valueAt(2);
                    if (distance != -9999) {
                        bar.startY = (int) startY;
                        startY += action.valueAt(2);
                        bar.endY = (int) startY;
                    }
                    model.addBar(bar);
                    break;

                // Only boundType 1 adds a bar; with no lower bound it becomes HZB_LESS, with no
                // upper bound HZB_GREATER (this wins when both are missing), and with both set
                // HZB_DASH.
                case 4:
                    if (action.boundType == 1) {
                        bar = new ChartBar();
                        if (action.lowerBound() != -9999)
                            bar.lowerBound = WorkoutTracker.minPercentOf((int) action.lowerBound(), dayId) - 1;
                        else
                            bar.type = PlanAttr.BarType.HZB_LESS;

                        if (action.upperBound() != -9999)
                            bar.upperBound = WorkoutTracker.minPercentOf((int) action.upperBound(), dayId);
                        else
                            bar.type = PlanAttr.BarType.HZB_GREATER;

                        // Type-4 actions always advance the time axis.
                        bar.startX = (int) startX;
                        startX += action.valueAt(0);
                        bar.endX = (int) startX;
                        if(bar.type == null)
                            bar.type = BarType.HZB_DASH;
                        model.addBar(bar);
                    }
                    break;
            }
        }
        // Totals become the scale for renderChart and the distance test in getLabel.
        model.endX = (int) startX;
        model.endY = (int) startY;

        return model;
    }

    /**
     * Finds the first of five bounds the upper bound reaches (or the lower bound when the upper is
     * unset), then blends the neighbouring zone colours by where that bound sits in the range.
     */
    static int interpolateColor(List<Integer> zoneBounds, int val, int lowerBound, boolean step) {
        int hi;
        int lo, bound = 0;
        int result;

        if(val != -9999)
            {
            for (hi = 0; hi < 5; hi++) {
                bound = zoneBounds.get(hi);
                if (val >= bound)
                    break;
            }
        } else {
            for (hi = 0; hi < 5; hi++) {
                bound = zoneBounds.get(hi);
                if (lowerBound >= bound)
                    break;
            }
        }

        // No match leaves hi at 5, which is clamped to the last zone; lo is the zone just before
        // hi, or 0.
        hi = Math.min(4, hi);
        lo = Math.max(0, hi - 1);

        // distances of both bounds from the matched zone bound
        val -= bound;
        // Example with bounds 170,150,130,110,90, upper 160 and lower 140: hi = 1, val becomes 10
        // and lowerBound 10, so factor is 0.5.
        lowerBound = bound - lowerBound;
        int integral = val + lowerBound;
        // Fraction of the range lying above the matched bound.
        float factor = (float) val / integral;

        // In step mode the colour does not blend: lo's colour unless the upper bound sits exactly
        // on the matched bound, then hi's.
        if(!step)
            result = InspectUtils.blendColors(InspectUtils.zoneColors[lo], InspectUtils.zoneColors[hi], factor);
        else
            result = val != 0 ? InspectUtils.zoneColors[lo] : InspectUtils.zoneColors[hi];

        return result;
    }
}
