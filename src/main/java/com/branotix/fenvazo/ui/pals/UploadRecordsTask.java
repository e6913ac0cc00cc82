/*
 * Uploads workout summaries to the server as a JSON array through ApiClient.uploadWorkouts, off
 * the main thread. With an empty first parameter it collects workouts from DataManager between the
 * stored upload anchor and now, or over the last 14 days when there is no anchor. Otherwise it
 * sends one record built from the string parameters. After a successful batch upload, the anchor
 * returned by the server is saved so the next run starts after it. The result code stored in the
 * shared static field is handed to the listener in onPostExecute.
 */
package com.branotix.fenvazo.ui.pals;

import android.content.Context;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.branotix.ilib.net.v2.ApiClient;
import com.branotix.ilib.net.v2.PalRequest;
import com.branotix.ilib.net.v2.PalResponse;
import com.branotix.ilib.service.WorkoutTracker;

import app.fitness.UserProfile;
import logging.Logger;
import app.training.DataManager;
import app.training.SportWaypoint;
import app.training.WorkoutSummary2;

public class UploadRecordsTask extends AsyncTask<String, Void, Integer> {

    /**
     * Held weakly so the task does not keep the context alive; if it is gone, both upload paths
     * return null.
     */
    private WeakReference<Context> contextRef;
    private static String logTag = UploadRecordsTask.class.getSimpleName();
    private static long secondsPerDay = 86400;		// 24 * 60 * 60

    /**
     * Static, so every instance shares it. Each run resets it, and the response callback writes
     * the server result into it.
     */
    static private int resultCode = 0;

    private UploadListener listener = null;
    public interface UploadListener {

        public void onResult(int result);

    }

    public UploadRecordsTask(Context c, UploadListener listener) {
        contextRef = new WeakReference<>(c);
        this.listener = listener;
    }

    /**
     * Returns the start, in seconds, of each of the last days days, oldest first, with local
     * midnight today as the last entry. For days=14, timestamps[13] is today's midnight and
     * timestamps[0] is 13 × 86400 seconds earlier. Milliseconds are not reset on the Date, but the
     * integer division by 1000 drops them.
     */
    private long[] buildDayTimestamps(int days) {
        long[] timestamps = new long[days];

        long now = System.currentTimeMillis();
        Date end = new Date(now);
        end.setHours(0);
        end.setMinutes(0);
        end.setSeconds(0);

        long timestamp = end.getTime() / 1000;
        timestamps[days - 1] = timestamp;

        for (int i = 0; i < days - 1; i++) {
            timestamp = timestamp - secondsPerDay;
            timestamps[days - 2 -i] = timestamp;
        }

        return timestamps;
    }

