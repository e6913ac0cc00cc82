/*
 * Shows a team's past results as a paged list that grows when the user drags upward at its end.
 * onActivityCreated builds the adapter and touch handling, then loadFirstPage starts a background
 * task whose callback goes through handleResult and showHistory into updateList, which replaces or
 * appends rows in HistoryAdapter. Each page response sets totalCount and nextAnchor.
 * loadMoreIfNeeded reads them to decide whether another page exists, and loadMore passes
 * nextAnchor on as the next request's anchor. The loadingMore flag is set when the footer is added
 * and cleared in updateList, and while it is set no second page request starts. Receivers are
 * registered in onResume and removed in onPause.
 */
package app.club;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import com.branotix.fenvazo.ui.PushMessageReceiver2;
import com.branotix.fenvazo.ui.StreetViewUpdateReceiver;
import com.branotix.fenvazo.ui.pals.ClubRankLoadTask;
import com.branotix.fenvazo.ui.pals.PalsHelper;
import com.branotix.fenvazo.ui.pals.QSportClubHistoryDetailActivity;
import com.branotix.fenvazo.ui.pals.QSportClubHistoryInfo;
import com.branotix.fenvazo.ui.pals.QSportClubRankInfo;
import com.branotix.fenvazo.ui.pals.QSportClubTeamInfo;
import com.fenvazo.ui.workout.WorkoutFormatter;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.fitness.UserProfile;
import logging.Logger;
import util.NetworkUtils;

public class TeamHistoryFragment extends ListFragment implements StreetViewUpdateReceiver.StreetViewUpdateListener {
	private static final String TAG = TeamHistoryFragment.class.getSimpleName();
	private HistoryAdapter adapter;
	private StreetViewUpdateReceiver connectivityReceiver;
	/**
	 * The running page task. Each callback sets it to null, and onDestroy cancels it if it is
	 * still set.
	 */
	private FriendDetailsFragment loadTask;
	private QSportClubTeamInfo teamInfo;
	/**
	 * Loading footer. It is inflated on first use and then reused for every later page.
	 */
	private View footerView;
	/**
	 * connected is the network state last seen, compared in onStreetViewUpdate. loadingMore stays
	 * true from the moment the footer is added until updateList runs.
	 */
	private boolean connected, loadingMore = false;
	private PushMessageReceiver2 syncReceiver;
	/**
	 * touchDownY comes from ACTION_DOWN and touchY from the latest move or up event. touchDownY
	 * minus touchY is how far the finger has moved upward.
	 */
	private float touchDownY, touchY;
	/**
	 * Anchor returned with the last page. A value of 0 means there is nothing more to page, and
	 * loadFirstPage resets it to 0 when the result is null.
	 */
	private int nextAnchor;
	/**
	 * Anchor of the latest page request. It is written to saved state and read back, so it
	 * survives recreation.
	 */
	private int curAnchor;
	/**
	 * Item count reported by the server. loadMoreIfNeeded stops once the adapter holds this many
	 * rows.
	 */
	private int totalCount;

	/**
	 * All three conditions must hold: an upward drag of at least 200 pixels, the list's last
	 * visible position being its adapter's last row, and no page already loading. For example,
	 * down at y 900 and now at y 650 gives a drag of 250, which passes.
	 */
	private boolean shouldLoadMore() {
		boolean shouldLoadMore =
			((touchDownY - touchY) >= 200.0f);
		boolean allowedToLoad = shouldLoadMore &&
				(getListView() != null && getListView().getAdapter() != null
								&& getListView().getLastVisiblePosition() == getListView().getAdapter().getCount() - 1) // reached end
				&& (!loadingMore);

		return (shouldLoadMore && allowedToLoad);
	}

