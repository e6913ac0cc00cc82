/*
 * Holds one chart page's display settings and turns them into chart choices and value labels.
 * viewMode and pageType resolve to a ChartType, and the value kind, time unit, chart style and
 * unit scale all follow from that type, so they stay consistent. Static state is shared by every
 * instance: rangeIndex (set by initLabels), the flags cleared by resetState, and a chart width
 * cached on first use. Parcelling keeps only the seven display settings. SeriesBuffer turns raw
 * timed samples into an averaged, gap-filled series at the current step width. TimeBuckets creates
 * day, week or month buckets on demand, up to today's index.
 */
package com.branotix.fenvazo.ui.inspect;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Paint;
import android.os.Parcel;
import android.os.Parcelable;

import com.branotix.fenvazo.R;
import logging.Logger;
import app.fitness.AppSettings;
import app.training.DayRecord;
import app.training.TimeRange;
import util.NetworkUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The annotation covers the String.format calls that use the default locale; calorie and step
 * counts pass Locale.US explicitly.
 */
@SuppressLint("DefaultLocale")
public class InspectAttr extends InspectUtils implements Parcelable, Cloneable {
    /**
     * Rebuilds an instance through the Parcel constructor, which must read fields in exactly the
     * order writeToParcel writes them.
     */
    public static final Creator<InspectAttr> CREATOR = new Creator<InspectAttr>() {
        @Override
        public InspectAttr createFromParcel(Parcel parcel) {
            return new InspectAttr(parcel);
        }

        @Override
        public InspectAttr[] newArray(int size) {
            return new InspectAttr[size];
        }
    };
    public static final String TAG = InspectAttr.class.getName();
    /**
     * barColors[2] is also reused as the fourth entry of lineColors in the static block.
     */
    static final int[] barColors = {-307952, -277501, -6890995};
    static final double[] timeSteps = {1.0d, 2.0d, 4.0d, 5.0d, 10.0d, 20.0d, 40.0d, 50.0d, 100.0d, 150.0d, 200.0d, 250.0d, 300.0d, 400.0d, 500.0d, 1000.0d, 2000.0d, 3000.0d};
    static final int[] lineColors;
    static final int[] stepDivisors = {10, 20, 20, 20, 20, 30, 40, 70};
    static final double[] periodSeconds = {3600.0d, 7200.0d, 18000.0d, 36000.0d, 72000.0d, 86400.0d, 172800.0d, 432000.0d, 864000.0d, 1728000.0d, 2592000.0d};
    static final double[] minuteIntervals = {60.0d, 120.0d, 300.0d, 600.0d, 1200.0d, 1800.0d};
    private static Integer cachedPoints = null;
    static final int[] stepWeights = {6, 6, 5, 6, 6, 1, 1, 1};
    /**
     * Index into stepLabels, stepSeconds and stepDivisors, shared by every page because it is
     * static. initLabels sets it from the stored setting with an upper clamp of 7, and
     * SeriesBuffer.rebuild reads it to choose its averaging width.
     */
    static int rangeIndex = 0;
    static boolean hasSleepPage = false;
    /**
     * The English defaults are overwritten in place by initLabels, so every holder of this array
     * sees the localized text. Its order must match stepSeconds and stepDivisors.
     */
    static String[] stepLabels = {"10 sec", "30 sec", "1 min", "10 min", "30 min", "1 hour", "2 hour", "4 hour"};
    static final int[] stepSeconds = {10, 30, 60, 600, 1800, 3600, 7200, 14400};
    static boolean initialized = false;
    static boolean zoomed = false;
    static boolean sleepChart = false;
    DayRecord selectedPoint;
    List<Session> filteredSessions;
    InspectController host;
    boolean loaded;
    long offset;
    SeriesBuffer seriesBuffer;
    List<TimeRange> cachedGroups;
    List<TimeRange> periodGroups;
    HistoryMode historyMode;
    PageType pageType;
    long startTime;
    long windowStart;
    long windowEnd;
    long rangeStart;
    long rangeEnd;
    long selectedTime = -1;
    Bucket selectedBucket = null;
    List<Session> sessions;
    boolean debugSleep;
    /**
     * Both start empty and without a grouping. currentGrouping reads summaryGroups, so it returns
     * null until setGrouping has been called on it.
     */
    TimeBuckets primaryGroups = new TimeBuckets();
    TimeBuckets summaryGroups = new TimeBuckets();
    ViewMode viewMode;
    boolean showLegend;
    int zoomLevel;
    double scale;
    boolean showAverage;
    List<DayRecord> points;

    /** Counts load requests and finished loads; a page shows data only once both agree. */
    /** Stands for the data these attributes were loaded with; see InspectController.currentRef. */
    Object zoneData;
    int requestSeq;
    int loadedSeq;
    /** The host's page position these attributes belong to. */
    int position;

    /**
     * Leaves viewMode and pageType null. currentChartType and everything built on it switch on
     * those enums, so they throw NullPointerException until both are assigned.
     */
    InspectAttr() {
    }

    /** Back to the charts' first state: no page shown yet, no sleep chart open. */
    public static void resetState() {
        initialized = false;
        hasSleepPage = false;
        sleepChart = false;
        zoomed = false;
    }

    int getPosition() {
        return position;
    }

