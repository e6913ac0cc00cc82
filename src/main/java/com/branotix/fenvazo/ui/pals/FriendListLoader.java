package com.branotix.fenvazo.ui.pals;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.loader.content.AsyncTaskLoader;

import app.club.FriendRequest;
import util.NetworkUtils;

import com.branotix.ilib.net.v2.ApiClient;
import com.branotix.ilib.net.v2.ApiError;
import com.branotix.ilib.net.v2.ApiRequest;
import com.branotix.ilib.net.v2.ApiResponse;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads friend requests in two calls: one fetches an anchor, and one fetches the list for that
 * anchor. Stickers are fetched one by one, and the list is sorted by request type.
 */
public class FriendListLoader extends AsyncTaskLoader<List<FriendRequest>> {

	List<FriendRequest> items;

	public FriendListLoader(Context context) {
		super(context);
	}

	/**
	 * Uids match ignoring case. Used to skip duplicates within one load.
	 */
	private boolean containsUid(List<FriendRequest> list, String uid) {
		for (int i = 0; i < list.size(); i++) {
			FriendRequest fr = list.get(i);
			if (fr.uid.equalsIgnoreCase(uid)) {
				return true;
			}
		}
		return false;
	}

	private void parseFriends(JSONArray ja, List<FriendRequest> items) {
		for (int i = 0; i < ja.length(); i++) {
		    FriendRequest req = new FriendRequest();
            try {
		    	JSONObject jo = ja.getJSONObject(i);
		    	req.uid = jo.getString("uid");
		    	// A duplicate uid is skipped before its other fields are read.
		    	if (containsUid(items, req.uid)) {
		    		continue;
		    	}
		    	req.gender = jo.getInt("user_gender");
		    	req.userName = jo.getString("user_name");
		    	req.iconUrl = jo.getString("user_icon_url");
		    	// Every parsed entry starts as type 1, a request not yet sent.
		    	req.requestType = 1;
		    	// app_lng is optional. When it is absent, note keeps its default.
		    	try {
		    		req.note = jo.getString("app_lng");
		    	} catch (Exception e) {
		    	}
		    	items.add(req);
		    } catch (JSONException e) {
		        e.printStackTrace();
		    }
		}
	}

	/**
	 * Static and never cleared. If the anchor query fails, the anchor from an earlier load is
	 * used.
	 */
	private static Long nextAnchor = null;
	@Override
	public List<FriendRequest> loadInBackground() {
		final List<FriendRequest> items = new ArrayList<FriendRequest>();
		ApiRequest req = ApiClient.queryFriendAnchor(10, 15,
				new ApiRequest.ResponseCallback() {
		    @Override
		    public void onResponse(ApiResponse response) {
		    	ApiError e = response.getError();
		    	if (e == null) {
					JSONObject jo = response.getJson();
					try {
						long resultCode = jo.getLong("result");
						if (resultCode == 0) {
							jo = jo.getJSONObject("data");
							nextAnchor = jo.getLong("anchor");
						}
					} catch (JSONException je) {
						je.printStackTrace();
					}
		    	}
			}
		});
		if (req != null) {
			req.close();
		}
		
		// No anchor from this or any earlier load gives an empty list.
		if (nextAnchor == null) {
			return items;
		}

		// Wait up to ten seconds before requesting the list
		for (int i = 0; i < 10; i++) {
			try {
				// Abandoned or offline returns the still-empty list without requesting the list.
				if (isAbandoned()) {
					return items;
				}

				if (!NetworkUtils.isNetworkAvailable(getContext())) {
					return items;
				}

				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// Request list
		req = ApiClient.queryFriendList(nextAnchor,
				new ApiRequest.ResponseCallback() {
					@Override
					public void onResponse(ApiResponse response) {
						ApiError e = response.getError();
						if (e == null) {
							JSONObject jo = response.getJson();
							try {
								long resultCode = jo.getLong("result");
								if (resultCode == 0) {
									JSONArray ja = jo.getJSONArray("data");
									if (ja != null && ja.length() > 0) {
										parseFriends(ja, items);
									}
								}
							} catch (JSONException je) {
								je.printStackTrace();
							}
						}
					}
				});
		if (req != null) {
			req.close();
		}

		for (int i = 0; i < items.size(); i++) {
			FriendRequest fr = items.get(i);
			if (!TextUtils.isEmpty(fr.iconUrl)) {
				// uid is parsed with Long.valueOf. get() blocks the loader thread until each
				// sticker task finishes.
				AsyncTask<String, Void, Bitmap> task = new PalsHelper.StickerLoadTask(getContext(), Long.valueOf(fr.uid), null);
				try {
					Bitmap b = task.execute(fr.iconUrl).get();
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (ExecutionException e) {
					e.printStackTrace();
				}
			}
		}

		if (items.size() > 0) {
			Collections.sort(items, statusComparator);
		}
		
		return items;
	}

	/**
	 * Compares the decimal text of requestType in descending order, so type 3 sorts before type 1.
	 */
	public static final Comparator<FriendRequest> statusComparator = new Comparator<FriendRequest>() {
		private final Collator collator = Collator.getInstance();
		@Override
		public int compare(FriendRequest lhs, FriendRequest rhs) {
			// Descending order of the request type.
			return collator.compare(String.valueOf(rhs.requestType), String.valueOf(lhs.requestType));
		}
	};

	/**
	 * Helper function to take care of releasing data for the given list if needed.
	 */
	protected void releaseItems(List<FriendRequest> items) {
		// For a simple List<> there is nothing to do.  For something like a Cursor, we
		// would close it here.
	}

	// Called when there is new data to deliver to the client
	@Override
	public void deliverResult(List<FriendRequest> data) {
		if (isReset()) {
			// An async query came in while the loader is stopped.  We don't need the result.
			if (data != null) {
				releaseItems(data);
			}
			return;
		}

		// The delivered list becomes the cached result, which onStartLoading delivers again.
		List<FriendRequest> oldItems = items;
		items = data;

		if (isStarted()) {
			// If the Loader is in a started state, have the superClass deliver the
			// results to the client.
			super.deliverResult(data);
		}

		// Invalidate the old data as we don't need it any more.
		if (oldItems != null && oldItems != data) {
			releaseItems(oldItems);
		}
	}

	@Override
	public void onCanceled(List<FriendRequest> data) {
		super.onCanceled(data);
		// At this point we can release the resources associated with 'data'
		// if needed.
		releaseItems(data);
	}

	/**
	 * Handles a request to completely reset the Loader.
	 */
	@Override
	protected void onReset() {
		super.onReset();

		// Ensure the loader is stopped
		onStopLoading();

		// At this point we can release the resources associated with 'items'
		// if needed.
		if (items != null) {
			releaseItems(items);
			items = null;
		}
	}

	/**
	 * Handles a request to start the Loader.
	 */
	@Override
	protected void onStartLoading() {
		if (items != null) {
			// If we currently have a result available, deliver it
			// immediately.
			deliverResult(items);
		}

		if (takeContentChanged() || items == null) {
			// If the data has changed since the last time it was loaded
			// or is not currently available, start a load.
			forceLoad();
		}
	}

	/**
	 * Handles a request to stop the Loader.
	 */
	@Override
	protected void onStopLoading() {
		// Attempt to cancel the current load task if possible.
		cancelLoad();
	}
}
