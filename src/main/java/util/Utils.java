package util;

import java.util.Date;
import java.util.TimeZone;

/** Time zone and energy helpers of the activity tracker. */
public class Utils {

    /** The default zone's current offset from UTC in seconds. */
    public static long getTimeZoneOffset() {
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000L;
    }

    /** The daylight saving part of the default zone's offset at time (seconds), in seconds. */
    public static long getDstOffset(long seconds) {
        TimeZone tz = TimeZone.getDefault();
        return tz.inDaylightTime(new Date(seconds * 1000L)) ? tz.getDSTSavings() / 1000L : 0L;
    }

    public static String getTimeZoneId() {
        return TimeZone.getDefault().getID();
    }

    /** Calories (the band's cal) as kcal, rounded. */
    public static long convertCalories(long calories) {
        return Math.round(calories / 1000.0);
    }
}
