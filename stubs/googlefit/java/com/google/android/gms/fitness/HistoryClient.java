// Stand-in for Google Fit: a small working replacement that keeps in memory what the app writes
// (data points and sessions) and gives it back on reads; the members the app calls.
package com.google.android.gms.fitness;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.request.DataDeleteRequest;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResponse;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class HistoryClient {
    /**
     * The account is kept but never consulted: every client shares the one static FitStore
     * history, unlike Google Fit, which keeps each account's data apart.
     */
    private final GoogleSignInAccount account;

    HistoryClient(GoogleSignInAccount account) {
        this.account = account;
    }

    public Task<Void> insertData(DataSet dataSet) {
        synchronized (FitStore.class) {
            FitStore.points.addAll(dataSet.getDataPoints());
        }
        // The Task is already complete on return, whereas Google Fit completes it later, after
        // Play services has handled the write.
        return Tasks.forResult(null);
    }

    /** Removes the data points (and with allSessions the sessions) that overlap the interval. */
    public Task<Void> deleteData(DataDeleteRequest request) {
        synchronized (FitStore.class) {
            for (Iterator<DataPoint> it = FitStore.points.iterator(); request.allData && it.hasNext(); ) {
                DataPoint point = it.next();
                if (point.getStartTime(TimeUnit.MILLISECONDS) <= request.end && point.getEndTime(TimeUnit.MILLISECONDS) >= request.start) {
                    it.remove();
                }
            }
            for (Iterator<com.google.android.gms.fitness.data.Session> it = FitStore.sessions.iterator(); request.allSessions && it.hasNext(); ) {
                com.google.android.gms.fitness.data.Session session = it.next();
                if (session.getStartTime(TimeUnit.MILLISECONDS) <= request.end && session.getEndTime(TimeUnit.MILLISECONDS) >= request.start) {
                    it.remove();
                }
            }
        }
        return Tasks.forResult(null);
    }

    public Task<DataReadResponse> readData(DataReadRequest request) {
        Map<DataType, DataSet> sets = new HashMap<>();
        synchronized (FitStore.class) {
            for (DataType type : request.types) {
                DataSet set = DataSet.create(new DataSource.Builder().setDataType(type).build());
                for (DataPoint point : FitStore.points) {
                    long start = point.getStartTime(TimeUnit.MILLISECONDS);
                    if (point.getDataType() == type && start >= request.start && start <= request.end) {
                        set.add(point);
                    }
                }
                sets.put(type, set);
            }
        }
        return Tasks.forResult(new DataReadResponse(sets));
    }
}
