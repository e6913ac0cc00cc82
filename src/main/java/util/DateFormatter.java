package util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date texts of the share and service code.
 */
public class DateFormatter {

    /**
     * ISO 8601 time: in UTC with a "Z" when utc is set, else in the phone's zone without offset
     * (e.g. "2024-05-01T07:30:00").
     */
    public static String format(Date date, boolean utc) {
        SimpleDateFormat format = new SimpleDateFormat(utc ? "yyyy-MM-dd'T'HH:mm:ss'Z'" : "yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        if (utc) {
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        return format.format(date);
    }

    public static String format(long millis, boolean utc) {
        return format(new Date(millis), utc);
    }

    /** The UTC time in milliseconds as the phone's local wall-clock time in milliseconds. */
    public static long toLocalMillis(long utcMillis) {
        return utcMillis + TimeZone.getDefault().getOffset(utcMillis);
    }

    /** The phone's local date and time, e.g. "2024-05-01 07:30:00". */
    public static String formatDateTime(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(millis));
    }

    /** A duration as hours, minutes and seconds, e.g. "26:03:09"; with days > 0 as "1d 02:03:09". */
    public static String formatDuration(int days, long millis) {
        long s = millis / 1000L;
        if (days > 0) {
            return String.format(Locale.US, "%dd %02d:%02d:%02d", s / 86400L, s / 3600L % 24L, s / 60L % 60L, s % 60L);
        }
        return String.format(Locale.US, "%d:%02d:%02d", s / 3600L, s / 60L % 60L, s % 60L);
    }
}
