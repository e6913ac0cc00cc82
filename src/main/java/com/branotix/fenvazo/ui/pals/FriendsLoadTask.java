/*
 * Loads the friend list and then a leaderboard for one time frame and metric on a background
 * thread. doInBackground parses a JSON spec (factor, start, end, type) and pages through the
 * friend API in steps of 20, keeping the old cached list on error. It saves the new FriendCache,
 * merges the user and the friends into a Leaderboard, then pages through the records API, using a
 * saved anchor unless the friend set or the time frame changed. onPostExecute starts sticker
 * downloads for friends whose icon URL changed and passes the result code and board to the
 * callback.
 */
package com.branotix.fenvazo.ui.pals;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.club.FriendCache;
import app.club.Leaderboard;
import app.club.UserStats;
import app.fitness.UserProfile;
import com.branotix.ilib.net.v2.ApiClient;
import com.branotix.ilib.net.v2.ApiError;
import com.branotix.ilib.net.v2.ApiRequest;
import com.branotix.ilib.net.v2.ApiResponse;

public class FriendsLoadTask extends AsyncTask<String, Void, Leaderboard> {

	private static String TAG = FriendsLoadTask.class.getSimpleName();
	/**
	 * Held weakly so a running task does not keep an activity alive; the task stops if it has been
	 * collected.
	 */
	private WeakReference<Context> contextRef;
	private FriendCache friendStore;
	private FriendsLoadCallback callback;
	/**
	 * Per instance, so each task keeps its own resultCode, hasMore and changedFriends. onPostExecute
	 * reports whatever value this task's run left.
	 */
	private int resultCode;

	private UserProfile userSession;
	private boolean hasMore;

	private ArrayList<WeakReference<ImageView>> imageViews = null;
	private ArrayList<WeakReference<TextView>> textViews = null;

	private static String calorieKey = "calories";
	private static String stepKey = "steps";
	private static String distanceKey = "distance";
	private static String orderKey = "order";

	private ArrayList<FriendItem> changedFriends;

	public interface FriendsLoadCallback {
		void onFriendsLoaded(int resultCode, Leaderboard readData);
	}

	public FriendsLoadTask(Context context, FriendsLoadCallback listener) {
		contextRef = new WeakReference<Context>(context);
		callback = listener;

		friendStore = FriendCache.load(context);
		userSession = UserProfile.load(context);
	}


