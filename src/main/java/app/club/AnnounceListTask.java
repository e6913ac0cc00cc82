/*
 * Loads a club's announcements in the background and merges them into one AnnounceResult, with
 * pinned items moved to the front. doInBackground first checks the context and the login, then
 * loops. Each pass builds a request from the current anchor, clears hasMore and executes the
 * request. The response callback parses the page, appends its items and updates nextAnchor, total
 * and errorCode. It sets hasMore again when another page is expected. Errors show a toast on the
 * UI thread when the context is an Activity, and onPostExecute passes errorCode and the result,
 * which may be null, to the callback.
 */
package app.club;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.branotix.ilib.net.v2.ApiClient;
import com.branotix.ilib.net.v2.ApiError;
import com.branotix.ilib.net.v2.ApiRequest;
import com.branotix.ilib.net.v2.ApiResponse;
import com.branotix.ilib.net.v2.NetAccessToken;
import com.branotix.fenvazo.R;
import com.branotix.fenvazo.ui.pals.QSportClubAnnounceInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.fitness.UserProfile;
import util.NetworkUtils;

public class AnnounceListTask extends AsyncTask<String, Void, AnnounceListTask.AnnounceResult> {
    private static String TAG = AnnounceListTask.class.getSimpleName();

    /**
     * Paging state is written by the response callback and read by the loop in doInBackground;
     * these are instance fields, so each task has its own copy.
     */
    private boolean hasMore = false;
    private int errorCode = 0;
    private int nextAnchor = 0;
    private int total = 0;
    /**
     * This is the insertion index for the next pinned item; each pinned item added increments it,
     * so every unpinned item stays after all pinned ones.
     */
    private int pinnedCount = 0;

    public interface AnnounceCallback {
        void onResult(int errorCode, AnnounceResult result);
    }

    /**
     * Holds the output of all pages fetched by one run; nextAnchor and total hold the values from
     * the last page that reached the JSON parsing step.
     */
    public static class AnnounceResult {
        public ArrayList<QSportClubAnnounceInfo> announces = new ArrayList<QSportClubAnnounceInfo>();
        public int total;
        public int nextAnchor = 0;
    }

    private WeakReference<Context> contextRef;
    private AnnounceCallback listener;

    /**
     * Only a weak reference to the context is kept, so a context that has been collected ends the
     * run with a null result instead of being held by the task.
     */
    public AnnounceListTask(Context context, AnnounceCallback listener) {
        contextRef = new WeakReference<>(context);
        this.listener = listener;
    }

