/*
 * Fetches profiles for a set of user ids in the background and hands them, with a numeric result
 * code, to a PalListCallback on the UI thread. doInBackground parses the string ids and builds a
 * profile request. The request's response callback fills the list and sets resultCode.
 * doInBackground runs the request and returns the list, and onPostExecute passes resultCode and
 * that list to the callback. resultCode is the only state shared by the response callback,
 * doInBackground and onPostExecute.
 */
package com.branotix.fenvazo.ui.pals;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.branotix.ilib.net.v2.ApiError;
import com.branotix.ilib.net.v2.ApiRequest;
import com.branotix.ilib.net.v2.ApiClient;
import com.branotix.ilib.net.v2.ApiResponse;
import com.branotix.ilib.net.v2.NetAccessToken;
import com.branotix.fenvazo.R;

import util.NetworkUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PalListTask extends AsyncTask<String, Void, ArrayList<PalInfo>> {
    private static String TAG = PalListTask.class.getSimpleName();
    /**
     * Held weakly so a pending task does not keep a finished Activity alive; if the reference has
     * been cleared, doInBackground returns null.
     */
    private WeakReference<Context> contextRef;
    private PalListCallback callback;
    private long resultCode;

    public interface PalListCallback {
        void onResult(long result, ArrayList<PalInfo> profiles);
    }

    public PalListTask(Context context, PalListCallback callback) {
        contextRef = new WeakReference<>(context);
        this.callback = callback;
    }

    @Override
    protected ArrayList<PalInfo> doInBackground(String... ids) {
        ArrayList<PalInfo> profiles = new ArrayList<>();
        if (contextRef.get() == null) {
            return null;
        }
        final Context context = contextRef.get();
        // resultCode belongs to this task and is reset at the start of each
        // run; onPostExecute reports whatever value it holds last.
        resultCode = 0;

        // Every id must parse as a long; one bad value, such as "12a", makes the whole run return
        // null with resultCode still 0.
        long[] userIds = new long[ids.length];
        try {
            for (int i = 0; i < ids.length; i++) {
                userIds[i] = Long.valueOf(ids[i]);
            }
        } catch (Exception e) {
            return null;
        }
        ApiRequest request = ApiClient.fetchProfiles(userIds, new ApiRequest.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response) {
                ApiError error = response.getError();
                if (error == null) {
                    JSONObject root = response.getJson();
                    try {
                        resultCode = root.getLong("result");
                        // A non-zero server result ends parsing, leaving the list empty and that
                        // result as the code.
                        if (resultCode != 0) {
                            return;
                        }

                        JSONArray array = root.getJSONArray("data");
                        if (array == null) {
                            resultCode = 3;
                            return;
                        }

                        // Profiles are added in response order; the first entry that fails to
                        // convert stops the loop with code 9 and keeps the profiles added before
                        // it.
                        for (int i = 0; i < array.length(); i++) {
                            try {
                                JSONObject json = array.getJSONObject(i);
                                PalInfo profile = PalInfo.fromJson(json);
                                profiles.add(profile);
                            } catch (Exception e) {
                                resultCode = 9;
                                return;
                            }
                        }
                    } catch (JSONException e) {
                        // If the response cannot be read, it is reported as code 3 with whatever
                        // the list holds.
                        resultCode = 3;
                        e.printStackTrace();
                    }
                } else {
                    resultCode = error.code;
                    // The toast is shown only when the context is an Activity, because
                    // runOnUiThread is an Activity method; the code is stored either way.
                    if (!isCancelled() && context != null && context instanceof Activity) {
                        ((Activity)context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The default text appends the code, for example the base error
                                // string followed by "(15)"; codes 21, 20 and 6 get their own
                                // messages.
                                String message = String.format("%s (%d)", context.getString(R.string.error_last_api), resultCode);
                                switch ((int) resultCode) {
                                    case 21:
                                        message = context.getString(R.string.error_last_api_fail_arg);
                                        break;
                                    case 20:
                                        message = context.getString(R.string.error_last_api_limited);
                                        break;
                                    case 6:
                                        message = context.getString(R.string.error_need_to_login);
                                        break;
                                    default:
                                        break;
                                }

                                // A missing network overrides every other message.
                                if (!NetworkUtils.isNetworkAvailable(context)) {
                                    message = context.getString(R.string.error_last_api_nonet);
                                }

                                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    // 6: the access token was rejected, so drop it
                    if (resultCode == 6) {
                        NetAccessToken.setCurrent(null);
                    }
                }
            }
        });

        if (request != null) {
            request.execute();
        } else {
            // When no request was built, an absent or invalid access token is reported as 6;
            // otherwise the code stays 0 and the list is empty.
            NetAccessToken accessToken = NetAccessToken.getCurrent();
            if (accessToken == null || !accessToken.isValid()) {
                resultCode = 6;
            }
        }

        // A cancelled task returns null; AsyncTask then calls onCancelled instead of
        // onPostExecute, so the callback is not invoked.
        if (isCancelled()) {
            return null;
        }

        return profiles;
    }

    @Override
    protected void onPostExecute(ArrayList<PalInfo> profiles) {
        // Exceptions thrown by the callback are caught and ignored here.
        try {
            if (callback != null) {
                callback.onResult(resultCode, profiles);
            }
        } catch (Exception e) { }
    }
}
