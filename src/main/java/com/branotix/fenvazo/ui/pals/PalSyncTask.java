/*
 * Builds a friends leaderboard in the background. It pages through the friend list, refreshes the
 * friend cache and seeds a Leaderboard with the current user and each friend. It then pages
 * through the ranking for the requested factor and time range and merges those stats in. Both
 * paging loops share resultCode and hasMore with their response callbacks, which set them as each
 * page arrives. The friend phase must run first, because parseEntry names ranking entries from the
 * friend cache that this phase may replace. onPostExecute starts avatar loads for friends whose
 * icon changed and passes resultCode and the leaderboard to the SyncCallback.
 */
package com.branotix.fenvazo.ui.pals;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.branotix.ilib.net.v2.ApiClient;
import com.branotix.ilib.net.v2.ApiError;
import com.branotix.ilib.net.v2.ApiRequest;
import com.branotix.ilib.net.v2.ApiResponse;

import app.club.FriendCache;
import app.club.Leaderboard;
import app.club.UserStats;
import app.fitness.UserProfile;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PalSyncTask extends AsyncTask<String, Void, Leaderboard> {
    private static String TAG = PalSyncTask.class.getSimpleName();
    private WeakReference<Context> contextRef;
    private SyncCallback callback;
    /**
     * JSON field names that parseEntry reads from each ranking entry.
     */
    private static String caloriesKey = "calories";
    private static String stepsKey = "steps";
    private static String distanceKey = "distance";
    private static String orderKey = "order";
    private int resultCode;
    private boolean hasMore;
    /**
     * Cached friends whose icon URL differs from the one just received; filled in doInBackground
     * and read in onPostExecute.
     */
    private ArrayList<FriendItem> newFriends;
    /**
     * Loaded in the constructor, and replaced by the newly saved cache when the friend list is
     * complete.
     */
    private FriendCache friendList;
    private UserProfile userProfile;
    /**
     * True once the friend list was fully received, or replaced by the cached copy after an error;
     * only then is the cache rewritten.
     */
    private boolean palListComplete;

    public PalSyncTask(Context context, SyncCallback callback) {
        contextRef = new WeakReference<>(context);
        this.callback = callback;
        friendList = FriendCache.load(context);
        userProfile = UserProfile.load(context);
    }

    public interface SyncCallback {
        void onResult(int result, Leaderboard leaderboard);
    }

    /**
     * Converts one ranking entry to UserStats, taking name and gender from the friend cache or,
     * for the current user, from the profile. Entries that match neither come back without a name
     * or gender, and a missing numeric field yields null.
     */
    private UserStats parseEntry(JSONObject entry) {
        try {
            UserStats stats = new UserStats();
            stats.userId = entry.getLong("uid");
            stats.steps = entry.getLong(stepsKey);
            stats.calories = entry.getLong(caloriesKey);
            stats.distance = entry.getLong(distanceKey);
            stats.sortOrder = entry.getInt(orderKey);
            FriendItem friend = friendList.findFriendById(stats.userId);
            if (friend != null) {
                stats.userName = friend.name;
                stats.gender = friend.gender;
            } else {
                if (userProfile.uid.equalsIgnoreCase(String.valueOf(stats.userId))) {
                    stats.userName = userProfile.name;
                    stats.gender = userProfile.gender;
                } else {
                    return stats;
                }
            }
            return stats;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected Leaderboard doInBackground(String... params) {
        Context context = contextRef.get();
        if (context == null) {
            return null;
        }

        // A logged-out user gets null, so the callback receives null with resultCode unchanged.
        if (!userProfile.isLoggedIn()) {
            return null;
        }

        JSONObject root = null;

        try {
            // params[0] must be a JSON object with factor, start, end and type; unparseable text
            // returns null.
            root = new JSONObject(params[0]);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (root == null) {
            return null;
        }

        String factor = "";
        long start = 0;
        long end = 0;
        // If a field is missing, factor, start and end keep whatever values they held when reading
        // stopped, starting from empty and 0.
        try {
            factor = root.getString("factor");
            long startValue = root.getLong("start");
            long endValue = root.getLong("end");
            root.getInt("type");
            // Except for workout categories, the range is shifted by the timezone offset, so a
            // start of 1000 with an offset of 3600 becomes 4600.
            boolean isStep = !PalsHelper.categoryForKey(factor).equalsIgnoreCase("workout");
            start = startValue + (isStep ? PalsHelper.getTimezoneOffsetSeconds() : 0);
            end = endValue + (isStep ? PalsHelper.getTimezoneOffsetSeconds() : 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ArrayList<FriendItem> palList = new ArrayList<>();
        // hasMore and resultCode are reset before paging.
        hasMore = true;
        resultCode = 0;
        palListComplete = false;
        int pageNum = 0;
        while (hasMore) {
            ApiRequest req = ApiClient.getFriendList(pageNum, 20, new ApiRequest.ResponseCallback() {
                @Override
                public void onResponse(ApiResponse response) {
                    ApiError error = response.getError();
                    // result 4 means more pages follow
                    if (error == null || error.code == 4) {
                        JSONObject rootJ = response.getJson();
                        try {
                            long result = rootJ.getLong("result");
                            // A result of 0 ends paging and marks the list complete, and 4 keeps
                            // paging. Any other result leaves hasMore false and the list
                            // incomplete, so the cache is left as is.
                            if (result == 0 || result == 4) {
                                JSONArray array = rootJ.getJSONArray("data");
                                for (int i = 0; i < array.length(); i++) {
                                    if (isCancelled()) {
                                        return;
                                    }
                                    JSONObject jFriend = array.getJSONObject(i);
                                    FriendItem item = FriendItem.fromJson(jFriend);
                                    if (item != null) {
                                        palList.add(item);
                                    }
                                }

                                hasMore = result == 4;
                                resultCode = (int) result;
                                palListComplete = result == 0;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // On a request error the list is rebuilt from copies of every cached
                        // friend and treated as complete, so the cache is saved again with the
                        // same friends.
                        resultCode = error.code;
                        palListComplete = true;
                        // fall back to the cached friends
                        palList.clear();
                        int num = 0;
                        while (num < friendList.size()) {
                            FriendItem item = new FriendItem(friendList.getFriend(num));
                            palList.add(item);
                            num++;
                        }
                    }
                }
            });

            // hasMore is cleared before each request, so the loop stops unless the page's callback
            // sets it back; pageNum then advances by the page size, giving offsets 0, 20, 40.
            hasMore = false;
            if (req != null) {
                req.execute();
            }

            if (hasMore) {
                pageNum += 20;
            }

            if (isCancelled()) {
                return null;
            }
        }

        // Only friends already in the cache whose icon URL changed are queued for avatar reloads;
        // friends new to the cache are skipped here.
        if (palList.size() > 0) {
            newFriends = new ArrayList<>();
            for (int i = 0; i < palList.size(); i++) {
                FriendItem newPal = palList.get(i);
                FriendItem oldPal = friendList.findFriendById(newPal.uid);
                if (oldPal == null || oldPal.iconUrl.equalsIgnoreCase(newPal.iconUrl)) {
                    continue;
                }

                newFriends.add(newPal);
            }
        }
        // For each received friend not found in the cache, PalsHelper.removeFriendMessages is
        // called with that friend's uid before the cache is replaced.
        for (int i = 0; i < palList.size(); i++) {
            FriendItem newPal = palList.get(i);
            FriendItem oldPal = friendList.findFriendById(newPal.uid);
            if (oldPal == null) {
                PalsHelper.removeFriendMessages(context, newPal.uid);
            }
        }

        // When the friend list was fully received, the cache becomes exactly palList, so friends
        // no longer returned are dropped.
        if (palListComplete) {
            FriendCache cache = new FriendCache(palList);
            FriendCache.save(context, cache);
            friendList = cache;
        }

        // The current user is looked up by uid text; if there is no entry, one built from the
        // profile settings is added.
        Leaderboard leaderboard = new Leaderboard();
        UserStats myStats = leaderboard.findByIdText(userProfile.uid);

        if (myStats == null) {
            myStats = UserStats.fromSettings(userProfile);
            leaderboard.add(myStats);
        }

        // Each friend gets an entry; an existing entry only has its name refreshed.
        if (palList.size() > 0) {
            for (int i = 0; i < palList.size(); i++) {
                FriendItem friend = palList.get(i);
                UserStats userStats;
                userStats = leaderboard.findById(friend.uid);
                if (userStats == null) {
                    userStats = new UserStats();
                    userStats.userId = friend.uid;
                    userStats.userName = friend.name;
                    userStats.gender = friend.gender;
                    leaderboard.add(userStats);
                } else {
                    userStats.userName = friend.name;
                }
            }
        }

        // Entries are set with the friends in list order, followed by the current user last.
        ArrayList<UserStats> entries = new ArrayList<>();
        for (int i = 0; i < palList.size(); i++) {
            FriendItem friend = palList.get(i);
            UserStats stats = leaderboard.findById(friend.uid);
            if (stats == null) {
                continue;
            }

            entries.add(stats);
        }

        entries.add(myStats);
        leaderboard.setEntries(entries);

        ArrayList<UserStats> newEntries = new ArrayList<>();
        // The ranking phase starts with resultCode 0, so a request that is never built leaves 0
        // and adds no new stats.
        resultCode = 0;
        hasMore = true;
        pageNum = 0;
        while (hasMore) {
            final ApiRequest request = ApiClient.getRanking(start, end, PalsHelper.categoryForKey(factor), factor, 0, pageNum, 20, new ApiRequest.ResponseCallback() {
                @Override
                public void onResponse(ApiResponse response) {
                    ApiError error = response.getError();
                    // Error code 4 counts as a page with more to follow, as in the friend phase; a
                    // missing data array just adds nothing for that page.
                    if (error == null || error.code == 4) {
                        JSONObject rootJ = response.getJson();
                        try {
                            long result = rootJ.getLong("result");
                            if (result == 0 || result == 4) {
                                JSONArray entries = null;
                                try {
                                    entries = rootJ.getJSONArray("data");
                                } catch (JSONException e) { }

                                if (entries != null) {
                                    for (int i = 0; i < entries.length(); i++) {
                                        if (isCancelled()) {
                                            return;
                                        }
                                        JSONObject json = entries.getJSONObject(i);
                                        UserStats parsed = parseEntry(json);
                                        if (parsed != null) {
                                            newEntries.add(parsed);
                                        }
                                    }
                                }
                                resultCode = (int) result;
                                hasMore = result == 4;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Any other error stores its code and ends paging, since hasMore stays
                        // false.
                        resultCode = response.getError().code;
                    }
                }
            });

            hasMore = false;
            if (request != null) {
                request.execute();
            }

            if (hasMore) {
                pageNum += 20;
            }

            if (isCancelled()) {
                return null;
            }
        }

        // Ranking stats are merged only when the final page reported 0. Stats for known users
        // overwrite their numbers, name and gender, and unknown users are appended.
        if (resultCode == 0) {
            for (int i = 0; i < newEntries.size(); i++) {
                UserStats newStats = newEntries.get(i);
                UserStats oldStats = leaderboard.findById(newStats.userId);
                if (oldStats != null) {
                    oldStats.distance = newStats.distance;
                    oldStats.calories = newStats.calories;
                    oldStats.steps = newStats.steps;
                    oldStats.sortOrder = newStats.sortOrder;
                    oldStats.userName = newStats.userName;
                    oldStats.gender = newStats.gender;
                } else {
                    leaderboard.add(newStats);
                }
            }
        }

        // Sorting follows the competition type stored in the user profile.
        leaderboard.setSortBy(userProfile.competitionType);
        return leaderboard;
    }

    @Override
    protected void onPostExecute(Leaderboard leaderboard) {
        Context context = contextRef.get();
        // A lost context or a null leaderboard still reaches the callback, with the current
        // resultCode, but no avatar loads start.
        if (context == null || leaderboard == null) {
            if (callback != null) {
                callback.onResult(resultCode, leaderboard);
            }
            return;
        }

        if (newFriends != null) {
            for (int i = 0; i < newFriends.size(); i++) {
                FriendItem item = newFriends.get(i);
                AsyncTask<String, Void, Bitmap> avatarTask = new PalsHelper.StickerLoadTask(context, item.uid, null);
                // Avatar loads run in the background; the callback does not wait for them.
                avatarTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, item.iconUrl);
            }
        }
        if (callback != null) {
            callback.onResult(resultCode, leaderboard);
        }
    }
}