	/**
	 * ListView.setEmptyView only toggles the visibility of the view it is given, so that view is
	 * added to the list's parent here. The list must already exist, which is why this runs from
	 * onActivityCreated.
	 */
	private View createEmptyView() {
		View view = getActivity().getLayoutInflater().inflate(2131427727, null);
		TextView prompt = (TextView) view.findViewById(2131231244);
		if (prompt != null) {
			prompt.setText(getString(2131559010));
		}
		((ViewGroup) getListView().getParent()).addView(view);
		return view;
	}

	private void showHistory(List<QSportClubHistoryInfo> data, boolean append) {
		if (data == null)
			return;
		updateList(data, append);
	}

	/**
	 * A result with null items shows an empty list, which clears the rows when append is false and
	 * adds nothing when it is true. totalCount and nextAnchor are left unchanged in that case.
	 * Otherwise the paging values are stored before the update, so the next drag sees them.
	 */
	private void handleResult(FriendDetailsFragment.HistoryResult result, boolean append) {
		ArrayList<QSportClubHistoryInfo> data = result.items;

		if (data == null) {
			showHistory(new ArrayList<QSportClubHistoryInfo>(), append);
			return;
		}
		totalCount = result.total;
		nextAnchor = result.nextAnchor;
		showHistory(data, append);
	}

	/**
	 * Stops when offline, when the adapter already holds totalCount rows (for example 30 of 30),
	 * or when nextAnchor is 0. loadingMore is set before the request starts, so later move events
	 * in the same drag fail shouldLoadMore and start no second request.
	 */
	private void loadMoreIfNeeded() {
		if (!NetworkUtils.isNetworkAvailable(getActivity())) {
			return;
		}
		if (adapter.getCount() >= totalCount || nextAnchor == 0)
			return;

		if (footerView == null) {
			footerView = getActivity().getLayoutInflater().inflate(2131427545, null);
		}
		getListView().addFooterView(footerView);
		loadingMore = true;
		loadMore();
	}

