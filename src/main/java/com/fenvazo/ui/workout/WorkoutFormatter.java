/*
 * Turns raw workout numbers into display strings and describes every field type by an integer code
 * from TYPE_MMSS to TYPE_HMS_0PAD. For each code, parallel if-chains give a placeholder, a
 * String.format pattern, a sample string, a label and a unit label, and the format* methods reuse
 * those patterns. Whether distance, speed, pace and counts are shown in metric or imperial units
 * is read from the app component through the held Context on every call, so results follow the
 * current setting without a new formatter. It also supplies per-type icon resources and two fixed
 * color palettes.
 */
package com.fenvazo.ui.workout;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.format.DateFormat;

import app.util.AppUtils2;

import com.branotix.fenvazo.R;
import com.branotix.fenvazo.iLifeApp;

import java.util.Calendar;

public class WorkoutFormatter {
    public static final int TYPE_MMSS = 0;
    public static final int TYPE_HMS = 1;
    public static final int TYPE_PERCENT = 2;
    public static final int TYPE_FLOAT = 3;
    public static final int TYPE_SPEED = 4;
    public static final int TYPE_SPEED_KPH = 5;
    public static final int TYPE_SPEED_MPH = 6;
    public static final int TYPE_COUNTER = 7;
    public static final int TYPE_LAP_MIN = 8;
    public static final int TYPE_INTEGER = 9;
    public static final int TYPE_STEPS = 10;
    public static final int TYPE_PACE = 11;
    public static final int TYPE_PACE_KPH = 12;
    public static final int TYPE_HEADING = 13;
    public static final int TYPE_TIME_IN_RANGE = 14;
    public static final int TYPE_DISTANCE = 15;
    public static final int TYPE_ROTATION = 16;
    public static final int TYPE_STRIDE_LENGTH = 17;
    public static final int TYPE_CALORIES = 18;
    public static final int TYPE_HEART_RATE = 19;
    public static final int TYPE_SPEED_PERCENT = 20;
    public static final int TYPE_ROTATION_PERCENT = 21;
    public static final int TYPE_WORKOUT_KCAL = 22;
    public static final int TYPE_WORKOUT_STEPS = 23;
    public static final int TYPE_WORKOUT_CALORIES = 24;
    public static final int TYPE_ALTITUDE = 25;
    public static final int TYPE_HMS_0PAD = 26;
    /**
     * One past the highest code; getLabel rejects any type at or above it.
     */
    public static final int TYPE_MAX = 27;
    /**
     * Maps a position to a type code; position and code are equal today, so getCode and
     * indexOfCode translate one-to-one, but reordering entries would separate the two.
     */
    private static int[] codeIndices = {
            TYPE_MMSS,
            TYPE_HMS,
            TYPE_PERCENT,
            TYPE_FLOAT,
            TYPE_SPEED,
            TYPE_SPEED_KPH,
            TYPE_SPEED_MPH,
            TYPE_COUNTER,
            TYPE_LAP_MIN,
            TYPE_INTEGER,
            TYPE_STEPS,
            TYPE_PACE,
            TYPE_PACE_KPH,
            TYPE_HEADING,
            TYPE_TIME_IN_RANGE,
            TYPE_DISTANCE,
            TYPE_ROTATION,
            TYPE_STRIDE_LENGTH,
            TYPE_CALORIES,
            TYPE_HEART_RATE,
            TYPE_SPEED_PERCENT,
            TYPE_ROTATION_PERCENT,
            TYPE_WORKOUT_KCAL,
            TYPE_WORKOUT_STEPS,
            TYPE_WORKOUT_CALORIES,
            TYPE_ALTITUDE,
            TYPE_HMS_0PAD
    };

    /**
     * Used for string and array resources, the 24-hour clock setting and, through isMetric, the
     * app component.
     */
    private Context context;

    public WorkoutFormatter(Context context) {
        this.context = context;
    }

    /**
     * An idx outside 0..26 throws ArrayIndexOutOfBoundsException.
     */
    public static int getCode(int idx) {
        return codeIndices[idx];
    }

