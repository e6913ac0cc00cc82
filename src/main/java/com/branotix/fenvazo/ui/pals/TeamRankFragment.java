/*
 * Shows a team's member ranking as a paged list, fetched in the background with ClubRankLoadTask.
 * onActivityCreated builds the adapter and loads the first page, and a reconnect while resumed
 * loads it again. An upward drag at the bottom of the list loads the next page from nextAnchor,
 * with a progress footer and the loadingMore flag guarding against a second request. Each page
 * passes through applyRankPage, which reports the user's own rank to a listening parent fragment,
 * and then through updateList into RankAdapter. The adapter fetches member avatars one at a time
 * from a queue of pending URLs.
 */
package com.branotix.fenvazo.ui.pals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import app.club.UserIconCache;
import app.fitness.UserProfile;
import logging.Logger;
import util.NetworkUtils;
import com.branotix.fenvazo.R;
import com.branotix.fenvazo.ui.PushMessageReceiver2;
import com.branotix.fenvazo.ui.StreetViewUpdateReceiver;
import com.fenvazo.ui.workout.WorkoutFormatter;

public class TeamRankFragment extends ListFragment
		implements StreetViewUpdateReceiver.StreetViewUpdateListener {
	
	private static final String logTag = TeamRankFragment.class.getSimpleName();

	public interface RankChangeListener {
		public void onSelfRankChanged(int rank);
	}

	private QSportClubTeamInfo teamInfo = null;
	private RankAdapter rankAdapter;
	/**
	 * Total member count reported by the last page; loadMore stops once the adapter holds this
	 * many rows.
	 */
	private int curTotal = 0;
	/**
	 * Anchor of the last page requested by loadNextPage; it is saved and restored with the
	 * instance state.
	 */
	private int curAnchor = 0;
	/**
	 * Anchor for the next page as reported by the server; 0 means no further page, so loadMore
	 * does nothing.
	 */
	private int nextAnchor = 0;
	/**
	 * Passed unchanged as a string to every rank request, together with the team id.
	 */
	private long time;

	private ClubRankLoadTask rankTask = null;

	private UserProfile userStore;

	private PushMessageReceiver2 teamReceiver = null;
	private StreetViewUpdateReceiver networkReceiver = null;
	private boolean wasConnected = false;

	/**
	 * Y of the last ACTION_DOWN; canLoadMore compares it with touchCurrentY to detect an upward
	 * drag.
	 */
	private float touchStartY;
	private float touchCurrentY;
	private View footerView = null;
	/**
	 * True from the moment loadMore adds the footer until updateList handles the result, so a
	 * single drag cannot start several page loads.
	 */
	private boolean loadingMore = false;

	/**
	 * Loads the first page (anchor 0) and replaces the whole list. A null result resets curTotal
	 * and nextAnchor to 0 and shows an empty list, so loadMore stays idle until a later load
	 * succeeds.
	 */
	public void loadRanks() {
		// Run in Thread Pool
		rankTask = new ClubRankLoadTask(getActivity(),
				new ClubRankLoadTask.RankLoadListener() {

					@Override
					public void onRankLoaded(int total, final ClubRankLoadTask.RankResult result) {
						rankTask = null;
						if (result == null) {
							// show an empty list when nothing was loaded
							curTotal = 0;
							nextAnchor = 0;
							setRankList(new ArrayList<QSportClubRankInfo>(), false);
							return;
						}

						applyRankPage(result, false);
					}
				});
		// Parameters are positional strings: team id, time, mode and anchor.
		rankTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(teamInfo.teamId), String.valueOf(this.time), String.valueOf(ClubRankLoadTask.MODE_LOAD_MORE), String.valueOf(0));
	}

	/**
	 * Loads the page starting at anchor and appends it to the rows already shown. On a null result
	 * curTotal and nextAnchor keep their old values, so a later drag can retry the same page.
	 */
	public void loadRanksFrom(int anchor) {
		rankTask = new ClubRankLoadTask(getActivity(),
				new ClubRankLoadTask.RankLoadListener() {

					@Override
					public void onRankLoaded(int total, final ClubRankLoadTask.RankResult result) {
						rankTask = null;
						// An empty page removes the progress footer and clears loadingMore.
						if (result == null) {
							setRankList(new ArrayList<QSportClubRankInfo>(), true);
							return;
						}

						applyRankPage(result, true);
					}
				});
		rankTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(teamInfo.teamId), String.valueOf(this.time), String.valueOf(ClubRankLoadTask.MODE_LOAD_MORE), String.valueOf(anchor));

	}

	/**
	 * Looks through the page for the current user's uid, stopping at the first match, and passes
	 * that rank to the parent fragment if it implements RankChangeListener. It then stores the
	 * page's total and next anchor before handing the rows to the list. If result.ranks is null,
	 * those two fields stay unchanged and an empty list is applied.
	 */
	private void applyRankPage(ClubRankLoadTask.RankResult result, boolean append) {
		List<QSportClubRankInfo> ranks = null;
		if (result != null && result.ranks != null) {
			for (int i = 0; i < result.ranks.size(); i++) {
				QSportClubRankInfo info = result.ranks.get(i);
				if (info.uid.equals(this.userStore.uid)) {
					Fragment parent = getParentFragment();
					if (parent instanceof RankChangeListener) {
						((RankChangeListener)parent).onSelfRankChanged(info.rank);
					}
					break;
				}
			}

			curTotal = result.total;
			nextAnchor = result.nextAnchor;
			ranks = result.ranks;
		} else {
			ranks = new ArrayList<>();
		}

		setRankList(ranks, append);
	}

	private void setRankList(List<QSportClubRankInfo> ranks, boolean append) {
		if (ranks == null) return;
		updateList(ranks, append);
	}

	/**
	 * teamInfo is stored as a JSON string and time as a long under the keys that onCreate reads
	 * back.
	 */
	public static TeamRankFragment newInstance(QSportClubTeamInfo teamInfo, long time) {
		TeamRankFragment f = new TeamRankFragment();
		Bundle args = new Bundle();
		args.putString("teamInfo", teamInfo.toJsonString());
		args.putLong("time", time);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Bundle args = getArguments();
		if (args != null) {
			teamInfo = QSportClubTeamInfo.fromJsonString(args.getString("teamInfo"));
			time = args.getLong("time");
		}
		// Saved state is read after the arguments, so after a recreation its team info and time
		// replace the values from the arguments.
		if (savedInstanceState != null) {
			teamInfo = QSportClubTeamInfo.fromJsonString(savedInstanceState.getString("teamInfo"));
			curTotal = savedInstanceState.getInt("m_curTotal");
			curAnchor = savedInstanceState.getInt("m_curAnchor");
			nextAnchor = savedInstanceState.getInt("m_nextAnchor");
			time = savedInstanceState.getLong("time");
		}
		// The uid from this profile is what applyRankPage matches against to find the user's own
		// row.
		userStore = UserProfile.load(getContext());

		// The receiver registered here and with each new view is unregistered in onDestroyView.
		registerNetworkReceiver();

		super.onCreate(savedInstanceState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Does nothing if onCreate already registered the receiver. After onDestroyView has
		// cleared it, this registers it again for the new view.
		registerNetworkReceiver();
		setHasOptionsMenu(false);

		rankAdapter = new RankAdapter(getActivity());
		setListAdapter(rankAdapter);

		// Shows the progress state until updateList receives the first page.
		setListShown(false);

		// No over scroll effect
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			getListView().setOverScrollMode(View.OVER_SCROLL_NEVER);
		}
		getListView().setDividerHeight(0);
		getListView().setDivider(null);
		getListView().setItemsCanFocus(true);

		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Footer rows sit at positions at or beyond the adapter count, so clicks on them
				// are ignored.
				if (position < rankAdapter.getCount())
					openMemberDetail(position);
			}
		});

		// Returns false so the list still scrolls normally. MOVE and UP both test for a load-more
		// gesture, and loadingMore stops a repeated test from starting a second load.
		getListView().setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						touchStartY = event.getY();
						break;
					case MotionEvent.ACTION_UP:
						touchCurrentY = event.getY();
						if (!canLoadMore()) {
							break;
						}
						loadMore();
						break;
					case MotionEvent.ACTION_MOVE:
						touchCurrentY = event.getY();
						if (!canLoadMore()) {
							break;
						}
						loadMore();
						break;
					case MotionEvent.ACTION_CANCEL:
						break;
				}
				return false;
			}
		});

		// The empty view is added to the list's parent layout, so it can appear beside the list
		// while the list is empty.
		getListView().setEmptyView(addEmptyFooter());

		// load the team ranking
		loadRanks();
	}

	private boolean canLoadMore() {
		// The finger must have moved up by at least 200 pixels. For example, a drag from y=900 to
		// y=650 gives 250, which counts as a complete gesture.
		boolean completeGesture = touchStartY - touchCurrentY >= 200.0F;
		// True only when the last visible row is the adapter's last position, that is, when the
		// list is scrolled to the bottom.
		boolean isScrollBottom = getListView() != null && getListView().getAdapter() != null && getListView().getLastVisiblePosition() == getListView().getAdapter().getCount() - 1;
		boolean notLoadingMore = !loadingMore;

		return completeGesture && isScrollBottom && notLoadingMore;
	}

	private View addEmptyFooter() {
		View view = getActivity().getLayoutInflater().inflate(R.layout.footer_list_call_to_action, null);
		TextView textHint = (TextView) view.findViewById(R.id.text_call_to_action_hint);
		if(textHint != null) {
			textHint.setText(getString(R.string.text_hint_no_groups_call_to_join));
		}

		ViewGroup parent = (ViewGroup)getListView().getParent();
		parent.addView(view);

		return view;
	}

	/**
	 * Needs a network connection and a further page. For example, with 20 rows shown, curTotal 45
	 * and nextAnchor 20, it shows the progress footer, sets loadingMore and requests the page
	 * starting at anchor 20.
	 */
	private void loadMore() {
		if (!NetworkUtils.isNetworkAvailable(getActivity())) {
			return;
		}

		if (rankAdapter.getCount() < curTotal && nextAnchor != 0) {
			// The footer is inflated once and reused; updateList removes it from the list after
			// each page.
			if (footerView == null) {
				footerView = getActivity().getLayoutInflater().inflate(R.layout.progress_bar_footer, null);
			}
			getListView().addFooterView(footerView);
			loadingMore = true;

			loadNextPage();
		}
	}

	/**
	 * Registered in onResume and removed in onPause, so this receiver exists only while the
	 * fragment is resumed.
	 */
	private void registerTeamReceiver() {
		if (teamReceiver == null) {
			IntentFilter localIntentFilter = new IntentFilter();
			localIntentFilter.addAction(PushMessageReceiver2.ACTION_RECEIVER);
			localIntentFilter.addCategory("android.intent.category.DEFAULT");
			localIntentFilter.setPriority(100);
			teamReceiver = new PushMessageReceiver2(new PushMessageReceiver2.PushMessageListener() {

				@Override
				public void onMessageReceived(UserProfile.PushMessage2 message) {
				}
			});

			getActivity().registerReceiver(teamReceiver, localIntentFilter);
		}
	}

	private void unregisterTeamReceiver() {
		if (teamReceiver != null) {
			getActivity().unregisterReceiver(teamReceiver);
			teamReceiver = null;
		}
	}

	private void registerNetworkReceiver() {
		if (networkReceiver == null) {
			IntentFilter localFilter = new IntentFilter();
			localFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			localFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
			localFilter.addCategory("android.intent.category.DEFAULT");

			networkReceiver = new StreetViewUpdateReceiver(this);
			getActivity().registerReceiver(networkReceiver, localFilter);
		}
	}

	private void unregisterNetworkReceiver() {
		if (networkReceiver != null) {
			getActivity().unregisterReceiver(networkReceiver);
			networkReceiver = null;
		}
	}

	@Override
	public void onDestroyView() {
		unregisterNetworkReceiver();

		if (rankAdapter != null) {
			rankAdapter.clearPending();
		}

		super.onDestroyView();
	}

	/**
	 * Called by the network receiver for connectivity and Wi-Fi state broadcasts, but acts only
	 * when availability differs from wasConnected. When the network comes back while the fragment
	 * is resumed, it reloads the first page; when it is lost, it shows a toast.
	 */
	@Override
	public void onStreetViewUpdate() {
		boolean connected = NetworkUtils.isNetworkAvailable(getActivity());
		if (wasConnected != connected) {
			if (connected) {
				if (this.isResumed()) {
					loadRanks();
				}
			} else {
				Toast.makeText(getContext(), getString(R.string.err_network_unavailable), Toast.LENGTH_LONG).show();
			}
			wasConnected = connected;
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		unregisterTeamReceiver();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Takes the current state as the baseline, so a change that happened while paused triggers
		// no reload or toast on resume.
		wasConnected = NetworkUtils.isNetworkAvailable(getActivity());

		registerTeamReceiver();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);

		// The keys written here must match the ones onCreate reads.
		bundle.putString("teamInfo", teamInfo.toJsonString());
		bundle.putInt("m_curTotal", curTotal);
		bundle.putInt("m_curAnchor", curAnchor);
		bundle.putInt("m_nextAnchor", nextAnchor);
		bundle.putLong("time", time);
	}

	@Override
	public void onDestroy() {
		// Cancels with interruption a page load that is still running when the fragment is
		// destroyed.
		if(rankTask != null) {
			rankTask.cancel(true);
		}

		super.onDestroy();
	}

	/**
	 * A null list puts the view back into its progress state. Otherwise the rows are added or
	 * appended, the progress footer is removed and loadingMore is cleared, which lets another drag
	 * load the next page. The list is animated in only when the fragment is resumed.
	 */
	private void updateList(List<QSportClubRankInfo> data, boolean append) {
		Logger.debug(logTag,"updateList ->");

		// A load that ends after the view was destroyed is dropped; the new view loads again.
		if (getView() == null) {
			return;
		}

		if (data == null) {
			Logger.debug(logTag,"data == null");
			if (isResumed()) {
				setListShown(false);
			} else {
				setListShownNoAnimation(false);
			}

			return;
		}

		Activity ac = getActivity();

		rankAdapter.addRanks(data, append);

		getListView().removeFooterView(footerView);

		loadingMore = false;

		if(isResumed()) {
			setListShown(true);
		} else {
			setListShownNoAnimation(true);
		}
	}

	/**
	 * Copies nextAnchor into curAnchor first, so the saved state records which page was last
	 * requested.
	 */
	private void loadNextPage() {
		curAnchor = nextAnchor;
		loadRanksFrom(curAnchor);
	}

	/**
	 * Converts the clicked rank into a FriendItem and passes it to the member detail screen as
	 * JSON under the key "friend".
	 */
	private void openMemberDetail(int position) {
		QSportClubRankInfo rank = rankAdapter.getItem(position);
		FriendItem friend = FriendItem.fromRankInfo(rank);
		Intent detailIntent = new Intent(getActivity(), QSportClubMemberDetailActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("friend", friend.toJsonString());
		detailIntent.putExtras(bundle);
		getActivity().startActivity(detailIntent);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Activity ac = getActivity();
		
		QSportClubRankInfo info = rankAdapter.getItem(position);
	}

	/**
	 * bitmaps holds one cached avatar per row and must keep the same length as the item list.
	 * pendingUrls maps member uid to icon URL for avatars still to download. currentLoader is the
	 * single StickerLoadTask running at a time; the next one starts only from the completion
	 * callback.
	 */
	public static class RankAdapter extends ArrayAdapter<QSportClubRankInfo> {

		private final LayoutInflater inflater;
		private UserProfile store;
		private Bitmap[] bitmaps;
		private Bitmap placeholder;
		private DecimalFormat oneDecimalFormat;
		private DecimalFormat wholeFormat;
		private WorkoutFormatter unitFormatter;
		private UserIconCache avatarCache;
		private PalsHelper.StickerLoadTask currentLoader = null;
		private HashMap<String, String> pendingUrls = new HashMap<>();
		/**
		 * When a download finishes, a bitmap is recorded in avatarCache and the rows are redrawn,
		 * and getView then finds the stored sticker. The finished uid is then removed and the next
		 * pending entry, if any, is started. For example, with pending uids A and B, the
		 * completion for A starts the download for B, and the completion for B leaves
		 * currentLoader null.
		 */
		private PalsHelper.StickerLoadTask.ImageLoadListener loadCallback = new PalsHelper.StickerLoadTask.ImageLoadListener() {
			@Override
			public void onImageLoaded(long id, final Bitmap bitmap) {
				if (bitmap != null) {
					String url = pendingUrls.get(String.valueOf(id));
					avatarCache.updateIcon(getContext(), String.valueOf(id), url);
					notifyDataSetChanged();
				}
				synchronized (this) {
					pendingUrls.remove(String.valueOf(id));
					currentLoader = null;
					if (pendingUrls.size() > 0) {
						Set<String> keys = pendingUrls.keySet();
						Iterator<String> iterator = keys.iterator();
						if (iterator.hasNext()) {
							String strId = iterator.next();
							String url = pendingUrls.get(strId);
							// The uid string is parsed as the numeric member id that
							// StickerLoadTask expects.
							long MemberId = Long.valueOf(strId);
							currentLoader = new PalsHelper.StickerLoadTask(getContext(), MemberId, null, loadCallback);
							currentLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
						}
					} else {
						currentLoader = null;
					}
				}
			}
		};

		public RankAdapter(Context context) {
			super(context, 2131427536);
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			store = UserProfile.load(context);
			placeholder = PalsHelper.defaultSticker(context, 1);
			// Groups thousands and keeps up to one fractional digit, so 1234.56 is shown as
			// "1,234.6" and 5.0 as "5".
			oneDecimalFormat = new DecimalFormat("###,###,###,###.#");
			wholeFormat = new DecimalFormat("###,###,###,###");
			unitFormatter = new WorkoutFormatter(context);
			avatarCache = UserIconCache.load(context);
		}

		/**
		 * Called from onDestroyView, so once the running download finishes no queued one is
		 * started.
		 */
		public void clearPending() {
			pendingUrls.clear();
		}

		/**
		 * In append mode the bitmaps array is enlarged to the new item count, and already cached
		 * avatars are copied to the same positions so each bitmap stays aligned with its row. In
		 * replace mode the items are cleared and a fresh array is sized to the new data.
		 */
		public void addRanks(List<QSportClubRankInfo> data, boolean append) {
			if (append) {
				if (data == null) return;

				Bitmap[] oldBitmaps = bitmaps;

				int oldLength = getCount();
				int totalLength = getCount() + data.size();

				synchronized (this) {
					this.bitmaps = new Bitmap[totalLength];
					for (int k=0; k<oldLength; k++) {
						bitmaps[k] = oldBitmaps[k];
					}
				}

				for (int i=0; i<data.size(); i++) {
					QSportClubRankInfo info = data.get(i);
					add(info);
				}
			} else {
				clear();
				if (data != null) {
					addAll(data);
					bitmaps = new Bitmap[data.size()];
				}

				Context c = getContext();
			}
		}

		@Override
		public int getCount() {
			return super.getCount();
		}

		@Override
		public boolean isEnabled(int position) {
			return super.isEnabled(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final QSportClubRankInfo rank = getItem(position);

			View row = convertView;
			if (row == null) {
				row = inflater.inflate(R.layout.team_rank_item, parent, false);
			}

			final Context context = inflater.getContext();

			// The user's own row gets a highlight background and a "myself" title; every other row
			// is transparent and shows the member's display name.
			boolean my = store.uid.equalsIgnoreCase(rank.uid);
			row.setBackgroundColor(my ? getContext().getResources().getColor(R.color.friendMyselfBackground) : Color.parseColor("#00000000"));

			Bitmap bitmap = placeholder;

			ImageView avatar = (ImageView) row.findViewById(R.id.rankAvatar);
			if (bitmaps[position] != null) {
				bitmap = bitmaps[position];
			} else if (PalsHelper.hasStickerById(context, rank.uid) && !avatarCache.hasChanged(context, rank.uid, rank.iconUrl)) {
				// show local sticker first
				bitmaps[position] = PalsHelper.loadSticker(getContext(), rank.uid, 1);
				bitmap = bitmaps[position];
			} else if (!rank.iconUrl.isEmpty()) {
				synchronized (this) {
					// get from network if needed
					String existingUrl = pendingUrls.get(rank.uid);
					if (existingUrl == null) {
						pendingUrls.put(rank.uid, rank.iconUrl);
						if (currentLoader == null) {
							currentLoader = new PalsHelper.StickerLoadTask(context, Long.valueOf(rank.uid), null, loadCallback);
							currentLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{rank.iconUrl});
						}
					}
				}
			}

			avatar.setImageBitmap(bitmap);

			TextView name = (TextView) row.findViewById(R.id.rankName);
			name.setText(my ? context.getString(R.string.text_myself_title) : rank.getDisplayName());
			TextView averagePace = (TextView) row.findViewById(R.id.rankPace);
			averagePace.setText(oneDecimalFormat.format(rank.averagePace));
			TextView steps = (TextView) row.findViewById(R.id.rankSteps);
			steps.setText(wholeFormat.format(rank.steps));
			TextView distance = (TextView) row.findViewById(R.id.rankDistance);
			distance.setText(String.format("%s %s", unitFormatter.formatDistance(rank.distance), context.getString(!unitFormatter.isMetric() ? R.string.text_unit_mile_title : R.string.text_unit_kilometer_title)));
			TextView calories = (TextView) row.findViewById(R.id.rankCalories);
			calories.setText(String.format(unitFormatter.getFormatPattern(WorkoutFormatter.TYPE_WORKOUT_KCAL), rank.calories));

			TextView rankText = (TextView) row.findViewById(R.id.rankValue);
			ImageView rankMedal = (ImageView) row.findViewById(R.id.medal);
			// Ranks 1 to 3 show a medal image, 4 and above show the number and 0 shows "--". For
			// example, rank 2 shows the silver medal and rank 7 shows the text "7".
			boolean outerRank = rank.rank >= 4;
			rankMedal.setVisibility(outerRank ? View.GONE : View.VISIBLE);
			rankText.setVisibility(outerRank ? View.VISIBLE : View.GONE);
			if (rank.rank < 4) {
				int res;
				switch (rank.rank) {
					case 0:
						rankMedal.setVisibility(View.GONE);
						rankText.setVisibility(View.VISIBLE);
						rankText.setText("--");
						return row;
					case 1:
						res = R.drawable.ic_rank_medal_gold;
						break;
					case 2:
						res = R.drawable.ic_rank_medal_silver;
						break;
					case 3:
						res = R.drawable.ic_rank_medal_copper;
						break;
					default:
						return row;
				}
				rankMedal.setImageResource(res);
			} else {
				if (rank.rank > 0) {
					rankText.setText(String.valueOf(rank.rank));
				} else {
					rankMedal.setVisibility(View.GONE);
					rankText.setVisibility(View.VISIBLE);
					rankText.setText("--");
					return row;
				}
			}

			return row;
		}
	}

}
