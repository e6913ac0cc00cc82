// Stand-in for Google Fit: a small working replacement that keeps in memory what the app writes
// (data points and sessions) and gives it back on reads; the members the app calls.
package com.google.android.gms.fitness;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.request.SessionInsertRequest;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;


public class SessionsClient {
    private final GoogleSignInAccount account;

    SessionsClient(GoogleSignInAccount account) {
        this.account = account;
    }

    public Task<Void> insertSession(SessionInsertRequest request) {
        synchronized (FitStore.class) {
            FitStore.sessions.add(request.session);
            for (DataSet set : request.dataSets) {
                FitStore.points.addAll(set.getDataPoints());
            }
        }
        return Tasks.forResult(null);
    }
}
