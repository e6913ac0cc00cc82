/*
 * Gathers activity totals since the tracker's start time and the count of stored workouts, sends
 * them as three sync items, and passes a result code to a callback in onPostExecute.
 */
package com.branotix.fenvazo.ui.pals;

import android.content.Context;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import com.branotix.ilib.net.v2.ApiClient;
import com.branotix.ilib.net.v2.ApiRequest;
import com.branotix.ilib.net.v2.ApiResponse;
import common.TimeTracker;
import app.training.DataManager;
import app.training.WorkoutSummary2;
import app.fitness.AppSettings;

public class StepSyncTask extends AsyncTask<String, Void, Integer> {
    private static String TAG = StepSyncTask.class.getSimpleName();
    private WeakReference<Context> contextRef;
    private ResultCallback callback;
    /**
     * Static, so every instance shares one result; the response callback writes it.
     */
    private static int result;

    public static interface ResultCallback {
        void onResult(int result);
    }

    public StepSyncTask(Context context, ResultCallback callback) {
        this.contextRef = new WeakReference<>(context);
        this.callback = callback;
    }

    @Override
    protected Integer doInBackground(String... params) {
        // Reset each run so a stale code is not returned.
        result = 0;
        if (contextRef.get() == null) {
            return null;
        }
        Context context = contextRef.get();
        TimeTracker tt = TimeTracker.getInstance(context);

        // Both ends of the range are in seconds.
        long timeFrom = tt.startTime;
        long timeTo = System.currentTimeMillis() / 1000;
        DataManager dm = new DataManager(context);
        ArrayList<WorkoutSummary2> summaries = dm.getEntriesInRange(timeFrom, timeTo);
        int trainingCount = summaries != null ? summaries.size() : 0;

        long now = System.currentTimeMillis()/1000;
        // All three items share one timestamp; the first carries tt.amount in its last field, the
        // others tt.count and trainingCount in the third.
        ApiClient.SyncItem items[] = {
                new ApiClient.SyncItem(0, now, 0, tt.amount),
                new ApiClient.SyncItem(2, now, tt.count, 0),
                new ApiClient.SyncItem(1, now, trainingCount, 0)
        };

        AppSettings appSettings = AppSettings.getInstance(context);
        AppSettings.FirmwareInfo info = appSettings.getFirmwareInfo();
        // Without a firmware key nothing is sent and 10 is returned.
        if (info == null || info.firmwareKey == null || info.firmwareKey.length() == 0) {
            return 10;
        }

        String token = appSettings.getToken();
        ApiRequest request = ApiClient.sendRequest(info.firmwareKey, token != null ? token : "", items, new ApiRequest.ResponseCallback() {

            @Override
            public void onResponse(ApiResponse response) {
                if (response.getError() == null) {
                    JSONObject json = response.getJson();

                    try {
                        long val = json.getLong("result");
                        result = (int) val;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    result = 10;
                }
            }
        });
        if (request != null) {
            request.execute();
        }
        // Returns whatever result holds once execute returns: 0 unless the callback has already
        // set it.
        return result;
    }

    @Override
    protected void onPostExecute(Integer result) {
        // A null result, from a released context, skips the callback.
        if (callback != null && result != null) {
            callback.onResult(result);
        }
        if (contextRef.get() == null) {
            return;
        }
    }
}