    /**
     * Linear search; a code not in the table yields 0, the same result as TYPE_MMSS.
     */
    public static int indexOfCode(int code) {
        for (int idx = 0; idx < codeIndices.length; idx++) {
            if (codeIndices[idx] == code) {
                return idx;
            }
        }
        return TYPE_MMSS;
    }

    /**
     * Text shown before a value exists; an unknown type gets the localized invalid string rather
     * than null.
     */
    public String getPlaceholder(int type) {
        String placeholder = null;
        if (type == TYPE_MMSS) {
            placeholder = "--:--";
        } else if (type == TYPE_HMS) {
            placeholder = "00:00:00";
        } else if (type == TYPE_PERCENT) {
            placeholder = "---";
        } else if (type == TYPE_FLOAT) {
            // Zero goes through the type's own pattern so the placeholder has the shape of a real
            // value, e.g. "0.00" with the default locale's decimal separator.
            placeholder = String.format(getFormatPattern(type), 0.0f);
        } else if (type == TYPE_SPEED || type == TYPE_SPEED_KPH || type == TYPE_SPEED_MPH ) {
            placeholder = "----";
        } else if (type == TYPE_COUNTER) {
            placeholder = "0";
        } else if (type == TYPE_LAP_MIN) {
            placeholder = "-----";
        } else if (type == TYPE_INTEGER || type == TYPE_STEPS) {
            placeholder = "----";
        } else if (type == TYPE_PACE || type == TYPE_PACE_KPH) {
            placeholder = "-----";
        } else if (type == TYPE_HEADING) {
            placeholder = "0";
        } else if (type == TYPE_TIME_IN_RANGE) {
            placeholder = "0";
        } else if (type == TYPE_DISTANCE) {
            placeholder = String.format(getFormatPattern(type), 0.0f);
        } else if (type == TYPE_ROTATION || type == TYPE_ROTATION_PERCENT) {
            placeholder = "-----";
        } else if (type == TYPE_STRIDE_LENGTH) {
            placeholder = "----";
        } else if (type == TYPE_CALORIES || type == TYPE_SPEED_PERCENT) {
            placeholder = "----";
        } else if (type == TYPE_HEART_RATE) {
            placeholder = "----";
        } else if (type == TYPE_WORKOUT_KCAL || type == TYPE_WORKOUT_STEPS || type == TYPE_WORKOUT_CALORIES) {
            placeholder = "0";
        } else if (type == TYPE_ALTITUDE) {
            placeholder = "---";
        } else if (type == TYPE_HMS_0PAD) {
            placeholder = "00:00:00";
        } else {
            placeholder = context.getString(R.string.invalid); // indicate invalid field type
        }
        return placeholder;
    }

