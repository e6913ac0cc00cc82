package app.location.gps;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Time of the EPO (A-GPS) data. An EPO record names its start as hours since the GPS epoch
 * (1980-01-06 00:00 UTC) and is valid for 6 hours. Validity periods here are in GPS seconds;
 * adjustStart turns one into Unix seconds for display.
 */
public class ZoneOffsetLookup {

    /** Unix seconds at the GPS epoch, 1980-01-06 00:00:00 UTC. */
    static final long GPS_EPOCH_SECONDS = 315964800L;
    /** One EPO record covers 6 hours. */
    static final long SEGMENT_SECONDS = 6 * 3600;

    /** A validity period: start (seconds) and duration (seconds). */
    public static class ZoneOffsets {
        public long start;
        public long duration;

        public ZoneOffsets() {
        }

        public ZoneOffsets(long start, long duration) {
            this.start = start;
            this.duration = duration;
        }

        public long end() {
            return start + duration;
        }

        public void set(ZoneOffsets other) {
            start = other.start;
            duration = other.duration;
        }

        public boolean overlaps(ZoneOffsets other) {
            return start < other.end() && other.start < end();
        }

        /** True when this period lies inside the other. */
        public boolean matches(ZoneOffsets other) {
            return start >= other.start && end() <= other.end();
        }
    }

    public interface ZoneOffsetFilter {
        boolean accept(ZoneOffsets offsets);
    }

    /** Turns a time of one clock into another (the band's ticks). */
    public interface TimeConverter {
        long convert(long time);
    }

    /** A calendar time in UTC, as the band reports it. */
    public static class GpsTime {
        public int year, month, day, hour, minute, second, millisecond;

        public long toMillis() {
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            c.clear();
            c.set(year, month - 1, day, hour, minute, second);
            return c.getTimeInMillis() + millisecond;
        }
    }

    /** GPS seconds to Unix seconds. */
    public static long adjustStart(long gpsSeconds) {
        return gpsSeconds + GPS_EPOCH_SECONDS;
    }

    /** Unix milliseconds to GPS seconds. */
    public static long toSeconds(long unixMillis) {
        return unixMillis / 1000 - GPS_EPOCH_SECONDS;
    }

    /** The current time in GPS seconds, or in Unix seconds when gps is false. */
    public static long now(boolean gps) {
        long millis = System.currentTimeMillis();
        return gps ? toSeconds(millis) : millis / 1000;
    }

    /** The start of the 6-hour EPO record that holds the given GPS second. */
    public static long align(long gpsSeconds) {
        return gpsSeconds - gpsSeconds % SEGMENT_SECONDS;
    }

    /** A Unix second as UTC text. */
    public static String formatTime(long unixSeconds) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(unixSeconds * 1000));
    }
}