    /** The same data as the summary chart draws it: its days, weeks or months (SUMMARY mode). */
    InspectAttr asSummary() {
        try {
            InspectAttr summary = (InspectAttr) super.clone();
            summary.viewMode = ViewMode.SUMMARY;
            return summary;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Reads back the seven values writeToParcel stores, in the same order. The booleans travel as
     * serialized Boolean objects and are unboxed here. Data fields such as points, sessions, host
     * and the time range stay at their defaults, and both TimeBuckets fields get fresh empty
     * instances from their initializers.
     */
    protected InspectAttr(Parcel parcel) {
        this.viewMode = (ViewMode) parcel.readSerializable();
        this.pageType = (PageType) parcel.readSerializable();
        this.debugSleep = ((Boolean) parcel.readSerializable()).booleanValue();
        this.scale = parcel.readDouble();
        this.showAverage = ((Boolean) parcel.readSerializable()).booleanValue();
        this.showLegend = ((Boolean) parcel.readSerializable()).booleanValue();
        this.zoomLevel = parcel.readInt();
        this.cachedGroups = null;
    }

    /** A count of days with its unit ("3 Days"), as the plan list shows a plan's lead or lag. */
    public static String formatDays(long days) {
        return String.format("%d %s", days, InspectUtils.getStringById(R.string.inspect_days));
    }

    /**
     * Joins value and unit with a space, with no threshold applied. With metric units, a raw 500
     * scales by 0.01 to 5 and stays in metres, while 150000 scales to 1500 and shows as 1.5 in
     * kilometres.
     */
    public static String formatDistance(long distance) {
        InspectUtils.LabelInfo label = formatDistanceDefault(distance);
        return String.format("%s %s", label.value, label.unit);
    }

    /**
     * base is always 1.0. factor depends on metricUnits (from InspectUtils) and valueKind, and
     * timeUnit does not change it. The imperial factors are the metric ones times pounds per
     * kilogram (2.20462262) and feet per metre (3.2808399). So a raw distance of 100 becomes 1.0
     * in metric or about 3.28 in imperial. A null valueKind gives factor 1.0.
     */
    public static ScaleFactor unitScale(TimeUnit timeUnit, ValueKind valueKind) {
        ScaleFactor scaleFactor = new ScaleFactor();
        scaleFactor.base = 1.0d;
        double factor = 1.0d;
        if (metricUnits) {
            if (valueKind != null) {
                switch (valueKind) {
                    case Weight:
                        factor = 0.001d;
                        break;
                    case Distance:
                        factor = 0.01d;
                        break;
                    default:
                        factor = 1.0d;
                        break;
                }
            }
        } else {
            if (timeUnit != null) {
                timeUnit.ordinal();
            }
            if (valueKind != null) {
                switch (valueKind) {
                    case Weight:
                        factor = 0.00220462262d;
                        break;
                    case Calorie:
                    default:
                        factor = 1.0d;
                        break;
                    case Distance:
                        factor = 0.032808399d;
                        break;
                }
            }
        }
        scaleFactor.factor = factor;
        return scaleFactor;
    }

    /**
     * Returns the whole hours of the given seconds, zero-padded to two digits, so 5400 gives "01"
     * and 9000 gives "02".
     */
    static String formatHms(long seconds) {
        long hours = seconds / 3600;
        return String.format("%02d", Long.valueOf(hours));
    }

    /**
     * Scales the raw weight by the weight factor, passes it through roundToTenth, and prints it
     * with one decimal in the default locale. With metric units, 72500 times 0.001 gives 72.5 and
     * the kg string.
     */
    static LabelInfo weightLabel(long weight) {
        String unit;
        String value = String.format("%.1f", Double.valueOf(NetworkUtils.roundToTenth(unitScale(null, ValueKind.Weight).factor * weight)));
        if (metricUnits) {
            unit = appContext.getString(R.string.kg);
        } else {
            unit = appContext.getString(R.string.lb);
        }
        LabelInfo labelInfo = new LabelInfo();
        labelInfo.value = value;
        labelInfo.unit = unit;
        return labelInfo;
    }

    public static String formatWeight(long weight) {
        LabelInfo label = weightLabel(weight);
        return String.format("%s %s", label.value, label.unit);
    }

    /**
     * Only the four time charts listed map to Hour. HRATE_VS_TIME, SLEEP_VS_TIME_DEBUG, every
     * period and summary type, and a null argument all give null. Day and None are never returned
     * here.
     */
    static TimeUnit toTimeUnit(ChartType chartType) {
        TimeUnit timeUnit = null;
        if (chartType == null) {
            return null;
        }
        switch (chartType) {
            case CALORIE_VS_TIME:
            case SLEEP_VS_TIME:
            case STEP_VS_TIME:
            case DISTANCE_VS_TIME:
                timeUnit = TimeUnit.Hour;
                break;
        }
        return timeUnit;
    }

    /**
     * HRATE_VS_TIME, SLEEP_VS_TIME_DEBUG and INVALID_VALUE give null. formatValue and
     * isUnitShownFor switch on the kind, so they throw NullPointerException when given that null.
     */
    static ValueKind toValueKind(ChartType chartType) {
        ValueKind valueKind = null;
        if (chartType == null) {
            return null;
        }
        switch (chartType) {
            case CALORIE_VS_TIME:
            case CALORIE_VS_PERIOD:
            case CALORIE_VS_SUMMARY:
                valueKind = ValueKind.Calorie;
                break;
            case SLEEP_VS_TIME:
            case SLEEP_VS_PERIOD:
            case SLEEP_VS_SUMMARY:
            case DURATION_VS_SUMMARY:
                valueKind = ValueKind.TIME;
                break;
            case STEP_VS_TIME:
            case STEP_VS_PERIOD:
            case STEP_VS_SUMMARY:
                valueKind = ValueKind.Step;
                break;
            case DISTANCE_VS_SUMMARY:
            case DISTANCE_VS_TIME:
            case DISTANCE_VS_PERIOD:
                valueKind = ValueKind.Distance;
                break;
            case WEIGHT_VS_SUMMARY:
            case WEIGHT_VS_PERIOD:
                valueKind = ValueKind.Weight;
                break;
            case HRATE1_VS_PERIOD:
                valueKind = ValueKind.HRate;
                break;
            case HRATE2_VS_PERIOD:
            case HRATE_VS_SUMMARY:
                valueKind = ValueKind.HRateTime;
                break;
        }
        return valueKind;
    }

    static boolean isCompact() {
        return isCompactAt(rangeIndex);
    }

    /**
     * Returns false whatever the index, so isCompact, pixelsForRange and SeriesBuffer.rebuild all
     * take their non-compact paths.
     */
    static boolean isCompactAt(int index) {
        return false;
    }

    /**
     * Math.round rounds halves up. 90 seconds becomes 1.5 minutes, then 2, then 120; 89 becomes
     * 60; -90 gives -60.
     */
    public static long roundToMinute(long seconds) {
        return Math.round(seconds / 60.0d) * 60;
    }

    /**
     * Divides each step's seconds by its divisor. Index 0 gives 10 / 10 = 1.0, index 3 gives 600 /
     * 20 = 30.0, and index 7 gives 14400 / 70, about 205.7. The index must lie within 0 to 7, the
     * length shared by both arrays.
     */
    static double stepWidth(int index) {
        return (double) stepSeconds[index] / stepDivisors[index];
    }

    /**
     * InspectUtils.init runs first, before any string is read from the context. rangeIndex is
     * clamped only from above, so the stored index must not be negative or later array reads fail.
     */
    public static void initLabels(Context context) {
        InspectUtils.init(context);
        stepLabels[0] = "10 " + context.getString(R.string.second);
        stepLabels[1] = "30 " + context.getString(R.string.second);
        stepLabels[2] = "1 " + context.getString(R.string.minute);
        stepLabels[3] = "10 " + context.getString(R.string.minutes);
        stepLabels[4] = "30 " + context.getString(R.string.minutes);
        stepLabels[5] = "1 " + context.getString(R.string.hours);
        stepLabels[6] = "2 " + context.getString(R.string.hours);
        stepLabels[7] = "4 " + context.getString(R.string.hours);
        rangeIndex = Math.min(AppSettings.getInstance(context).getIndex(), stepLabels.length - 1);
    }

    // Chart width left between the value labels on the left and half a time label on the right
    private static int computeLabelWidth() {
        float padding = dpToPx(5.0f);
        Paint paint = TimeChartView.createTextPaint(appContext);
        int leftWidth = (int) ((int) (paint.measureText("000") + padding) + padding);
        int rightWidth = (int) (paint.measureText("00:00") / 2.0f + padding);
        // The -1 and +1 cancel, so the result is the screen width minus both margins. For example,
        // 1080 px minus a 60 px left margin and a 50 px right margin gives 970.
        return getScreenWidth() - rightWidth - 1 - leftWidth + 1;
    }

    /**
     * Rounds up to a whole minute. 61 gives 120, and 60 stays 60.
     */
    public static long ceilToMinute(long seconds) {
        return (long) (Math.ceil(seconds / 60.0d) * 60.0d);
    }

    /**
     * The chart width is converted from px to dp once and then cached for the process, even across
     * resetState. The result is that dp width times the step width: 360 dp at index 3 gives 360 ×
     * 30 = 10800. The compact branch returns 86400, the number of seconds in a day.
     */
    static double pixelsForRange(int index) {
        if (isCompactAt(index)) {
            return 86400.0d;
        }
        if (cachedPoints == null) {
            cachedPoints = Integer.valueOf((int) pxToDp(computeLabelWidth()));
        }
        return cachedPoints.intValue() * stepWidth(index);
    }

    /**
     * Only four page types have a non-zero code. A null pageType is logged, and the switch that
     * follows then throws NullPointerException.
     */
    static int pageCode(PageType pageType) {
        if (pageType == null) {
            Logger.debug(TAG, "DEBUG");
        }
        switch (pageType) {
            case PAGE_STEP:
                return 104;
            case PAGE_SLEEP:
                return 107;
            case PAGE_DISTANCE:
                return 109;
            case PAGE_COLORIE:
                return 105;
            default:
                return 0;
        }
    }

    /**
     * Rounds down through double division. 119 gives 60, and -1 gives -60.
     */
    public static long floorToMinute(long seconds) {
        return (long) (Math.floor(seconds / 60.0d) * 60.0d);
    }

    /**
     * HRATE2_VS_PERIOD, INVALID_VALUE and a null argument give null. VZONEBAR and HZONEBAR are
     * never returned by this mapping.
     */
    static ChartStyle chartStyleOf(ChartType chartType) {
        if (chartType == null) {
            return null;
        }
        ChartStyle chartStyle = null;
        switch (chartType) {
            case CALORIE_VS_TIME:
            case CALORIE_VS_SUMMARY:
            case SLEEP_VS_SUMMARY:
            case DURATION_VS_SUMMARY:
            case STEP_VS_TIME:
            case STEP_VS_SUMMARY:
            case DISTANCE_VS_SUMMARY:
            case DISTANCE_VS_TIME:
            case HRATE_VS_SUMMARY:
            case SLEEP_VS_TIME_DEBUG:
                chartStyle = ChartStyle.VBar;
                break;
            case CALORIE_VS_PERIOD:
            case STEP_VS_PERIOD:
            case DISTANCE_VS_PERIOD:
            case WEIGHT_VS_PERIOD:
                chartStyle = ChartStyle.HBar;
                break;
            case SLEEP_VS_TIME:
                chartStyle = ChartStyle.VBlock;
                break;
            case SLEEP_VS_PERIOD:
                chartStyle = ChartStyle.H2Bar;
                break;
            case WEIGHT_VS_SUMMARY:
            case HRATE1_VS_PERIOD:
            case HRATE_VS_TIME:
                chartStyle = ChartStyle.POLY_LINE;
                break;
        }
        return chartStyle;
    }

    /**
     * PAGE_MAX falls to 0, meaning no icon, and a null pageType makes the switch throw.
     */
    static int pageIconRes(PageType pageType) {
        int iconRes;
        switch (pageType) {
            case PAGE_STEP:
                iconRes = R.drawable.steps;
                break;
            case PAGE_SLEEP:
                iconRes = R.drawable.sleep;
                break;
            case PAGE_DISTANCE:
                iconRes = R.drawable.distance;
                break;
            case PAGE_COLORIE:
                iconRes = R.drawable.calories;
                break;
            case PAGE_HRATE:
                iconRes = R.drawable.hr;
                break;
            case PAGE_DURATION:
                iconRes = R.drawable.duration;
                break;
            case PAGE_WEIGHT:
                iconRes = R.drawable.ic_w;
                break;
            default:
                iconRes = 0;
                break;
        }
        return iconRes;
    }

    static LabelInfo formatDistanceDefault(long distance) {
        return formatDistanceWithThreshold(distance, null);
    }

    static LabelInfo formatDistanceWithThreshold(long distance, Double threshold) {
        // The pattern keeps up to two decimals and drops trailing zeros, so 1.50 shows as "1.5"
        // and 2.00 as "2". It groups thousands with the default locale's separator.
        DecimalFormat decimalFormat = new DecimalFormat("#,###,###.##");
        double scaled = distance * unitScale(null, ValueKind.Distance).factor;
        String value;
        int unitRes;
        if (metricUnits) {
            // Metric values switch to kilometres at 10 m, the least that shows as 0.01 km under
            // this two-decimal pattern. Zero also shows in kilometres. A threshold below 10
            // keeps metres whatever the value.
            if (scaled != 0.0d && ((threshold != null && !(threshold >= 10.0d)) || !(scaled >= 10.0d))) {
                value = decimalFormat.format(NetworkUtils.roundTo(scaled));
                unitRes = R.string.m;
            } else {
                value = decimalFormat.format(NetworkUtils.roundTo(scaled / 1000.0d));
                unitRes = R.string.kilo_meter;
            }
        } else if (scaled != 0.0d && ((threshold != null && !(threshold >= 52.8d)) || !(scaled >= 52.8d))) {
            value = decimalFormat.format(NetworkUtils.roundTo(scaled));
            unitRes = R.string.feet;
        } else {
            value = decimalFormat.format(NetworkUtils.roundTo(scaled / 5280.0d));
            unitRes = R.string.mile;
        }
        String unit = unitString(unitRes);
        LabelInfo labelInfo = new LabelInfo();
        labelInfo.value = value;
        labelInfo.unit = unit;
        return labelInfo;
    }

    /**
     * Time unit and value kind both come from currentChartType. Only the value kind changes the
     * factor that unitScale returns.
     */
    ScaleFactor currentUnitScale() {
        return unitScale(currentTimeUnit(), currentValueKind());
    }

    TimeUnit currentTimeUnit() {
        return toTimeUnit(currentChartType());
    }

    ValueKind currentValueKind() {
        return toValueKind(currentChartType());
    }

    LabelInfo formatCurrent(long value, double step) {
        return formatValue(value, step, currentValueKind());
    }

    /**
     * valueKind must not be null, because the switch would throw. Weight and HRate print the value
     * unchanged, with no unit scaling.
     */
    LabelInfo formatValue(long value, double step, ValueKind valueKind) {
        String unit;
        String text = null;
        switch (valueKind) {
            case Weight:
                unit = metricUnits ? appContext.getString(R.string.kg) : appContext.getString(R.string.lb);
                text = "" + value;
                break;
            case HRate:
                text = "" + value;
                unit = appContext.getString(R.string.bpm);
                break;
            case Calorie:
                // Truncates to thousands under Locale.US, so 2500 shows as "2" with the kcal
                // string.
                text = String.format(Locale.US, "%d", Long.valueOf(value / 1000));
                unit = appContext.getString(R.string.kcal);
                break;
            case TIME:
                // Whole hours only: 5400 seconds gives "01".
                text = formatHms(value);
                unit = appContext.getString(R.string.hours);
                break;
            case HRateTime:
                unit = appContext.getString(R.string.minute);
                // Integer division gives whole minutes, so 150 gives "2".
                text = "" + (value / 60);
                break;
            case Distance:
                if (metricUnits) {
                    // In this branch the value is already in metres and the step decides the
                    // precision. A step of 1500 or 2500 drops to the one-decimal branch so labels
                    // read 1.5 and 2.5 km. A step of 150 or 250 drops to two decimals for 0.15 and
                    // 0.25 km. Any other step from 1000 up gets whole kilometres.
                    if (step >= 1000.0d && step != 1500.0d && step != 2500.0d) {
                        text = String.format("%.0f", Double.valueOf(value * 0.001d));
                        unit = unitString(R.string.kilo_meter);
                    } else if (step >= 100.0d && step != 150.0d && step != 250.0d) {
                        text = String.format("%.1f", Double.valueOf(value * 0.001d));
                        unit = unitString(R.string.kilo_meter);
                    } else if (step >= 10.0d) {
                        text = String.format("%.2f", Double.valueOf(value * 0.001d));
                        unit = unitString(R.string.kilo_meter);
                    } else {
                        text = Long.toString(value);
                        unit = unitString(R.string.m);
                    }
                } else if (step >= 5280.0d) {
                    text = String.format("%d", Long.valueOf(value / 5280));
                    unit = unitString(R.string.mile);
                } else if (step >= 528.0d) {
                    text = String.format("%.1f", Double.valueOf(value / 5280.0d));
                    unit = unitString(R.string.mile);
                } else if (step >= 52.8d) {
                    text = String.format("%.2f", Double.valueOf(value / 5280.0d));
                    unit = unitString(R.string.mile);
                } else {
                    text = Long.toString(value);
                    unit = unitString(R.string.feet);
                }
                break;
            case Step:
                // Only the unit is set here; the text comes from the count rule below.
                unit = appContext.getString(R.string.unit_step);
                break;
            default:
                // Reached for None, which leaves the unit null.
                unit = null;
                break;
        }
        // Steps and other kinds show a plain count, abbreviated from a thousand on
        if (text == null) {
            // 999 shows as "999", and 12345 shows as "12K", truncated rather than rounded. The
            // choice follows step, not value.
            if (step < 1000.0d) {
                text = "" + value;
            } else {
                text = String.format(Locale.US, "%dK", Long.valueOf(value / 1000));
            }
        }
        LabelInfo labelInfo = new LabelInfo();
        labelInfo.value = text;
        labelInfo.unit = unit;
        return labelInfo;
    }

    boolean isUnitShown() {
        return isUnitShownFor(currentValueKind());
    }

    /**
     * Weight and HRate labels go without a unit, and every other kind shows one. A null kind
     * throws, as in formatValue.
     */
    boolean isUnitShownFor(ValueKind valueKind) {
        switch (valueKind) {
            case Weight:
            case HRate:
                return false;
            default:
                return true;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    ChartType currentChartType() {
        return resolveChartType(this.viewMode, this.pageType);
    }

    /**
     * Uses the given arguments, except that this.debugSleep picks the debug sleep chart for TIME.
     * Combinations not listed fall through to INVALID_VALUE, such as TIME with PAGE_DURATION or
     * PAGE_WEIGHT, PERIOD with PAGE_DURATION, or any mode with PAGE_MAX. INVALID_VALUE then yields
     * null kind, unit and style. HRATE2_VS_PERIOD is never produced here.
     */
    ChartType resolveChartType(ViewMode viewMode, PageType pageType) {
        ChartType chartType = ChartType.INVALID_VALUE;
        switch (viewMode) {
            case SUMMARY:
                switch (pageType) {
                    case PAGE_STEP:
                        return ChartType.STEP_VS_SUMMARY;
                    case PAGE_SLEEP:
                        return ChartType.SLEEP_VS_SUMMARY;
                    case PAGE_DISTANCE:
                        return ChartType.DISTANCE_VS_SUMMARY;
                    case PAGE_COLORIE:
                        return ChartType.CALORIE_VS_SUMMARY;
                    case PAGE_DURATION:
                        return ChartType.DURATION_VS_SUMMARY;
                    case PAGE_WEIGHT:
                        return ChartType.WEIGHT_VS_SUMMARY;
                    case PAGE_HRATE:
                        return ChartType.HRATE_VS_SUMMARY;
                }
                break;
            case TIME:
                switch (pageType) {
                    case PAGE_STEP:
                        return ChartType.STEP_VS_TIME;
                    case PAGE_SLEEP:
                        return this.debugSleep ? ChartType.SLEEP_VS_TIME_DEBUG : ChartType.SLEEP_VS_TIME;
                    case PAGE_DISTANCE:
                        return ChartType.DISTANCE_VS_TIME;
                    case PAGE_COLORIE:
                        return ChartType.CALORIE_VS_TIME;
                    case PAGE_HRATE:
                        return ChartType.HRATE_VS_TIME;
                }
                break;
            case PERIOD:
                switch (pageType) {
                    case PAGE_STEP:
                        return ChartType.STEP_VS_PERIOD;
                    case PAGE_SLEEP:
                        return ChartType.SLEEP_VS_PERIOD;
                    case PAGE_DISTANCE:
                        return ChartType.DISTANCE_VS_PERIOD;
                    case PAGE_COLORIE:
                        return ChartType.CALORIE_VS_PERIOD;
                    case PAGE_HRATE:
                        return ChartType.HRATE1_VS_PERIOD;
                    case PAGE_WEIGHT:
                        return ChartType.WEIGHT_VS_PERIOD;
                }
                break;
        }
        return chartType;
    }

    int currentPageCode() {
        return pageCode(this.pageType);
    }

    ChartStyle currentChartStyle() {
        return chartStyleOf(currentChartType());
    }

    int currentPageIconRes() {
        return pageIconRes(this.pageType);
    }

    /**
     * This order must match the Parcel constructor exactly. Adding a field means adding it at the
     * same position in both places.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeSerializable(this.viewMode);
        parcel.writeSerializable(this.pageType);
        parcel.writeSerializable(Boolean.valueOf(this.debugSleep));
        parcel.writeDouble(this.scale);
        parcel.writeSerializable(Boolean.valueOf(this.showAverage));
        parcel.writeSerializable(Boolean.valueOf(this.showLegend));
        parcel.writeInt(this.zoomLevel);
    }

    /**
     * Reads summaryGroups, not primaryGroups. The grouping field is private to TimeBuckets but
     * reachable here because both classes are nested in the same top-level class.
     */
    Grouping currentGrouping() {
        TimeBuckets timeBuckets = this.summaryGroups;
        if (timeBuckets != null) {
            return timeBuckets.grouping;
        }
        return null;
    }

    static {
        lineColors = new int[]{-277974, -16724231, -16740120, barColors[2], -4539718};
    }

    enum ActivityType {
        OUTDOOR_RUNNING_WALKING,
        INDOOR_RUNNING_WALKING,
        OUTDOOR_OTHERS,
        INDOOR_OTHERS,
        OUTDOOR_CYCLING,
        OUTDOOR_HIKING,
        OUTDOOR_MOUNTAIN_BIKING,
        OUTDOOR_SKATING,
        INDOOR_GYM,
        INDOOR_YOGA
    }

    public enum ValueKind {
        Step,
        Calorie,
        TIME,
        HRateTime,
        Distance,
        Weight,
        HRate,
        None
    }

    enum ViewMode {
        TIME,
        PERIOD,
        SUMMARY
    }

    public enum TimeUnit {
        Hour,
        Day,
        None
    }

    enum ChartType {
        STEP_VS_TIME,
        CALORIE_VS_TIME,
        SLEEP_VS_TIME,
        DISTANCE_VS_TIME,
        SLEEP_VS_TIME_DEBUG,
        HRATE_VS_TIME,
        STEP_VS_PERIOD,
        CALORIE_VS_PERIOD,
        SLEEP_VS_PERIOD,
        DISTANCE_VS_PERIOD,
        WEIGHT_VS_PERIOD,
        HRATE1_VS_PERIOD,
        HRATE2_VS_PERIOD,
        STEP_VS_SUMMARY,
        CALORIE_VS_SUMMARY,
        SLEEP_VS_SUMMARY,
        DISTANCE_VS_SUMMARY,
        WEIGHT_VS_SUMMARY,
        HRATE_VS_SUMMARY,
        DURATION_VS_SUMMARY,
        INVALID_VALUE
    }

    enum ChartStyle {
        VBar,
        VBlock,
        VZONEBAR,
        POLY_LINE,
        HBar,
        H2Bar,
        HZONEBAR
    }

    public enum HistoryMode {
        WORKOUT_HISTORY,
        DAILY_HISTORY
    }

    /**
     * fromIndex and toIndex map the host's page positions. fromIndex never returns PAGE_MAX, and
     * toIndex gives -1 for it.
     */
    public enum PageType {
        PAGE_STEP,
        PAGE_COLORIE,
        PAGE_SLEEP,
        PAGE_DURATION,
        PAGE_DISTANCE,
        PAGE_WEIGHT,
        PAGE_HRATE,
        PAGE_MAX;

        public static PageType fromIndex(InspectController host, int index) {
            switch (index) {
                case 0:
                    return PAGE_STEP;
                case 1:
                    return PAGE_COLORIE;
                case 2:
                    return PAGE_DISTANCE;
                case 3:
                    // Position 3 serves two pages. Daily history shows sleep and any other history
                    // mode shows duration, so toIndex sends both back to 3. The host is only
                    // dereferenced for this index.
                    return host.getHistoryMode() == HistoryMode.DAILY_HISTORY ? PAGE_SLEEP : PAGE_DURATION;
                case 4:
                    return PAGE_HRATE;
                case 5:
                    return PAGE_WEIGHT;
                default:
                    // Any position outside 0 to 5 gives null.
                    return null;
            }
        }

        public int toIndex() {
            switch (this) {
                case PAGE_STEP:
                    return 0;
                case PAGE_COLORIE:
                    return 1;
                case PAGE_DISTANCE:
                    return 2;
                case PAGE_SLEEP:
                case PAGE_DURATION:
                    return 3;
                case PAGE_HRATE:
                    return 4;
                case PAGE_WEIGHT:
                    return 5;
                default:
                    return -1;
            }
        }
    }

    public enum Grouping {
        Days,
        Weeks,
        Months
    }

    /**
     * One aggregate over a day, week or month, spanning startMillis to endMillis, with label texts
     * and an optional listener for changes.
     */
    static class Bucket {
        String label;
        String subLabel;
        long startMillis;
        long endMillis;
        long sum;
        long count;
        long max;
        long min;
        boolean selected;
        private Integer labelId;
        BarAnimator listener;

        Bucket() {
            reset();
        }

        /**
         * The current listener hears "init" before being detached. Moving notifyListener below the
         * null assignment would silence it. From the constructor the listener is still null, so
         * nothing fires.
         */
        void reset() {
            this.subLabel = "";
            this.label = "";
            this.min = 0L;
            this.max = 0L;
            this.count = 0L;
            this.sum = 0L;
            this.endMillis = 0L;
            this.startMillis = 0L;
            notifyListener("init");
            this.listener = null;
            this.selected = false;
            setLabelId(null);
        }

        Integer getLabelId() {
            return this.labelId;
        }

        void notifyListener(String what) {
            BarAnimator bucketListener = this.listener;
            if (bucketListener != null) {
                bucketListener.onChanged(what);
            }
        }

        void setLabelId(Integer labelId) {
            this.labelId = labelId;
        }
    }

    /**
     * A null value marks a time with no data. fillGaps both inserts such points and sets flagged
     * on short runs.
     */
    static class DataPoint {
        boolean flagged;
        long time;
        Double value;

        DataPoint(long time, Double value) {
            set(time, value);
        }

        DataPoint(long time, int value) {
            set(time, (double) value);
        }

        /**
         * The int constructor widens its value to double and boxes it before calling this.
         */
        void set(long time, Double value) {
            this.time = time;
            this.value = value;
        }
    }

    static class DataRow {
        int color;
        int iconRes;
        String title;
        String value;
        String subValue;
        String summary;
        String detail;
        String extra;

        DataRow() {
        }
    }

    static class Session {
        ActivityType type;
        long startMillis = 0;
        Long sampleCount = null;
        long durationMillis = 0;
        long calories = 0;
        long steps = 0;
        long distance = 0;

        public Session() {
        }

        /**
         * A null type makes the switch throw, so every session needs a type before its icon is
         * read.
         */
        int getIconRes() {
            int iconRes;
            switch (this.type) {
                case OUTDOOR_RUNNING_WALKING:
                    iconRes = R.drawable.ic_walk_noshadow;
                    break;
                case OUTDOOR_OTHERS:
                    iconRes = R.drawable.ic_outdoor_activity;
                    break;
                case INDOOR_RUNNING_WALKING:
                    iconRes = R.drawable.ic_treadmill_noshadow;
                    break;
                case INDOOR_OTHERS:
                    iconRes = R.drawable.ic_indoor_activity;
                    break;
                case INDOOR_GYM:
                    iconRes = R.drawable.ic_gym;
                    break;
                case INDOOR_YOGA:
                    iconRes = R.drawable.ic_yoga;
                    break;
                case OUTDOOR_CYCLING:
                    iconRes = R.drawable.ic_bike_noshadow;
                    break;
                case OUTDOOR_HIKING:
                    iconRes = R.drawable.ic_hiking_noshadow;
                    break;
                case OUTDOOR_MOUNTAIN_BIKING:
                    iconRes = R.drawable.ic_mountain_bike_noshadow;
                    break;
                case OUTDOOR_SKATING:
                    iconRes = R.drawable.ic_skating_noshadow;
                    break;
                default:
                    iconRes = 0;
                    break;
            }
            return iconRes;
        }
    }

    /**
     * rawSamples only grows through addRawSample, and samples is the derived series rebuilt from
     * it. Readers keep seeing the previous samples list until rebuild assigns a new one. With no
     * raw samples, each stage returns its input unchanged, so samples ends up referring to the
     * rawSamples list itself.
     */
    static class SeriesBuffer {
        private List<DataPoint> rawSamples = new ArrayList<>();
        private List<DataPoint> samples = new ArrayList<>();

        // Averages the values of each interval of the given seconds into one point at its start
        private List<DataPoint> averageSeries(List<DataPoint> list, int seconds) {
            Double average = 0.0d;
            List<DataPoint> averaged = new ArrayList<>();
            // isEmpty tests rawSamples rather than list. In rebuild the list is derived from those
            // samples, so both are empty together and list.get(0) below has an element.
            if (isEmpty()) {
                return list;
            }
            // With seconds = 30, trace points (0,1), (10,2), (20,3), (30,4), (40,5). Time 30
            // closes the first window and adds (0, 2.0). The last window then adds (30, 4.5), and
            // the trailing rule adds (40, 4.5).
            long windowStart = list.get(0).time;
            long lastTime = list.get(list.size() - 1).time;
            long step = seconds;
            long windowEnd = windowStart + step;
            double sum = 0.0d;
            int count = 0;
            for (DataPoint point : list) {
                long time = point.time;
                Double value = point.value;
                long nextStart;
                if (time >= windowEnd) {
                    // A window whose points were all null gets a null average point. When a gap
                    // spans several windows, the inner loop skips the empty windows without adding
                    // any points for them.
                    if (count != 0) {
                        average = sum / count;
                    } else {
                        average = null;
                    }
                    nextStart = windowStart;
                    averaged.add(new DataPoint(nextStart, average));
                    while (time >= windowEnd) {
                        nextStart = windowEnd;
                        windowEnd += step;
                    }
                    count = 0;
                    sum = 0.0d;
                } else {
                    nextStart = windowStart;
                }
                if (value != null) {
                    sum += value.doubleValue();
                    count++;
                }
                windowStart = nextStart;
            }
            if (count != 0) {
                average = sum / count;
                averaged.add(new DataPoint(windowStart, average));
            }
            // The series always ends at the input's last time. This trailing point reuses average,
            // the last average computed.
            if (averaged.get(averaged.size() - 1).time != lastTime) {
                averaged.add(new DataPoint(lastTime, average));
            }
            return averaged;
        }

        // Inserts empty points into gaps; in mode 1 also flags value runs shorter than three points
        private List<DataPoint> fillGaps(int mode, List<DataPoint> list, int gap) {
            if (list.isEmpty()) {
                return list;
            }
            // Values 5, 6, null, 7, 8, 9 in mode 1 flag the point holding 5, whose run ended after
            // two points. The run 7, 8, 9 reaches three and stays unflagged. A null point restarts
            // the count at one, with no run start.
            int runLength = 0;
            List<DataPoint> filled = new ArrayList<>();
            Long lastTime = null;
            DataPoint runStart = null;
            for (DataPoint point : list) {
                long time = point.time;
                Double value = point.value;
                if (lastTime == null) {
                    lastTime = Long.valueOf(time);
                }
                long paddedTime = lastTime.longValue();
                // Inserts a null point every gap seconds while the next one would still fall
                // strictly before time. Times 0 and 35 with gap = 10 gain 10, 20 and 30, while
                // times 0 and 10 gain none. gap must be positive or this loop never ends.
                while (lastTime.longValue() + gap < time) {
                    paddedTime += gap;
                    filled.add(new DataPoint(paddedTime, null));
                    lastTime = Long.valueOf(paddedTime);
                }
                DataPoint entry = new DataPoint(time, value);
                // In mode 1, runStart is the first point of the current run of values and
                // runLength counts points since it. A null reached after fewer than three points
                // flags that first point. Null points inserted by the loop above don't end a run.
                if (mode == 1 && value == null) {
                    if (runLength < 3 && runStart != null) {
                        runStart.flagged = true;
                    }
                    runStart = null;
                }
                if (mode == 1) {
                    if (runStart == null) {
                        if (value != null) {
                            runStart = entry;
                        }
                        runLength = 0;
                    }
                    runLength++;
                }
                filled.add(entry);
                lastTime = Long.valueOf(time);
            }
            // Catches a short run still open when the list ends, which the null check inside the
            // loop never sees.
            if (runLength < 3 && runStart != null) {
                runStart.flagged = true;
            }
            return filled;
        }

        protected void addRawSample(DataPoint point) {
            // Each list is guarded by its own monitor. Appends therefore wait while rebuild holds
            // rawSamples.
            synchronized (this.rawSamples) {
                this.rawSamples.add(point);
            }
        }

        protected DataPoint getPoint(int index) {
            DataPoint point;
            synchronized (this.samples) {
                point = this.samples.get(index);
            }
            return point;
        }

        protected int size() {
            int size;
            synchronized (this.samples) {
                size = this.samples.size();
            }
            return size;
        }

        protected boolean isEmpty() {
            return rawSize() == 0;
        }

        /**
         * The width is truncated to an int with a minimum of 1, so index 0 gives 1 and index 7
         * gives 205. Raw samples are padded at one-second gaps, averaged into windows of that
         * width, then padded again at that width with short runs flagged. The order matters
         * because averaging needs evenly padded input and flagging needs the averaged spacing.
         */
        protected void rebuild() {
            int stepWidth;
            int index = InspectAttr.rangeIndex;
            if (InspectAttr.isCompactAt(index)) {
                stepWidth = 200;
            } else {
                stepWidth = Math.max(1, (int) InspectAttr.stepWidth(index));
            }
            synchronized (this.rawSamples) {
                this.samples = fillGaps(1, averageSeries(fillGaps(0, this.rawSamples, 1), stepWidth), stepWidth);
            }
        }

        protected int rawSize() {
            int size;
            synchronized (this.rawSamples) {
                size = this.rawSamples.size();
            }
            return size;
        }
    }

    /**
     * Buckets are keyed by the period index that NetworkUtils gives for a time and are created
     * lazily by getOrCreate. Valid indexes run from 0 up to maxIndex, which is today's index under
     * the current grouping. todayMillis is fixed when the object is constructed.
     */
    static class TimeBuckets {
        protected int maxIndex;
        private boolean ready;
        private Hashtable<Integer, Bucket> buckets = new Hashtable<>();
        long minTime = -1;
        long maxTime = 0;
        long anchor = 0;
        private Grouping grouping;
        protected long todayMillis = NetworkUtils.toMillis(Calendar.getInstance().getTime());

        TimeBuckets() {
        }

        /**
         * The calendar uses the default time zone. monthNames and weekdayNames from InspectUtils
         * must be set first, or this throws.
         */
        @SuppressLint("DefaultLocale")
        private void fillLabels(Bucket bucket) {
            String label;
            String subLabel;
            if (InspectUtils.monthNames == null || InspectUtils.weekdayNames == null) {
                throw new RuntimeException("months, weekdays need initial");
            }
            GregorianCalendar gregorianCalendar = new GregorianCalendar();
            gregorianCalendar.setTime(NetworkUtils.toDate(bucket.startMillis));
            // MONTH is zero-based, so it indexes monthNames directly. DAY_OF_WEEK has 1 for
            // Sunday, so minus one gives a Sunday-first index.
            int month = gregorianCalendar.get(Calendar.MONTH);
            switch (this.grouping) {
                case Days:
                    int weekday = gregorianCalendar.get(Calendar.DAY_OF_WEEK) - 1;
                    int dayOfMonth = gregorianCalendar.get(Calendar.DAY_OF_MONTH);
                    // The first of a month is labelled with the month name followed by " 1", and
                    // other days show only their number. The weekday name becomes the sub-label.
                    if (dayOfMonth == 1) {
                        label = monthNames[month] + " 1";
                    } else {
                        label = "" + dayOfMonth;
                    }
                    bucket.label = label;
                    subLabel = weekdayNames[weekday];
                    break;
                case Months:
                    bucket.label = monthNames[month];
                    // Only January gets the year as its sub-label. Other months return early and
                    // keep the empty sub-label that reset set.
                    if (month == 0) {
                        subLabel = "" + gregorianCalendar.get(Calendar.YEAR);
                        break;
                    }
                    return;
                case Weeks:
                    int firstDay = gregorianCalendar.get(Calendar.DAY_OF_MONTH);
                    gregorianCalendar.setTime(NetworkUtils.toDate(bucket.endMillis));
                    int lastDay = gregorianCalendar.get(Calendar.DAY_OF_MONTH);
                    // A week from the 3rd to the 9th is labelled "3-9" with the end month's name
                    // below it. A week that crosses a month end, such as "29-4", returns early
                    // with an empty sub-label.
                    bucket.label = firstDay + "-" + lastDay;
                    if (lastDay > firstDay) {
                        int endMonth = gregorianCalendar.get(Calendar.MONTH);
                        subLabel = monthNames[endMonth];
                        break;
                    }
                    return;
                default:
                    return;
            }
            bucket.subLabel = subLabel;
        }

        private Bucket getBucket(int index) {
            return this.buckets.get(Integer.valueOf(index));
        }

        /**
         * The bounds come from NetworkUtils for the current grouping. A null grouping makes the
         * switch throw, and the labels depend on those bounds being set first.
         */
        private Bucket createBucket(long time) {
            Bucket bucket = new Bucket();
            Date date = NetworkUtils.toDate(time);
            switch (this.grouping) {
                case Days:
                    bucket.startMillis = NetworkUtils.toMillis(NetworkUtils.startOfDay(date));
                    bucket.endMillis = NetworkUtils.toMillis(NetworkUtils.endOfDay(date));
                    break;
                case Months:
                    bucket.startMillis = NetworkUtils.toMillis(NetworkUtils.startOfMonth(date));
                    bucket.endMillis = NetworkUtils.toMillis(NetworkUtils.endOfMonth(date));
                    break;
                case Weeks:
                    bucket.startMillis = NetworkUtils.toMillis(NetworkUtils.startOfWeek(date));
                    bucket.endMillis = NetworkUtils.toMillis(NetworkUtils.endOfWeek(date));
                    break;
            }
            bucket.setLabelId(Integer.valueOf(indexOf(time)));
            fillLabels(bucket);
            return bucket;
        }

        /**
         * Returns -1 when no grouping is set, and getOrCreate treats that as "no bucket".
         */
        private long startOfIndex(int index) {
            Grouping grouping = this.grouping;
            if (grouping == null) {
                return -1L;
            }
            switch (grouping) {
                case Days:
                    return NetworkUtils.dayIdToMillis(index);
                case Months:
                    return NetworkUtils.monthStartMillis(index);
                case Weeks:
                    return NetworkUtils.weekStartMillis(index);
                default:
                    return 0L;
            }
        }

        private int indexOf(long time) {
            if (this.grouping == null) {
                Logger.debug(InspectAttr.TAG, "DEBUG");
            }
            switch (this.grouping) {
                case Days:
                    return NetworkUtils.dayIndex(time);
                case Months:
                    return NetworkUtils.monthIndex(time);
                case Weeks:
                    return NetworkUtils.weekIndex(time);
                default:
                    return 0;
            }
        }

        /**
         * An index below 0 or after today's returns null and is not stored. Otherwise the cached
         * bucket is returned, or a new one is built from the index's start time and stored under
         * that index. Before setGrouping, maxIndex is 0, and index 0 still yields null because
         * startOfIndex gives -1.
         */
        protected Bucket getOrCreate(int index) {
            Bucket created;
            if (index < 0 || index > this.maxIndex) {
                return null;
            }
            Bucket cached = getBucket(index);
            if (cached != null) {
                return cached;
            }
            long start = startOfIndex(index);
            if (start == -1) {
                return null;
            }
            created = createBucket(start);
            putBucket(Integer.valueOf(index), created);
            return created;
        }

        protected Bucket getForTime(long time) {
            return getOrCreate(indexOf(time));
        }

        protected boolean isEmpty() {
            return this.buckets.isEmpty();
        }

        public boolean isReady() {
            return this.ready;
        }

        protected void putBucket(Integer index, Bucket bucket) {
            this.buckets.put(index, bucket);
        }

        void notifyBuckets(String what) {
            for (Bucket bucket : this.buckets.values()) {
                bucket.notifyListener(what);
            }
        }

        protected Set<Integer> keys() {
            return this.buckets.keySet();
        }

        /**
         * Must be called before indexOf or getForTime, which switch on the grouping. Buckets
         * already stored are neither cleared nor relabelled when the grouping changes.
         */
        protected void setGrouping(Grouping grouping) {
            this.grouping = grouping;
            this.maxIndex = indexOf(this.todayMillis);
        }

        public void markReady() {
            this.ready = true;
        }
    }

    static class ZoneBucket extends Bucket {
        int zoneEnd = -1;
        int zoneStart = -1;
        long[] zoneValues;

        ZoneBucket() {
        }

        /**
         * Copies every Bucket field, including the private labelId, which is reachable because
         * both classes share the outer class. The copy keeps the same listener object.
         */
        ZoneBucket(Bucket bucket) {
            this.label = bucket.label;
            this.subLabel = bucket.subLabel;
            this.startMillis = bucket.startMillis;
            this.endMillis = bucket.endMillis;
            this.sum = bucket.sum;
            this.count = bucket.count;
            this.max = bucket.max;
            this.min = bucket.min;
            this.selected = bucket.selected;
            setLabelId(bucket.labelId);
            this.listener = bucket.listener;
        }

        /**
         * hasZoneData guards totalZone against a null array. When the array is present, it must
         * hold at least five entries, because totalZone reads indexes 2, 3 and 4.
         */
        boolean hasZoneData() {
            if (this.zoneValues == null) {
                return false;
            }
            return totalZone() != 0;
        }

        long totalZone() {
            long[] values = this.zoneValues;
            return values[2] + values[3] + values[4];
        }

        @Override
        public String toString() {
            if (!hasZoneData()) {
                return "null data";
            }
            return String.format("mZone:%s", new Object[]{this.zoneValues});
        }
    }
}
