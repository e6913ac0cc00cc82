/*
 * Shows today's friend leaderboard on the dashboard, with an icon for the user's competition type
 * and up to three top entries, each drawn as a sticker with a value formatted for that type. Each
 * onResume reloads the profile, registers a status receiver and calls refresh. refresh binds the
 * leaderboard already stored for today and then starts a FriendsLoadTask; the task's callback
 * rebinds the rows if the fragment is still resumed. Broadcasts with change id 0 or 1 start
 * another load. onPause reverses the setup, and since every binding step reads from rootView, the
 * view must exist before onResume.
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

public class PalsActivityFragment extends Fragment {
	
	private static final String TAG = PalsActivityFragment.class.getSimpleName();
	
	/**
	 * Set in onCreate and refreshed in each onResume; its competitionType selects the icon and the
	 * value format and must not be null, since equals is called on it.
	 */
	private UserProfile userProfile;
	private View rootView;
	/**
	 * The latest load started; its own callback sets it back to null, and onPause cancels it if it
	 * is still set.
	 */
	private FriendsLoadTask loadTask;
	/**
	 * Set only between the end of onResume and onPause, so task callbacks arriving while paused do
	 * not bind views.
	 */
	private boolean resumed;
	private WorkoutFormatter distanceFormatter;
	/**
	 * Non-null exactly while registered with the activity, which makes repeated register and
	 * unregister calls harmless.
	 */
	private PalsStatusReceiver updateReceiver;
	
	/**
	 * Create new instance of this fragment.
	 */
	public static PalsActivityFragment newInstance() {
		PalsActivityFragment fragment = new PalsActivityFragment();
		Bundle args = new Bundle();
		
		fragment.setArguments(args);
		
		return fragment;
	}
	
    /**
     * register update receiver
     */
    private void registerUpdateReceiver() {
        
        // Only one receiver is registered at a time; a call while one exists does nothing.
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
        	// Uses the host activity, which must be non-null; the only caller is onResume.
        	getActivity().registerReceiver( updateReceiver, filter );
        }
    }

    /**
     * unregister update receiver
     */
    private void unregisterUpdateReceiver() {
        if( updateReceiver != null ) {
        	// Unregisters from the same activity, and clearing the field allows a new registration
        	// on the next onResume.
        	getActivity().unregisterReceiver( updateReceiver );
        	updateReceiver = null;
        }
    }
	
	/**
	 * getter for icon resource id on competition type's dashboard
	 */
	public int getIconResId() {
		
		// Types other than the three listed get the pedometer icon, the same as "steps".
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
			// Grouped thousands with no fraction digits, e.g. 8500 steps show as "8,500" with
			// comma grouping; -1 steps is shown as 0.
			DecimalFormat formatter = new DecimalFormat("#,###,###");
			return formatter.format(friend.steps == -1 ? 0 : friend.steps);
		}
		else if(userProfile.competitionType.equals("distance")) {
			return distanceFormatter.formatDistanceShort(friend.distance);
		}
		else if(userProfile.competitionType.equals("calories")) {
			DecimalFormat formatter = new DecimalFormat("#,###,###");
			// Dividing by 1000 before formatting turns, for example, 250000 into "250".
			return formatter.format(friend.calories / 1000);
		}
		
		return "";
	}
	
	/**
	 * refresh all components
	 */
	public void refresh() {
		// Stored data is bound first so the rows fill immediately; the load started next rebinds
		// them when it completes.
		bindFriendRows();
		loadFriendActivity();
	}
	
	/**
	 * bind today's stored leaderboard to the top three rows
	 */
	public void bindFriendRows() {
		FragmentActivity act = getActivity();
		FriendCache friendCache = FriendCache.load(act);
		// This local profile hides the field, so the sort key and the own-entry check reflect the
		// latest stored profile.
		UserProfile userProfile = UserProfile.load(act);
		// The start of today is turned from milliseconds into seconds, matching the "start" value
		// sent in loadFriendActivity.
		Leaderboard leaderboard = Leaderboard.loadForTime(act, PalsHelper.getTodayRange()[0].getTime() / 1000, 0);
		
		TextView tvNoActivitiesFromFriends = (TextView) rootView.findViewById(R.id.friend_no_activity_label);
		tvNoActivitiesFromFriends.setVisibility(leaderboard.size() > 0 ?
				View.INVISIBLE : View.VISIBLE);
		
		ViewGroup topLeaders = (ViewGroup) rootView.findViewById(R.id.top_leaders);
		topLeaders.setVisibility(leaderboard.size() > 0 ?
                View.VISIBLE : View.INVISIBLE);
		
		// An empty leaderboard ends the method here, and the rows keep their previous content
		// inside the invisible container.
		if(leaderboard.size() <= 0) return;
		
		// After sorting by the competition type, indexes 0 to 2 hold the leaders.
		leaderboard.setSortBy(userProfile.competitionType);
		
		int size = leaderboard.size();
		
		if(size >= 1) {		// 1st place
			UserStats friend = leaderboard.get(0);
			FriendItem item = friendCache.findFriendById(friend.userId);
			
			// An entry missing from the friend cache is treated as the user's own when its id,
			// written in decimal, equals the uid, e.g. "7" and 7.
			if(item == null && userProfile.uid.equals(String.valueOf(friend.userId))) {
				if( userProfile.uid.equals(String.valueOf(friend.userId)) ) {	// me
					item = new FriendItem();
					// Long.valueOf cannot fail here, as the uid has just matched the decimal form
					// of a long.
					item.uid = Long.valueOf(userProfile.uid);
					item.gender = userProfile.gender;
					item.name = userProfile.name;
				}
			}
			// If neither the cache nor the profile gives an item, this row keeps its old sticker
			// and value.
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
			// GONE also removes layout space; for example, one entry hides both the second and
			// third rows.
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
		
		// The field is replaced by the new task; its callback clears it and calls bindFriendRows,
		// which reloads the stored leaderboard rather than reading friendStats.
		loadTask = new FriendsLoadTask(getActivity(), new FriendsLoadTask.FriendsLoadCallback() {
			
			@Override
			public void onFriendsLoaded(int status, Leaderboard friendStats) {

				// remove ref
				loadTask = null;

				// Binding is skipped while paused; refresh runs again on the next onResume.
				if(resumed) {

					bindFriendRows();
				}
			}
		});
		
		// The request holds the current category as "factor", today's bounds in seconds, and type
		// 0, the same value given last to Leaderboard.loadForTime.
		JSONObject json = new JSONObject();
		try {
			json.put("factor", PalsHelper.getCurrentCategory(getActivity()));
			json.put("start", timeRange[0].getTime() / 1000);	// time is in seconds and not milliseconds
			json.put("end", timeRange[1].getTime() / 1000);
			json.put("type", 0);

		} catch (JSONException ex) {
			ex.printStackTrace();
		}

		// The shared thread pool lets overlapping loads run together; loadTask then tracks only
		// the newest one.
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
		
		rootView = inflater.inflate(R.layout.fragment_pals_activity, container, false);
		
		ImageView ivIcon = (ImageView) rootView.findViewById(R.id.fragment_icon);
		// The icon comes from the profile loaded in onCreate and is not changed by later reloads.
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
		
		// cancel(true) permits interrupting the worker thread; the field is left as it is.
		if(loadTask != null) loadTask.cancel(true);
		
		resumed = false;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// A fresh profile lets a competition type changed while paused take effect in formatValue.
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
