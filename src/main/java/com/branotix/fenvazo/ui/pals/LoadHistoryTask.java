/*
 * Fetches one user's workout records and step summaries from the server on a background thread and
 * keeps those that fall inside the time window given to the constructor. Each kind is read in
 * pages of 10, and the offset advances while the server answers with result 4. The two filtered
 * lists are returned together as an ActivityBundle. onPostExecute hands that bundle and the last
 * recorded error code to the HistoryCallback on the main thread; the String params passed to
 * execute are not read.
 */
package com.branotix.fenvazo.ui.pals;

import android.content.Context;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.club.ActivityBundle;
import app.club.StepSummary;
import logging.Logger;
import app.training.WorkoutSummary2;
import com.branotix.ilib.net.v2.ApiClient;
import com.branotix.ilib.net.v2.ApiError;
import com.branotix.ilib.net.v2.ApiRequest;
import com.branotix.ilib.net.v2.ApiResponse;

public class LoadHistoryTask extends AsyncTask<String, Void, ActivityBundle> {
    static public interface HistoryCallback {
        public void onLoaded(int result, ActivityBundle data);
    }

    static private String logTag = LoadHistoryTask.class.getSimpleName();

    private HistoryCallback callback;
    private WeakReference<Context> contextRef;

    private long startTime;
    private long endTime;
    private long userId;

    /**
     * Per task. lastErrorCode is written only when an error other than 4 comes
     * back, and it is reset to 0 at the start of each run.
     */
    private boolean hasMore = false;
    private int lastErrorCode;