	/**
	 * The team is stored as JSON in the arguments, which onCreate parses back, so the fragment can
	 * be rebuilt by the system.
	 */
	public static TeamHistoryFragment newInstance(QSportClubTeamInfo teamInfo) {
		TeamHistoryFragment fragment = new TeamHistoryFragment();
		Bundle args = new Bundle();
		args.putString("teamInfo", teamInfo.toJsonString());
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * The null check keeps repeated onResume calls from registering a second receiver. The
	 * priority orders this receiver among others for ordered broadcasts.
	 */
	private void registerSyncReceiver() {
		if(syncReceiver == null){
			IntentFilter filter = new IntentFilter();
			filter.addAction(PushMessageReceiver2.ACTION_RECEIVER);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			filter.setPriority(100);

			syncReceiver = new PushMessageReceiver2(new PushMessageReceiver2.PushMessageListener() {
				@Override
				public void onMessageReceived(UserProfile.PushMessage2 message) {

				}
		});
			getActivity().registerReceiver(syncReceiver, filter);
		}
	}

	/**
	 * Listens for connectivity and Wi-Fi state broadcasts, with this fragment passed as the
	 * receiver's listener.
	 */
	private void registerConnectivityReceiver() {
		if (connectivityReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			connectivityReceiver = new StreetViewUpdateReceiver(this);

			getActivity().registerReceiver(connectivityReceiver, filter);
		}
	}

	/**
	 * curAnchor records which page was requested, so it can be saved, before the page after
	 * nextAnchor is fetched.
	 */
	private void loadMore() {
		curAnchor = nextAnchor;
		loadPage(curAnchor);
	}

	/**
	 * pos must be below the adapter's count. The detail screen gets the team JSON, the row's time
	 * and a query type.
	 */
	private void openDetail(int pos) {
		QSportClubHistoryInfo info = adapter.getItem(pos);
		Intent intent = new Intent(getActivity(), QSportClubHistoryDetailActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("teamInfo", teamInfo.toJsonString());
		bundle.putLong("time", info.time);
		bundle.putInt("queryType", ClubRankLoadTask.MODE_LOAD_MORE);
		intent.putExtras(bundle);
		getActivity().startActivity(intent);
	}

	/**
	 * The field is set to null after unregistering, so the next onResume registers again and a
	 * second onPause does nothing.
	 */
	private void unregisterSyncReceiver() {
		if (syncReceiver != null) {
			getActivity().unregisterReceiver(syncReceiver);
			syncReceiver = null;
		}
	}

	/**
	 * Mirrors unregisterSyncReceiver for the connectivity receiver.
	 */
	private void unregisterConnectivityReceiver() {
		if (connectivityReceiver != null) {
			getActivity().unregisterReceiver(connectivityReceiver);
			connectivityReceiver = null;
		}
	}

	/**
	 * Null data hides the list, which shows the progress indicator. Otherwise it updates the
	 * adapter, removes the footer and clears loadingMore so the next drag can page again. The list
	 * is shown with animation only while the fragment is resumed.
	 */
	private void updateList(List<QSportClubHistoryInfo> data, boolean append) {
		Logger.debug(TAG, "updateList ->");

		if (data == null) {
			Logger.debug(TAG, "data == null");
			if (isResumed()) {
				setListShown(false);
			} else {
				setListShownNoAnimation(false);
			}
			return;
		}
		getActivity();

		adapter.updateItems(data, append);
		getListView().removeFooterView(footerView);
		loadingMore = false;

		if (isResumed()) {
			setListShown(true);
		} else {
			setListShownNoAnimation(true);
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		getActivity();
	}

	/**
	 * Acts only when the state differs from the stored one. For example, stored false and now true
	 * while resumed reloads the first page, replacing the rows. Going offline shows a toast. The
	 * new state is stored either way.
	 */
	@Override
	public void onStreetViewUpdate() {
		boolean connected = NetworkUtils.isNetworkAvailable(getActivity());
		if (this.connected != connected) {
			if (connected) {
				if (isResumed())
					loadFirstPage();
			} else {
				Toast.makeText(getContext(), getString(2131559598),
						Toast.LENGTH_LONG).show();
			}
			this.connected = connected;
		}
	}

	/**
	 * The thread-pool executor lets this task run alongside other AsyncTasks. Its string
	 * parameters are the team id, 0, the first-page type, anchor 0 and 3. A null result sets
	 * totalCount and nextAnchor to 0, so no paging follows, and the list shows empty.
	 */
	public void loadFirstPage() {
		loadTask = new FriendDetailsFragment(getActivity(), new FriendDetailsFragment.HistoryLoadCallback() {
			@Override
			public void onLoaded(int resultCode, FriendDetailsFragment.HistoryResult result) {
				loadTask = null;
				if (result != null)
					TeamHistoryFragment.this.handleResult(result, false);
				else {
					totalCount = 0;
					nextAnchor = 0;
					TeamHistoryFragment.this.showHistory(new ArrayList<QSportClubHistoryInfo>(), false);
				}
			}
		});
		loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				new String[] {
						String.valueOf(teamInfo.teamId),
						String.valueOf(0),
						String.valueOf(FriendDetailsFragment.HISTORY_TYPE_FIRST),
						String.valueOf(0),
						String.valueOf(3)
				});
	}

	/**
	 * On a null result the paging values stay as they were. An empty list still passes through
	 * updateList, which removes the footer and clears loadingMore, so a failed page does not block
	 * later loads.
	 */
	public void loadPage(int anchor) {
		loadTask = new FriendDetailsFragment(getActivity(), new FriendDetailsFragment.HistoryLoadCallback() {
			@Override
			public void onLoaded(int resultCode, FriendDetailsFragment.HistoryResult result) {
				loadTask = null;
				if (result != null)
					TeamHistoryFragment.this.handleResult(result, true);
				else
					TeamHistoryFragment.this.showHistory(new ArrayList<QSportClubHistoryInfo>(), true);
			}
		});
		loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				new String[] {
						String.valueOf(teamInfo.teamId),
						String.valueOf(0),
						String.valueOf(ClubRankLoadTask.MODE_REFRESH),
						String.valueOf(anchor),
						String.valueOf(3)
				});
	}

	/**
	 * Order matters here: the adapter is set before the first load, the empty view is built after
	 * the list exists, and loadFirstPage runs last so its callback finds the adapter.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(false);

		adapter = new HistoryAdapter(getActivity());
		setListAdapter(adapter);

		// Shows the progress indicator until the first page arrives.
		setListShown(false);
		// turn off over-scroll on very old platform versions
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			getListView().setOverScrollMode(ListView.OVER_SCROLL_NEVER);
		}
		getListView().setDividerHeight(0);
		getListView().setDivider(null);
		getListView().setItemsCanFocus(true);
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The footer row sits at a position equal to the adapter's count, so this check
				// keeps taps on it from opening a detail screen.
				if (position < adapter.getCount())
					openDetail(position);
			}
		});
		// Every branch returns false, so the list still receives the events and scrolls normally.
		// Move and up events both check for a load.
		getListView().setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {

				switch (motionEvent.getAction()) {

					case MotionEvent.ACTION_DOWN:
						touchDownY = motionEvent.getY();
						break;
					case MotionEvent.ACTION_UP:
						touchY = motionEvent.getY();
						if (shouldLoadMore()) {
							loadMoreIfNeeded();
						} else {
							return false;
						}
						break;
					case MotionEvent.ACTION_MOVE:
						touchY = motionEvent.getY();
						if (shouldLoadMore()) {
							loadMoreIfNeeded();
						} else {
							return false;
						}
						break;
				}
				return false;
			}
		});
		getListView().setEmptyView(createEmptyView());
		loadFirstPage();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	/**
	 * Saved state overrides the arguments and also restores the paging values. Everything is read
	 * before super.onCreate.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		Bundle args = getArguments();
		if (args != null) {
			teamInfo = QSportClubTeamInfo.fromJsonString(args.getString("teamInfo"));
		}
		if (savedInstanceState != null) {
			teamInfo = QSportClubTeamInfo.fromJsonString(savedInstanceState.getString("teamInfo"));
			totalCount = savedInstanceState.getInt("m_curTotal");
			curAnchor = savedInstanceState.getInt("m_curAnchor");
			nextAnchor = savedInstanceState.getInt("m_nextAnchor");
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	}

	/**
	 * cancel(true) may interrupt the task's thread, and a load still pending is cancelled when the
	 * fragment is destroyed.
	 */
	@Override
	public void onDestroy() {
		if (loadTask != null)
			loadTask.cancel(true);
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onPause() {
		super.onPause();
		unregisterSyncReceiver();
		unregisterConnectivityReceiver();
	}

	/**
	 * connected is refreshed before the receivers are registered, so onStreetViewUpdate compares
	 * against the current state rather than one from before the pause.
	 */
	@Override
	public void onResume() {
		super.onResume();
		connected = NetworkUtils.isNetworkAvailable(getActivity());
		registerSyncReceiver();
		registerConnectivityReceiver();
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}

	/**
	 * The keys match the ones onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("teamInfo", teamInfo.toJsonString());
		outState.putInt("m_curTotal", totalCount);
		outState.putInt("m_curAnchor", curAnchor);
		outState.putInt("m_nextAnchor", nextAnchor);
	}

	/**
	 * Binds one row per history entry. It keeps a bitmaps array the same length as the items and
	 * grows it on each append.
	 */
	public static class HistoryAdapter extends ArrayAdapter<QSportClubHistoryInfo> {
		private final LayoutInflater inflater;
		private UserProfile prefs;
		private DecimalFormat fractionFormat, wholeFormat;
		private WorkoutFormatter workoutFormatter;
		private Bitmap defaultAvatar;
		private Bitmap[] bitmaps;
		private SimpleDateFormat dateFormat;

		public HistoryAdapter(Context context) {
			super(context, 2131427536);
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.prefs = UserProfile.load(context);
			defaultAvatar = PalsHelper.defaultSticker(context, 1);
			fractionFormat = new DecimalFormat("###,###,###,###.#");
			wholeFormat = new DecimalFormat("###,###,###,###");
			workoutFormatter = new WorkoutFormatter(context);
			dateFormat = new SimpleDateFormat("MMM yyyy");
			this.prefs = UserProfile.load(getContext());
		}

		/**
		 * An append copies the old bitmaps into a longer array, then adds rows. For example, 10
		 * rows plus 5 gives an array of 15 with the first 10 copied. A replace clears the rows and
		 * sizes the array to the new list, and a null list leaves the rows empty and the array as
		 * it was.
		 */
		public void updateItems(List<QSportClubHistoryInfo> teams, boolean append) {
			if (append) {
				if (teams == null)
					return;
				Bitmap[] prevBitmaps = bitmaps;
				int oldLen = getCount(),
						totalLen = getCount() + teams.size();

				synchronized (this) {
					bitmaps = new Bitmap[totalLen];
					for (int i = 0; i < oldLen; i++)
						bitmaps[i] = prevBitmaps[i];
				}

				for (int i = 0; i < teams.size(); i++) {
					add(teams.get(i));
				}

			} else {
				clear();
				if (teams != null) {
					addAll(teams);
					bitmaps = new Bitmap[teams.size()];
				}
				getContext();
			}
		}

		@Override
		public int getCount() {
			return super.getCount();
		}

		/**
		 * Reuses convertView when one is given, then fills in the month and year, the team's rank
		 * (shown as a placeholder when the rank is 0 or below) and the top three slots.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			QSportClubHistoryInfo info = (QSportClubHistoryInfo) getItem(position);
			View v;
			String first = null, second = null, third = null;

			if (convertView == null) {
				v = inflater.inflate(2131427692, parent, false);
			} else {
				v = convertView;
			}
			Context context = inflater.getContext();

			// Date takes milliseconds, so info.time is read as seconds. For example, 1,500,000,000
			// becomes 1,500,000,000,000 ms.
			Date date = new Date(info.time * 1000);


			((TextView) v.findViewById(2131232276)).setText(dateFormat.format(date));
			((TextView) v.findViewById(2131232366)).setText(info.rank <= 0 ?
					String.format("--", info.rank)
					: String.format("%d", info.rank));

			// Only the first entry for each of ranks 1 to 3 fills its slot. It shows a fixed
			// string instead of the name when the viewed team holds that rank or the entry id is
			// prefs.uid. Empty slots are hidden, because a recycled row would otherwise keep old
			// text.
			for (int i = 0; i < info.rankList.size(); i++) {
				QSportClubRankInfo rank = (QSportClubRankInfo) info.rankList.get(i);
				if (rank.rank == 1 && first == null) {
					((TextView) v.findViewById(2131232404)).setText(
							first = (info.rank == 1 || rank.uid.equals(prefs.uid) ?
									getContext().getString(2131559001)
							: rank.getDisplayName()));
				}
				if (rank.rank == 2 && second == null) {
					((TextView) v.findViewById(2131232406)).setText(
							second = (info.rank == 2 || rank.uid.equals(prefs.uid) ?
									getContext().getString(2131559001)
							: rank.getDisplayName()));


				}
				if (rank.rank == 3 && third == null) {
					((TextView) v.findViewById(2131232408)).setText(
							third = (info.rank == 3 || rank.uid.equals(prefs.uid) ?
									getContext().getString(2131559001)
							: rank.getDisplayName()));
				}
			}
			((TextView) v.findViewById(2131232404)).setVisibility(first != null ? View.VISIBLE : View.GONE);
			((TextView) v.findViewById(2131232406)).setVisibility(second != null ? View.VISIBLE : View.GONE);
			((TextView) v.findViewById(2131232408)).setVisibility(third != null ? View.VISIBLE : View.GONE);

			return v;
		}

		@Override
		public boolean isEnabled(int position) {
			return super.isEnabled(position);
		}
	}
}
