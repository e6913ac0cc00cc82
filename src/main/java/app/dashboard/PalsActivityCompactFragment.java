/*
 * Shows a compact panel of today's friend leaderboard: an icon for the user's competition type and
 * up to three leading entries, each with a sticker image and a value formatted for that type.
 * onResume reloads the profile, registers a status receiver and calls refresh. refresh first binds
 * the stored leaderboard, then starts a FriendsLoadTask for today's range; when the task calls
 * back, the rows are bound again only if the fragment is still resumed. The receiver starts
 * another load for change ids 0 and 1. onPause unregisters the receiver, cancels any task and
 * clears the resumed flag; all binding reads views from rootView, so onCreateView must run first.
 */
package app.dashboard;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.club.FriendCache;
import app.club.Leaderboard;
import app.club.UserStats;
import app.fitness.UserProfile;
import app.util.PalsStatusReceiver;

import com.branotix.fenvazo.R;
import com.branotix.fenvazo.ui.pals.FriendItem;
import com.branotix.fenvazo.ui.pals.FriendsLoadTask;
import com.branotix.fenvazo.ui.pals.PalsHelper;
import com.fenvazo.ui.workout.WorkoutFormatter;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Fragment for user's activity with friends
 *
 */

public class PalsActivityCompactFragment extends Fragment {
	
	private static final String TAG = PalsActivityCompactFragment.class.getSimpleName();
	
	/**
	 * Loaded in onCreate and again on each onResume. Its competitionType picks the icon and the
	 * value format, and it must be non-null because equals is called on it.
	 */
	private UserProfile userProfile;
	private View rootView;
	/**
	 * Holds the most recently started load and is set back to null by that task's callback;
	 * onPause cancels it while it is still set.
	 */
	private FriendsLoadTask loadTask;
	/**
	 * True only between the end of onResume and onPause, so a callback that arrives while paused
	 * leaves the views untouched.
	 */
	private boolean resumed;
	private WorkoutFormatter distanceFormatter;
	/**
	 * Non-null exactly while registered, so repeated register or unregister calls have no extra
	 * effect.
	 */
	private PalsStatusReceiver updateReceiver;
	
	/**
	 * Create new instance of this fragment.
	 */
	public static PalsActivityCompactFragment newInstance() {
		PalsActivityCompactFragment fragment = new PalsActivityCompactFragment();
		Bundle args = new Bundle();

		fragment.setArguments(args);
		
		return fragment;
	}
	
    /**
     * register update receiver
     */
    private void registerUpdateReceiver() {

      // A second call while a receiver is registered does nothing, so the activity never holds two
      // receivers for this fragment.
      if( updateReceiver == null ) {
          IntentFilter filter = new IntentFilter();
          filter.addAction( PalsStatusReceiver.ACTION );
          filter.addCategory(Intent.CATEGORY_DEFAULT);
          filter.setPriority(100);

          updateReceiver = new PalsStatusReceiver( new PalsStatusReceiver.PalsStatusListener() {
  			
  			@Override
  			public void onStatusChanged(int changeId) {
  				// reload only for change ids 0 and 1
  				switch(changeId) {
  				case 0:
  				case 1:
	    	    		loadFriendActivity();
	    	    		break;
  				}
  			}
  		});
      	// Registered on the host activity, so getActivity must be non-null; this holds because the
      	// method is only called from onResume.
      	getActivity().registerReceiver( updateReceiver, filter );
      }
  }

  /**
   * unregister update receiver
   */
  private void unregisterUpdateReceiver() {
      if( updateReceiver != null ) {

          // Must use the same activity as registration. Clearing the field lets the next onResume
          // register a fresh receiver.
          getActivity().unregisterReceiver( updateReceiver );
          updateReceiver = null;
      }
  }
	
	/**
	 * getter for icon resource id on competition type's dashboard
	 */
	public int getIconResId() {
		
		// Any unmatched type falls through to the same pedometer icon as "steps".
		if(userProfile.competitionType.equals("steps")) {
			return R.drawable.pedometer_large;
		}
		else if(userProfile.competitionType.equals("distance")) {
			return 2131165578;
		}
		else if(userProfile.competitionType.equals("calories")) {
			return 2131165473;
		}
		
		return R.drawable.pedometer_large;
	}
	
	/**
	 * formatter method for friends' activities values on the leaderboard
	 * 
	 * @param friend	UserStats instance
	 */
	public String formatValue(UserStats friend) {
		
		if(userProfile.competitionType.equals("steps")) {
			// The pattern groups thousands and has no fraction digits, e.g. 12345 steps show as
			// "12,345" with comma grouping. A steps value of -1 is shown as 0.
			DecimalFormat formatter = new DecimalFormat("#,###,###");
			return formatter.format(friend.steps == -1 ? 0 : friend.steps);
		}
		else if(userProfile.competitionType.equals("distance")) {
			return distanceFormatter.formatDistanceShort(friend.distance);
		}
		else if(userProfile.competitionType.equals("calories")) {
			DecimalFormat formatter = new DecimalFormat("#,###,###");
			// Calories are divided by 1000 before formatting, so 123456 shows as "123".
			return formatter.format(friend.calories / 1000);
		}
		
		return "";
	}
	