    public LoadHistoryTask(Context context, long userId, long startTime, long endTime, HistoryCallback callback) {
        contextRef = new WeakReference<Context>(context);
        this.callback = callback;
        this.userId = userId;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    /**
     * Any missing or non-numeric field yields null, and the caller drops that summary. The
     * timezone offset is subtracted from both ends; for example, with an offset of 3600, a begin
     * of 7200 becomes 3600.
     */
    private StepSummary parseSteps(JSONObject json) {
        long offset = PalsHelper.getTimezoneOffsetSeconds();

        StepSummary sr = new StepSummary();
        try {
            sr.startTime = json.getLong("begin");
            sr.endTime = json.getLong("end");

            sr.startTime -= offset;             // shift to local time
            sr.endTime -= offset;

            sr.totalSteps = json.getLong("steps");
            sr.totalCalories = json.getLong("calories");
            sr.totalDistance = json.getLong("distance");
        } catch (JSONException e) {
            e.printStackTrace();
            sr = null;
        }
        return sr;
    }

    /**
     * Returns null if any of the seven fields is missing or not numeric, and the caller drops that
     * record. The time is kept as the server sent it, without the offset that parseSteps applies.
     */
    private WorkoutSummary2 parseRecord (JSONObject json) {
        WorkoutSummary2 record = new WorkoutSummary2();

        try {
            record.setTime(json.getLong("time"));
            record.setType(json.getInt("type"));
            record.setSteps(json.getLong("steps"));
            record.setDuration(json.getLong("duration"));
            record.setDistance(json.getLong("distance"));
            record.setCalories(json.getLong("calories"));
            record.setAvgPace(json.getLong("avg-pace"));
        } catch (JSONException e) {
            e.printStackTrace();
            record = null;
        }
        return record;
    }

    protected ActivityBundle doInBackground(String... params) {
        // Reset before the context check, so a run whose context is gone reports 0 together with a
        // null bundle.
        lastErrorCode = 0;
        Context context = contextRef.get();
        if (context == null) {
            return null;
        }

        final ArrayList<StepSummary> steps = new ArrayList();
        final ArrayList<WorkoutSummary2> workouts = new ArrayList();
        final ArrayList<WorkoutSummary2> arrListFine = new ArrayList<WorkoutSummary2>();

        final long uid = userId;
        Logger.info(logTag, "mUid -> " + uid);

        // hasMore is the loop condition, and the response callback writes it.
        hasMore = true;
        int offset = 0;
        int request_max = 10;

        // workout records
        while (hasMore) {
            // read record from server
            ApiRequest task  = ApiClient.loadWorkouts(uid, offset, request_max, new ApiRequest.ResponseCallback() {
                @Override
                public void onResponse(ApiResponse response) {
                    ApiError err = response.getError();
                    // Error code 4 is handled like no error and the body is parsed. Any other
                    // error is recorded, and paging ends for this kind because hasMore stays
                    // false.
                    if (err != null && err.code != 4) {
                        lastErrorCode = err.code;
                    } else {
                        JSONObject json = response.getJson();
                        try {
                            long result = json.getLong("result");
                            // Records are taken from both result 0 and result 4, but only 4 sets
                            // hasMore and so asks for the next page.
                            if (result == 0 || result == 4) {
                                // Step 1: extract step container
                                JSONArray jsonArray = json.getJSONArray("data");
                                // Step 2: extract each record
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject entry = jsonArray.getJSONObject(i);
                                    WorkoutSummary2 record = parseRecord(entry);
                                    if (record != null) {
                                        workouts.add(record);
                                    }
                                }

                                hasMore = (result == 4) ? true : false;
                                isCancelled();

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });

            // Cleared before execute(), so the loop ends unless the callback sets it back to true
            // by the time execute() returns. Example: pages answered with 4, 4 and 0 are requested
            // at offsets 0, 10 and 20, and then the loop stops.
            this.hasMore = false;
            if (task != null) {
                task.execute();
            }
            if (hasMore) {
                offset += request_max;
            }
        }

        // Paging restarts from offset 0 for the step records, under the same rules.
        hasMore = true;
        offset = 0;

        // step records
        while (hasMore) {
            // read record from server
            ApiRequest task  = ApiClient.loadSteps(uid, offset, request_max, new ApiRequest.ResponseCallback() {
                @Override
                public void onResponse(ApiResponse response) {
                    ApiError err = response.getError();
                    if (err != null && err.code  != 4) {
                        lastErrorCode = err.code;
                    } else {
                        JSONObject json = response.getJson();
                        try {
                            long result = json.getLong("result");
                            if (result == 0 || result == 4) {
                                // Step 1: extract step container
                                JSONArray jsonArray = json.getJSONArray("data");
                                // Step 2: extract each record
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject entry = jsonArray.getJSONObject(i);
                                    StepSummary record = parseSteps(entry);
                                    if (record != null) {
                                        steps.add(record);
                                    }
                                }

                                hasMore = (result == 4) ? true : false;
                                isCancelled();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });

            this.hasMore = false;
            if (task != null) {
                task.execute();
            }
            if (hasMore) {
                offset += request_max;
            }
        }

        // A workout is kept when its time lies within startTime to endTime, with both ends
        // included.
        for (int i =0; i < workouts.size(); i++) {
            WorkoutSummary2 record = workouts.get(i);
            if (record.getTime() >= this.startTime && record.getTime() <= this.endTime) {
                arrListFine.add(record);        // add inside
                Logger.debug(logTag, "add....");
            }
        }

        final ArrayList<StepSummary> arrSteps = new ArrayList<StepSummary>();
        for (int i =0; i < steps.size(); i++) {
            StepSummary srec = steps.get(i);
            // A step summary is kept only if its whole span lies inside the window; for example,
            // with a window of 100 to 200, a summary from 150 to 250 is dropped.
            if (srec.startTime >= this.startTime && srec.endTime <= this.endTime) {
                arrSteps.add(srec);        // add inside
                Logger.debug(logTag, "add....");
            }
        }

        // Records gathered before an error are still returned; the error shows up only in
        // lastErrorCode.
        return new ActivityBundle(arrListFine, arrSteps);
    }

    protected void onPostExecute(ActivityBundle result) {
        if (this.callback != null) {
            // Reports lastErrorCode, which is 0 unless an error was recorded in this run.
            callback.onLoaded(this.lastErrorCode, result);
        }
    }
}
