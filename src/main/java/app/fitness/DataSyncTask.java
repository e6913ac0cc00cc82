/*
 * Uploads the daily records logged since the stored upload time on a background thread and passes
 * a result code to an optional callback on the main thread. doInBackground sends all the days as
 * one JSON array in a single synchronous request. It moves the stored upload time forward only
 * after the server accepts them, so a failed run sends the same days again next time.
 */
package app.fitness;

import android.content.Context;
import android.os.AsyncTask;

import app.training.HealthStore;
import app.training.DayRecord;

import com.branotix.ilib.net.v2.ApiClient;
import com.branotix.ilib.net.v2.ApiResponse;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads the daily totals recorded since the last upload (UserProfile's upload time) to the
 * server, and moves the upload time on when the server took them. The callback gets the server's
 * result code (0 also when there was nothing to send).
 */
public class DataSyncTask extends AsyncTask<String, Void, Integer> {

    public interface DataSyncCallback {
        void onComplete(int result);
    }

    private final Context context;
    private final DataSyncCallback callback;

    public DataSyncTask(Context context, DataSyncCallback callback) {
        this.context = context.getApplicationContext();
        this.callback = callback;
    }

    @Override
    protected Integer doInBackground(String... params) {
        long since = UserProfile.getUploadTime(context);
        long now = System.currentTimeMillis() / 1000L;
        ArrayList<DayRecord> days = new HealthStore(context).listLogs(since, now);
        // With no days, the server is never contacted and the upload time stays unchanged.
        if (days.isEmpty()) {
            return 0;
        }
        JSONArray data = new JSONArray();
        // Starting from since stops the upload time from moving backwards; for example, since 500
        // with days dated 1000 and 2000 ends at 2000.
        long latest = since;
        try {
            for (DayRecord day : days) {
                data.put(new JSONObject().put("begin", day.getDate() + com.branotix.fenvazo.ui.pals.PalsHelper.getTimezoneOffsetSeconds()).put("steps", day.getSteps())
                        .put("calories", day.getCalories(false)).put("distance", day.getDistance()));
                latest = Math.max(latest, day.getDate());
            }
        } catch (JSONException e) {
            return -1;
        }
        ApiResponse response = ApiClient.uploadDailyStats(data, null).sendSync();
        if (response.getError() != null) {
            return response.getError().code;
        }
        // Storing latest + 1 (2001 in the example) makes the next run's range start past the
        // newest day sent.
        UserProfile.setUploadTime(context, latest + 1);
        return 0;
    }

    @Override
    protected void onPostExecute(Integer result) {
        if (callback != null) callback.onComplete(result);
    }
}
