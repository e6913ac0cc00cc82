/*
 * Shows a non-cancelable full-screen progress dialog that runs one account or friend command
 * against ApiClient and reports the outcome to the parent fragment or activity through
 * ResultListener. onCreateDialog reads the command id and its string arguments, starts a
 * one-second timeout timer and calls dispatchRequest, which routes to one method per command. Each
 * method sends an ApiRequest whose callback posts either an error (MSG_RESULT, shown in a
 * MessageDialog) or a result (MSG_RESULT_LATER, passed on by notifyParent) to the fragment's
 * Handler. The login commands also queue follow-up steps in pendingResults, which
 * processPendingResult runs one at a time. Their result is re-posted every second until that queue
 * is empty and the fragment is resumed, and a failing step discards it and shows an error instead.
 * Commands that must wait for the server run on AsyncTask's thread pool, using the nested tasks
 * for friend-list paging and region checks.
 */
package com.branotix.fenvazo.ui.pals;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.branotix.ilib.net.v2.ApiClient;
import com.branotix.ilib.net.v2.ApiError;
import com.branotix.ilib.net.v2.ApiRequest;
import com.branotix.ilib.net.v2.ApiResponse;
import com.branotix.ilib.net.v2.NetAccessToken;
import com.branotix.ilib.net.v2.GenderTypes.GenderCode;
import com.branotix.fenvazo.R;

import app.heartrate.MessageDialog;
import util.LinkUtils;
import logging.Logger;
import app.fitness.AppSettings;
import app.fitness.FriendEntry;
import app.fitness.PreferenceKeys;
import app.fitness.UserProfile;
import util.NetworkUtils;
import app.training.HealthStore;
import app.util.AppUtils2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements MessageDialogListener so that however the error dialog closes, its result code is
 * forwarded to the parent and this dialog is dismissed.
 */
