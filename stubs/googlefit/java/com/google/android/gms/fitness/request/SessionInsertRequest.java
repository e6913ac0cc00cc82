// Stand-in for Google Fit: a small working replacement that keeps in memory what the app writes
// (data points and sessions) and gives it back on reads; the members the app calls.
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.Session;

import java.util.ArrayList;
import java.util.List;

public final class SessionInsertRequest {
    public Session session;
    public final List<DataSet> dataSets = new ArrayList<>();

    public static final class Builder {
        private final SessionInsertRequest request = new SessionInsertRequest();

        public Builder setSession(Session session) {
            request.session = session;
            return this;
        }

        public Builder addDataSet(DataSet dataSet) {
            request.dataSets.add(dataSet);
            return this;
        }

        public SessionInsertRequest build() {
            return request;
        }
    }
}