	/**
	 * refresh all components
	 */
	public void refresh() {
		// Binding first fills the rows from stored data at once; the load that follows rebinds
		// them when it finishes.
		bindFriendRows();
		loadFriendActivity();
	}
	
	/**
	 * bind today's stored leaderboard to the top three rows
	 */
	public void bindFriendRows() {
		FragmentActivity act = getActivity();
		FriendCache friendCache = FriendCache.load(act);
		// A freshly loaded profile shadows the field here, so sorting and the own-entry check use
		// the latest stored profile.
		UserProfile userProfile = UserProfile.load(act);
		// Today's start is converted from milliseconds to seconds, the same unit
		// loadFriendActivity sends as "start".
		Leaderboard leaderboard = Leaderboard.loadForTime(act, PalsHelper.getTodayRange()[0].getTime() / 1000, 0);
		
		TextView tvNoActivitiesFromFriends = (TextView) rootView.findViewById(R.id.friend_no_activity_label);
		tvNoActivitiesFromFriends.setVisibility(leaderboard.size() > 0 ?
				View.INVISIBLE : View.VISIBLE);
		
		ViewGroup topLeaders = (ViewGroup) rootView.findViewById(R.id.top_leaders);
		topLeaders.setVisibility(leaderboard.size() > 0 ?
                View.VISIBLE : View.INVISIBLE);
		
		// With no entries the method stops here, so the rows keep whatever they last showed inside
		// the now invisible container.
		if(leaderboard.size() <= 0) return;
		
		// Sorting by competition type puts the leaders at indexes 0, 1 and 2.
		leaderboard.setSortBy(userProfile.competitionType);
		
		int size = leaderboard.size();
		
		if(size >= 1) {		// 1st place
			UserStats friend = leaderboard.get(0);
			FriendItem item = friendCache.findFriendById(friend.userId);
			
			// The user's own entry is not in the friend cache; it is recognised by comparing the
			// uid string with the decimal id, e.g. uid "42" matches userId 42.
			if(item == null && userProfile.uid.equals(String.valueOf(friend.userId))) {

				if( userProfile.uid.equals(String.valueOf(friend.userId)) ) {	// me
					item = new FriendItem();
					// Parsing cannot fail here, because the uid has just matched String.valueOf of
					// a long.
					item.uid = Long.valueOf(userProfile.uid);
					item.gender = userProfile.gender;
					item.name = userProfile.name;
				}
			}
			// When no item is found, this row's views are left as they were.
			if(item != null) {
				Bitmap sticker = PalsHelper.stickerBitmap(act, friend.userId, item.gender);  
				ImageView ivSticker = (ImageView) rootView.findViewById(R.id.friend_sticker_1);
				ivSticker.setImageBitmap(sticker);
				ivSticker.setVisibility(View.VISIBLE);
				
				TextView tvValue = (TextView) rootView.findViewById(R.id.friend_value_1);
				tvValue.setVisibility(View.VISIBLE);
				tvValue.setText(formatValue(friend));
			}
		}
		else {
			ImageView ivSticker = (ImageView) rootView.findViewById(R.id.friend_sticker_1);
			ivSticker.setVisibility(View.GONE);
			
			TextView tvValue = (TextView) rootView.findViewById(R.id.friend_value_1);
			tvValue.setVisibility(View.GONE);
		}
		
		if(size >= 2) {		// 2nd place
			UserStats friend = leaderboard.get(1);
			FriendItem item = friendCache.findFriendById(friend.userId);
			
			if(item == null && userProfile.uid.equals(String.valueOf(friend.userId))) {
				if( userProfile.uid.equals(String.valueOf(friend.userId)) ) {
					item = new FriendItem();
					item.uid = Long.valueOf(userProfile.uid);
					item.gender = userProfile.gender;
					item.name = userProfile.name;
				}
			}
			if(item != null) {
				Bitmap sticker = PalsHelper.stickerBitmap(act, friend.userId, item.gender); 
				ImageView ivSticker = (ImageView) rootView.findViewById(R.id.friend_sticker_2);
				ivSticker.setImageBitmap(sticker);
				ivSticker.setVisibility(View.VISIBLE);
				
				TextView tvValue = (TextView) rootView.findViewById(R.id.friend_value_2);
				tvValue.setVisibility(View.VISIBLE);
				tvValue.setText(formatValue(friend));
			}
		} 
		else {
			// GONE removes the row from layout; with a single entry, rows two and three are both
			// hidden this way.
			ImageView ivSticker = (ImageView) rootView.findViewById(R.id.friend_sticker_2);
			ivSticker.setVisibility(View.GONE);
			
			TextView tvValue = (TextView) rootView.findViewById(R.id.friend_value_2);
			tvValue.setVisibility(View.GONE);
		}
		
		if(size >= 3) {		// 3rd place
			UserStats friend = leaderboard.get(2);
			FriendItem item = friendCache.findFriendById(friend.userId);
			
			if(item == null && userProfile.uid.equals(String.valueOf(friend.userId))) {
				if(userProfile.uid.equals(String.valueOf(friend.userId))) {
					item = new FriendItem();
					item.uid = Long.valueOf(userProfile.uid);
					item.gender = userProfile.gender;
					item.name = userProfile.name;
				}
			}
			if(item != null) {
				Bitmap sticker = PalsHelper.stickerBitmap(act, friend.userId, item.gender); 
				ImageView ivSticker = (ImageView) rootView.findViewById(R.id.friend_sticker_3);
				ivSticker.setImageBitmap(sticker);
				ivSticker.setVisibility(View.VISIBLE);
				
				TextView tvValue = (TextView) rootView.findViewById(R.id.friend_value_3);
				tvValue.setVisibility(View.VISIBLE);
				tvValue.setText(formatValue(friend));
			}
		}
		else {
			ImageView ivSticker = (ImageView) rootView.findViewById(R.id.friend_sticker_3);
			ivSticker.setVisibility(View.GONE);
			
			TextView tvValue = (TextView) rootView.findViewById(R.id.friend_value_3);
			tvValue.setVisibility(View.GONE);
		}
	}
	
