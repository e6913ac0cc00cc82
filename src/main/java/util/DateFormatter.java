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
}