    /**
     * Time and pace patterns take two or three integers (minutes and seconds, or hours, minutes
     * and seconds), float patterns take one number, and an unknown type yields an empty string.
     */
    public String getFormatPattern(int type) {
        String pattern = null;
        if (type == TYPE_MMSS) {
            pattern = "%02d:%02d"; // mm:ss
        } else if (type == TYPE_HMS) {
            pattern = "%02d:%02d:%02d"; // hh:mm:ss
        } else if (type == TYPE_PERCENT) {
            pattern = "%.1f";
        } else if (type == TYPE_FLOAT) {
            pattern = "%.2f";
        } else if (type == TYPE_SPEED || type == TYPE_SPEED_KPH || type == TYPE_SPEED_MPH ) {
            pattern = "%.1f";
        } else if (type == TYPE_COUNTER) {
            pattern = "%d";
        } else if (type == TYPE_LAP_MIN) {
            // Two integers joined by a hyphen: 3 and 12 give "3-12".
            pattern = "%d-%d";
        } else if (type == TYPE_INTEGER || type == TYPE_STEPS) {
            pattern = "%d";
        } else if (type == TYPE_PACE || type == TYPE_PACE_KPH) {
            // Minutes unpadded, seconds padded to two digits: 5 and 7 give "5:07".
            pattern = "%d:%02d";
        } else if (type == TYPE_HEADING) {
            pattern = "%d";
        } else if (type == TYPE_TIME_IN_RANGE) {
            pattern = "%d";
        } else if (type == TYPE_DISTANCE) {
            pattern = "%.2f";
        } else if (type == TYPE_ROTATION) {
            pattern = "%d:%02d";
        } else if (type == TYPE_ROTATION_PERCENT) {
            pattern = "%d:%02d";
        } else if (type == TYPE_STRIDE_LENGTH) {
            pattern = "%.1f";
        } else if (type == TYPE_CALORIES) {
            pattern = "8888";
        } else if (type == TYPE_HEART_RATE || type == TYPE_SPEED_PERCENT) {
            pattern = "8888";
        } else if (type == TYPE_WORKOUT_KCAL) {
            pattern = "%d";
        } else if (type == TYPE_WORKOUT_STEPS) {
            pattern = "%d";
        } else if (type == TYPE_WORKOUT_CALORIES) {
            pattern = "%d";
        } else if (type == TYPE_ALTITUDE) {
            pattern = "%d";
        } else if (type == TYPE_HMS_0PAD) {
            pattern = "%02d:%02d:%02d"; // hh:mm:ss, 0 padded
        } else {
            pattern = ""; // indicate invalid field type
        }
        return pattern;
    }

    /**
     * Each sample is built from 8s in the shape of that type's widest expected value; an unknown
     * type gives an empty string.
     */
    public String getSampleText(int type) {
        String text = null;
        if (type == TYPE_MMSS) {
        text = "88:88"; // mm:ss
        } else if (type == TYPE_HMS) {
        text = "88:88:88"; // hh:mm:ss
        } else if (type == TYPE_PERCENT) {
        text = "888";
        } else if (type == TYPE_FLOAT) {
        // String.format uses the default locale, so the decimal separator here may be a comma.
        text = String.format("%.2f", 888.88f);
        } else if (type == TYPE_SPEED || type == TYPE_SPEED_KPH || type == TYPE_SPEED_MPH ) {
        text = String.format("%.1f", 888.8f);
        } else if (type == TYPE_COUNTER) {
        text = "8888";
        } else if (type == TYPE_LAP_MIN) {
        text = "888888";
        } else if (type == TYPE_INTEGER || type == TYPE_STEPS) {
        text = "8888";
        } else if (type == TYPE_PACE || type == TYPE_PACE_KPH) {
        text = "88:88";
        } else if (type == TYPE_HEADING) {
        text = "88888";
        } else if (type == TYPE_TIME_IN_RANGE) {
        text = "88";
        } else if (type == TYPE_DISTANCE) {
        text = String.format("%.2f", 888.88f);
        } else if (type == TYPE_ROTATION_PERCENT) {
        text = "88-88";
        } else if (type == TYPE_ROTATION) {
        text = "88-88";
        } else if (type == TYPE_STRIDE_LENGTH) {
        text = String.format("%.1f", 888.8f);
        } else if (type == TYPE_CALORIES) {
        text = "8888";
        } else if (type == TYPE_HEART_RATE || type == TYPE_SPEED_PERCENT) {
        text = "8888";
        } else if (type == TYPE_WORKOUT_KCAL) {
        text = "888";
        } else if (type == TYPE_WORKOUT_STEPS) {
        text = "888";
        } else if (type == TYPE_WORKOUT_CALORIES) {
        text = "888";
        } else if (type == TYPE_ALTITUDE) {
        text = "888";
        } else if (type == TYPE_HMS_0PAD) {
        text = "88:88:88"; // hh:mm:ss, 0 padded
        } else {
        text = "";
        }
        return text;
    }