	/**
	 * retrieve friend list and their activities. update UI after finishing AsycnTask
	 */
	public void loadFriendActivity() {

		List<ImageView> ivStickers = new ArrayList<ImageView>();
		ivStickers.add((ImageView) rootView.findViewById(R.id.friend_sticker_1));
		ivStickers.add((ImageView) rootView.findViewById(R.id.friend_sticker_2));
		ivStickers.add((ImageView) rootView.findViewById(R.id.friend_sticker_3));
		
		List<TextView> tvValues = new ArrayList<TextView>();
		tvValues.add((TextView) rootView.findViewById(R.id.friend_value_1));
		tvValues.add((TextView) rootView.findViewById(R.id.friend_value_2));
		tvValues.add((TextView) rootView.findViewById(R.id.friend_value_3));
		
		// The requested time range is the current day
		Date[] timeRange = PalsHelper.getTodayRange();
		
		// The new task replaces the field. Its callback clears the field and rebinds through
		// bindFriendRows, which reads the stored leaderboard again rather than using friendStats.
		loadTask = new FriendsLoadTask(getActivity(), new FriendsLoadTask.FriendsLoadCallback() {
			
			@Override
			public void onFriendsLoaded(int status, Leaderboard friendStats) {

				// remove ref
				loadTask = null;
				
				// While paused, binding is skipped; the next onResume calls refresh anyway.
				if(resumed) {

					bindFriendRows();
				}
			}
		});
		
		// The request carries the current category as "factor", today's bounds in seconds, and a
		// type of 0, the same value passed last to Leaderboard.loadForTime.
		JSONObject json = new JSONObject();
		try {
			json.put("factor", PalsHelper.getCurrentCategory(getActivity()));
			json.put("start", timeRange[0].getTime() / 1000);	// time is in seconds and not milliseconds
			json.put("end", timeRange[1].getTime() / 1000);
			json.put("type", 0);

		} catch (JSONException ex) {
			// If a put fails, the trace is printed and the task still runs with the keys set so
			// far.
			ex.printStackTrace();
		}

		// Tasks run on the shared thread pool, so a load started during another runs alongside it,
		// and loadTask then refers only to the newer one.
		loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{json.toString()});
	}
	
	
	// ============= basic Fragment methods ================ //
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		userProfile = UserProfile.load(getActivity());
		distanceFormatter = new WorkoutFormatter(getActivity());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Bundle args = getArguments();
		
		rootView = inflater.inflate(R.layout.fragment_pals_activity_compact, container, false);
		
		ImageView ivIcon = (ImageView) rootView.findViewById(R.id.fragment_icon);
		// The icon is chosen once per view, from the profile loaded in onCreate; later profile
		// reloads do not change it.
		ivIcon.setImageResource(getIconResId());
		
		return rootView;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		unregisterUpdateReceiver();
		
		// cancel(true) allows the worker thread to be interrupted; the field itself is not cleared
		// here.
		if(loadTask != null) loadTask.cancel(true);
		
		resumed = false;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Reloading picks up a competition type that changed while the fragment was paused.
		userProfile = UserProfile.load(getActivity());
		
		registerUpdateReceiver();
		
		refresh();
		
		resumed = true;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
}
