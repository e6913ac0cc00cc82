/*
 * Uploads per-day calorie, step and distance values for up to fourteen local days ending today.
 * doInBackground builds the list of day starts, queries DataManager for each day, packs the values
 * into a JSON array and sends it with ApiClient.uploadDailyStats. On a zero result, the response
 * callback saves any new positive anchor from the server. In every case it records the code in the
 * static lastResultCode, which doInBackground returns once request.execute returns. onPostExecute
 * passes that code to the UploadListener, or -1 for a null result.
 */
package com.branotix.fenvazo.ui.pals;

import android.content.Context;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;

import app.fitness.UserProfile.Anchor;
import app.training.DataManager;
import app.util.AppUtils2;
import com.branotix.ilib.net.v2.ApiClient;
import com.branotix.ilib.net.v2.ApiRequest;
import com.branotix.ilib.net.v2.ApiResponse;
import logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadTask extends AsyncTask<String, Void, Integer> {

    private static String TAG = UploadTask.class.getSimpleName();
    /**
     * Static, so it is shared by every instance; each run resets it to 0 first.
     */
    private static int lastResultCode;

    /**
     * Held weakly; if the context is gone, doInBackground returns null and the listener gets -1.
     */
    private WeakReference<Context> contextRef;

    private static long DAY_SECONDS = 86400L;

    private UploadListener listener;

    /**
     * Walks back from today's local midnight one day at a time and stops after the anchor's day or
     * after `days` entries, then reverses the list. For an anchor two days back it returns [anchor
     * day, yesterday, today]. It returns null when the anchor is in the future.
     */
    private long[] collectDates(long anchor, int days) {
        long nowTime = System.currentTimeMillis() / 1000;
        if (anchor > nowTime) {
            return null;
        }

        // Beginning of anchor day.
        Date today = new Date(anchor * 1000);
        today.setHours(0);
        today.setMinutes(0);
        today.setSeconds(0);
        long anchorDay = today.getTime() / 1000;

        // Beginning of today.
        today = new Date(System.currentTimeMillis()); // Now
        today.setHours(0);
        today.setMinutes(0);
        today.setSeconds(0);
        long todayDay = today.getTime() / 1000;

        ArrayList<Long> collector = new ArrayList<Long>();
        for (int i = 0; i < days; i++) {
            long day = todayDay - (i * DAY_SECONDS);
            if (AppUtils2.isSameDay(anchorDay, day)) {
                collector.add(day);
                break;
            } else {
                collector.add(day);
            }
        }

        if (collector.size() > 0) {
            // Oldest day first
            long[] numbers = new long[collector.size()];
            int c = 0;
            for (int i = collector.size() - 1; i >= 0; i--) {
                numbers[c++] = collector.get(i);
            }
            return numbers;
        }
        return null;
    }

    /**
     * Fills the array from the end, with today at the last index. For days = 3, i=0 writes pos 1
     * and i=1 writes pos 0, giving [today-2d, today-1d, today]. days must be at least 1.
     */
    private long[] recentDates(int days)
    {
        long[] dates = new long[days];

        // Beginning of today.
        Date today = new Date(System.currentTimeMillis()); // Now
        today.setHours(0);
        today.setMinutes(0);
        today.setSeconds(0);
        long todayDay = today.getTime() / 1000;

        dates[days - 1] = todayDay;
        long dayCount = todayDay;
        for (int i = 0; i < days - 1; i++)
        {
            dayCount = dayCount - DAY_SECONDS;
            int pos = ((days - i)) - 2;
            dates[pos] = dayCount;
        }
        return dates;
    }

    public UploadTask(Context context, UploadListener listener) {
        contextRef = new WeakReference<Context>(context);

        this.listener = listener;
    }

    @Override
    protected Integer doInBackground(String... params) {

        lastResultCode = 0;
        if (contextRef.get() == null) {
            return null;
        }

        Context context = contextRef.get();
        String device = params[0];

        Anchor anchor = Anchor.load(context, 0);

        anchor.anchor = 0;
        long[] uploadDate;
        // anchor.anchor was set to 0 just above, so recentDates(14) is the branch taken.
        if (anchor.anchor <= 0) {
            uploadDate = recentDates(14);
        } else {
            uploadDate = collectDates(anchor.anchor, 14);
        }

        if (uploadDate == null) {
            Logger.debug(TAG, "Error ? uploadDate = null");
            return -1;
        }

        DataManager dm = new DataManager(context);

        JSONArray array = new JSONArray();
        long offset = PalsHelper.getTimezoneOffsetSeconds();

        Logger.debug(TAG, "offset -> " + offset);

        for (int i = 0; i < uploadDate.length; i++) {

            long start = uploadDate[i];
            // end is the last second of the day, start + 86399. Only the values sent to the server
            // are shifted by the offset; the DataManager queries use the unshifted bounds.
            long end = uploadDate[i] + (DAY_SECONDS - 1);
            long localEnd = end + offset;
            long localStart = start + offset;

            // calories (105), steps (104), distance (109)
            long nearestTime = dm.findNearestTime(start, end, 105);
            long nearestSteps = dm.findNearestTime(start, end, 104);
            long nearestDist = dm.findNearestTime(start, end, 109);

            JSONObject json = new JSONObject();
            try {
                json.put("begin", localStart);
                json.put("end", localEnd);
                // Integer division, so 123,456 becomes 1,234.
                json.put("distance", nearestDist / 100);
                json.put("steps", nearestSteps);
                json.put("calories", nearestTime);
                array.put(json);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }

        ApiRequest request = ApiClient.uploadDailyStats(array, new ApiRequest.ResponseCallback() {

            @Override
            public void onResponse(ApiResponse response) {

                if (response.getError() == null) {
                    JSONObject json = response.getJson();
                    try {
                        long result = json.getLong("result");
                        if (result == 0)
                        {
                            try
                            {
                                JSONObject data = json.getJSONObject("data");
                                if (data != null)
                                {
                                    long anchor = data.getLong("anchor");
                                    Anchor a = Anchor.load(context, 0);
                                    // The anchor is saved only when it is positive and differs
                                    // from the stored one.
                                    if (a.anchor != anchor && anchor > 0)
                                    {
                                        a.anchor = anchor;
                                        Anchor.save(context, a);
                                    }
                                }
                            }
                            catch (JSONException ex)
                            {
                            }

                        }
                        // Nonzero server results are stored too; a missing "result" key leaves the
                        // code at 0.
                        lastResultCode = (int) result;
                    } catch (JSONException ex) {

                        ex.printStackTrace();
                    }
                } else {
                    lastResultCode = -1;
                }
            }
        });
        // With no request nothing is sent, and the reset value 0 is returned.
        if (request != null) {
            request.execute();
        }
        return lastResultCode;
    }

    @Override
    protected void onPostExecute(Integer result) {
        if (listener != null) {
            listener.onUploaded(result != null ? result : -1);
        }
    }

    public interface UploadListener {
        void onUploaded(int result);
    }
}
