// Stand-in for Google Fit: a small working replacement that keeps in memory what the app writes
// (data points and sessions) and gives it back on reads; the members the app calls.
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class DataReadRequest {
    public final List<DataType> types = new ArrayList<>();
    public long start;
    public long end;

    public static final class Builder {
        private final DataReadRequest request = new DataReadRequest();

        public Builder read(DataType type) {
            request.types.add(type);
            return this;
        }

        public Builder setTimeRange(long startTime, long endTime, TimeUnit unit) {
            request.start = unit.toMillis(startTime);
            request.end = unit.toMillis(endTime);
            return this;
        }

        public DataReadRequest build() {
            return request;
        }
    }
}
