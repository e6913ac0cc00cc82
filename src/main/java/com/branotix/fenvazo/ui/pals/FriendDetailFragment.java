/*
 * Shows one friend's detail screen: sticker, name, optional note, a date-range title and a child
 * HistoryFragment that loads the friend's history for the start and end times. When the history
 * arrives, onHistoryLoaded sums it by the current user's competition type and writes the total
 * into the view. For friends other than the user, an options menu opens a ChoiceDialog; choosing
 * an item builds a PushMessage2 and shows an AccountDialogFragment to send it, and a successful
 * send stores the message records locally and shows a toast. The friend, title and times travel
 * through the arguments and the saved state under the same keys.
 */
package com.branotix.fenvazo.ui.pals;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import app.club.ActivityBundle;
import app.club.StepSummary;
import app.heartrate.MessageDialog;
import app.fitness.UserProfile;
import app.training.HealthStore;
import app.training.Message;
import app.training.WorkoutSummary2;
import app.util.AppUtils2;
import app.util.ChoiceDialog;
import com.branotix.fenvazo.R;
import com.branotix.fenvazo.ui.OptionMenuDialog;
import com.fenvazo.ui.workout.WorkoutFormatter;
import logging.Logger;

public class FriendDetailFragment extends Fragment implements MessageDialog.MessageDialogListener, HistoryFragment.OnHistoryLoadedListener, AccountDialogFragment.ResultListener, OptionMenuDialog.OptionSelectListener, ChoiceDialog.ChoiceListener {

	private static final String TAG = FriendDetailFragment.class.getSimpleName();

	private View rootView;
	private FriendItem friend;
	private UserProfile session;
	private long startTime, endTime;
	private String title;

