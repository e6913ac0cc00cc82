/*
 * Holds one workout to be posted to a network, adding its kind, start and end times, summary
 * stats, a track of points and a unit flag to the title, description, message and link that
 * SnsContent keeps. Its fields are filled only through ActivityPostBuilder, whose setters write
 * straight into a single instance that build then hands out. ActivityStats, GeoPoint and
 * ActivityPoint carry the numbers, and ActivityPoint can copy itself into an Android Location.
 */
package sns;

import android.location.Location;

import java.util.List;

/**
 * A workout to post: its kind, times (ms), summary numbers and track.
 */
public class ActivityPost extends SnsContent {

    public enum ActivityKind {
        RUNS, WALKS, BIKES, HIKING, ICE_SKATING, INLINE_SKATING, KAYAKING, YOGA, TRAINING
    }

    /**
     * duration in s, distance in m, speed in m/s, pace in s/m, calories in cal.
     */
    public static class ActivityStats {
        public int duration;
        public float distance;
        public float speed;
        public float pace;
        public int calories;

        /**
         * Only the duration must be positive; distance and calories may be zero, and speed and
         * pace are not checked, so a 0 s workout is invalid while 600 s with 0 m passes.
         */
        public boolean isValid() {
            return duration > 0 && distance >= 0 && calories >= 0;
        }

        @Override
        public String toString() {
            return "{duration=" + duration + ", distance=" + distance + ", speed=" + speed
                    + ", pace=" + pace + ", calories=" + calories + "}";
        }
    }

    public static class GeoPoint {
        public float latitude;
        public float longitude;

        public GeoPoint(float latitude, float longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }

        /**
         * Valid means within ±90 latitude and ±180 longitude and not exactly (0,0), so (0,0) fails
         * although it is in range, and (91,10) fails on latitude.
         */
        public boolean isValid() {
            return Math.abs(latitude) <= 90 && Math.abs(longitude) <= 180
                    && !(latitude == 0 && longitude == 0);
        }

        @Override
        public String toString() {
            return "(" + latitude + "," + longitude + ")";
        }
    }

    /**
     * One track point; timestamp in ms, altitude NaN when unknown.
     */
    public static class ActivityPoint {
        public long timestamp;
        public GeoPoint location;
        /**
         * NaN until set, which toLocation reads as no altitude.
         */
        public float altitude = Float.NaN;
        public float accuracy;
        public float speed;
        public float distance;
        public float pace;
        public int steps;
        public int calories;
        public int heartRate;

        public ActivityPoint(long timestamp) {
            this.timestamp = timestamp;
        }

        /**
         * Wraps the position in a GeoPoint; the one-argument constructor leaves location null.
         */
        public ActivityPoint(long timestamp, float latitude, float longitude) {
            this(timestamp);
            location = new GeoPoint(latitude, longitude);
        }

        /**
         * The point as a Location, written into the given one.
         */
        public Location toLocation(Location location) {
            // Returns the caller's own Location, so one object can serve point after point;
            // distance, pace, steps, calories and heart rate are not written to it.
            location.setTime(timestamp);
            // With no GeoPoint the Location keeps whatever latitude and longitude it already held.
            if (this.location != null) {
                location.setLatitude(this.location.latitude);
                location.setLongitude(this.location.longitude);
            }
            // Removing the altitude, rather than leaving it, stops a reused Location from carrying
            // the previous point's altitude.
            if (Float.isNaN(altitude)) {
                location.removeAltitude();
            } else {
                location.setAltitude(altitude);
            }
            location.setSpeed(speed);
            location.setAccuracy(accuracy);
            return location;
        }
    }

    private ActivityKind kind;
    private ActivityStats stats;
    private long startTime;
    private long endTime;
    /**
     * Defaults to true, so a post built without setMetric counts as metric.
     */
    private boolean metric = true;
    private List<ActivityPoint> points;
    private String imageUrl;
    private List<String> tags;

    public ActivityKind getKind() {
        return kind;
    }

    public ActivityStats getStats() {
        return stats;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public boolean isMetric() {
        return metric;
    }

    public List<ActivityPoint> getPoints() {
        return points;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public List<String> getTags() {
        return tags;
    }

    @Override
    public String toString() {
        // Prints only the point count, 0 when no list was set, not the points themselves.
        return "{kind=" + kind + ", title=" + title + ", start=" + startTime + ", end=" + endTime
                + ", stats=" + stats + ", points=" + (points != null ? points.size() : 0) + "}";
    }

    public static class ActivityPostBuilder {
        /**
         * Every setter writes into this one post and build returns it rather than a copy, so
         * setters called after build still change the post already returned, and a second build
         * yields the same instance.
         */
        private final ActivityPost post = new ActivityPost();

        public ActivityPostBuilder setKind(ActivityKind kind) {
            post.kind = kind;
            return this;
        }

        public ActivityPostBuilder setTitle(String title) {
            post.title = title;
            return this;
        }

        /** The summary line of the workout, posted as its description. */
        public ActivityPostBuilder setSummary(String summary) {
            // The summary has no field of its own and goes into the inherited description.
            post.description = summary;
            return this;
        }

        /** The user's own comment, posted as the message. */
        public ActivityPostBuilder setComment(String comment) {
            post.message = comment;
            return this;
        }

        public ActivityPostBuilder setLink(String link) {
            post.url = link;
            return this;
        }

        public ActivityPostBuilder setPoints(List<ActivityPoint> points) {
            post.points = points;
            return this;
        }

        public ActivityPostBuilder setStartTime(long startTime) {
            post.startTime = startTime;
            return this;
        }

        public ActivityPostBuilder setEndTime(long endTime) {
            post.endTime = endTime;
            return this;
        }

        public ActivityPostBuilder setStats(ActivityStats stats) {
            post.stats = stats;
            return this;
        }

        public ActivityPostBuilder setMetric(boolean metric) {
            post.metric = metric;
            return this;
        }

        public ActivityPost build() {
            return post;
        }
    }
}
