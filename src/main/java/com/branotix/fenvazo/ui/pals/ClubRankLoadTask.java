/*
 * Loads one page of club ranking entries on a background thread and hands them to a
 * RankLoadListener on the UI thread. doInBackground parses four string parameters and requests a
 * page of 10 entries through ApiClient. The response callback fills a RankResult and writes the
 * task's resultCode, nextAnchor, total and parseError fields, which are read back after execute.
 * Error responses also show a toast on the host Activity.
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
import com.branotix.fenvazo.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.fitness.UserProfile;
import util.NetworkUtils;

public class ClubRankLoadTask extends AsyncTask<String, Void, ClubRankLoadTask.RankResult> {

	/**
	 * nextAnchor and total here are overwritten from the task's fields before return, so a
	 * response without next_anchor reports the anchor that was requested.
	 */
	public static class RankResult {
		public ArrayList<QSportClubRankInfo> ranks = new ArrayList<QSportClubRankInfo>();
		public int nextAnchor = 0;
		public int total = 0;
	}

	public interface RankLoadListener {
		void onRankLoaded(int resultCode, RankResult result);
	}

	private static String TAG = ClubRankLoadTask.class.getSimpleName();

	public static int MODE_REFRESH = 1;
	public static int MODE_LOAD_MORE = 2;
	/**
	 * These fields belong to each instance, so the listener gets the resultCode written by this
	 * task's own request.
	 */
	private int resultCode;
	private boolean hasMore;

	private int nextAnchor;
	private int total;
	private boolean parseError;

	/**
	 * Held weakly so a pending task does not keep the caller alive; a cleared reference makes
	 * doInBackground return null.
	 */
	private WeakReference<Context> contextRef;
	private RankLoadListener listener;

	public ClubRankLoadTask(Context context, RankLoadListener listener) {
		this.contextRef = new WeakReference<Context>(context);
		this.listener = listener;
	}

	@Override
	protected RankResult doInBackground(String... params) {

		// params must be group id, theme id, rank type and anchor, in that order, as decimal
		// strings; a non-numeric value throws NumberFormatException and fewer than four throw
		// ArrayIndexOutOfBoundsException.
		final long groupId = Long.valueOf(params[0]);
		final int themeId = Integer.valueOf(params[1]);
		final int rankType = Integer.valueOf(params[2]);
		final int anchor = Integer.valueOf(params[3]);

		final RankResult result = new RankResult();
		final Context context = contextRef.get();
		if (context == null) {
			return null;
		}

		UserProfile user = UserProfile.load(context);
		if (!user.isLoggedIn()) {
			return null;
		}

		if (isCancelled()) {
			return null;
		}

		// Reset for each run: resultCode starts at 0 and nextAnchor at the requested anchor.
		hasMore = true;
		resultCode = 0;
		nextAnchor = anchor;
		ApiRequest task = ApiClient.getClubRank(groupId, themeId, rankType, anchor, 10, new ApiRequest.ResponseCallback() {
			@Override
			public void onResponse(ApiResponse response) {
				ApiError error = response.getError();
				// error code 4 means no more data and is parsed like a normal response
				boolean errorResponse = error != null && error.code != 4;
				if (errorResponse) {
					resultCode = error.code;
					// Only an Activity context has runOnUiThread, so any other context gets no
					// toast.
					if (!ClubRankLoadTask.this.isCancelled() && context != null && context instanceof Activity) {
						((Activity) context).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								((Activity) context).runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// The default text is the generic error string followed by
										// the code in brackets; codes 6, 20 and 21 get their own
										// strings, and a missing network connection replaces any
										// of them.
										String message = String.format("%s (%d)", context.getString(R.string.push_error), resultCode);
										switch (resultCode) {
										case 6:
											message = context.getString(R.string.disable_token);
											break;
										case 20:
											message = context.getString(R.string.disabled_group);
											break;
										case 21:
											message = context.getString(R.string.profile_pending);
											break;
										}

										if (!NetworkUtils.isNetworkAvailable(context)) {
											message = context.getString(R.string.network_failure);
										}
										Toast.makeText(context, message, Toast.LENGTH_LONG).show();
									}
								});
							}
						});
					}

					// Code 6 also clears the stored access token.
					if (resultCode == 6) {
						NetAccessToken.setToken(null);
					}

				} else {
					JSONObject json = response.getJson();
					try {
						long serverResult = json.getLong("result");
						if (json.has("next_anchor")) {
							nextAnchor = json.getInt("next_anchor");
							result.nextAnchor = nextAnchor;
						}
						if (json.has("total")) {
							total = json.getInt("total");
							result.total = total;
						}

						// Entries are read when the server result is 0 or 4 or nextAnchor is
						// non-zero. Example: anchor 20, no next_anchor and result 7 still parses
						// data because nextAnchor stays 20, and resultCode becomes 7; with anchor
						// 0, result 7 skips data and resultCode stays 0.
						if (serverResult == 0 || (serverResult == 4 || nextAnchor != 0)) {
							JSONArray ranks = json.getJSONArray("data");
							for (int i = 0; i < ranks.length(); i++) {
								// A partial list left by cancelling is dropped, because
								// doInBackground returns null once cancelled.
								if (ClubRankLoadTask.this.isCancelled()) {
									return;
								}

								JSONObject rank = ranks.getJSONObject(i);
								QSportClubRankInfo info = QSportClubRankInfo.fromJson(rank);
								if (info != null) {
									result.ranks.add(info);
								}
							}
							hasMore = serverResult == 4 || nextAnchor != 0;
							resultCode = (int) serverResult;
						}
					} catch (JSONException e) {
						e.printStackTrace();
						// Any JSON error, including a missing result or data key, fails the whole
						// run and doInBackground returns null.
						parseError = true;
					}
				}
			}
		});

		hasMore = false;
		if (task != null) {
			task.execute();
		}

		if (isCancelled() || parseError) {
			return null;
		}

		result.nextAnchor = nextAnchor;
		result.total = total;

		return result;
	}

	@Override
	protected void onPostExecute(RankResult result) {
		Context context = contextRef.get();
		// The listener is called even when result is null, which happens when the context is gone,
		// the user is logged out, the response cannot be parsed or the task is cancelled. Listeners
		// must handle a null result.
		if (context == null || result == null || result.ranks == null) {
			if (listener != null) {
				listener.onRankLoaded(resultCode, result);
			}
			return;
		}

		if (listener != null) {
			listener.onRankLoaded(resultCode, result);
		}
	}
}