    /**
     * The range check comes first because the type indexes the workout_fields array directly, so
     * that array must list labels in code order.
     */
    public String getLabel(int type) {
        if ((type >= TYPE_MAX) || type < 0)
            return context.getString(R.string.invalid);
        String labels[] = context.getResources().getStringArray(R.array.workout_fields);
        String unitLabel = getUnitLabel(type);
        String label = null;
        // With a non-empty unit the result reads "label (unit)", e.g. the percent label followed
        // by " (%)" for TYPE_PERCENT; TYPE_HMS and TYPE_MMSS on a 24-hour clock have empty units
        // and get the bare label.
        if (unitLabel.isEmpty() || unitLabel.length() <= 0) {
            label = labels[type];
        } else {
            label = String.format("%s (%s)", labels[type], getUnitLabel(type));
        }
        return label;
    }

    /**
     * Metric-dependent branches call isMetric on each request, so the unit follows the current
     * setting.
     */
    public String getUnitLabel(int type) {
        String label = null;

        // TYPE_HMS is caught by this first test, so the AM/PM branch below is reached only for
        // TYPE_MMSS.
        if (type ==  TYPE_HMS) {
            label = "";
        } else if (type == TYPE_MMSS ||
                type == TYPE_HMS) {
            // On a 12-hour clock the suffix comes from the current wall-clock hour, not from any
            // value being shown: at 14:00 it is "PM", at 09:00 "AM".
            if (DateFormat.is24HourFormat(context)) {
                label = "";
            } else {
                Calendar cal = Calendar.getInstance();
                int hour = cal.getTime().getHours();
                if (hour >= 12) {
                    label = "PM";
                } else {
                    label = "AM";
                }
            }
        } else if (type == TYPE_PERCENT ) {
            label = "%";
        } else if (type == TYPE_FLOAT || type == TYPE_DISTANCE) {
            label = isMetric() ? context.getString(R.string.label_kilometer) : context.getString(R.string.label_mile); // kilometer (km)
        } else if (type == TYPE_SPEED || type == TYPE_SPEED_KPH || type == TYPE_SPEED_MPH ) {
            label = isMetric() ? context.getString(R.string.label_kilometer_per_hour) : context.getString(R.string.label_mile_per_hour); // kilometer per hour (km/h)
        } else if (type == TYPE_COUNTER) {
            label = context.getString(R.string.label_lapcount);
        } else if (type == TYPE_LAP_MIN) {
            label = String.format("%s-%s", context.getString(R.string.label_lapcount_short), context.getString(R.string.label_minute_short));
        } else if (type == TYPE_INTEGER || type == TYPE_STEPS) {
            label = isMetric() ? context.getString(R.string.label_m) : context.getString(R.string.label_ft);
        } else if (type == TYPE_PACE || type == TYPE_PACE_KPH) {
            label = isMetric() ? context.getString(R.string.label_min_per_kilometer) : context.getString(R.string.label_min_per_mile); // min/km
        } else if (type == TYPE_HEADING) {
            label = context.getString(R.string.label_degree);
        } else if (type == TYPE_TIME_IN_RANGE) {
            label = context.getString(R.string.label_percent);
        } else if (type == TYPE_ROTATION_PERCENT) {
            label = isMetric() ? context.getString(R.string.label_min_per_kilometer) : context.getString(R.string.label_min_per_mile);
        } else if (type == TYPE_ROTATION) {
            label = isMetric() ? context.getString(R.string.label_min_per_kilometer) : context.getString(R.string.label_min_per_mile);
        } else if (type == TYPE_STRIDE_LENGTH) {
            label = isMetric() ? context.getString(R.string.label_kilometer_per_hour) : context.getString(R.string.label_mile_per_hour);
        } else if (type == TYPE_CALORIES || type == TYPE_SPEED_PERCENT) {
            label = isMetric() ? context.getString(R.string.label_m) : context.getString(R.string.label_ft);
        } else if (type == TYPE_HEART_RATE) {
            label = context.getString(R.string.bpm);
        } else if (type == TYPE_WORKOUT_KCAL || type == TYPE_WORKOUT_STEPS || type == TYPE_WORKOUT_CALORIES) {
            label = context.getString(R.string.label_kcal); // kcal
        } else if (type == TYPE_ALTITUDE) {
            label = isMetric() ? context.getString(R.string.label_meter) : context.getString(R.string.label_foot); // meter
        } else if (type == TYPE_HMS_0PAD) {
            // A literal, not a localized resource like the other units.
            label = "h:m:s";
        } else {
            label = context.getString(R.string.invalid);
        }
        return label;
    }