	/**
	 * Builds one leaderboard row from a records entry. The name and gender come from the friend
	 * cache, or from the session for the user's own uid; unknown users keep only their numbers.
	 * Returns null only when a required JSON field is missing.
	 */
	private UserStats parseFriend(JSONObject json) {
		try {
			UserStats info = new UserStats();
			info.userId = json.getLong("uid");
			info.steps    = json.getLong(stepKey);
			info.calories = json.getLong(calorieKey);
			info.distance = json.getLong(distanceKey);
			info.sortOrder = json.getInt(orderKey);
			FriendItem item = friendStore.findFriendById(info.userId);
			if (item != null) {
				info.userName = item.name;
				info.gender = item.gender;
			} else if (userSession.uid.equalsIgnoreCase(String.valueOf(info.userId))) {
				info.userName = userSession.name;
				info.gender = userSession.gender;
			} else {
				return info;
			}

			return info;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}


	@Override
	protected Leaderboard doInBackground(String... params) {
		Context context = contextRef.get();
		long start = 0;
		long end = 0;
		String factor = "";
		int timeFrameType = 1;

		if (context == null) {
			return null;
		}

		if (!userSession.isLoggedIn()) {
			return null;
		}

		JSONObject json = null;

		try {
			// params[0] must be a JSON object with factor, start, end and type, for example
			// {"factor":"steps","start":..., "end":..., "type":0}.
			json = new JSONObject(params[0]);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (json == null) {
			return null;
		}

		long startAdjusted = 0;
		long endAdjusted = 0;

		try {
			factor = json.getString("factor");
			start = json.getLong("start");
			end = json.getLong("end");
			timeFrameType = json.getInt("type");

			final String category = PalsHelper.categoryForKey(factor);
			startAdjusted = start;
			endAdjusted = end;

			// Workout records are not shifted by the timezone offset
			if (!category.equalsIgnoreCase("workout")) {
				// The offset is added to both bounds, so the query window keeps its length and
				// only moves.
				startAdjusted += PalsHelper.getTimezoneOffsetSeconds();
				endAdjusted += PalsHelper.getTimezoneOffsetSeconds();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (isCancelled()) {
			return null;
		}

		int offset;

		List<FriendItem> friends = new ArrayList<FriendItem>();

		hasMore = true;
		offset = 0;
		resultCode = 0;

		while (hasMore) {
			// An error with code 4 is not treated as a failure here and falls through to body
			// parsing like a success.
			ApiRequest request = ApiClient.getFriendPage(offset, 20, new ApiRequest.ResponseCallback() {
				@Override
				public void onResponse(ApiResponse response) {
					ApiError error = response.getError();
					if (error != null && error.code != 4) {
						// On failure keep the cached friend list
						resultCode = error.code;
						// On failure the list is rebuilt from the cached FriendCache. hasMore
						// stays false, so paging stops and later steps work on the old list.
						friends.clear();
						for (int i = 0; i < friendStore.size(); ++i) {
							friends.add(new FriendItem(friendStore.getFriend(i)));
						}
						return;
					}

					JSONObject json = response.getBody();
					long result;
					int i;

					try {
						result = json.getLong("result");
						if (result == 0 || result == 4) {
							JSONArray array = json.getJSONArray("data");
							JSONObject object;
							FriendItem item;

							for (i = 0; i < array.length(); ++i) {
								if (isCancelled()) {
									return;
								}

								object = array.getJSONObject(i);
								item = FriendItem.fromJson(object);
								if (item != null) {
									friends.add(item);
								}
							}

							// Result 4 asks for another page, and result 0 ends paging.
							hasMore = result == 4 ? true : false;
							resultCode = (int)result;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});

			// Reset before execute: the loop goes on only if the callback sets hasMore back to
			// true, so a page with result 4 moves the offset 0 to 20 to 40, and any error ends the
			// loop.
			hasMore = false;
			if (request != null) {
				request.execute();
			}

			if (hasMore) {
				offset += 20;
			}

			if (isCancelled()) {
				return null;
			}
		}

		FriendItem item;

		for (int i = 0; i < friendStore.size(); ++i) {
			item = friendStore.getFriend(i);
			if (!PalsHelper.hasSticker(context, item.uid)) {
				// Friends with no sticker stored locally get an empty cached URL, so the
				// comparison below marks them as changed when the server gives any non-empty URL.
				item.iconUrl = "";
			}
		}

		if (friends.size() > 0) {
			changedFriends = new ArrayList<FriendItem>();
			for (int i = 0; i < friends.size(); ++i) {
				item = friends.get(i);
				FriendItem cachedItem = friendStore.findFriendById(item.uid);
				if (cachedItem != null) {
					// Only friends already in the cache are compared; newly added friends do not
					// enter changedFriends here.
					if (!cachedItem.iconUrl.equalsIgnoreCase(item.iconUrl)) {
						changedFriends.add(item);
					}
				}
			}
		}

		for (int i = 0; i < friends.size(); ++i) {
			item = friends.get(i);
			// Friends that were not in the previous cache have their stored messages cleared
			// through PalsHelper.
			if (friendStore.findFriendById(item.uid) == null) {
				PalsHelper.removeFriendMessages(context, item.uid);
			}
		}

		FriendCache cache = new FriendCache(friends);
		boolean friendListChanged = false;

		FriendCache.save(context, cache);
		// A different friend count forces a full records fetch (anchor 0) below. The old cache is
		// replaced right after.
		if (friendStore.size() != friends.size()) {
			friendListChanged = true;
		}
		UserProfile.saveProfile(context, userSession);

		friendStore = cache;

		// A different saved period start also forces anchor 0, since the stored board belongs to
		// another period.
		if (start != Leaderboard.getSavedTime(context, timeFrameType)) {
			friendListChanged = true;
		}

		final Leaderboard board = Leaderboard.loadForTime(context, start, timeFrameType);
		UserStats u = board.findByIdText(userSession.uid);
		if (u == null) {
			friendListChanged = true;
			u = UserStats.fromSettings(userSession);
			board.add(u);
		} else {
			u.gender = userSession.gender;
			u.userName = userSession.name;
		}

		if (friends.size() > 0) {
			for (int i = 0; i < friends.size(); ++i) {
				item = friends.get(i);
				UserStats data = board.findById(item.uid);

				if (data == null) {
					data = new UserStats();
					data.userId = item.uid;
					data.userName = item.name;
					data.gender = item.gender;
					board.add(data);
				} else {
					data.userName = item.name;
				}
			}
		}

		// Board entries are rebuilt as the current friends in API order, then the user last, which
		// drops rows for people who are no longer friends.
		ArrayList<UserStats> leaderboard = new ArrayList<UserStats>();

		for (int i = 0; i < friends.size(); ++i) {
			UserStats stats = board.findById(friends.get(i).uid);
			if (stats != null) {
				leaderboard.add(stats);
			}
		}
		leaderboard.add(u);
		board.setEntries(leaderboard);

		ArrayList<UserStats> records = new ArrayList<UserStats>();
		// The anchor is loaded for the time-frame variant and sent with the records request so the
		// server can send only newer data.
		UserProfile.Anchor anchor = UserProfile.Anchor.load(context, timeFrameType == 0 ? 1 : 2);
		resultCode = 0;
		hasMore = true;
		offset = 0;

		if (isCancelled()) {
			return null;
		}

		while (hasMore) {
			ApiRequest request = ApiClient.getRecords(startAdjusted, endAdjusted, PalsHelper.categoryForKey(factor),
					factor, friendListChanged ? 0 : anchor.anchor, offset, 20, new ApiRequest.ResponseCallback() {
						@Override
						public void onResponse(ApiResponse response) {
							if (response.getError() != null && response.getError().code != 4) {
								resultCode = response.getError().code;
							} else {
								JSONObject json = response.getBody();
								UserStats item;

								try {
									long result = json.getLong("result");
									if (result == 0 || result == 4) {
										JSONArray podiumArray = null;

										try {
											 podiumArray = json.getJSONArray("data");
										} catch (JSONException e) {
										}

										if (podiumArray != null) {
											if (isCancelled()) {
												return;
											}

											JSONObject podiumData;

											for (int i = 0; i < podiumArray.length(); ++i) {
												podiumData = podiumArray.getJSONObject(i);
												item = parseFriend(podiumData);
												if (item != null) {
													records.add(item);
												}
											}
										}

										try {
											// The anchor is optional in each page; when it is
											// present, the last page's value wins and is saved
											// only on success.
											anchor.anchor = json.getLong("anchor");
										} catch (JSONException e) {

										}

										resultCode = (int)result;
										hasMore = result == 4 ? true : false;
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
					});

			hasMore = false;
			if (request != null) {
				request.execute();
			}

			if (hasMore) {
				offset += 20;
			}
			if (isCancelled()) {
				return null;
			}
		}

		// No error
		if (resultCode == 0) {
			UserProfile.Anchor.save(context, anchor);
			for (int i = 0; i < records.size(); ++i) {
				UserStats stats = records.get(i);
				u = board.findById(stats.userId);
				if (u != null) {
					u.distance = stats.distance;
					u.calories = stats.calories;
					u.steps    = stats.steps;
					u.sortOrder = stats.sortOrder;
					u.userName = stats.userName;
					u.gender   = stats.gender;
				} else {
					board.add(stats);
				}
			}
			Leaderboard.saveBoard(context, board, timeFrameType);
		}


		// Sorting follows the user's competition type whether or not the records fetch succeeded.
		board.setSortBy(userSession.competitionType);

		return board;
	}

	@Override
	protected void onPostExecute(Leaderboard result) {
		FriendItem item;
		final Context context = contextRef.get();

		// The callback still runs on a null result so the caller gets resultCode, such as an API
		// error code.
		if (context == null || result == null) {
			if (callback != null) {
				callback.onFriendsLoaded(resultCode, result);
			}
			return;
		}

		if (changedFriends != null) {
			for (int i = 0; i < changedFriends.size(); ++i) {
				item = changedFriends.get(i);
				AsyncTask<String, Void, Bitmap> task = new PalsHelper.StickerLoadTask(context, item.uid, null);
				// Sticker downloads run on the thread pool executor so they run in parallel with
				// other tasks instead of queueing on the serial default executor.
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, item.iconUrl);
			}
		}

		if (callback != null) {
			callback.onFriendsLoaded(resultCode, result);
		}
	}
}