    @Override
    protected AnnounceListTask.AnnounceResult doInBackground(String... params) {
        // params are clubId, the starting anchor and sportId, in that order; clubId is parsed with
        // Integer.valueOf, so a value outside the int range throws NumberFormatException before
        // any request.
        long clubId = Integer.valueOf(params[0]).intValue();
        int anchor = Integer.valueOf(params[1]);
        String sportId = params[2];

        AnnounceListTask.AnnounceResult result = new AnnounceListTask.AnnounceResult();

        // A collected context, a logged-out user or a cancelled task each end the run with a null
        // result and no request.
        final Context context = contextRef.get();
        if (context == null) {
            return null;
        }
        // check session
        UserProfile userProfile = UserProfile.load(context);
        if (!userProfile.isLoggedIn()) {
            return null;
        }

        if (isCancelled()) {
            return null;
        }

        // Seeding nextAnchor with the caller's anchor makes the first request start there; for
        // example, anchor 0 requests from the start.
        hasMore = true;
        errorCode = 0;
        nextAnchor = anchor;
        while (hasMore) {
            final int loadSize = 255;
            // The callback's writes to hasMore, made while request.execute() runs below, decide
            // whether the while loop makes another pass.
            ApiRequest request = ApiClient.requestClubAnnounces(sportId, clubId, nextAnchor, loadSize, new ApiRequest.ResponseCallback() {
                @Override
                public void onResponse(ApiResponse response) {
                    ApiError error = response.getError();
                    if (error != null) {
                        int code = error.code;
                        // Error codes other than 4 end this page; an error with code 4 falls
                        // through, and the JSON body is still parsed.
                        if (code != 4) {
                            errorCode = code;
                            if (!isCancelled() && context != null && context instanceof Activity) {
                                ((Activity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ((Activity) context).runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                String errMsg = String.format("%s (%d)", context.getString(R.string.exception_error_occurred), errorCode);
                                                // Codes 6, 20 and 21 replace the generic text, which
                                                // otherwise is the error-occurred string followed by
                                                // the code, e.g. "... (13)"; a missing network
                                                // connection overrides all of them.
                                                switch (errorCode) {
                                                    case 6:
                                                        errMsg = context.getString(R.string.exception_error_session);
                                                        break;
                                                    case 20:
                                                        errMsg = context.getString(R.string.exception_user_permission_denied);
                                                        break;
                                                    case 21:
                                                        errMsg = context.getString(R.string.exception_user_no_friend);
                                                        break;
                                                }
                                                if (!NetworkUtils.isNetworkAvailable(context)) {
                                                    errMsg = context.getString(R.string.connect_exception);
                                                }
                                                Toast.makeText(context, errMsg, Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                });
                            }
                            // code 6 invalidates the stored access token
                            if (errorCode == 6) {
                                NetAccessToken.setToken(null);
                            }
                            // Returning here leaves hasMore false, as it was set before execute,
                            // so the loop ends with the items gathered so far.
                            return;
                        }
                    }

                    JSONObject jObj = response.getJson();
                    try {
                        long resultCode = jObj.getLong("result");
                        if (jObj.has("next_anchor")) {
                            nextAnchor = jObj.getInt("next_anchor");
                            result.nextAnchor = nextAnchor;
                        } else {
                            // A response without next_anchor resets the anchor to 0, which ends
                            // paging unless the result code is 4.
                            nextAnchor = 0;
                            result.nextAnchor = 0;
                        }
                        if (jObj.has("total")) {
                            total = jObj.getInt("total");
                            result.total = total;
                        }
                        // A failing result code with anchor 0 returns before any item is added and
                        // before errorCode is set, so errorCode keeps its earlier value and the
                        // loop stops.
                        if (resultCode != 0 && resultCode != 4 && nextAnchor == 0) {
                            return;
                        }

                        JSONArray allTimeLine = jObj.getJSONArray("data");
                        for (int i = 0; i < allTimeLine.length(); i++) {
                            if (isCancelled()) {
                                return;
                            }
                            JSONObject jObjTimeLine = allTimeLine.getJSONObject(i);
                            QSportClubAnnounceInfo announce = QSportClubAnnounceInfo.fromJson(jObjTimeLine);
                            if (announce != null) {
                                // pinned announcements go first
                                if (announce.top == 1) {
                                    // Inserting after the earlier pinned items keeps their order.
                                    // Server order P1, N, P2 becomes P1, P2, N, and pinned items
                                    // from later pages come after earlier ones.
                                    result.announces.add(pinnedCount++, announce);
                                } else {
                                    result.announces.add(announce);
                                }
                            }
                        }


                        // clear or next time query condition
                        hasMore = (resultCode == 4 || nextAnchor != 0);
                        // For example, result 0 with next_anchor 40 fetches again from 40, while
                        // result 0 with no next_anchor stops; the result code is then reported as
                        // the error code.
                        errorCode = (int) resultCode;
                    } catch (JSONException je) {
                        // A malformed page keeps the items already added from it, and because
                        // hasMore is still false the loop ends.
                        je.printStackTrace();
                    }
                }
            });

            // Cleared before each request so that only a successful parse in the callback can
            // start another pass; an error response leaves it false instead of repeating the
            // request.
            hasMore = false;

            if (request != null) {
                request.execute();
            }

            // Cancellation is checked between pages, so a cancel during a page stops the run after
            // that page's request returns.
            if (isCancelled()) {
                return null;
            }
        }

        return result;
    }

    @Override
    protected void onPostExecute(AnnounceListTask.AnnounceResult result) {
        // Both branches pass the same errorCode and result to the listener, so a null result
        // reaches it too; after cancellation AsyncTask calls onCancelled instead of this method,
        // so the listener is not notified.
        Context c = contextRef.get();
        if (c == null || result == null || result.announces == null) {
            if (listener != null) {
                listener.onResult(errorCode, result);
            }
            return;
        }

        if (listener != null) {
            listener.onResult(errorCode, result);
        }
    }
}
