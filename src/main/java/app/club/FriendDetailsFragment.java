/*
 * Runs one blocking team-history request on the AsyncTask's background thread and hands the parsed
 * page to the callback on the main thread. doInBackground sets a default result code, the response
 * callback overwrites it and fills a one-slot array, and onPostExecute reads the code and the page
 * back. The page stays null unless the response callback has run by the time sendSync returns.
 */
package app.club;

import android.content.Context;
import android.os.AsyncTask;

import com.branotix.fenvazo.ui.pals.QSportClubHistoryInfo;
import com.branotix.ilib.net.v2.ApiClient;
import com.branotix.ilib.net.v2.ApiError;
import com.branotix.ilib.net.v2.ApiRequest;
import com.branotix.ilib.net.v2.ApiResponse;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Loads a page of a team's past weeks from the server. Parameters: team id, theme id, type,
 * anchor, page size. The callback gets the result code and the page, or null on failure.
 */
public class FriendDetailsFragment extends AsyncTask<String, Void, FriendDetailsFragment.HistoryResult> {

    /** The first page, newest week first. */
    public static final int HISTORY_TYPE_FIRST = 0;

    public interface HistoryLoadCallback {
        void onLoaded(int resultCode, HistoryResult result);
    }

    public static class HistoryResult {
        public ArrayList<QSportClubHistoryInfo> items = new ArrayList<>();
        public int total;
        public int nextAnchor;
    }

    private final HistoryLoadCallback callback;
    private int resultCode;

    public FriendDetailsFragment(Context context, HistoryLoadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected HistoryResult doInBackground(String... params) {
        // A one-element array lets the anonymous callback hand the page back, because a captured
        // local must be effectively final.
        final HistoryResult[] page = new HistoryResult[1];
        // 10 remains the code when no response arrives or the request is null. An error replaces
        // it, and a parsed page sets 0.
        resultCode = 10;
        // A non-numeric parameter throws NumberFormatException here, on the background thread.
        ApiRequest request = ApiClient.getTeamHistory(Long.parseLong(params[0]), Integer.parseInt(params[1]),
                Integer.parseInt(params[2]), Integer.parseInt(params[3]), Integer.parseInt(params[4]),
                new ApiRequest.ResponseCallback() {
                    @Override
                    public void onResponse(ApiResponse response) {
                        ApiError error = response.getError();
                        // An error with code 4 is treated like success, and the body is still
                        // parsed.
                        if (error != null && error.code != 4) {
                            resultCode = error.code;
                            return;
                        }
                        JSONObject json = response.getJson();
                        HistoryResult result = new HistoryResult();
                        // optInt gives 0 for a missing field, and a missing "data" array leaves
                        // items empty.
                        result.total = json.optInt("total");
                        result.nextAnchor = json.optInt("next_anchor");
                        JSONArray data = json.optJSONArray("data");
                        for (int i = 0; data != null && i < data.length(); i++) {
                            result.items.add(QSportClubHistoryInfo.fromJson(data.optJSONObject(i)));
                        }
                        resultCode = 0;
                        page[0] = result;
                    }
                });
        if (request != null) {
            request.sendSync();
        }
        return page[0];
    }

    @Override
    protected void onPostExecute(HistoryResult result) {
        if (callback != null) {
            callback.onLoaded(resultCode, result);
        }
    }
}
