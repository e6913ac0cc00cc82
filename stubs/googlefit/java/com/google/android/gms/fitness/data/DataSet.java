// Stand-in for Google Fit: a small working replacement that keeps in memory what the app writes
// (data points and sessions) and gives it back on reads; the members the app calls.
package com.google.android.gms.fitness.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class DataSet {
    private final DataSource source;
    private final List<DataPoint> points = new ArrayList<>();

    DataSet(DataSource source) {
        this.source = source;
    }

    public static DataSet create(DataSource source) {
        return new DataSet(source);
    }

    public static Builder builder(DataSource source) {
        return new Builder(source);
    }

    public DataPoint createDataPoint() {
        return new DataPoint(source);
    }

    public void add(DataPoint point) {
        points.add(point);
    }

    public boolean isEmpty() {
        return points.isEmpty();
    }

    public List<DataPoint> getDataPoints() {
        return Collections.unmodifiableList(points);
    }

    public DataType getDataType() {
        return source.getDataType();
    }

    public static final class Builder {
        private final DataSet set;

        Builder(DataSource source) {
            set = new DataSet(source);
        }

        public Builder add(DataPoint point) {
            set.add(point);
            return this;
        }

        public DataSet build() {
            return set;
        }
    }
}
