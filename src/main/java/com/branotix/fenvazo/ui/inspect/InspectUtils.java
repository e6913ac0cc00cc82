/*
 * Holds static helpers and shared state for the inspect charts. init copies the application
 * context, the unit system and the month and weekday name arrays into static fields. The helpers
 * that read strings, settings or the display depend on those fields, so init has to run first. The
 * remaining methods format times and blend or fade colours. The nested classes are plain holders
 * for labels, scales, ranges, ticks and chart padding.
 */
package com.branotix.fenvazo.ui.inspect;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

import com.branotix.ilib.service.WorkoutTracker;

import app.util.AppUtils;
import display.DisplayUtils;
import app.fitness.AppSettings;
import app.training.DataManager;
import app.training.WorkoutSummary2;

public class InspectUtils {
    /**
     * Twenty step sizes in ascending order, from 1 to 2640.
     */
    public static final double[] stepValues = new double[]{
            1.0, 2.0, 3.0, 4.0, 5.0, 10.0, 20.0, 30.0, 40.0, 50.0, 52.8, 105.6,
            158.39999999999998, 211.2, 264.0, 528.0, 1056.0, 1584.0, 2112.0, 2640.0
    };

    /**
     * Five opaque series colours, filled in by the static block below.
     */
    public static final int[] seriesColors;

    static {
        seriesColors = new int[]{
                Color.argb(255, 231, 117, 99), // #E77563
                Color.argb(255, 239, 195, 107), // #EFC36B
                Color.argb(255, 173, 203, 115), // #ADCB73
                Color.argb(255, 173, 203, 214), // #ADCBD6
                Color.argb(255, 206, 203, 206)  // #CECBCE
        };
    }

    /** Heart-rate zone colours, from the top zone (peak) down to the lowest. */
    public static final int[] zoneColors = {0xffe53935, 0xfffb8c00, 0xfffdd835, 0xff43a047, 0xff1e88e5};

    /**
     * The application context stored by init and null before it; the resource and system-service
     * helpers below all go through it.
     */
    public static Context appContext;
    /**
     * Null until init runs; getDistanceUnit unboxes it, so calling that before init throws a
     * NullPointerException.
     */
    public static Boolean metricUnits;
    /** Whether page titles use their short form. */
    public static boolean useShortLabel;

    /**
     * Month names from a string array resource, loaded by init; the summary chart indexes it with
     * Calendar.MONTH, which starts at 0.
     */
    public static String[] monthNames;
    /**
     * Weekday names, loaded by init together with monthNames.
     */
    public static String[] weekdayNames;

    /**
     * Converts dp to pixels; returns 0 until {@link #init} has set the context.
     */
    public static float dpToPx(float dp) {
        if (appContext == null) return 0;

        return DisplayUtils.dpToPx(dp, appContext);
    }

    /**
     * Converts pixels to dp.
     */
    public static float pxToDp(float px) {
        return DisplayUtils.pxToDp(px, appContext);
    }

    public static String getDistanceUnit() {
        // Picks one of two string resources depending on metricUnits.
        return InspectUtils.appContext.getString(InspectUtils.metricUnits ? 2131559710 : 2131559699);
    }

    public static String getStringById(int id) {
        return InspectUtils.appContext.getString(id);
    }

    public static void init(Context context) {
        // The application context lives as long as the process, so keeping it in a static field
        // does not hold on to the caller's context.
        appContext = context.getApplicationContext();
        AppUtils.init(context);
        AppSettings st = AppSettings.getInstance(context);
        String units = st.getUnitSystem();
        // An empty setting counts as metric. Any other value is metric only if it equals "metric"
        // exactly, so "imperial" and "Metric" both give false.
        InspectUtils.metricUnits = units.isEmpty() ? Boolean.TRUE : Boolean.valueOf(units.equals("metric"));

        monthNames = appContext.getResources().getStringArray(2130837537);
        weekdayNames = appContext.getResources().getStringArray(2130837594);
    }

    /**
     * Resolves the maximum heart rate in three tiers: the day entry's own value, then
     * WorkoutTracker's value from the entry's age and sex flag, then the app setting. Each later
     * tier applies only while the result is still 0 or below. A ts of -1 skips the day lookup and
     * falls straight through to the setting.
     */
    public static int getMaxHeartRate(long ts) {
        int maxHeartRate = -1;

        if (ts != -1) {
            var dataManager = new DataManager(InspectUtils.appContext);
            // getCachedDayEntry may return null, which skips both entry tiers.
            WorkoutSummary2 entry = dataManager.getCachedDayEntry(ts);
            //エントリーの値を優先する
            if (entry != null)
                maxHeartRate = entry.getUserMaxHeartRate();
            if (maxHeartRate <= 0 && entry != null)
                maxHeartRate = WorkoutTracker.getMaxHeartRate(entry.getAge(), entry.getSex() == 1);
        }
        if (maxHeartRate <= 0)
            maxHeartRate = AppSettings.getInstance(InspectUtils.appContext).getMaxHeartRate();
        return maxHeartRate;
    }

