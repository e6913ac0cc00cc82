/*
 * Fetches a user's friend list in the background in one of two modes chosen by params[0].
 * Operation 0 makes a single friend-list request for the target uid, and operation 1 fetches the
 * next page of up to 10 friends from the stored anchor. Paging state lives in static fields, so
 * every task instance shares it and it carries over from one run to the next: an operation 0 run
 * seeds it and later operation 1 runs continue from it. Each response callback parses the JSON
 * into FriendItem objects and updates the anchor, total, hasMore and errorCode. It shows a toast
 * for most errors when the context is an Activity, and onPostExecute reports errorCode and the
 * result to the listener.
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
import com.branotix.fenvazo.ui.pals.FriendItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.fitness.UserProfile;
import util.NetworkUtils;

public class FriendListTask extends AsyncTask<String, Void, FriendListTask.FriendListResult> {
    private static String TAG = FriendListTask.class.getSimpleName();

    /**
     * These fields are static, so all instances read and write the same values; onPostExecute
     * reports whatever errorCode holds when it runs.
     */
    private static boolean hasMore = false;
    private static int errorCode = 0;
    private static int nextAnchor = 0;
    private static int total = 0;

    public interface FriendListCallback {
        void onResult(int errorCode, FriendListResult result);
    }

    /**
     * Holds the friends from one run only; a new result is created per run, so each operation 1
     * run returns just its own page.
     */
    public static class FriendListResult {
        public ArrayList<FriendItem> friends = new ArrayList<FriendItem>();
        public int nextAnchor = 0;
        public int total = 0;
    }

    private WeakReference<Context> contextRef;
    private FriendListCallback listener;

    public FriendListTask(Context context, FriendListCallback listener) {
        contextRef = new WeakReference<>(context);
        this.listener = listener;
    }

    /**
     * Maps one JSON user to a FriendItem. A missing or non-numeric uid makes it return null, which
     * callers skip; alias, user_name, thumb_url and user_gender are optional and keep their
     * defaults when absent.
     */
    private FriendItem parseFriend(JSONObject jUser) {
        FriendItem friend = new FriendItem();
        try {
            friend.uid = jUser.getLong("uid");
            if (jUser.has("alias")) {
                friend.alias = jUser.getString("alias");
            }
            if (jUser.has("user_name")) {
                friend.name = jUser.getString("user_name");
            }
            if (jUser.has("thumb_url")) {
                friend.iconUrl = jUser.getString("thumb_url");
            }
            if (jUser.has("user_gender")) {
                friend.gender = jUser.getInt("user_gender");
            }
            return friend;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected FriendListTask.FriendListResult doInBackground(String... params) {
        // params are operation, target uid and anchor; operation and anchor are parsed with
        // Integer.valueOf, so a non-numeric value throws before any request. Operations other than
        // 0 and 1 make no request and return an empty result.
        int operation = Integer.valueOf(params[0]);
        String targetUid = params[1];
        int anchor = Integer.valueOf(params[2]);

        FriendListTask.FriendListResult result = new FriendListTask.FriendListResult();

        // A collected context, a logged-out user or a cancelled task each end the run with a null
        // result.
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

        // Paging state is reset only by operation 0, so a new operation 0 always starts a fresh
        // paging sequence.
        errorCode = 0;
        // errorCode is cleared on every run; for example, after a page that returned next_anchor
        // 20, the next operation 1 run requests from 20.
        if (operation == 0) {
            hasMore = true;
            nextAnchor = anchor;
        }

        if (operation == 0) {
            // A targetUid that does not parse as a long leaves targetId at 0, and the request is
            // still made.
            long targetId = 0;
            try {
                targetId = Long.valueOf(targetUid);
            } catch (Exception e) {
            }
            // The anchor and page size are not passed to this request; the anchor only seeds
            // nextAnchor for later operation 1 runs. hasMore is not cleared first, so it stays
            // true unless the response sets it.
            ApiRequest request = ApiClient.requestFriendList(targetId, new ApiRequest.ResponseCallback() {
                @Override
                public void onResponse(ApiResponse response) {
                    ApiError error = response.getError();
                    if (error != null) {
                        int code = error.code;
                        if (code != 4) {
                            errorCode = code;
                            // Code 3 is recorded in errorCode without a toast; every code other
                            // than 4 ends the callback at the return below.
                            if (errorCode != 3) {
                                if (!isCancelled() && context != null && context instanceof Activity) {
                                    ((Activity) context).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ((Activity) context).runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    String errMsg = String.format("%s (%d)", context.getString(R.string.exception_error_occurred), errorCode);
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
                            }
                            // code 6 invalidates the stored access token
                            if (errorCode == 6) {
                                NetAccessToken.setToken(null);
                            }
                            return;
                        }
                    }

                    JSONObject jObj = response.getJson();
                    // A response with no error and no JSON body leaves the result empty and the
                    // paging state unchanged.
                    if (jObj == null) {
                        return;
                    }
                    try {
                        long resultCode = jObj.getLong("result");
                        // A response without next_anchor keeps the previous anchor, unlike the
                        // announcement task, so result 0 can leave hasMore true on the old anchor.
                        if (jObj.has("next_anchor")) {
                            nextAnchor = jObj.getInt("next_anchor");
                            result.nextAnchor = nextAnchor;
                        }
                        if (jObj.has("total")) {
                            total = jObj.getInt("total");
                            result.total = total;
                        }
                        // A failing result code with anchor 0 returns before any friend is parsed,
                        // leaving hasMore, errorCode and the list as they were.
                        if (resultCode != 0 && resultCode != 4 && nextAnchor == 0) {
                            return;
                        }

                        JSONArray allFriends = jObj.getJSONArray("data");
                        for (int i = 0; i < allFriends.length(); i++) {
                            if (isCancelled()) {
                                return;
                            }
                            JSONObject jUser = allFriends.getJSONObject(i);
                            FriendItem friend = parseFriend(jUser);
                            if (friend != null) {
                                result.friends.add(friend);
                            }
                        }

                        // clear or next time query condition
                        result.nextAnchor = nextAnchor;
                        // For example, result 0 with next_anchor 10 keeps hasMore true, so the
                        // next operation 1 run requests from 10; result 0 with next_anchor 0 sets
                        // it false, and later operation 1 runs return an empty result without a
                        // request.
                        hasMore = (resultCode == 4 || nextAnchor != 0);
                        errorCode = (int) resultCode;
                    } catch (JSONException je) {
                        // A parse error keeps the friends added before it; for operation 0,
                        // hasMore keeps its earlier value.
                        je.printStackTrace();
                    }
                }
            });

            if (request != null) {
                request.execute();
            }
        } else if (operation == 1) {
            // With no further page known, operation 1 returns an empty result without a request,
            // and errorCode has already been reset to 0.
            if (hasMore == false) {
                return result;
            }

            final int loadSize = 10;
            // Each page asks for at most loadSize (10) friends from the shared nextAnchor, using
            // the target uid as the raw string.
            ApiRequest request = ApiClient.requestFriendListPage(targetUid, nextAnchor, loadSize, new ApiRequest.ResponseCallback() {
                @Override
                public void onResponse(ApiResponse response) {
                    ApiError error = response.getError();
                    if (error != null) {
                        int code = error.code;
                        if (code != 4) {
                            errorCode = code;
                            // Error handling matches the operation 0 request: code 3 is recorded
                            // without a toast, and code 6 also clears the token.
                            if (errorCode != 3) {
                                if (!isCancelled() && context != null && context instanceof Activity) {
                                    ((Activity) context).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ((Activity) context).runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    String errMsg = String.format("%s (%d)", context.getString(R.string.exception_error_occurred), errorCode);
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
                            }
                            // code 6 invalidates the stored access token
                            if (errorCode == 6) {
                                NetAccessToken.setToken(null);
                            }
                            return;
                        }
                    }

                    JSONObject jObj = response.getJson();
                    if (jObj == null) {
                        return;
                    }
                    try {
                        long resultCode = jObj.getLong("result");
                        if (jObj.has("next_anchor")) {
                            nextAnchor = jObj.getInt("next_anchor");
                            result.nextAnchor = nextAnchor;
                        }
                        if (jObj.has("total")) {
                            total = jObj.getInt("total");
                            result.total = total;
                        }
                        if (resultCode != 0 && resultCode != 4 && nextAnchor == 0) {
                            return;
                        }

                        JSONArray allFriends = jObj.getJSONArray("data");
                        for (int i = 0; i < allFriends.length(); i++) {
                            if (isCancelled()) {
                                return;
                            }
                            JSONObject jUser = allFriends.getJSONObject(i);
                            FriendItem friend = parseFriend(jUser);
                            if (friend != null) {
                                result.friends.add(friend);
                            }
                        }

                        // Only a parsed page with result 4 or a non-zero anchor keeps paging open
                        // for the next operation 1 run.
                        hasMore = (resultCode == 4 || nextAnchor != 0);
                        errorCode = (int) resultCode;
                    } catch (JSONException je) {
                        je.printStackTrace();
                    }
                }
            });

            // Cleared before execute so that an error response, an empty body or a parse failure
            // closes paging; only a successful parse in the callback reopens it.
            hasMore = false;

            if (request != null) {
                request.execute();
            }

            // A cancelled run returns null, but hasMore and nextAnchor already hold whatever the
            // callback wrote, so a later operation 1 run continues from there.
            if (isCancelled()) {
                return null;
            }
        }

        return result;
    }

    @Override
    protected void onPostExecute(FriendListTask.FriendListResult result) {
        // Both branches pass the same static errorCode and result to the listener, so a null
        // result reaches it too; AsyncTask skips this method for a cancelled task.
        Context c = contextRef.get();
        if (c == null || result == null || result.friends == null) {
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