	/**
	 * The friend is stored as its JSON string under m_friend; onCreate and onSaveInstanceState use
	 * the same four keys, so a rename must change all three places.
	 */
	public static FriendDetailFragment newInstance(FriendItem friendItem, String title, long start, long end) {
		FriendDetailFragment f = new FriendDetailFragment();
		Bundle a = new Bundle();
		a.putString("m_friend", friendItem.toJson());
		a.putLong("m_start", start);
		a.putLong("m_end", end);
		a.putString("m_title", title);
		f.setArguments(a);
		return f;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwards the result to every child fragment; an exception from one child is logged so
		// the others still receive it.
		if (getChildFragmentManager().getFragments() != null) {
			for (Fragment fragment : getChildFragmentManager().getFragments()) {
				try {
					fragment.onActivityResult(requestCode, resultCode, data);
				} catch (Exception e) {
					Log.w(TAG, "Child fragment failed to handle activity result " + requestCode, e);
				}
			}
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle arg = getArguments();
		if (arg != null) {
			friend = FriendItem.fromJson(arg.getString("m_friend"));
			title = arg.getString("m_title");
			startTime = arg.getLong("m_start");
			endTime = arg.getLong("m_end");
		}

		// Read after the arguments so that saved state, when present, wins over them.
		if (savedInstanceState != null) {
			friend = FriendItem.fromJson(savedInstanceState.getString("m_friend"));
			title = savedInstanceState.getString("m_title");
			startTime = savedInstanceState.getLong("m_start");
			endTime = savedInstanceState.getLong("m_end");
		}

		session = UserProfile.load(getActivity());
	}

	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		Animation anim = super.onCreateAnimation(transit, enter, nextAnim);

		if (anim == null && nextAnim != 0) {
			anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
			if (anim != null) {
				anim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
					}
				});
			}
		}

		return anim;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// The uid is compared as a string, ignoring case, so the options menu appears only when
		// viewing someone other than the logged-in user.
		if (!String.valueOf(friend.uid).equalsIgnoreCase(session.uid)) {
			inflater.inflate(R.menu.menu_friend_detail, menu);
			MenuItem item = menu.findItem(R.id.menu_options);
			AppUtils2.setMenuIconScaled(getActivity(), item, R.drawable.ic_action_menu);
		}

		// The search item may come from another menu; it is hidden when present.
		MenuItem item = menu.findItem(R.id.action_search);
		if (item != null) {
			item.setVisible(false);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		setHasOptionsMenu(true);
		rootView = inflater.inflate(R.layout.fragment_pal_details_pal, container, false);

		rootView.setFocusableInTouchMode(true);
		rootView.requestFocus();

		// setup pal sticker
		ImageView iconView = (ImageView) rootView.findViewById(R.id.club_item);
		iconView.setImageBitmap(PalsHelper.stickerBitmap(getActivity(), friend.uid, friend.gender));

		// setup pal name
		TextView nameView = (TextView) rootView.findViewById(R.id.pal_name);
		TextView noteView = (TextView) rootView.findViewById(R.id.pal_note);

		if (friend.note != null && friend.note.length() > 0) {
			noteView.setText(friend.note);
		} else {
			noteView.setVisibility(View.GONE);
		}

		nameView.setText(friend.name);

		// setup date range
		TextView textView = (TextView) rootView.findViewById(R.id.date_title);
		textView.setText(title);

		// setup history graph
		androidx.fragment.app.FragmentManager mgr = getChildFragmentManager();
		// After recreation the child fragment manager already holds the graph, so a new one is
		// added only when none is found, which avoids two copies.
		HistoryFragment historyMap = (HistoryFragment) mgr.findFragmentById(R.id.framelayout_graph);
		if (historyMap == null) {
			historyMap = HistoryFragment.newInstance(0, startTime, endTime, String.valueOf(friend.uid));
			androidx.fragment.app.FragmentTransaction trans = mgr.beginTransaction();
			trans.replace(R.id.framelayout_graph, historyMap).commit();
		}

		return rootView;
	}

	@Override
	public void onDestroy() {
		Logger.log(TAG, "onDestroy");
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_options:
			showOptionsMenu();
			return true;

		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		((FriendDetailsActivity) getActivity()).configureActionBar(true, "");
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putString("m_friend", friend.toJson());
		outState.putString("m_title", title);
		outState.putLong("m_start", startTime);
		outState.putLong("m_end", endTime);
	}

	private void showOptionsMenu() {
		androidx.fragment.app.FragmentManager mgr = getChildFragmentManager();
		// The tag check keeps repeated taps from stacking several option dialogs.
		if (mgr.findFragmentByTag("OPTION_MENU") == null) {
			androidx.fragment.app.DialogFragment dialog = ChoiceDialog.newInstance(true);
			dialog.setCancelable(true);
			dialog.show(mgr, "OPTION_MENU");
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onHistoryLoaded(ActivityBundle activityBundle) {
		if (activityBundle == null) {
			return;
		}

		// Distance and calories are summed from the workout entries, steps from the daily
		// summaries; which loop contributes depends only on competitionType.
		UserProfile profile = UserProfile.load(getActivity());
		List<StepSummary> steps = new ArrayList<StepSummary>();

		long value = 0;
		for (int i = 0; i < activityBundle.entries.size(); i++) {
			WorkoutSummary2 wSummary = activityBundle.entries.get(i);
			if (profile.competitionType.equals("distance")) {
				value += wSummary.getDistance();
			} else if (profile.competitionType.equals("calories")) {
				value += wSummary.getCalories();
			}
		}

		for (int i = 0; i < activityBundle.summaries.size(); i++) {
			StepSummary ss = activityBundle.summaries.get(i);
			if (profile.competitionType.equals("steps")) {
				long cnt = ss.totalSteps;
				// A step count of -1 is counted as 0, e.g. summaries of 500, -1 and 300 steps give
				// 800.
				if (cnt == -1) {
					cnt = 0;
				}
				value += cnt;
			}
		}

		TextView titleView = (TextView) rootView.findViewById(R.id.time);
		String titleStr = "";
		if (profile.competitionType.equals("steps")) {
			// The pattern groups thousands, so 1234567 steps show as 1,234,567 followed by the
			// steps label.
			titleStr = String.format("%s %s", new DecimalFormat("#,###,###").format(value), getString(R.string.steps));
		} else if (profile.competitionType.equals("distance")) {
			WorkoutFormatter formatter = new WorkoutFormatter(getActivity());
			titleStr = formatter.formatDistanceWithLabel(value);
		} else if (profile.competitionType.equals("calories")) {
			// Integer division by 1000 drops the remainder, so 2500 shows as 2 kcal.
			titleStr = String.format("%s %s", new DecimalFormat("#,###,###").format(value / 1000L), getString(R.string.kcal));
		} else {
			// Any other competition type leaves the title text unchanged.
			return;
		}

		titleView.setText(titleStr);
	}

	@Override
	public void onResult(int what, int resultCode, Object result) {
		// Only a successful send-message result is handled; result must then be the message body
		// as a String.
		if (what == AccountDialogFragment.CMD_SEND_MESSAGE) {
			if (resultCode == AccountDialogFragment.RESULT_OK) {
				String body = (String) result;
				UserProfile.PushMessage2 msg = UserProfile.PushMessage2.parseGcmMessage(getActivity(), body);
				// The toast below is shown even when the body cannot be parsed and nothing is
				// stored.
				if (msg != null) {
					HealthStore db = new HealthStore(getActivity());
					ArrayList<Message> pts = msg.toMessageRecords(getActivity(), true);
					for (int i = 0; i < pts.size(); i++) {
						db.insertMessage(pts.get(i));
					}
				}

				Toast.makeText(getActivity(), getActivity().getString(R.string.message_sent), Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onWriteSelected() {
		openFriendMessages();
	}

	public void onStringResult(int resultCode, String string) {
	}

	public void onIntResult(int value) {

	}

	@Override
	public void onCancelled() {

	}

	public void onCodeResult(int code) {

	}
	@Override
	public void onOptionSelected(int resource, int position, String text) {
		// Only the first entry of resource 0 is handled; every other choice is ignored.
		if (resource == 0 && position == 0) {
			openFriendMessages();
		}
	}

	@Override
	public void onItemSelected(String text, int which) {
		showSendMessageDialog(text, which);
	}

	private void showSendMessageDialog(String text, int pre){
		// Reloaded so the sender fields come from the current profile rather than the one read in
		// onCreate.
		session = UserProfile.load(getActivity());
		// The timestamp is in seconds, and the sender is the logged-in user while the recipient is
		// this friend.
		UserProfile.PushMessage2 created = new UserProfile.PushMessage2(System.currentTimeMillis() / 1000, session.uid, String.valueOf(friend.uid), session.name, session.picUrl,
				session.gender, text, "BUTTON_ACTION_OPEN_MSG_ACT");


		// A value of -1 leaves the predefined-message index unset, e.g. a free-text message keeps
		// only its text.
		if (pre != -1){
			created.setPreDef(pre);
		}

		androidx.fragment.app.FragmentManager mgr = getChildFragmentManager();
		// The tag check keeps a second send dialog from opening over the first.
		if (mgr.findFragmentByTag("DIALOG_SEND_MSG") == null) {
			AccountDialogFragment.newInstance(AccountDialogFragment.CMD_SEND_MESSAGE, created.toFullJsonString()).show(mgr, "DIALOG_SEND_MSG");
		}
	}

	private void openFriendMessages() {
		Intent intent = new Intent(getActivity(), FriendMessageActivity.class);
		Bundle extras = new Bundle();
		// The uid is passed as a string, matching how it is compared and sent elsewhere in this
		// class.
		extras.putString("uid", String.valueOf(friend.uid));
		extras.putString("name", friend.name);
		intent.putExtras(extras);
		startActivity(intent);
	}
}