    /**
     * If the first parameter is empty, uploads the workouts since the stored anchor
     * (or of the last 14 days when there is none); otherwise uploads the single
     * record described by the parameters.
     */
    @Override
    protected Integer doInBackground(String... params) {
        resultCode = 0;

        if (contextRef.get() == null) {
            return null;
        }

        Context c = contextRef.get();

        if (params[0].length() > 0) {
            return uploadRecord(params);
        }


        // check anchor here
        UserProfile.Anchor anchor = UserProfile.Anchor.load(c, 3);
        long stringAnchor = anchor.anchor;

        long startTimestamp = 0;
        long endTimestamp = 0;
        // Without an anchor the range spans 14 whole days and ends at the last second of today
        // (midnight + 86399). With an anchor of 5000, the range runs from 5000 + 1 = 5001 to now
        // in seconds, so workouts at the anchor itself are not sent again.
        if (stringAnchor <= 0) {
            long[] timestamps = buildDayTimestamps(14);
            startTimestamp = timestamps[0];
            endTimestamp = timestamps[timestamps.length - 1] + (secondsPerDay - 1);
        } else {
            startTimestamp = stringAnchor + 1;
            endTimestamp = System.currentTimeMillis() / 1000;
        }

        if (startTimestamp == 0 || endTimestamp == 0) {
            Logger.error(logTag, "Error ? uploadDate = null");
            return -1;
        }

        // read workout data
        DataManager dm = new DataManager(c);

        ArrayList<WorkoutSummary2> workouts = dm.getEntriesInRange(startTimestamp, endTimestamp);
        // An empty range returns 0 without making any request.
        if (workouts == null || workouts.size() <= 0) {
            return 0;		// no workout data
        }

        JSONArray arr = new JSONArray();

        for (int i = 0; i < workouts.size(); i++) {
            WorkoutSummary2 workout = workouts.get(i);

            ArrayList<SportWaypoint> items = dm.getItemsForDay(workout.getWorkoutId());

            SportWaypoint lastitem = null;
            // Takes the first item whose speed is not -1 (a point with a fix). Without one, no location is added.
            for (int j = 0; j < items.size(); j++) {
                SportWaypoint sum = items.get(j);
                if (sum.getSpeed() != -1) {
                    lastitem = sum;
                    break;
                }
            }
            long hrzonescount = 0;

            // get hr verbose
            long key = dm.getValueByKey(workout.getWorkoutId());
            // The value stored for the workout is tested against several bit masks, here and in
            // hasSportFlag. If any of them is set, heart-rate zone time is computed for the
            // aerobic field; otherwise aerobic stays 0.
            boolean isRecordHrVerbose =  ((key & 0x4) == 0x4) || ((key & 0x20) == 0x20) || ((key & 0x40) == 0x40) || hasSportFlag(key);

            if (isRecordHrVerbose) {
                int age = workout.getAge();
                boolean isMale = (workout.getSex() == 1);

                int userMaxHeartRate = workout.getUserMaxHeartRate();
                // A missing or non-positive stored maximum is replaced by one computed from the
                // workout's age and sex.
                if (userMaxHeartRate <= 0) {
                    userMaxHeartRate = WorkoutTracker.getMaxHeartRate(age, isMale);
                }
                ArrayList<Integer> hrzones = WorkoutTracker.getHrZoneTimeFromDb(dm, workout.getWorkoutId(), userMaxHeartRate);
                // Adds up the zone times from index 3 onward; a list with three or fewer entries
                // gives 0.
                for (int j = 3; j < hrzones.size(); j++) {
                    hrzonescount += hrzones.get(j);
                }
            }

            JSONObject json = new JSONObject();
            try {
                json.put("time", workout.getTime());
                json.put("type", workout.getType());
                json.put("duration", workout.getDuration());
                json.put("distance", workout.getDistance());
                json.put("avg-pace", workout.getAvgPace());
                json.put("steps", workout.getSteps());
                json.put("calories", workout.getCalories());
                json.put("aerobic",  hrzonescount);

                if (lastitem != null) {
                    JSONObject locationJson = new JSONObject();
                    // Coordinates are sent as integers in millionths of a degree and truncated
                    // toward zero, so 12.3456789 becomes 12345678.
                    locationJson.put("lat", (long)(lastitem.getLatitude() * 1000000));
                    locationJson.put("lon", (long)(lastitem.getLongitude() * 1000000));

                    json.put("location", locationJson);
                }

                arr.put(json);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }



        // A server result of 0 sets resultCode to 0. When the response also carries a positive
        // anchor that differs from the stored one, that anchor is saved. Any other result, an
        // error or a malformed response leaves resultCode as it was.
        PalRequest request = ApiClient.uploadWorkouts(arr, new PalRequest.ResponseCallback() {

            @Override
            public void onResponse(PalResponse response) {
                if (response.getError() == null) {
                    JSONObject jResult = response.getJson();
                    try {
                        long nRes = jResult.getLong("result");
                        if (nRes == 0) {
                            try {
                                JSONObject jData = jResult.getJSONObject("data");
                                if (jData != null) {
                                    long newAnchor = jData.getLong("anchor");
                                    // update the anchor here
                                    UserProfile.Anchor anchor = UserProfile.Anchor.load(c, 3);
                                    if (anchor.anchor != newAnchor && newAnchor > 0) {
                                        anchor.anchor = newAnchor;
                                        UserProfile.Anchor.save(c, anchor);
                                    }
                                }
                            } catch (JSONException e) {
                            }
                            resultCode = (int)nRes;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // resultCode is set to -1 just before sending, so the value returned is -1 unless the
        // callback has already stored 0. If no request was built, 0 is returned.
        if(null != request) {
            resultCode = -1;
            request.send();
        }

        return resultCode;
    }


    /**
     * The parameters are positional: time, type, duration, distance, steps, calories and aerobic
     * time. Each is parsed with valueOf, so a non-numeric value throws NumberFormatException.
     */
    protected Integer uploadRecord(String... params) {

        resultCode = 0;

        if (contextRef.get() == null) {
            return null;
        }

        Context c = contextRef.get();

        long time = Long.valueOf(params[0]);
        int nType = Integer.valueOf(params[1]);
        long duration = Long.valueOf(params[2]);
        long dists = Long.valueOf(params[3]);
        int steps = Integer.valueOf(params[4]);
        long calories = Long.valueOf(params[5]);
        long aerobics = Long.valueOf(params[6]);

        JSONArray arr = new JSONArray();

        for (int i = 0; i < 1; i++) {
            JSONObject json = new JSONObject();
            try {
                json.put("time", time);
                json.put("type", nType);
                json.put("duration", duration);
                json.put("distance", dists);
                // A single record carries no pace and no location, unlike the records built from
                // stored workouts.
                json.put("avg-pace", 0);
                json.put("steps", steps);
                json.put("calories", calories);
                json.put("aerobic", aerobics);

                arr.put(json);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        PalRequest request = ApiClient.uploadWorkouts(arr, new PalRequest.ResponseCallback() {

            @Override
            public void onResponse(PalResponse response) {
                if (response.getError() == null) {
                    JSONObject jResult = response.getJson();
                    try {
                        long nRes = jResult.getLong("result");
                        if (nRes == 0) {
                            try {
                                JSONObject jData = jResult.getJSONObject("data");

                            } catch (JSONException e) {

                            }
                            resultCode = (int)nRes;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        if(null != request) {
            resultCode = -1;
            request.send();
        }

        return resultCode;
    }

    /**
     * True when any one of six bit masks is set in the value.
     */
    boolean hasSportFlag(long major) {
        return ((major & 0x80) == 0x80) ||
                ((major & 0x100) == 0x100) ||
                ((major & 0x200) == 0x200) ||
                ((major & 0x800) == 0x800) ||
                ((major & 0x400) == 0x400) ||
                ((major & 0x1000) == 0x1000);
    }

    @Override
    protected void onPostExecute(Integer result) {
        // a null result means the context was gone before the upload
        if (listener != null && result != null) {
            listener.onResult(result);
        }

        Context c = contextRef.get();
        if (c == null) {
            return;
        }

        switch (result) {
            case 0:
                break;
            case -1:
                break;
            case 3:
                break;
            case 4:
                break;
            case 5:
                break;
        }
    }
}
