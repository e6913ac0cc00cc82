/*
 * Runs one team search request on a background thread, collects the returned teams into a
 * TeamListResult, and reports a status and the result to the listener on the main thread. The
 * response callback writes the instance fields nextAnchor, totalCount, lastStatus and hasMore.
 * doInBackground then copies the paging fields into the result, and onPostExecute passes
 * lastStatus to the listener. Error codes other than 4 show a toast on the UI thread, and code 6
 * also clears the current access token.
 */
package com.branotix.fenvazo.ui.pals;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.branotix.ilib.net.v2.ApiClient;
import com.branotix.ilib.net.v2.ApiError;
import com.branotix.ilib.net.v2.ApiRequest;
import com.branotix.ilib.net.v2.ApiResponse;
import com.branotix.ilib.net.v2.NetAccessToken;
import util.NetworkUtils;
import app.fitness.UserProfile;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads one page of team search results. params are the search text, the access token and the
 * start anchor as a decimal string. Each instance has its own status and paging fields.
 */
public class TeamListTask extends AsyncTask<String, Void, TeamListTask.TeamListResult> {
    private static String TAG = TeamListTask.class.getSimpleName();
    private WeakReference<Context> contextRef;
    private TeamListListener listener;
    /**
     * Written by the response callback and read afterwards by doInBackground and onPostExecute.
     * lastStatus stays 0 unless a response sets it.
     */
    private int totalCount, nextAnchor, lastStatus;
    private boolean hasMore;

    public TeamListTask(Context context, TeamListListener listener) {
        this.contextRef = new WeakReference<Context>(context);
        this.listener = listener;
    }

    /**
     * teams starts as an empty list and nextAnchor and total start at 0, so a result that got no
     * response still has a usable list.
     */
    public static class TeamListResult {
        public ArrayList<QSportClubTeamInfo> teams;
        public int nextAnchor;
        public int total;

        public TeamListResult() {
            teams = new ArrayList<QSportClubTeamInfo>();
            nextAnchor = 0;
        }
    }

    public interface TeamListListener {
        void onTeamsLoaded(int status, TeamListResult data);
    }

    @Override
    protected TeamListResult doInBackground(String... params) {
        // All three params must be present; the search text is trimmed before the context is
        // checked, and the anchor must parse as an integer.
        String searchText = params[0];
        String accessToken = params[1];
        String nextAnchorStr = params[2];

        searchText = searchText.trim();

        TeamListResult result = new TeamListResult();

        Context context = this.contextRef.get();
        // When the context is gone, the user is not logged in, or the task is cancelled, the
        // result is null and the listener receives status 0 with null.
        if (context == null) {
            return null;
        }

        UserProfile appSettings = UserProfile.load(context);
        if (!appSettings.isLoggedIn()) {
            // Not logged in
            return null;
        }

        if (isCancelled()) {
            return null;
        }

        hasMore = true;
        lastStatus = 0;
        nextAnchor = Integer.valueOf(nextAnchorStr);
        while (hasMore) {
            // Asks for pages of 20 teams starting at the anchor parsed from params.
            ApiRequest request = ApiClient.searchTeams(searchText, accessToken, nextAnchor, 20,
                    new ApiRequest.ResponseCallback() {
                        @Override
                        public void onResponse(ApiResponse apiResponse) {
                            // 收到 server 回應後進入此處
                            ApiError error1 = apiResponse.getError();
                            if (error1 != null) {
                                // Any error code other than 4 is recorded in lastStatus and ends
                                // the callback without touching the result. Code 4 falls through
                                // to parse the body.
                                int status = error1.code;
                                // 狀態 4 仍繼續解析回應內容
                                if (status != 4) {
                                    lastStatus = status;

                                    // No toast is shown for code 3 or after cancellation. A toast
                                    // also needs the context to be an Activity so that it can run
                                    // on the UI thread.
                                    if (lastStatus != 3 && !TeamListTask.this.isCancelled()) {
                                        if (context != null && context instanceof Activity) {
                                            ((Activity) context).runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // The default text is the generic message followed
                                                    // by the code, for example "… (7)". Codes 6, 20 and
                                                    // 21 have their own strings, and a missing
                                                    // connection replaces any of these.
                                                    String msg = String.format("%s (%d)",
                                                            context.getString(2131559732),
                                                            lastStatus);
                                                    switch (lastStatus) {
                                                        case 6:
                                                            msg = context.getString(2131558423);
                                                            break;
                                                        case 20:
                                                            msg = context.getString(2131558741);
                                                            break;
                                                        case 21:
                                                            msg = context.getString(2131558740);
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    if (!NetworkUtils.isConnected(context)) {
                                                        msg = context.getString(2131559598);
                                                    }
                                                    Toast.makeText(context, msg,
                                                            Toast.LENGTH_LONG).show();
                                                }
                                            });
                                        }
                                    }

                                    if (lastStatus == 6) {
                                        NetAccessToken.setCurrent(null);
                                    }
                                    return;
                                }
                            }

                            JSONObject resp = apiResponse.getJson();

                            try {
                                // next_anchor and total are copied into both the fields and the
                                // result only when the response contains them.
                                long status = resp.getLong("result");
                                if (resp.has("next_anchor")) {
                                    nextAnchor = resp.getInt("next_anchor");
                                    result.nextAnchor = nextAnchor;
                                }

                                if (resp.has("total")) {
                                    totalCount = resp.getInt("total");
                                    result.total = totalCount;
                                }

                                // The data array is read when the result is 0 or 4 or the anchor
                                // is non-zero; for example, result 2 with next_anchor 40 is still
                                // read. Result 5 with anchor 0 returns at once and leaves
                                // lastStatus at 0.
                                if (status == 0 || status == 4 || nextAnchor != 0) {
                                    JSONArray data = resp.getJSONArray("data");
                                    for (int index = 0; index < data.length(); index++) {
                                        if (TeamListTask.this.isCancelled()) {
                                            return;
                                        }
                                        JSONObject teamInfo = data.getJSONObject(index);
                                        QSportClubTeamInfo rec = QSportClubTeamInfo.fromJson(teamInfo);
                                        // Entries that fromJson turns into null are skipped.
                                        if (rec != null) {
                                            result.teams.add(rec);
                                        }
                                    }
                                    // hasMore and lastStatus are set only after the whole array
                                    // has been read; a cancellation during the loop leaves them
                                    // unchanged.
                                    hasMore = (status == 4 || nextAnchor != 0) ? true : false;
                                    lastStatus = (int) status;

                                } else {
                                    return;
                                }
                            } catch (JSONException e) {
                                // A parse error keeps whatever teams were added before it.
                                e.printStackTrace();
                            }
                        }
                    });

            // 送出 club team list request 到 Server
            hasMore = false;
            if (request != null) {
                request.send();
            }

            // A cancellation noticed after send returns gives a null result.
            if (isCancelled()) {
                return null;
            }
            // Copies the paging values into the result, e.g. total 45 with next anchor 20
            // after a first page of 20.
            result.nextAnchor = nextAnchor;
            result.total = totalCount;

            break;
        }
        return result;
    }

    @Override
    protected void onPostExecute(TeamListResult result) {
        Context context = this.contextRef.get();
        if (context == null || result == null || result.teams == null) {
            // error
            if (listener != null) {
                listener.onTeamsLoaded(lastStatus, result);
            }
            return;
        }

        if (listener != null) {
            listener.onTeamsLoaded(lastStatus, result);
        }
    }
}