    // UTILITY FUNCTIONS -------------------------------------------------------------------------------------------------

    public boolean isMetric() {
        // The application is taken from an Activity or is the Context itself; the Context must be
        // one of those two, and the application must be an iLifeApp, for the lookup to reach the
        // app component.
        iLifeApp app = null;
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            Application application = activity.getApplication();
            app = (iLifeApp) application;
        } else if (context instanceof Application) {
            Application application = (Application) context;
            app = (iLifeApp) application;
        }

        // The unit setting is read fresh on each call rather than cached.
        return app.getAppComponent().isMetric();
    }

    // COUNT ==========================================================================================

    public String formatCount(long count) {
        // The count is treated as meters: metric prints it unchanged, imperial converts it to feet
        // and the int cast drops the fraction before %d formatting.
        String text;
        long value = 0;
        if (isMetric()) {
            // meters
            value = count;
        } else {
            // feet
            value = (int)AppUtils2.metersToFeet(count);
        }
        text = String.format(getFormatPattern(TYPE_INTEGER), value);
        return text;
    }

    public String formatCountWithUnit(long count) {
        // The lap count label is appended after a space, and the value is never unit-converted,
        // e.g. 5 prints as "5" followed by the label.
        return String.format(getFormatPattern(TYPE_COUNTER), count) + " " + getUnitLabel(TYPE_COUNTER);
    }


    /**
     * A non-static inner class, so each palette needs an enclosing WorkoutFormatter; its
     * package-private fields are set only by the constructor.
     */
    public class ColorPalette {
        int bgColor;

        public ColorPalette(int bgColor, int primaryColor, int secondaryColor, int accentColor) {
            this.bgColor = bgColor;
            this.primaryColor = primaryColor;
            this.secondaryColor = secondaryColor;
            this.accentColor = accentColor;
        }

        int primaryColor;
        int secondaryColor;
        int accentColor;
    }

    /**
     * Each row holds background, primary text, secondary text and accent colors as fully opaque
     * ARGB ints; the row index is the style type.
     */
    private int colorPalettes[][] = {
            {0xFF4F4F4F, 0xFF0163BC, 0xFF000000, 0xFFFFFFFF},
            {0xFF00BFF3, 0xFFFFFFFF, 0xFF00BFF3, 0xFF000000}
    };

    public ColorPalette getColorPalette(int styleType) {
        // Only styles 0 and 1 exist; 2 or more returns null, so callers must handle a missing
        // palette.
        if (styleType >= 2)
            return null;
        ColorPalette palette = new ColorPalette(colorPalettes[styleType][0],  // background color
                colorPalettes[styleType][1],  // primary text color
                colorPalettes[styleType][2],  // secondary text color
                colorPalettes[styleType][3]); // accent color
        return palette;
    }

    // TIME (Hour, Minute, Second) ==========================================================================================

    public String formatHms(long seconds) {
        // Splits a second count into zero-padded fields: 3725 gives 1 hour, 125 seconds left, then
        // 2 minutes and 5 seconds, so "01:02:05"; hours are not capped at 24.
        String formatted;
        int hour = (int)seconds / 3600;
        long secondsLeft = seconds - hour * 3600;
        int minute = (int)secondsLeft / 60;
        int second = (int)secondsLeft % 60;
        formatted = String.format("%02d:%02d:%02d", hour, minute, second);
        return formatted;
    }

    // TIME (Hour, Minute, Second) ==========================================================================================

    public String formatDurationSymbols(int seconds) {
        // Under one hour only minutes and seconds appear, with prime and double-prime marks: 125
        // gives "02′ 05″", while 3725 gives "01: 02′ 05″".
        String formatted;
        int hour = seconds / 3600;
        int secondsLeft = seconds - hour * 3600;
        int minute = secondsLeft / 60;
        int second = secondsLeft - minute * 60;

        if (hour <= 0) {
            formatted = String.format("%02d′ %02d″", minute, second);
        } else {
            formatted = String.format("%02d: %02d′ %02d″", hour, minute, second);
        }
        return formatted;
    }

    // TIME (Hour, Minute) ==========================================================================================

    public String formatHoursMinutes(long seconds) {
        // Seconds are dropped and hours unpadded: 3725 gives "1h02m".
        String hms;
        int hour = (int)seconds / 3600;
        long secondsLeft = seconds - hour * 3600;
        int minute = (int)secondsLeft / 60;
        int second = (int)secondsLeft % 60;
        hms = String.format("%dh%02dm", hour, minute);
        return hms;
    }

    // DISTANCE ==========================================================================================

    public String formatDistance(long distanceInMeters) {
        // Delegates unchanged to formatDistanceValue.
        return formatDistanceValue(distanceInMeters);
    }

    /**
     * Meters become kilometers, then miles through AppUtils2 when imperial, rounded to two
     * decimals and printed with no unit: 12345 m gives 12.345 km, Math.round(1234.5) is 1235, so
     * "12.35".
     */
    public String formatDistanceValue(long distanceInMeters) {
        String formatted = null;
        double distance = 0;
        distance = distanceInMeters / 1000.0; // km
        if (isMetric()) {
            distance = Math.round(distance * 100.0) / 100.0; // only keep 2 decimals
            formatted = String.format(getFormatPattern(TYPE_FLOAT), distance); // distance in km
        } else {
            distance = AppUtils2.kmToMiles(distance);
            distance = Math.round(distance * 100.0) / 100.0; // only keep 2 decimals
            formatted = String.format(getFormatPattern(TYPE_FLOAT), distance); // distance in mi
        }
        return formatted;
    }

    /**
     * Values of 100 or more in the shown unit drop to one decimal: 123456 m gives 123.456 km,
     * printed "123.5". The threshold is tested before rounding, so 99999 m (99.999 km) still takes
     * the two-decimal path and prints "100.00".
     */
    public String formatDistanceShort(long distanceInMeters) {
        String formatted = null;
        double distance = 0;
        distance = distanceInMeters / 1000.0; // km
        if (!isMetric()) {
            distance = AppUtils2.kmToMiles(distance);
        }
        if (distance >= 100) {
            distance = Math.round(distance * 10.0) / 10.0; // only keep 1 decimal
            formatted = String.format("%.1f", distance); // distance with 1 decimal
        } else {
            distance = Math.round(distance * 100.0) / 100.0; // only keep 2 decimals
            formatted = String.format(getFormatPattern(TYPE_FLOAT), distance); // distance in km/mi
        }
        return formatted;
    }

    /**
     * Appends fixed English "km" or "mi" instead of the localized unit that
     * formatDistanceWithLabel uses.
     */
    public String formatDistanceWithUnit(long distanceInMeters) {
        String formatted = null;
        double distance = 0;
        distance = distanceInMeters / 1000.0; // km
        if (isMetric()) {
            distance = Math.round(distance * 100.0) / 100.0; // only keep 2 decimals
            formatted = String.format("%s %s", String.format(getFormatPattern(TYPE_FLOAT), distance), "km"); // km
        } else {
            distance = AppUtils2.kmToMiles(distance);
            distance = Math.round(distance * 100.0) / 100.0; // only keep 2 decimals
            formatted = String.format("%s %s", String.format(getFormatPattern(TYPE_FLOAT), distance), "mi"); // mile
        }
        return formatted;
    }

    /**
     * Same number as formatDistanceValue, followed by the localized kilometer or mile label from
     * getUnitLabel(TYPE_FLOAT), which checks isMetric again.
     */
    public String formatDistanceWithLabel(long distanceInMeters) {
        String formatted = null;
        double distance = 0;
        distance = distanceInMeters / 1000.0; // km
        if (isMetric()) {
            distance = Math.round(distance * 100.0) / 100.0; // only keep 2 decimals
            formatted = String.format("%s %s", String.format(getFormatPattern(TYPE_FLOAT), distance), getUnitLabel(TYPE_FLOAT)); // km
        } else {
            distance = AppUtils2.kmToMiles(distance);
            distance = Math.round(distance * 100.0) / 100.0; // only keep 2 decimals
            formatted = String.format("%s %s", String.format(getFormatPattern(TYPE_FLOAT), distance), getUnitLabel(TYPE_FLOAT)); // mile
        }
        return formatted;
    }

    /**
     * One-decimal rounding in the chosen unit: 12345 m gives 12.345 km, Math.round(123.45) is 123,
     * so "12.3".
     */
    public String formatDistanceOneDecimal(long distanceInMeters) {
        String formatted = null;
        double distance = 0;
        distance = distanceInMeters / 1000.0; // km
        if (isMetric()) {
            distance = Math.round(distance * 10.0) / 10.0; // only keep one decimal
            formatted = String.format("%.1f", distance); // km
        } else {
            distance = AppUtils2.kmToMiles(distance);
            distance = Math.round(distance * 10.0) / 10.0; // only keep one decimal
            formatted = String.format("%.1f", distance); // mile
        }
        return formatted;
    }

    /**
     * The type code indexes either the icons or the icons_black array, chosen by
     * AppUtils2.isExtendedTypeStrict; a missing entry yields 0.
     */
    public int getIconResource(int type) {
        TypedArray icons = context.getResources().obtainTypedArray(AppUtils2.isExtendedTypeStrict(context) ? R.array.icons : R.array.icons_black);
        int iconResource = icons.getResourceId(type, 0);
        // Releases the TypedArray, so it must run after the id is read.
        icons.recycle();
        return iconResource;
    }


    // PACE ==========================================================================================

    public String formatPace(long pace) { // param: pace in seconds, -1 when there is no value
        // format as min:sec
        String formatted = null;
        // -1 means no value and yields the pace placeholder "-----".
        if (pace == -1L) {
            formatted = getPlaceholder(TYPE_PACE);
        } else {
            // Metric splits the seconds directly: 330 gives "5:30".
            long minutes = pace / 60;
            long seconds = pace % 60;
            long secondTemp;
            if (isMetric()) {
                formatted = String.format(getFormatPattern(TYPE_PACE), minutes, seconds); // kilometers
            } else {
                // For imperial the raw pace is passed to AppUtils2.milesToKm, and that result
                // replaces the minutes and seconds computed above.
                secondTemp = AppUtils2.milesToKm(pace);
                minutes = secondTemp / 60;
                seconds = secondTemp % 60;
                formatted = String.format(getFormatPattern(TYPE_PACE), minutes, seconds); // miles
            }
        }
        return formatted;
    }

    public String formatPaceWithUnit(long pace) {
        // The suffix is a literal "m/km" or "m/mi", not localized; a missing pace prints as "-----
        // m/km" or "----- m/mi".
        String formatted = formatPace(pace) + " " + (isMetric() ? "m/km" : "m/mi");
        return formatted;
    }

    public String formatPaceWithLabel(long pace) {
        // Uses the localized per-kilometer or per-mile label from getUnitLabel instead of a
        // literal suffix.
        String formatted = formatPace(pace) + " " + getUnitLabel(TYPE_PACE);
        return formatted;
    }

    // SPEED ==========================================================================================

    public String formatSpeed(long metersPerHour) {
        // Meters per hour are divided by 1000 as a float to get km/h, converted through AppUtils2
        // when imperial, then printed with one decimal: 12345 gives 12.345 and prints "12.3".
        String formatted = null;

        if (isMetric()) {
            formatted = String.format(getFormatPattern(TYPE_SPEED), (float)metersPerHour / 1000); // kilometers
        } else {
            float miles = AppUtils2.kmToMilesFloat((float)metersPerHour / 1000);
            formatted = String.format(getFormatPattern(TYPE_SPEED), miles); // miles
        }
        return formatted;
    }

}
