/*
 * Collects the user's friend list from the server in pages of 20 on a background thread and hands
 * it to the callback on the UI thread. The page handler appends parsed FriendItem entries to a
 * shared list and sets hasMorePages, and the loop advances the offset anchor between requests.
 * Paging ends on any response that does not report result 4, and the items gathered so far are
 * returned either way.
 */
package com.branotix.fenvazo.ui.pals;

import android.content.Context;
import android.os.AsyncTask;

import com.branotix.ilib.net.v2.ApiClient;
import com.branotix.ilib.net.v2.ApiError;
import com.branotix.ilib.net.v2.ApiRequest;
import com.branotix.ilib.net.v2.ApiResponse;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendListTask extends AsyncTask<String, Void, List<FriendItem>> {

    public interface FriendListCallback {
        void onFriendsLoaded(List<FriendItem> result);
    }

    private static String TAG = FriendListTask.class.getSimpleName();

    /**
     * Held weakly; a cleared reference makes the task return null without making any request.
     */
    private WeakReference<Context> contextRef;
    private FriendListCallback callback;

    public FriendListTask(Context c, FriendListCallback cb) {
        this.contextRef = new WeakReference<Context>(c);
        this.callback = cb;
    }

    /**
     * Per task. Each run resets them before the first page.
     */
    private boolean hasMorePages = false;
    private long lastResult = 0;

    @Override
    protected List<FriendItem> doInBackground(String... params) {
        Context c = this.contextRef.get();
        if (c == null) {
            return null;
        }
        final List<FriendItem> result = new ArrayList<>();
        int anchor = 0;
        hasMorePages = true;
        lastResult = 0;
        while (hasMorePages) {
            ApiRequest req = ApiClient.listFriends(anchor, 20,
                    new ApiRequest.ResponseCallback(){
                        @Override
                        public void onResponse(ApiResponse response) {
                            ApiError e = response.getError();
                            // Error code 4 is parsed like a normal response; any other error
                            // leaves hasMorePages false, so paging stops with the items gathered
                            // so far.
                            if (e != null && e.code != 4) {
                                lastResult = e.code;
                                return;
                            }
                            JSONObject jo = response.getJson();
                            try {
                                long resp = jo.getLong("result");
                                boolean isEndOfPage = (resp == 4);
                                if (resp == 0 || isEndOfPage) {
                                    JSONArray ja = jo.getJSONArray("data");
                                    for (int i = 0; i < ja.length(); i++) {
                                        jo = ja.getJSONObject(i);
                                        FriendItem item = FriendItem.fromJson(jo);
                                        if (item != null) {
                                            result.add(item);
                                        }
                                        // Checked after each item, so a cancel stops this page's
                                        // parsing; the loop then returns null.
                                        if (isCancelled()) {
                                            return;
                                        }
                                    }
                                    // Only result 4 asks for another page; result 0 marks the last
                                    // page.
                                    hasMorePages = isEndOfPage;
                                    lastResult = resp;
                                }
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                        }
                    }
            );

            // Cleared before waiting, so only a handler that reads result 4 keeps the loop going.
            hasMorePages = false;
            if (req != null) {
                // wait until done
                req.close();
            }

            if (hasMorePages) {
                // Offsets advance by the page size only when another page follows, for example 0,
                // 20, 40.
                anchor += 20;
            }

            if (isCancelled()) {
                return null;
            }
        }

        // The list may be partial after an error, and is null only when the context was gone or
        // the task was cancelled.
        return result;
    }

    @Override
    protected void onPostExecute(List<FriendItem> result) {
        if (callback != null) {
            callback.onFriendsLoaded(result);
        }
    }
}