public class AccountDialogFragment extends DialogFragment
	implements MessageDialog.MessageDialogListener
{
	private static final String TAG = AccountDialogFragment.class.getSimpleName();
	/**
	 * Implemented by the parent fragment or, failing that, the activity; onResult receives the
	 * command id this dialog was created with, then a RESULT_* value or the code the error dialog
	 * hands back, and a payload that depends on the command.
	 */
	public static interface ResultListener
	{
		void onResult(int cmdId, int resultCode, Object payload);
	}
	
	private boolean resumed;
	private View rootView;
	/**
	 * Static, like hasMoreRecords below, so every instance shares them; each timeline page
	 * callback sets it to that page's result or error code.
	 */
	private static long lastResultCode;
	private static boolean hasMoreRecords;
	/**
	 * Seconds the timer may count down while no follow-up steps are queued; onCreateDialog copies
	 * it into timeoutSeconds.
	 */
	private static int DEFAULT_TIMEOUT_SECONDS = 120;
	/**
	 * Loads the signed-in account's friend list through FriendListTask and then downloads each
	 * friend's sticker icon, waiting for every download in turn. The callback gets the list and 0,
	 * or null and 10 when the list could not be loaded. Both inner waits block this task's pool
	 * thread.
	 */
	public static class FriendSearchTask extends AsyncTask<String, Void, List<FriendItem>>
	{
		public static interface LoadCallback
		{
			void onLoaded(List<FriendItem> entries, long errorCode);
		}
		
		private WeakReference<Context> contextRef;
		/**
		 * Held weakly, so the caller must keep its own strong reference (processPendingResult
		 * stores it in searchCallback), or the callback may be collected before onPostExecute
		 * runs.
		 */
		private WeakReference<LoadCallback> callbackRef = null;
		/**
		 * Static and reset at the start of each doInBackground, so it is shared by every
		 * FriendSearchTask instance.
		 */
		private static long lastResult = 0;
		
		public FriendSearchTask(Context context, LoadCallback callback)
		{
			contextRef = new WeakReference<Context>(context);
			if (callback != null)
			{
				callbackRef = new WeakReference<LoadCallback>(callback);
			}
		}
		
		@Override
		protected List<FriendItem> doInBackground(String ... params)
		{
			if (contextRef.get() == null)
			{
				return null;
			}
			Context context = contextRef.get();
			String key = params[0];
			List<FriendItem> entries = null;
			lastResult = 0;
			try
			{
				FriendListTask task = new FriendListTask(context);
				// Runs the list task and blocks until it ends; a null list means a page failed and
				// is reported as 10.
				entries = task.execute(String.valueOf(key)).get();
				if (entries == null)
				{
					lastResult = 10;
					return null;
				}
				for (int i = 0; i < entries.size(); i++)
				{
					FriendItem friend = entries.get(i);
					// Downloads run one after another; an exception in any of them is swallowed
					// below, and the list already loaded is still returned with lastResult 0.
					if (!TextUtils.isEmpty(friend.iconUrl))
					{
						PalsHelper.StickerLoadTask loadTask = new PalsHelper.StickerLoadTask(context, friend.uid, null);
						loadTask.execute(friend.iconUrl).get();
					}
				}
			}
			catch (Exception e)
			{
				
			}
			return entries;
		}
		
		@Override
		protected void onPostExecute(List<FriendItem> entries)
		{
			// Nothing is reported when no callback was given or it has already been collected.
			if (callbackRef != null && callbackRef.get() != null)
			{
				callbackRef.get().onLoaded(entries, lastResult);
			}
		}
	}
	
	/**
	 * Fetches the whole friend list 20 entries per page with synchronous requests, returning the
	 * list when the last page ended with result 0 and null otherwise. onPostExecute does nothing,
	 * so callers read the value through get().
	 */
	public static class FriendListTask extends AsyncTask<String, Void, List<FriendItem>>
	{
		private WeakReference<Context> contextRef;
		/**
		 * Static, so every FriendListTask reads and writes the same paging flag and code.
		 */
		private static boolean hasMore;
		private static long resultCode;
		public FriendListTask(Context context)
		{
			contextRef = new WeakReference<Context>(context);
		}
		
		@Override
		protected List<FriendItem> doInBackground(String ... params)
		{
			if (contextRef.get() == null)
			{
				return null;
			}
			Context context = contextRef.get();
			String key = params[0];
			final List<FriendItem> entries = new ArrayList<FriendItem>();
			int step = 20;
			ApiRequest request;
			hasMore = true;
			resultCode = 0;
			int offset = 0;
			// If the server answers result 4, 4, then 0 for 45 friends, the pages at offsets 0, 20
			// and 40 add 20, 20 and 5 entries; the loop stops after the third, and the list of 45
			// is returned because resultCode ends at 0.
			while (hasMore)
			{
				request = ApiClient.getFriends(offset, step, new ApiRequest.ResponseCallback() {
					@Override
					public void onResponse(ApiResponse response)
					{
						ApiError error = response.getError();
						// An ApiError with code 4 still has its body parsed; any other error
						// stores its code and leaves hasMore false, which ends the loop.
						if (error != null && error.code != 4)
						{
							resultCode = error.code;
							return;
						}
						JSONObject payload = response.getJson();
						try
						{
							long result = payload.getLong("result");
							if (result == 0 || result == 4)
							{
								JSONArray array = payload.getJSONArray("data");
								for (int i = 0; i < array.length(); i++)
								{
									JSONObject item = array.getJSONObject(i);
									// Items for which FriendItem.fromJson returns null are
									// skipped.
									FriendItem friend = FriendItem.fromJson(item);
									if (friend != null)
									{
										entries.add(friend);
									}
								}
								// A result other than 0 or 4 leaves hasMore false and resultCode
								// as the previous page set it, so paging stops there.
								hasMore = (result == 4);
								resultCode = result;
							}
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}
					}
				});
				// Cleared before each send so the loop continues only if the callback has set it
				// again by the time sendSync returns; a null request sends nothing and ends the
				// loop.
				hasMore = false;
				if (request != null)
				{
					request.sendSync();
				}
				if (hasMore)
				{
					offset += step;
				}
			}

			if (resultCode == 0)
			{
				return entries;
			}
			else
			{
				return null;
			}
		}
		
		@Override
		protected void onPostExecute(List<FriendItem> entries)
		{
		}
	}

	/**
	 * Checks a region with the server synchronously and returns its result or error code as an
	 * Integer; callers treat 0 as a passed check and any other value as a failure. An empty region
	 * argument is replaced by the saved profile's region, or by the default region when that is
	 * empty too.
	 */
	public static class AccountCheckTask extends AsyncTask<String, Void, Integer>
	{
		private static long resultCode;
		private WeakReference<Context> contextRef;
		
		public AccountCheckTask(Context context)
		{
			contextRef = new WeakReference<Context>(context);
		}
		
		@Override
		protected Integer doInBackground(String ... params)
		{
			if (contextRef.get() == null)
			{
				return null;
			}
			resultCode = 0;
			Context context = contextRef.get();
			String uid = params[0];
			String region = params[1];
			// params[1] must be non-null, since isEmpty is called on it directly.
			if (region.isEmpty())
			{
				UserProfile user = UserProfile.load(contextRef.get());
				if (user.region.isEmpty())
				{
					region = LinkUtils.getDefaultRegion(context);
				}
				else
				{
					region = user.region;
				}
			}
			ApiRequest request;
			request = ApiClient.checkRegion(region, new ApiRequest.ResponseCallback() {
				@Override
				public void onResponse(ApiResponse response)
				{
					ApiError error = response.getError();
					if (error == null)
					{
						JSONObject payload = response.getJson();
						try
						{
							resultCode = payload.getLong("result");
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}
					}
					else
					{
						resultCode = error.code;
					}
				}
			});
			if (request != null)
			{
				request.sendSync();
			}
			// The long code is narrowed to int for the Integer result.
			return (int)resultCode;
		}
		
		@Override
		protected void onPostExecute(Integer result)
		{
		}
	}

	
	/**
	 * Queue of follow-up steps for the login commands. Only its head runs; each step's completion
	 * removes it and starts the next. While it is non-empty, timer ticks do not count down and
	 * results for the parent wait. It stays null until addPendingResult first creates it.
	 */
	private ArrayList<PendingResult> pendingResults;
	
	/**
	 * One queued step: type is a PENDING_* value that chooses how processPendingResult runs it,
	 * payload is the FriendItem or Bitmap it acts on, and code starts at 10 until a silent update
	 * records 0 or the server's error code.
	 */
	public static class PendingResult
	{
		public int type;
		public Object payload;
		public int code;
		
		public PendingResult(int type, Object payload)
		{
			this.type = type;
			this.payload = payload;
			this.code = 10;
		}
	}
	
	/**
	 * All three factories store the command id under m_reqCmdId and make the dialog
	 * non-cancelable, so back presses do not close it; notifyParent dismisses it.
	 */
	public static AccountDialogFragment newInstance(int id)
	{
		AccountDialogFragment f = new AccountDialogFragment();
		Bundle args = new Bundle();
		args.putInt("m_reqCmdId", id);
		f.setArguments(args);
		f.setCancelable(false);
		return f;
	}	
	
	/**
	 * Wraps one value into a one-element m_dataArray. A null or empty value stores no array and
	 * leaves requestArgs null, so commands that index requestArgs need a non-empty value here.
	 */
	public static AccountDialogFragment newInstance(int id, String valuePair)
	{
		AccountDialogFragment f = new AccountDialogFragment();
		Bundle args = new Bundle();
		args.putInt("m_reqCmdId", id);
		if (!TextUtils.isEmpty(valuePair))
		{
			String[] pairs = new String[]{valuePair};
			args.putStringArray("m_dataArray", pairs);
		}
		f.setArguments(args);
		f.setCancelable(false);
		return f;
	}
	
	/**
	 * Arguments are positional per command: CMD_THIRD_PARTY_BIND, for example, reads user id,
	 * encoded password, name and gender at indexes 0 to 3, and CMD_UPDATE_PROFILE reads indexes 0
	 * to 7.
	 */
	public static AccountDialogFragment newInstance(int id, String [] valuePairs)
	{
		AccountDialogFragment f = new AccountDialogFragment();
		Bundle args = new Bundle();
		args.putInt("m_reqCmdId", id);
		if (valuePairs != null && valuePairs.length > 0)
		{
			args.putStringArray("m_dataArray", valuePairs);
		}
		f.setArguments(args);
		f.setCancelable(false);
		return f;
	}	

	private Timer timer;
	/**
	 * Idempotent: a second call finds timer null and does nothing. It runs before every MSG_RESULT
	 * is queued and again on destroy.
	 */
	private void cancelTimer()
	{
		if (timer != null)
		{
			timer.cancel();
			timer = null;
		}
	}
	
	/**
	 * Seconds left before RESULT_TIMEOUT; each timer tick decrements it while no steps are queued,
	 * and it is saved across recreation.
	 */
	private int timeoutSeconds;
	/**
	 * Command ids routed by dispatchRequest and echoed back through ResultListener; any id without
	 * a branch there, such as CMD_NONE, ends with RESULT_CANCEL.
	 */
	public static final int CMD_NONE =0;
	public static final int CMD_LOGIN =1;
	public static final int CMD_LOGOUT =2;
	public static final int CMD_DELETE_ACCOUNT = 3;
	public static final int CMD_FORGOT_PASSWORD = 4;
	public static final int CMD_ONE_STEP_LOGIN = 5;
	public static final int CMD_THIRD_PARTY_BIND = 6;
	public static final int CMD_UPDATE_PROFILE = 7;
	public static final int CMD_UPDATE_PIC = 8;
	public static final int CMD_QUICK_LOGIN = 9;
	public static final int CMD_THIRD_PARTY_LINK = 10;
	public static final int CMD_REQUEST_FRIEND = 20;
	public static final int CMD_ACCEPT_FRIEND = 21;
	public static final int CMD_UNFRIEND = 22;
	public static final int CMD_QUERY_UID = 23;
	public static final int CMD_SEND_MESSAGE = 30;
	public static final int CMD_LOAD_TIMELINE = 31;
	public static final int CMD_REQUEST_AUTHORIZE = 32;
	public static final int CMD_VERIFY_ACCOUNT = 33;
	 
	/**
	 * Local result codes are zero or negative; positive codes passed to postResult come from
	 * server results, ApiError codes or the fixed fallbacks 10 and 6.
	 */
	public static final int RESULT_OK = 0;
	public static final int RESULT_CANCEL = -1;
	public static final int RESULT_NO_NETWORK = -2;
	public static final int RESULT_TIMEOUT = -3;
	public static final int RESULT_CANCELLED_BY_USER = -4;
	public static final int RESULT_ALREADY_DONE = -5;
	public static final int RESULT_FAILED = -6;
	public static final int RESULT_ERROR = -100; // internal error
	
	/**
	 * Step types for PendingResult: processPendingResult runs FRIEND_INFO through PreferenceKeys,
	 * SELF_FRIEND through FriendSearchTask, FRIEND as a silent profile update and BITMAP as a
	 * silent picture upload.
	 */
	public static int PENDING_FRIEND = 0;
	public static int PENDING_BITMAP = 1;
	public static int PENDING_SELF_FRIEND = 2;
	public static int PENDING_FRIEND_INFO = 3;
	
	/**
	 * Message kinds for the handler: MSG_RESULT_LATER carries a result for the parent, MSG_RESULT
	 * an error for the dialog, MSG_TIMER_TICK one elapsed second.
	 */
	private static int MSG_RESULT_LATER=1;
	private static int MSG_RESULT = 2;
	private static int MSG_TIMER_TICK = 3;
	
	
	private int requestCmd;
	private String[] requestArgs;
	/**
	 * Loaded once in onCreateDialog; login reads its email and encoded password and verifyAccount
	 * its uid.
	 */
	private UserProfile session;
	private Dialog dialog;
	/**
	 * Results and timer ticks all pass through this Handler, so callbacks from network and pool
	 * threads reach the UI only here. Built without a Looper argument, it uses the Looper of the
	 * thread that constructs the fragment.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// A message for a destroyed fragment (a result arriving after it) is dropped, not
			// re-posted.
			if (!isAdded())
			{
				return;
			}
			if (msg.what == MSG_TIMER_TICK)
			{
				// Ticks count down only while no steps are queued. With the default 120 and a tick
				// at once and then every second, the 120th tick, about 119 seconds in, reaches 0
				// and posts RESULT_TIMEOUT.
				if (pendingResultCount() <= 0)
				{
					timeoutSeconds--;
					if (timeoutSeconds <= 0)
					{
						cancelTimer();
						postResult(AccountDialogFragment.RESULT_TIMEOUT, "", 0);
					}
				}
			}
			else if (msg.what == MSG_RESULT)
			{
				// While paused the error is re-posted every 1000 ms, so the error dialog, a child
				// fragment, is added only once the fragment is resumed.
				if (!resumed)
				{
					postResult(msg.arg1, (String) msg.obj, 1000);
				}
				else
				{
					// notify the local user
					showErrorDialog(msg.arg1, (String) msg.obj);
				}
			}
			else if (msg.what == MSG_RESULT_LATER)
			{
				// A result waits, re-posted every second, until the fragment is resumed and every
				// queued step has finished; when a step fails, handleDialogResult removes these
				// messages, so the parent never receives the waiting result.
				if (!resumed || pendingResultCount() > 0)
				{
					postReturn(msg.arg1, msg.obj, 1000);
				}
				else
				{
					// notify the parent activity
					notifyParent(msg.arg1, msg.obj);
				}

			}
		}
	};
	
	private int resultLater = -1;
	/**
	 * The FriendItem a login returns as its RESULT_OK payload; updateUserPicSilently writes the
	 * uploaded icon URL into it, and the parent sees that URL because the result is held until the
	 * queue empties.
	 */
	private Object currentFriend = null;
	/**
	 * Stops the timeout timer first, so once an error is pending no RESULT_TIMEOUT follows; the
	 * long code is narrowed to int for arg1.
	 */
	private void postResult(long errorCode, String extra, long delay)
	{
		cancelTimer();
		if (handler != null)
		{
			Message msg = new Message();
			msg.what = MSG_RESULT;
			msg.arg1 = (int) errorCode;
			msg.obj = extra;
			handler.sendMessageDelayed(msg, delay);
		}
	}
	
	/**
	 * Unlike postResult it leaves the timer running; the handler holds the result until the queue
	 * is empty and the fragment is resumed.
	 */
	private void postReturn(int resultCode, Object extra, long delay)
	{
		if (handler != null)
		{
			Message msg = new Message();
			msg.what = MSG_RESULT_LATER;
			msg.arg1 = resultCode;
			msg.obj = extra;
			handler.sendMessageDelayed(msg, delay);
		}
	}
	
	/**
	 * Local failures such as JSON parse errors go out as RESULT_ERROR, which showErrorDialog maps
	 * to internal_error_e.
	 */
	private void postError(String message)
	{
		postResult(AccountDialogFragment.RESULT_ERROR, message, 0);
	}
	
	private ApiRequest pendingRequest;
	
	/**
	 * Kept in fields so the callbacks stay strongly reachable while their tasks run;
	 * FriendSearchTask holds its callback only through a WeakReference.
	 */
	private PreferenceKeys.PreloadCallback dialogListener = null;
	private FriendSearchTask.LoadCallback searchCallback = null;
	/**
	 * Binds a third-party account from requestArgs[0..3]: user id, password (decoded with
	 * AppUtils2.decodeBase64 before sending), name and gender string; the log line masks the
	 * password. Success returns the argument array itself to the parent, and a nonzero result or
	 * an ApiError goes to the error dialog.
	 */
	private void loginThirdPartyBind()
	{
		Logger.debug(TAG, "MA3rdBind , userId ->" + requestArgs[0] + "\npasswd -> ***" + "\nname -> " + requestArgs[2] + "\ngender -> " + GenderCode.fromString(requestArgs[3]));
		pendingRequest = ApiClient.bindThirdParty(requestArgs[0], AppUtils2.decodeBase64(requestArgs[1]), requestArgs[2], GenderCode.fromString(requestArgs[3]), new ApiRequest.ResponseCallback() {
			@Override
			public void onResponse(ApiResponse response)
			{
				ApiError error = response.getError();
				if (error == null)
				{
					JSONObject payload = response.getJson();
					try
					{
						long result = payload.getLong("result");
						if (result == 0)
						{
							postReturn(AccountDialogFragment.RESULT_OK, requestArgs, 0);
						}
						else
						{
							postResult(result, "", 0);
							return;
						}
					}
					catch (JSONException e)
					{
						e.printStackTrace();
						postError(e.toString());
					}
				}
				else
				{
					postResult(error.code, error.toString(), 0);
				}
			}
		});
		// When ApiClient returns no request, nothing is sent: code 10 is posted if the current
		// access token exists and is valid, otherwise 6. In showErrorDialog 6 shows
		// session_id_invalid_e, and 10, having no table row, shows communications_failure_e. The
		// other command methods end the same way.
		if (pendingRequest != null)
		{
			pendingRequest.send();
		}
		else
		{
			NetAccessToken token = NetAccessToken.current();
			if (token != null && token.isValid())
			{
				postResult(10, "", 0);
			}
			else
			{
				postResult(6, "", 0);
			}
		}
	}
	
	/**
	 * Logs in with requestArgs[0] and [1], the team name from PalsHelper and the gender from
	 * AppSettings. On result 0 it builds the caller's FriendItem, may run a blocking region check,
	 * and queues steps in this order: SELF_FRIEND, FRIEND, BITMAP when the server has no icon and
	 * a local photo loads, then FRIEND_INFO. The parent gets RESULT_OK with the entry once every
	 * step has finished.
	 */
	private void oneStepLogin()
	{
		String TAG = AccountDialogFragment.this.TAG;
		Logger.debug(TAG, "MAOneStepLogin ->  ");
		AppSettings appSettings = AppSettings.getInstance(getActivity());
		final String teamName = PalsHelper.getTeamName(getActivity());
		// Any gender setting other than "male", ignoring case, is sent as FEMALE.
		GenderCode genderCode = appSettings.getGender().equalsIgnoreCase("male") ? GenderCode.MALE : GenderCode.FEMALE;
		pendingRequest = ApiClient.oneStepLogin(requestArgs[0], requestArgs[1], teamName, genderCode, new ApiRequest.ResponseCallback() {
			@Override
			public void onResponse(ApiResponse response)
			{
				ApiError error = response.getError();
				if (error == null)
				{
					JSONObject payload = response.getJson();
					UserProfile user = UserProfile.load(getActivity());
					FriendItem entry;
					try
					{
						long result = payload.getLong("result");
						if (result != 0)
						{
							postResult(result, "", 0);
							return;
						}
						entry = new FriendItem();
						entry.uid = payload.getLong("uid");
						try
						{
							// Region falls back to the default region when the response has none;
							// an exception here leaves region unset.
							entry.region = payload.has("region") ? payload.getString("region") : LinkUtils.getDefaultRegion(getContext());
						}
						catch (Exception e)
						{
						}
						// Runs only when PalsHelper asks for it; a nonzero check result clears the
						// current access token and aborts before anything else is queued.
						if ((PalsHelper.needsAccountCheck(getActivity())) && result == 0)
						{
							long errCode = runAccountCheck(String.valueOf(entry.uid), entry.region);
							if (errCode != 0)
							{
								NetAccessToken.setCurrent(null);
								postResult(errCode, "", 0);
								return;
							}
						}
					
						// Queued before the entry is filled in; for this step processPendingResult
						// reads only the entry's uid.
						PendingResult pending = new PendingResult(PENDING_SELF_FRIEND, entry);		
						addPendingResult(pending);
						
						entry.name = user.name;
						if (TextUtils.isEmpty(entry.name)) {
							entry.name = getActivity().getString(R.string.me) ;
						}
						entry.gender = user.gender;
						// selfEntry carries what the FRIEND step pushes to the server: the locally
						// saved name and gender, with the name later set to "" when the response
						// has user_name and the sharing permission set to -1 when it has settings.
						FriendItem selfEntry = new FriendItem();
						selfEntry.uid = payload.getLong("uid");
						selfEntry.name = entry.name;
						selfEntry.gender = entry.gender;
						selfEntry.sharingPermission = entry.sharingPermission;
					
						// The saved email is cleared and saved before user_id is read, so a
						// response without user_id, or with an empty one, leaves the profile's
						// email empty; otherwise user_id becomes the email.
						user.email = "";
						UserProfile.saveProfile(getActivity(), user);
						// update user's cid
						try
						{
							String icd = payload.getString("user_id");
							if (!icd.isEmpty())
							{
								user.email = icd;
								UserProfile.saveProfile(getActivity(), user);
							}
						}
						catch (JSONException e)
						{
						}

						try
						{
							entry.name = payload.getString("user_name");
							selfEntry.name = "";
						}
						catch (JSONException e)
						{
						}

						try
						{
							JSONObject settings = payload.getJSONObject("settings");
							if (settings != null)
							{
								entry.sharingPermission = settings.getInt("sharing_permission");
								selfEntry.sharingPermission = -1;
							}
						}
						catch (JSONException e)
						{
						}
						try
						{
							// A present icon URL is downloaded synchronously by StickerLoadTask
							// before continuing; a missing user_icon_url throws here and leaves
							// iconUrl as it was, which lets the local-photo branch below run.
							entry.iconUrl = payload.getString("user_icon_url");
							try {
								PalsHelper.StickerLoadTask task = new PalsHelper.StickerLoadTask(getActivity(), entry.uid, null);
								task.execute(entry.iconUrl).get();
							}
							catch (InterruptedException e) {
								e.printStackTrace();
							} catch (ExecutionException e) {
								e.printStackTrace();
							}

						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}
						// An exception while reading the optional fields stops at that field; the
						// fields read before it are kept.
						try
						{
							if (payload.has("alias"))
							{
								entry.alias = payload.getString("alias");
							}							
							if (payload.has("intro"))
							{
								entry.intro = payload.getString("intro");
							}							
							if (payload.has("region"))
							{
								entry.region = payload.getString("region");
							}							
							if (payload.has("blog_url"))
							{
								entry.blogUrl = payload.getString("blog_url");
							}							
						}
						catch (Exception e)
						{						
						}
			
						pending = new PendingResult(PENDING_FRIEND, selfEntry);
						addPendingResult(pending);
					
						// Saves the local photo as the sticker under the new uid and queues its
						// upload; when the photo cannot be loaded, no upload step is queued.
						if (entry.iconUrl == null || entry.iconUrl.isEmpty())
						{
							// no uploaded icon, use the local picture
							Bitmap bitmap = PalsHelper.loadLocalPhoto(getActivity(), user.picUrl, user.uid);
							if (bitmap != null)
							{
								PalsHelper.saveStickerBitmap(getActivity(), bitmap, String.valueOf(entry.uid), false);
								pending = new PendingResult(PENDING_BITMAP, bitmap);
								addPendingResult(pending);
							}
						}
						
						pending = new PendingResult(PENDING_FRIEND_INFO, entry);
						addPendingResult(pending);
					}
					catch (JSONException e)
					{
						e.printStackTrace();
						postError(e.toString());
						return;
					}
					// Starts the head step, then posts RESULT_OK, which the handler holds until
					// the queue is empty.
					processPendingResult();
					currentFriend = entry;
					postReturn(AccountDialogFragment.RESULT_OK, entry, 0);
				}
				else
				{
					postResult(error.code, error.toString(), 0);
				}
			}
		});
		if (pendingRequest != null)
		{
			pendingRequest.send();
		}
		else
		{
			NetAccessToken token = NetAccessToken.current();
			if (token != null && token.isValid())
			{
				postResult(10, "", 0);
			}
			else
			{
				postResult(6, "", 0);
			}
		}		

		Logger.debug(TAG, "MAOneStepLogin End ->  ");
	}
	
	/**
	 * Logs in with the user name from AppSettings, its gender (anything but "male" becomes
	 * FEMALE), three empty strings and the default region as team name. Processing follows
	 * oneStepLogin, except that the name comes from user_name or the settings name, the FRIEND
	 * step is queued only when the response lacks settings, no local photo is uploaded, and
	 * accountType is taken from app_account or from value1 and value2.
	 */
	private void quickLogin()
	{
		String TAG = AccountDialogFragment.this.TAG;
		Logger.debug(TAG, "MAQuickLogin ->  ");
		AppSettings appSettings = AppSettings.getInstance(getActivity());
		GenderCode genderCode = appSettings.getGender().equalsIgnoreCase("male") ? GenderCode.MALE : GenderCode.FEMALE;
		final String teamName = LinkUtils.getDefaultRegion(getContext());
		
		pendingRequest =  ApiClient.quickLogin(appSettings.getUserName(), genderCode, "", "", "", teamName, new ApiRequest.ResponseCallback() {
			@Override
			public void onResponse(ApiResponse response)
			{
				ApiError error = response.getError();
				if (error == null)
				{
					JSONObject payload = response.getJson();
					UserProfile user = UserProfile.load(getActivity());
					FriendItem entry;
					try
					{
						long result = payload.getLong("result");
						if (result != 0)
						{
							postResult(result, "", 0);
							return;
						}
						entry = new FriendItem();
						entry.uid = payload.getLong("uid");
						try
						{
							entry.region = payload.has("region") ? payload.getString("region") : LinkUtils.getDefaultRegion(getContext());
						}
						catch (Exception e)
						{
						}

						if ((PalsHelper.needsAccountCheck(getActivity())) && result == 0)
						{
							long errCode = runAccountCheck(String.valueOf(entry.uid), entry.region);
							if (errCode != 0)
							{
								NetAccessToken.setCurrent(null);
								postResult(errCode, "", 0);
								return;
							}
						}	
						PendingResult pending = new PendingResult(PENDING_SELF_FRIEND, entry);		
						addPendingResult(pending);
						
						try
						{
							// The AppSettings name is used when the response has no user_name; if
							// both are empty, the R.string.me text is used.
							entry.name = payload.has("user_name") ? payload.getString("user_name") : appSettings.getUserName();
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}
						
						if (TextUtils.isEmpty(entry.name))
						{
							entry.name = getActivity().getString(R.string.me) ;
						}
						entry.gender = user.gender;
						// selfEntry has an empty name and gender -1, so the FRIEND step mainly
						// carries the sharing permission, which is the entry's own value because
						// settings were absent whenever that step is queued.
						FriendItem selfEntry = new FriendItem();
						selfEntry.uid = payload.getLong("uid");
						selfEntry.name = "";
						selfEntry.gender = -1;
						selfEntry.sharingPermission = entry.sharingPermission;

						boolean friendSync = false;
						try
						{
							JSONObject settings = payload.getJSONObject("settings");
							if (settings != null)
							{
								entry.sharingPermission = settings.getInt("sharing_permission");
								selfEntry.sharingPermission = -1;
								friendSync = true;
							}
						}
						catch (JSONException e)
						{
						}
						try
						{
							entry.iconUrl = payload.getString("user_icon_url");
							try {
								PalsHelper.StickerLoadTask task = new PalsHelper.StickerLoadTask(getActivity(), entry.uid, null);
								task.execute(entry.iconUrl).get();
							}
							catch (InterruptedException e) {
								e.printStackTrace();
							} catch (ExecutionException e) {
								e.printStackTrace();
							}

						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}
						try
						{
							if (payload.has("alias"))
							{
								entry.alias = payload.getString("alias");
							}							
							if (payload.has("intro"))
							{
								entry.intro = payload.getString("intro");
							}							
							if (payload.has("region"))
							{
								entry.region = payload.getString("region");
							}							
							if (payload.has("blog_url"))
							{
								entry.blogUrl = payload.getString("blog_url");
							}							
						}
						catch (Exception e)
						{						
						}
		
						// An app_type of "fb" sets accountType 2 and "google" sets 3; any other
						// type leaves accountType unchanged but still stores user_id. Without
						// app_account, value1 and value2 together set accountType 4.
						if (payload.has("app_account"))
						{
							JSONObject as3rd = payload.getJSONObject("app_account");
							if (as3rd != null)
							{
								String app_type = as3rd.getString("app_type");
								if (app_type.equalsIgnoreCase("fb"))
								{
									entry.accountType = 2;
								}
								else if (app_type.equalsIgnoreCase("google"))
								{
									entry.accountType = 3;
								}
								entry.appUserId = as3rd.getString("user_id");
							}
						}
						else if (payload.has("value1") && payload.has("value2")) 
						{
							entry.value1 = payload.getString("value1");
							entry.value2 = payload.getString("value2");
							entry.accountType = 4;
						}						
						// the profile is pushed only when the server sent no settings
						if (!friendSync)
						{
							pending = new PendingResult(PENDING_FRIEND, selfEntry);
							addPendingResult(pending);
						}
						pending = new PendingResult(PENDING_FRIEND_INFO, entry);
						addPendingResult(pending);
					}
					catch (JSONException e)
					{
						e.printStackTrace();
						postError(e.toString());
						return;
					}
					processPendingResult();
					currentFriend = entry;
					postReturn(AccountDialogFragment.RESULT_OK, entry, 0);
				}
				else
				{
					postResult(error.code, error.toString(), 0);
				}
			}
		});
		if (pendingRequest != null)
		{
			pendingRequest.send();
		}
		else
		{
			NetAccessToken token = NetAccessToken.current();
			if (token != null && token.isValid())
			{
				postResult(10, "", 0);
			}
			else
			{
				postResult(6, "", 0);
			}
		}		
	}

	/**
	 * Logs in with the saved profile's email and its password decoded with AppUtils2.decodeBase64.
	 * On result 0 it builds a FriendItem from the response and queues SELF_FRIEND and then
	 * FRIEND_INFO with that same object; no profile or picture update is queued. Missing
	 * user_name, settings or icon fields are logged and skipped.
	 */
	private void login()
	{
		Logger.debug(TAG, "MALogin ->  ");
		pendingRequest = ApiClient.login(session.email, AppUtils2.decodeBase64(session.password), new ApiRequest.ResponseCallback() {
			@Override
			public void onResponse(ApiResponse response)
			{
				ApiError error = response.getError();
				if (error == null)
				{
					JSONObject payload = response.getJson();
					FriendItem user;
					try
					{
						long result = payload.getLong("result");
						if (result != 0)
						{
							postResult(result, "", 0);
							return;
						}
						user = new FriendItem();
						user.uid = payload.getLong("uid");
						try {
							user.name = payload.getString("user_name");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						try
						{
							JSONObject settings = payload.getJSONObject("settings");
							if (settings != null)
							{
								user.sharingPermission = settings.getInt("sharing_permission");
							}
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}
						try
						{
							user.iconUrl = payload.getString("user_icon_url");
							try {
								PalsHelper.StickerLoadTask task = new PalsHelper.StickerLoadTask(getActivity(), user.uid, null);
								task.execute(user.iconUrl).get();
							}
							catch (InterruptedException e) {
								e.printStackTrace();
							} catch (ExecutionException e) {
								e.printStackTrace();
							}
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}					
						try
						{
							if (payload.has("alias"))
							{
								user.alias = payload.getString("alias");
							}							
							if (payload.has("intro"))
							{
								user.intro = payload.getString("intro");
							}							
							if (payload.has("region"))
							{
								user.region = payload.getString("region");
							}							
							if (payload.has("blog_url"))
							{
								user.blogUrl = payload.getString("blog_url");
							}							
						}
						catch (Exception e)
						{						
						}
						if (payload.has("app_account"))
						{
							JSONObject as3rd = payload.getJSONObject("app_account");
							if (as3rd != null)
							{
								String app_type = as3rd.getString("app_type");
								if (app_type.equalsIgnoreCase("fb"))
								{
									user.accountType = 2;
								}
								else if (app_type.equalsIgnoreCase("google"))
								{
									user.accountType = 3;
								}
								user.appUserId = as3rd.getString("user_id");
							}
						}
						
						PendingResult pending = new PendingResult(PENDING_SELF_FRIEND, user);
						addPendingResult(pending);
						
						pending = new PendingResult(PENDING_FRIEND_INFO, user);
						addPendingResult(pending);
					}
					catch (JSONException e)
					{
						e.printStackTrace();
						postError(e.toString());
						return;
					}
					processPendingResult();
					currentFriend = user;
					postReturn(AccountDialogFragment.RESULT_OK, user, 0);
				}
				else
				{
					postResult(error.code, error.toString(), 0);
				}
			}
		});
		if (pendingRequest != null)
		{
			pendingRequest.send();
		}
		else
		{
			NetAccessToken token = NetAccessToken.current();
			if (token != null && token.isValid())
			{
				postResult(10, "", 0);
			}
			else
			{
				postResult(6, "", 0);
			}
		}
	}
	
	/**
	 * Requests a password reset for email. A nonzero result goes to the error dialog as elsewhere.
	 */
	private void forgotPassword(final String email)
	{
		Logger.debug(TAG, "MAForgotPwd -> " + email);
		pendingRequest =  ApiClient.forgotPassword(email, new ApiRequest.ResponseCallback() {
			@Override
			public void onResponse(ApiResponse response)
			{
				ApiError error = response.getError();
				if (error == null)
				{
					JSONObject payload = response.getJson();
					try
					{
						long result = payload.getLong("result");
						if (result == 0)
						{
							postReturn(AccountDialogFragment.RESULT_OK, email, 0);
						}
						else
						{
							postResult(result, "", 0);
							return;
						}
					}
					catch (JSONException e)
					{
						e.printStackTrace();
						postError(e.toString());
					}
				}
				else
				{
					// Unlike the other commands, an ApiError here opens no error dialog: the
					// parent gets RESULT_FAILED with the email directly.
					postReturn(AccountDialogFragment.RESULT_FAILED, email, 0);
				}
			}
		});
		if (pendingRequest != null)
		{
			pendingRequest.send();
		}
		else
		{
			NetAccessToken token = NetAccessToken.current();
			if (token != null && token.isValid())
			{
				postResult(10, "", 0);
			}
			else
			{
				postResult(6, "", 0);
			}
		}
	}

	/**
	 * Links an account, using requestArgs[0] as the app type and requestArgs[1] as its user id;
	 * success returns the argument array.
	 */
	private void linkQuickAccount()
	{
		Logger.debug(TAG, "MA3rdLinkQuickAcc , appType ->" + requestArgs[0] + "\nuserId -> " + requestArgs[1]);
		pendingRequest = ApiClient.linkQuickAccount(requestArgs[0], requestArgs[1], new ApiRequest.ResponseCallback() {
			@Override
			public void onResponse(ApiResponse response)
			{
				ApiError error = response.getError();
				if (error == null)
				{
					JSONObject payload = response.getJson();
					try
					{
						long result = payload.getLong("result");
						if (result == 0)
						{
							postReturn(AccountDialogFragment.RESULT_OK, requestArgs, 0);
						}
						else
						{
							postResult(result, "", 0);
							return;
						}
					}
					catch (JSONException e)
					{
						e.printStackTrace();
						postError(e.toString());
					}
				}
				else
				{
					postResult(error.code, error.toString(), 0);
				}
			}
		});
		if (pendingRequest != null)
		{
			pendingRequest.send();
		}
		else
		{
			NetAccessToken token = NetAccessToken.current();
			if (token != null && token.isValid())
			{
				postResult(10, "", 0);
			}
			else
			{
				postResult(6, "", 0);
			}
		}
	}

	/**
	 * On result 0 local pals data is reset before the parent gets RESULT_OK with the boxed payload
	 * 0.
	 */
	private void deleteAccount()
	{
		Logger.debug(TAG, "MADeleteAccount -> ");
		pendingRequest = ApiClient.deleteAccount(new ApiRequest.ResponseCallback() {
			@Override
			public void onResponse(ApiResponse response)
			{
				ApiError error = response.getError();
				if (error == null)
				{
					JSONObject payload = response.getJson();
					try
					{
						long result = payload.getLong("result");
						if (result == 0)
						{
							PalsHelper.resetPalsData(getActivity());
							postReturn(AccountDialogFragment.RESULT_OK, 0, 0);
						}
						else
						{
							postResult(result, "", 0);
							return;
						}
					}
					catch (JSONException e)
					{
						e.printStackTrace();
						postError(e.toString());
					}
				}
				else
				{
					postResult(error.code, error.toString(), 0);
				}
			}
		});
		if (pendingRequest != null)
		{
			pendingRequest.send();
		}
		else
		{
			NetAccessToken token = NetAccessToken.current();
			if (token != null && token.isValid())
			{
				postResult(10, "", 0);
			}
			else
			{
				postResult(6, "", 0);
			}
			return;
		}
	}

	/**
	 * Local pals data is reset and RESULT_OK returned whatever the server answers, and also when
	 * no request can be built and no valid token exists; only a missing request with a valid token
	 * posts 10. Nothing is posted while the fragment has no activity, and exceptions from the
	 * reset are swallowed.
	 */
	private void logout()
	{
		Logger.debug(TAG, "MALogout -> ");
		pendingRequest = ApiClient.logout(new ApiRequest.ResponseCallback() {
			@Override
			public void onResponse(ApiResponse response)
			{
				ApiError error = response.getError();
				if (error == null)
				{
					response.getJson();
				}
				// do the same thing, even if error happened
				try
				{
					if (getActivity() != null)
					{
						PalsHelper.resetPalsData(getActivity());
						postReturn(AccountDialogFragment.RESULT_OK, null, 0);
					}
				}
				catch (Exception e)
				{
				}
			}
		});
		if (pendingRequest != null)
		{
			pendingRequest.send();
		}
		else
		{
			NetAccessToken token = NetAccessToken.current();
			if (token != null && token.isValid())
			{
				postResult(10, "", 0);
			}
			else
			{
				try
				{
					if (getActivity() != null)
					{
						PalsHelper.resetPalsData(getActivity());
						postReturn(AccountDialogFragment.RESULT_OK, null, 0);
					}
				}
				catch (Exception e)
				{
				}
			}
		}
	}

	/**
	 * Parses one timeline item: its "message" string goes through PushMessage2.parseGcmMessage and
	 * its "time" is copied over; a missing field yields null, and the caller skips the item.
	 */
	private UserProfile.PushMessage2 parseMessage(JSONObject item)
	{
		UserProfile.PushMessage2 history = null;
		try
		{
			String raw = item.getString("message");
			history = UserProfile.PushMessage2.parseGcmMessage(getActivity(), raw);
			history.time = item.getLong("time");
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			return null;
		}
		return history;
	}
	/**
	 * Requests the target's records between startTime and endTime and, on success, returns the
	 * timeline request JSON it was given to the parent as RESULT_OK; the response body is not read
	 * here. A targetId of -1 returns RESULT_ERROR without any request.
	 */
	private void fetchRecords(JSONObject timeline, long targetId, long startTime, long endTime)
	{
		if (targetId == -1)
		{
			postReturn(RESULT_ERROR, null, 0);
			return;
		}
		final JSONObject finalTimeline = timeline;
		ApiRequest request = ApiClient.fetchRecords(targetId, startTime, endTime, new ApiRequest.ResponseCallback() {
			@Override
			public void onResponse(ApiResponse response)
			{
				ApiError error = response.getError();
				if (error == null)
				{
					postReturn(RESULT_OK, finalTimeline, 0);
				}
				else
				{
					postResult(error.code, error.toString(), 0);
				}
			}
		});
		if (request != null)
		{
			request.send();
		}
		else
		{
			NetAccessToken token = NetAccessToken.current();
			if (token != null && token.isValid())
			{
				postResult(10, "", 0);
			}
			else
			{
				postResult(6, "", 0);
			}
		}
	}
	
	/**
	 * Runs on a pool thread, as dispatchRequest arranges. It reads targetId, startTime and endTime
	 * from the request JSON; a missing field sets targetId to -1 and returns RESULT_ERROR to the
	 * parent. It then pages through the target's timeline 20 messages at a time, parsing each
	 * message into historyList, and calls fetchRecords after every page.
	 */
	private void loadTimeline(final JSONObject timeline)
	{
		long targetId=-1, startTime=-1, endTime=-1;
		try
		{
			targetId = timeline.getLong("targetId");
			startTime = timeline.getLong("startTime");
			endTime = timeline.getLong("endTime");
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			targetId = -1;
			endTime = -1;
		}
		if (targetId == -1)
		{
			postReturn(RESULT_ERROR, null, 0);
			return;
		}
		
		final long finalTargetId = targetId;
		final long finalStartTime = startTime;
		final long finalEndTime = endTime;
		
		List<Object> entries = new ArrayList<Object>();
		int step = 20;
		// Accumulates across pages, so each page's fetchRecords call sees every message parsed so
		// far.
		final List<UserProfile.PushMessage2> historyList = new ArrayList<UserProfile.PushMessage2>();

		final UserProfile userSelf = UserProfile.load(getActivity());
		final HealthStore store = new HealthStore(getActivity());
		int offset = 0;
		
		lastResultCode = 0;
		ApiRequest request = null;		
		hasMoreRecords = true;		
		// The loop repeats only if the callback has set hasMoreRecords by the time the page is
		// done: each page is sent with sendSync on a pool thread, and the loop waits for it. The
		// flag is reset just before each send.
		while (hasMoreRecords)
		{
			request = ApiClient.getTimeline(finalTargetId, 0, offset, step, new ApiRequest.ResponseCallback() {
				@Override
				public void onResponse(ApiResponse response)
				{
					ApiError error = response.getError();
					// An ApiError with code 4 still has its body parsed; any other error goes to
					// the error dialog and ends paging.
					if (error != null && error.code != 4)
					{
						lastResultCode = error.code;
						postResult(error.code, error.toString(), 0);
						return;
					}
					JSONObject payload = response.getJson();
					lastResultCode = (int)0;
					try
					{
						long rc = payload.getLong("result");
						// A result other than 0 or 4 returns without posting anything, and paging
						// ends because the flag was cleared before the send.
						if (rc != 0 && rc != 4) return;
						JSONArray data = payload.getJSONArray("data");
						for (int i = 0; i < data.length(); i++)
						{
							JSONObject item = data.getJSONObject(i);
							UserProfile.PushMessage2 history = parseMessage(item);
							if (history != null)
							{
								history.setOwnerUid(userSelf.uid);
								historyList.add(history);
							}
						}
						hasMoreRecords = (rc == 4);
						lastResultCode = (int)rc;
						// With messages parsed so far, records are requested from time 0 up to one
						// past the last parsed message's time: if that message's time is 1500, the
						// range is 0 to 1501. With none, the request's own range is used.
						if (historyList.size() > 0)
						{
							UserProfile.PushMessage2 last = historyList.get(historyList.size() - 1);
							fetchRecords(timeline, finalTargetId, 0, last.time + 1);
						}
						else
						{
							fetchRecords(timeline, finalTargetId, finalStartTime, finalEndTime);
						}
					}
					catch (JSONException e)
					{
						e.printStackTrace();
						postResult(RESULT_ERROR, error != null ? error.toString() : e.toString(), 0);
						return;
					}
				}
			});
			hasMoreRecords = false;
			if (request != null)
			{
				// The FutureTask runs sendSync on another pool thread while this one blocks on
				// get(); a failed or interrupted wait is only logged, and the loop then checks
				// hasMoreRecords as usual.
				FutureTask<ApiResponse> page = new FutureTask<ApiResponse>(request::sendSync);
				AsyncTask.THREAD_POOL_EXECUTOR.execute(page);
				try
				{
					page.get();
				}
				catch (InterruptedException | ExecutionException e)
				{
					e.printStackTrace();
				}
			}	
			if (hasMoreRecords)
			{
				offset += step;
			}
		}
	}
	
	/**
	 * Runs on a pool thread. It checks the saved profile's uid with an empty region, so
	 * AccountCheckTask falls back to the profile or default region; 0 returns RESULT_OK, and
	 * anything else clears the current access token and shows the error.
	 */
	private void verifyAccount()
	{
		long forceLogout = runAccountCheck(session.uid, "");

		if (forceLogout == 0)
		{
			postReturn(RESULT_OK, null, 0);
		}
		else
		{
			NetAccessToken.setCurrent(null);
			postResult(forceLogout, "", 0);
		}
	}
	
	/**
	 * Blocks the calling thread until the check finishes; from verifyAccount, that is a pool
	 * thread. A failed or interrupted wait yields 10, which callers treat as a failed check.
	 */
	private int runAccountCheck(String targetId, String region)
	{		
		AsyncTask<String, Void, Integer> task = new AccountCheckTask(getActivity());
		try
		{
			return task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{String.valueOf(targetId), region}).get();
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		catch (ExecutionException e)
		{
			e.printStackTrace();
		}
		return 10;
		
	}
	
	/**
	 * Routes requestCmd to its method on the calling thread, except the uid query, timeline and
	 * account verification, which block and so run on the pool. Without network it posts
	 * RESULT_NO_NETWORK and sends nothing.
	 */
	private void dispatchRequest()
	{
		if (!NetworkUtils.isNetworkAvailable(getActivity()))
		{
			postResult(RESULT_NO_NETWORK, "", 0);
			return;
		}
		if (requestCmd == CMD_LOGIN)
		{
			login();
		}
		else if (requestCmd == CMD_ONE_STEP_LOGIN)
		{
			oneStepLogin();
		}
		else if (requestCmd == CMD_THIRD_PARTY_BIND)
		{
			loginThirdPartyBind();
		}
		else if (requestCmd == CMD_THIRD_PARTY_LINK)
		{
			linkQuickAccount();
		}
		else if (requestCmd == CMD_LOGOUT)
		{
			logout();
		}		
		else if (requestCmd == CMD_QUICK_LOGIN)
		{
			quickLogin();
		}
		else if (requestCmd == CMD_UPDATE_PROFILE)
		{
			updateProfile();
		}
		else if (requestCmd == CMD_UPDATE_PIC)
		{
			// requestArgs[0] is the path of the picture file to upload.
			updateUserPic(requestArgs[0]);
		}
		else if (requestCmd == CMD_FORGOT_PASSWORD)
		{
			forgotPassword(requestArgs[0]);
		}
		else if (requestCmd == CMD_DELETE_ACCOUNT)
		{
			deleteAccount();
		}		
		else if (requestCmd == CMD_REQUEST_FRIEND)
		{
			requestBeFriend(requestArgs[0]);
		}				
		else if (requestCmd == CMD_ACCEPT_FRIEND)
		{
			requestFriendAccept(requestArgs[0]);
		}					
		else if (requestCmd == CMD_UNFRIEND)
		{
			requestUnfriend(requestArgs[0]);
		}					
		else if (requestCmd == CMD_QUERY_UID)
		{
			// Like the timeline and the account check below, it waits for the server, so it runs
			// on a pool thread and not on the main thread that runs onCreateDialog.
			AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> queryUid(requestArgs[0]));
		}						
		else if (requestCmd == CMD_SEND_MESSAGE)
		{
			// requestArgs[0] is the raw message text, parsed into a PushMessage2 before sending.
			UserProfile.PushMessage2 message = UserProfile.PushMessage2.parseGcmMessage(getActivity(), requestArgs[0]);
			sendGgmMessage(message);
		}
		else if (requestCmd == CMD_LOAD_TIMELINE)
		{
			JSONObject timeline = null;
			try
			{
				timeline = new JSONObject(requestArgs[0]);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			final JSONObject finalTimeline = timeline;
			AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> loadTimeline(finalTimeline));
		}
		else if (requestCmd == CMD_REQUEST_AUTHORIZE)
		{
			// requestArgs[1] must be a decimal integer; Integer.valueOf throws
			// NumberFormatException otherwise.
			int permission = Integer.valueOf(requestArgs[1]);
			requestAuthorize(requestArgs[0], permission);
		}
		else if (requestCmd == CMD_VERIFY_ACCOUNT)
		{
			AsyncTask.THREAD_POOL_EXECUTOR.execute(this::verifyAccount);
		}
		else 
		{
			// Any other command id, including CMD_NONE, ends with RESULT_CANCEL to the parent.
			postReturn(RESULT_CANCEL, null, 0);
		}
	}

	/**
	 * permission chooses which list carries the id: 1 puts it in the first list, 0 in the second,
	 * and any other value sends both lists as null. On result 0 a FriendEntry with state 1 and an
	 * empty extra is saved through FriendEntry.save before RESULT_OK returns the id.
	 */
	private void requestAuthorize(String id, int permission) {	
		Logger.debug(TAG, "MARequestAuthorize , id -> " + id + ", permission -> " + permission);
		String [] ids = new String[] {id};
		pendingRequest =  ApiClient.requestAuthorize(permission == 1 ? ids : null, permission != 0 ? null : ids, new ApiRequest.ResponseCallback() {
			@Override
			public void onResponse(ApiResponse response) {
				ApiError error = response.getError();
				if (error == null)
				{
					JSONObject payload = response.getJson();
					try {
						long result = payload.getLong("result");
						if (result == 0) {							
							FriendEntry newEntry = new FriendEntry();
							newEntry.state = 1;
							newEntry.extra = "";								
							ArrayList<FriendEntry> entries = new ArrayList<FriendEntry>();
							entries.add(newEntry);
							FriendEntry.save(entries, getActivity());
							postReturn(AccountDialogFragment.RESULT_OK, requestArgs[0], 0);
							return;
						} else {
							postResult(result, "", 0);
							return;
						}
					} catch (JSONException e) {
						e.printStackTrace();
						postError(e.toString());
					}
				}
				else
				{
					postResult(error.code, error.toString(), 0);
				}
			}
		});
		if (pendingRequest != null)
		{
			pendingRequest.send();
		}
		else
		{
			NetAccessToken token = NetAccessToken.current();
			if (token != null && token.isValid())
			{
				postResult(10, "", 0);
			}
			else
			{
				postResult(6, "", 0);
			}
		}
	}

	/**
	 * targetId must be a decimal uid; Long.valueOf throws otherwise, on the thread running
	 * dispatchRequest. Result 2, or an ApiError with code 2, returns RESULT_ALREADY_DONE rather
	 * than an error.
	 */
	private void requestBeFriend(final String targetId)
	{
		Logger.debug(TAG, "MAReqBeFriend , uid target -> " + targetId);
		pendingRequest =  ApiClient.requestFriend(Long.valueOf(targetId),new ApiRequest.ResponseCallback() {
			@Override
			public void onResponse(ApiResponse response)
			{
				ApiError error = response.getError();
				if (error == null)
				{
					JSONObject payload = response.getJson();
					try
					{
						long result = payload.getLong("result");
						if (result == 0)
						{
							postReturn(AccountDialogFragment.RESULT_OK, requestArgs[0], 0);
							return;
						}
						else if (result == 2)
						{
							postReturn(AccountDialogFragment.RESULT_ALREADY_DONE, requestArgs[0], 0);
							return;
						}
						else
						{
							postResult(result, "", 0);
							return;
						}
					}
					catch (JSONException e)
					{
						e.printStackTrace();
						postError(e.toString());
					}
				}
				else
				{
					if (error.code == 2)
					{
						postReturn(AccountDialogFragment.RESULT_ALREADY_DONE, requestArgs[0], 0);
					}
					else
					{
						postResult(error.code, error.toString(), 0);
					}
				}
			}
		});
		if (pendingRequest != null)
		{
			pendingRequest.send();
		}
		else
		{
			NetAccessToken token = NetAccessToken.current();
			if (token != null && token.isValid())
			{
				postResult(10, "", 0);
			}
			else
			{
				postResult(6, "", 0);
			}
		}
	}
	
	/**
	 * An ApiError with code 3 counts as success and returns RESULT_OK with the id; targetId must
	 * parse as a long.
	 */
	private void requestFriendAccept(final String targetId) {		
		Logger.debug(TAG, "MAFriendAccept , uid target -> " + targetId);
		pendingRequest = ApiClient.acceptFriend(Long.valueOf(targetId), new ApiRequest.ResponseCallback() {
			@Override
			public void onResponse(ApiResponse response)
			{
				ApiError error = response.getError();
				if (error == null)
				{
					JSONObject payload = response.getJson();
					try
					{
						long result = payload.getLong("result");
						if (result == 0)
						{
							postReturn(AccountDialogFragment.RESULT_OK, requestArgs[0], 0);
							return;
						}
						else
						{
							postResult(result, "", 0);
							return;
						}
					}
					catch (JSONException e)
					{
						e.printStackTrace();
						postError(e.toString());
					}
				}
				else
				{
					if (error.code == 3)
					{
						postReturn(AccountDialogFragment.RESULT_OK, requestArgs[0], 0);
					}
					else
					{
						postResult(error.code, error.toString(), 0);
					}
				}
			}
		});
		if (pendingRequest != null)
		{
			pendingRequest.send();
		}
		else
		{
			NetAccessToken token = NetAccessToken.current();
			if (token != null && token.isValid())
			{
				postResult(10, "", 0);
			}
			else
			{
				postResult(6, "", 0);
			}
		}
	}
	
	/**
	 * As with accepting, an ApiError with code 3 counts as success and returns RESULT_OK with the
	 * id.
	 */
	private void requestUnfriend(final String targetId) {
		Logger.debug(TAG, "MAFriendUnFriend , uid target -> " + targetId);
		pendingRequest =  ApiClient.unfriend(Long.valueOf(targetId),new ApiRequest.ResponseCallback() {
			@Override
			public void onResponse(ApiResponse response)
			{
				ApiError error = response.getError();
				if (error == null)
				{
					JSONObject payload = response.getJson();
					try
					{
						long result = payload.getLong("result");
						if (result == 0)
						{
							postReturn(AccountDialogFragment.RESULT_OK, requestArgs[0], 0);
							return;
						}
						else
						{
							postResult(result, "", 0);
							return;
						}
					}
					catch (JSONException e)
					{
						e.printStackTrace();
						postError(e.toString());
					}
				}
				else
				{
					if (error.code == 3)
					{
						postReturn(AccountDialogFragment.RESULT_OK, requestArgs[0], 0);
					}
					else
					{
						postResult(error.code, error.toString(), 0);
					}
				}
			}
		});
		if (pendingRequest != null)
		{
			pendingRequest.send();
		}
		else
		{
			NetAccessToken token = NetAccessToken.current();
			if (token != null && token.isValid())
			{
				postResult(10, "", 0);
			}
			else
			{
				postResult(6, "", 0);
			}
		}
	}
	
	/**
	 * Blocks the calling thread until FriendListTask finishes. The loaded list goes to the parent
	 * as RESULT_OK; a list that could not be loaded, or an interrupted or failed wait, posts an
	 * error.
	 */
	private void queryUid(String targetId){
		Logger.debug(TAG, "MAFriendUnFriend , query uid target -> " + targetId);
		String errorMsg = "";
		AsyncTask<String, Void, List<FriendItem>> task = new FriendListTask(getActivity());
		try
		{
			List<FriendItem> entries  = null;
			entries = task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{targetId}).get();
			if (entries != null)
			{
				postReturn(AccountDialogFragment.RESULT_OK, entries, 0);
				return;
			}
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
			errorMsg = e.toString();
		}
		catch (ExecutionException e)
		{
			e.printStackTrace();
			errorMsg = e.toString();
		}
		// Also reached when the list came back null, in which case the message is empty.
		postError(errorMsg);
	}
	
	/**
	 * Decodes the file first; a file that cannot be decoded returns RESULT_ERROR with the path
	 * straight to the parent, with no error dialog. Success returns a one-element array holding
	 * the server's user_icon_url.
	 */
	private void updateUserPic(final String file)
	{
		Logger.debug(TAG, "MAUpdateUserPic , pic file -> " + file);
		Bitmap bitmap = BitmapFactory.decodeFile(file);
		if (bitmap == null)
		{
			Logger.debug(TAG, "decode file failed -> " + file);
			postReturn(RESULT_ERROR, file, 0);
			return;
		}
		pendingRequest =  ApiClient.updateUserPic(bitmap, new ApiRequest.ResponseCallback() {
			@Override
			public void onResponse(ApiResponse response)
			{
				ApiError error = response.getError();
				if (error == null)
				{
					JSONObject payload = response.getJson();
					try
					{
						long result = payload.getLong("result");
						if (result == 0)
						{
							String [] extra = new String[1];
							extra[0] = payload.getString("user_icon_url");
							postReturn(AccountDialogFragment.RESULT_OK, extra, 0);
							return;
						}
						else
						{
							postResult(result, "", 0);
							return;
						}
					}
					catch (JSONException e)
					{
						e.printStackTrace();
						postError(e.toString());
					}
				}
				else
				{
					postResult(error.code, error.toString(), 0);
				}
			}
		});
		if (pendingRequest != null)
		{
			pendingRequest.send();
		}
		else
		{
			NetAccessToken token = NetAccessToken.current();
			if (token != null && token.isValid())
			{
				postResult(10, "", 0);
			}
			else
			{
				postResult(6, "", 0);
			}
		}
	}

	/**
	 * The log line reads targetUids.get(0), so the message needs at least one target. The payload
	 * from buildPayload is sent to every target uid, and success returns the raw requestArgs[0]
	 * text.
	 */
	private void sendGgmMessage(UserProfile.PushMessage2 message)
	{
		Logger.debug(TAG, "MASendGGMMessage , from -> " + message.fromUid + ", toUid -> " + message.targetUids.get(0) + ", fromName " + message.userName + ", gender -> " + message.userGender + ", message -> \n " + message.message + "\naction -> " + message.action);
		JSONObject xml = message.buildPayload();
		Logger.debug(TAG, "Message -> \n" + xml.toString());
		pendingRequest =  ApiClient.sendMessage(message.getTargetUidsArray(), xml, new ApiRequest.ResponseCallback() {
			@Override
			public void onResponse(ApiResponse response)
			{
				ApiError error = response.getError();
				if (error == null)
				{
					JSONObject payload = response.getJson();
					try
					{
						long result = payload.getLong("result");
						if (result == 0)
						{
							postReturn(AccountDialogFragment.RESULT_OK, requestArgs[0], 0);
							return;
						}
						else
						{
							postResult(result, "", 0);
							return;
						}
					}
					catch (JSONException e)
					{
						e.printStackTrace();
						postError(e.toString());
					}
				}
				else
				{
					postResult(error.code, error.toString(), 0);
				}
			}
		});
		if (pendingRequest != null)
		{
			pendingRequest.send();
		}
		else
		{
			NetAccessToken token = NetAccessToken.current();
			if (token != null && token.isValid())
			{
				postResult(10, "", 0);
			}
			else
			{
				postResult(6, "", 0);
			}
		}
	}

	/**
	 * Sends requestArgs[0] to [7] as name, gender string, password decoded with
	 * AppUtils2.decodeBase64, an integer parsed with Integer.valueOf, and four strings, plus the
	 * device id; success returns the argument array.
	 */
	private void updateProfile() {
		// The cast keeps only the low 32 bits of the device id.
		int deviceId = (int) PalsHelper.getDeviceId();
		pendingRequest = ApiClient.updateAccount(requestArgs[0], GenderCode.fromString(requestArgs[1]), AppUtils2.decodeBase64((requestArgs[2])), Integer.valueOf(requestArgs[3]), 
									requestArgs[4],
									requestArgs[5],
									requestArgs[6],
									requestArgs[7],
									deviceId, new ApiRequest.ResponseCallback() {
			@Override
			public void onResponse(ApiResponse response)
			{
				ApiError error = response.getError();
				if (error == null)
				{
					JSONObject payload = response.getJson();
					try
					{
						long result = payload.getLong("result");
						if (result == 0)
						{
							postReturn(AccountDialogFragment.RESULT_OK, requestArgs, 0);
							return;
						}
						else
						{
							postResult(result, "", 0);
							return;
						}
					}
					catch (JSONException e)
					{
						e.printStackTrace();
						postError(e.toString());
					}
				}
				else
				{
					postResult(error.code, error.toString(), 0);
				}
			}
		});
		if (pendingRequest != null)
		{
			pendingRequest.send();
		}
		else
		{
			NetAccessToken token = NetAccessToken.current();
			if (token != null && token.isValid())
			{
				postResult(10, "", 0);
			}
			else
			{
				postResult(6, "", 0);
			}
		}
	}

	/**
	 * The Timer fires on its own thread, so its task only sends MSG_TIMER_TICK and the countdown
	 * itself runs in the handler; the first tick comes at once, then one every 1000 ms.
	 */
	private void startResultTimer()
	{
		timer = new Timer();
		TimerTask task = new TimerTask()
		{
			@Override
			public void run()
			{
				Message msg = new Message();
				msg.what = MSG_TIMER_TICK;
				handler.sendMessage(msg);
			}
		};
		timer.schedule(task, 0, 1000);
	}

	/**
	 * Saved state, when present, overrides the arguments for the command id and its argument
	 * array.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		final Context context = getActivity();
		// Loaded before dispatch because login and verifyAccount read it.
		session =  UserProfile.load(context);
		String message = context.getString(R.string.please_wait);
		Bundle args = getArguments();
		if (args != null)
		{
			message = args.getString("message");
			requestCmd = args.getInt("m_reqCmdId");
			requestArgs = args.getStringArray("m_dataArray");
		}
		if (savedInstanceState != null)
		{
			timeoutSeconds = savedInstanceState.getInt("mTimeoutSeconds");
			resultLater = savedInstanceState.getInt("mResultLater");
			requestCmd = savedInstanceState.getInt("m_reqCmdId");
			requestArgs = savedInstanceState.getStringArray("m_dataArray");
		}
		
		rootView = getActivity().getLayoutInflater().inflate(R.layout.dialog_popup_singular_notification, null);		
		dialog = new Dialog(getActivity(), R.style.FullScreenDialog);
		dialog.setTitle(null);
		dialog.setContentView(rootView);		
	    ImageView image = (ImageView) this.rootView.findViewById(R.id.progress_activity);
	    // The progress image's background must be an AnimationDrawable, or this cast throws.
	    AnimationDrawable frameAnimation = (AnimationDrawable) image.getBackground();
	    frameAnimation.start();		
		timeoutSeconds = DEFAULT_TIMEOUT_SECONDS;
		showMessage(message);
		// Without network nothing is dispatched and no timer runs; the error then waits in the
		// handler like any other.
		if (!NetworkUtils.isNetworkAvailable(getActivity()))
		{
			postResult(RESULT_NO_NETWORK, "", 0);
		}
		else
		{
			// The timer starts before dispatch, so a request that never answers still ends in
			// RESULT_TIMEOUT.
			startResultTimer();
			dispatchRequest();
		}
		return dialog;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	}
	
	/**
	 * Stops the timer and drops all queued messages; results posted later by callbacks are dropped
	 * by the handler's isAdded check.
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		cancelTimer();
		if (handler != null)
		{
			handler.removeCallbacksAndMessages(null);
		}
	}
	
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		resumed = false;
	}
	
	/**
	 * resumed gates delivery in the handler: while it is false, errors and results are re-posted
	 * every second instead of being shown or delivered.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		resumed = true;
	}	
	
    /**
     * onCreateDialog dispatches on every creation, so a recreated dialog sends its request again
     * using these values.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
		outState.putInt("mTimeoutSeconds", timeoutSeconds);
		outState.putInt("mResultLater", resultLater);
		outState.putInt("m_reqCmdId", requestCmd);
		outState.putStringArray("m_dataArray", requestArgs);
	}
	
	/**
	 * Delivers to the parent fragment when it implements ResultListener, otherwise to the activity
	 * when that does; with neither, the result is dropped. The dialog is dismissed in every case.
	 */
	private void notifyParent(int result, Object object)
	{ 
		Object parentFragment = getParentFragment();
		if (parentFragment instanceof ResultListener)
		{
			ResultListener listener = (ResultListener) parentFragment;
			listener.onResult(requestCmd, result, object);
		}
		else
		{
			parentFragment = getActivity();
			if (parentFragment != null && parentFragment instanceof ResultListener)
			{
				((ResultListener)parentFragment).onResult(requestCmd, result, object);
			}
		}
		dialog.dismiss();
	}

	/**
	 * Builds, without sending, the request for a PENDING_FRIEND step. Its callback takes the queue
	 * head to be that step: it records the outcome in the head's code, removes it and starts the
	 * next step, so a failed update does not stop the chain. The password is logged only as null
	 * or masked.
	 */
	private ApiRequest updateProfileSilently(final String name, final GenderCode code, final String decodedPwd, final int settings) {
		Logger.debug(TAG, "getUpdateUserProfileIgnoreResult -> " + name + " gender ->" + code + " password ->" + (decodedPwd == null ? "null" : "***") + " sharingPermission -> " + settings);
		return ApiClient.updateUserProfile(name, code, decodedPwd, settings, new ApiRequest.ResponseCallback() {
			@Override
			public void onResponse(ApiResponse response)
			{
				PendingResult pending = pendingResults.get(0);
				ApiError error = response.getError();
				if (error == null)
				{
					Logger.debug(TAG, "updateUserProfileIgnoreResult onCompleted OK ->");
					response.getJson();
					pending.code = 0;
				}
				else
				{
					Logger.debug(TAG, "updateUserProfileIgnoreResult Error -> " + error.toString());
					pending.code = error.code;
				}
				removeFirstPendingResult();
				processPendingResult();
			}
		});
	}
	
	/**
	 * Follows the same pattern for a PENDING_BITMAP step and returns null for a null bitmap. On
	 * result 0 the returned user_icon_url is copied into currentFriend; JSON problems are ignored
	 * and the step still records code 0.
	 */
	private ApiRequest updateUserPicSilently(final Bitmap picBitmap) {
		Logger.debug(TAG, "getUpdateUserPicIgnoreResult -> " );
		if (picBitmap != null) {
			return ApiClient.updateUserPic(picBitmap, new ApiRequest.ResponseCallback() {
				@Override
				public void onResponse(ApiResponse response)
				{
					PendingResult pending = pendingResults.get(0);
					ApiError error = response.getError();
					if (error == null)
					{
						Logger.debug(TAG, "updateUserPicIgnoreResult onCompleted OK");
						JSONObject payload = response.getJson();
						long result = -1;
						try
						{
							result = payload.getLong("result");
							if (result == 0)
							{
								String url = payload.getString("user_icon_url");
								if (currentFriend != null && currentFriend instanceof FriendItem)
								{
									((FriendItem)currentFriend).iconUrl = url;
								}
							}
						}
						catch (Exception e)
						{
						}
						pending.code = 0;
					}
					else
					{
						Logger.debug(TAG, "updateUserPicIgnoreResult onCompleted Error -> " + error.toString());
						pending.code = error.code;
					}
					removeFirstPendingResult();
					processPendingResult();
				}
			});
		}		
		return null;
	}

	/**
	 * Starts only the queue head and returns true, or returns false when the queue is empty.
	 * FRIEND_INFO and SELF_FRIEND run as pool tasks whose completion goes through
	 * handleDialogResult; FRIEND and BITMAP send a silent request whose callback advances the
	 * queue itself.
	 */
	private boolean processPendingResult()
	{
		if (pendingResults != null && pendingResults.size() > 0)
		{
			ApiRequest request;
			PendingResult pending = pendingResults.get(0);
			if (pending.type == PENDING_FRIEND_INFO)
			{
				dialogListener = new PreferenceKeys.PreloadCallback() {
					@Override
					public void onComplete(int result)
					{
						handleDialogResult(result);
					}
				};
				FriendItem entry = (FriendItem)pending.payload;
				PreferenceKeys task = new PreferenceKeys(getContext(), dialogListener);
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{String.valueOf(entry.uid)});
				return true;
			}
			if (pending.type == PENDING_SELF_FRIEND)
			{
				searchCallback = new FriendSearchTask.LoadCallback() {
					@Override
					public void onLoaded(List<FriendItem> entries, long errorCode) {
						handleDialogResult((int)errorCode);
					}
				};
				FriendItem entry = (FriendItem)pending.payload;
				FriendSearchTask task = new FriendSearchTask(getActivity(), searchCallback);
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{String.valueOf(entry.uid)});
				return true;
			}
			if (pending.type == PENDING_FRIEND)
			{
				FriendItem friend = (FriendItem) pending.payload;
				request = updateProfileSilently(friend.name, UserProfile.toGender(friend.gender), null, friend.sharingPermission);
				if (request == null)
				{
					return true;
				}
			}
			else if (pending.type == PENDING_BITMAP)
			{
				Bitmap bitmap = (Bitmap) pending.payload;
				request = updateUserPicSilently(bitmap);
				if (request == null)
				{
					return true;
				}
			}
			else
			{
				return true;
			}
			request.send();
			return true;
		}
		return false;
	}
	
	/**
	 * A queue that has not been created yet counts as empty.
	 */
	private int pendingResultCount()
	{
		if (pendingResults != null && pendingResults.size() > 0)
		{
			return pendingResults.size();
		}
		return 0;
	}
	
	/**
	 * Handles completion of a PreferenceKeys or FriendSearchTask step. 0 removes the head and
	 * starts the next step; any other code empties the queue, removes the waiting MSG_RESULT_LATER
	 * so the login's RESULT_OK never arrives, and shows the error. FriendSearchTask's 10, for
	 * example, shows communications_failure_e, and closing that dialog reports to the parent
	 * through onDialogPositive or onDialogDismissed.
	 */
	private void handleDialogResult(int result)
	{
		if (result != 0)
		{
			clearPendingResults();
			if (handler != null)
			{
				handler.removeMessages(MSG_RESULT_LATER);
			}
			showErrorDialog(result, "");
			return;
		}
		removeFirstPendingResult();
		processPendingResult();
	}
	
	/**
	 * A null step is ignored, though the list is still created.
	 */
	private void addPendingResult(AccountDialogFragment.PendingResult pending)
	{
		if (pendingResults == null)
		{
			pendingResults = new ArrayList<PendingResult>();
		}
		if (pending != null)
		{
			pendingResults.add(pending);
		}
	}
	
	private void clearPendingResults()
	{
		if (pendingResults != null)
		{
			while (pendingResults.size() > 0) 
			{
				pendingResults.remove(0);
			}
		}
	}
	
	/**
	 * Requires a non-empty queue: remove(0) on an empty list throws IndexOutOfBoundsException.
	 */
	private void removeFirstPendingResult()
	{
		if (pendingResults != null)
		{
			pendingResults.remove(0);
		}
	}

	/**
	 * Both close paths of the error dialog return its result through postReturn, so the parent is
	 * notified and this dialog dismissed once the queue is empty and the fragment resumed.
	 */
	@Override
	public void onDialogPositive(int result)
	{
		postReturn(result, null, 0);
	}	
	
	@Override
	public void onDialogDismissed(int result)
	{
		postReturn(result, null, 0);
	}	
	
	/**
	 * Null or empty text leaves the message view as the layout defines it.
	 */
	public void showMessage(String message)
	{
		if (message == null || message.length() <= 0) return;
		rootView.findViewById(R.id.message_view).setVisibility(View.VISIBLE);
		TextView tv = (TextView) rootView.findViewById(R.id.message_view);
		tv.setText(message);
		tv.invalidate();
	}
	
	/**
	 * Looks the code up in the table, falls back to communications_failure_e, then lets codes 3,
	 * 7, 9 and 15 override the text by command. Code 3 with CMD_LOGIN first matches
	 * account_not_found_e and is then replaced by login_region_incorrect_e; with other commands it
	 * stays. Code 9 has no table row, so it shows the fallback except under CMD_LOGIN or
	 * CMD_THIRD_PARTY_BIND, which show wrong_authentication_e.
	 */
	private void showErrorDialog(long errorCode, String extra)
	{
		int [][] errors_codes =
		{
			// message_resId, error code
			{R.string.friend_already_exists_e, 5},
			{R.string.friend_already_exists_e, 21},
			{R.string.account_already_exists_e, 1},
			{R.string.login_password_incorrect_e, 2},
			{R.string.account_not_found_e, 3},
			{R.string.network_operation_not_allowed_e, 13},
			{R.string.session_id_invalid_e, 6},
			{R.string.app_not_allowed_e, 1000},		
			{R.string.request_aborted_e, RESULT_NO_NETWORK},
			{R.string.request_aborted_e, RESULT_TIMEOUT},
			{R.string.internal_error_e, RESULT_ERROR},
		};
		
		int i;
		String message = null;
		// The first matching row wins; codes 5 and 21 share one text, as do RESULT_NO_NETWORK and
		// RESULT_TIMEOUT.
		for (i = 0; i < errors_codes.length; i++)
		{
			if (errors_codes[i][1] == errorCode)
			{
				message = getString(errors_codes[i][0]);
				break;
			}
		}
		if (message == null)
		{
			message = getString(R.string.communications_failure_e);
		}
		if (errorCode == 7)
		{
			if (requestCmd == CMD_REQUEST_FRIEND || requestCmd == CMD_ACCEPT_FRIEND)
			{
				message = getString(R.string.security_problem_e);
			}
		}
		else if (errorCode == 9)
		{
			if (requestCmd == CMD_LOGIN || requestCmd == CMD_THIRD_PARTY_BIND)
			{
				message =  getString(R.string.wrong_authentication_e);
			}
		}
		else if (errorCode == 15)
		{
			if (requestCmd == CMD_THIRD_PARTY_BIND)
			{
				message =  getString(R.string.wrong_authentication_e);
			}
		}
		else if (errorCode == 3)
		{
			if (requestCmd == CMD_LOGIN)
			{
				message =  getString(R.string.login_region_incorrect_e);
			}
		}
		
		// Only one error dialog exists at a time: if a DIALOG_ERROR child is already present, this
		// error is not shown. The code, narrowed to int, becomes the new dialog's id.
		FragmentManager fm = getChildFragmentManager();
		MessageDialog dialog = (MessageDialog) fm.findFragmentByTag("DIALOG_ERROR");
		if (dialog == null)
		{
			dialog = MessageDialog.newInstance((int)errorCode, R.drawable.ic_error_outline_gold_24dp, getString(R.string.message_dialog_error_title), message, getString(android.R.string.ok), null);
			dialog.show(fm, "DIALOG_ERROR");
		}
	}
}
