// Stand-in for Google Fit: a small working replacement that keeps in memory what the app writes
// (data points and sessions) and gives it back on reads; the members the app calls.
package com.google.android.gms.fitness.data;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class DataPoint {
    private final DataSource source;
    private long start;
    private long end;
    private final Map<Field, Value> values = new HashMap<>();

    DataPoint(DataSource source) {
        this.source = source;
    }

    public static Builder builder(DataSource source) {
        return new Builder(source);
    }

    /**
     * Times are kept in milliseconds, so sub-millisecond parts are lost and nanosecond reads give
     * whole milliseconds, unlike Google Fit, which keeps nanoseconds.
     */
    public DataPoint setTimeInterval(long startTime, long endTime, TimeUnit unit) {
        start = unit.toMillis(startTime);
        end = unit.toMillis(endTime);
        return this;
    }

    public Value getValue(Field field) {
        Value value = values.get(field);
        if (value == null) {
            value = new Value();
            values.put(field, value);
        }
        return value;
    }

    public DataSource getOriginalDataSource() {
        return source;
    }

    public DataType getDataType() {
        return source.getDataType();
    }

    public long getStartTime(TimeUnit unit) {
        return unit.convert(start, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit unit) {
        return unit.convert(end, TimeUnit.MILLISECONDS);
    }

    public static final class Builder {
        private final DataPoint point;

        Builder(DataSource source) {
            point = new DataPoint(source);
        }

        public Builder setTimeInterval(long startTime, long endTime, TimeUnit unit) {
            point.setTimeInterval(startTime, endTime, unit);
            return this;
        }

        public DataPoint build() {
            return point;
        }
    }
}