    static public int getScreenWidth() {
        // Width in pixels of the default display, as Display.getSize reports it.
        WindowManager wm = (WindowManager) InspectUtils.appContext.getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        Point size = new Point();
        disp.getSize(size);
        return size.x;
    }

    static public String formatMinutes(int seconds) {
        // Whole minutes, zero-padded to two digits with a trailing apostrophe. 125 gives 02', and
        // 3725 gives 62' because hours are not split off.
        var minutesString = String.format("%02d'", seconds / 60);
        return minutesString;
    }

    static public String formatSeconds(int seconds) {
        // Only the seconds within the minute: 125 gives 05 followed by a double quote.
        var secondsString = String.format("%02d\"", seconds % 60);
        return secondsString;
    }

    public static int blendColor(int color, final float ratio) {
        // Mixes the colour with opaque white: ratio 1 keeps the colour and ratio 0 gives white.
        return blendColors(color, 0xFFFFFFFF, ratio);
    }

    /**
     * Mixes each RGB channel linearly, with weight ratio for color1 and 1 - ratio for color2, and
     * truncates toward zero. Both input alphas are dropped and the result is opaque. Red 200 mixed
     * with 255 at ratio 0.5 gives 227.5, stored as 227.
     */
    protected static int blendColors(int color1, int color2, final float ratio) {
        final int r1 = Color.red(color1);
        final int g1 = Color.green(color1);
        final int b1 = Color.blue(color1);

        final int r2 = Color.red(color2);
        final int g2 = Color.green(color2);
        final int b2 = Color.blue(color2);

        final float inverseRatio = 1.0f - ratio;

        final int red = (int) (r1 * ratio + r2 * inverseRatio);
        final int green = (int) (g1 * ratio + g2 * inverseRatio);
        final int blue = (int) (b1 * ratio + b2 * inverseRatio);

        return Color.argb(255, red, green, blue);
    }

    /** A formatted value and its unit. */
    public static class LabelInfo {
        public String value;
        public String unit;
    }

    /** Turns a stored value into its display unit: value * factor, from base. */
    public static class ScaleFactor {
        public double base;
        public double factor;
    }

    /** The data range a chart maps onto its plot. */
    public static class Bounds {
        /**
         * Declared and passed in the order xMin, yMax, xMax, yMin, so the top value comes second.
         */
        public double xMin, yMax, xMax, yMin;

        public Bounds(double xMin, double yMax, double xMax, double yMin) {
            this.xMin = xMin;
            this.yMax = yMax;
            this.xMax = xMax;
            this.yMin = yMin;
        }

        public double getXSpan() {
            return xMax - xMin;
        }

        public double getYSpan() {
            return yMax - yMin;
        }
    }

    /** What distances (x) and values (y) are multiplied by to show them in the chosen units. */
    public static class UnitConversion {
        public double distance;
        public double value;
    }

    public static String unitString(int resId) {
        return appContext.getString(resId);
    }

    /** A time in minutes as shown beside a bar: minutes under an hour, else h:mm. */
    public static String formatValue(int minutes) {
        // 135 gives 2:15 and 45 gives 45.
        return minutes < 60 ? String.valueOf(minutes) : String.format("%d:%02d", minutes / 60, minutes % 60);
    }

    /** The unit that goes with formatValue. */
    public static String formatUnit(int minutes) {
        return appContext.getString(minutes < 60 ? com.branotix.fenvazo.R.string.minutes : com.branotix.fenvazo.R.string.hours);
    }

    /** The colour with its alpha set to alpha (0..1). */
    public static int withAlpha(int color, float alpha) {
        // The alpha is truncated, so 0.5 gives 127.
        return Color.argb((int) (alpha * 255), Color.red(color), Color.green(color), Color.blue(color));
    }

    public static class AxisTick {
        public String footer;
        public String label;
    }

    public static class ValueRange {
        public double min, max;
    }

    /**
     * The padding of a chart.
     */
    public static class ChartPadding {
        public double minX;
        public double minY;
        public double maxX;
        public double maxY;

        public ChartPadding(double minX, double minY, double maxX, double maxY) {
            this.minX = minX;
            this.minY = minY;
            this.maxX = maxX;
            this.maxY = maxY;
        }

        /**
         * The summary chart builds its chartRange with yMax as minY and yMin as maxY, so for that
         * instance this returns yMin - yMax.
         */
        public double getHeight() {
            return this.maxY - this.minY;
        }

        public double getWidth() {
            return this.maxX - this.minX;
        }

        @Override
        public String toString() {
            return String.format("(%f, %f, %f, %f)", this.minX, this.minY, this.maxX, this.maxY);
        }
    }

}
