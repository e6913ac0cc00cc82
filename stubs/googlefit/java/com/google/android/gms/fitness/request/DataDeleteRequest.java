// Stand-in for Google Fit: a small working replacement that keeps in memory what the app writes
// (data points and sessions) and gives it back on reads; the members the app calls.
package com.google.android.gms.fitness.request;

import java.util.concurrent.TimeUnit;

public final class DataDeleteRequest {
    public long start;
    public long end;
    public boolean allData;
    public boolean allSessions;

    public static final class Builder {
        private final DataDeleteRequest request = new DataDeleteRequest();

        public Builder setTimeInterval(long startTime, long endTime, TimeUnit unit) {
            request.start = unit.toMillis(startTime);
            request.end = unit.toMillis(endTime);
            return this;
        }

        public Builder deleteAllData() {
            request.allData = true;
            return this;
        }

        public Builder deleteAllSessions() {
            request.allSessions = true;
            return this;
        }

        public DataDeleteRequest build() {
            return request;
        }
    }
}
