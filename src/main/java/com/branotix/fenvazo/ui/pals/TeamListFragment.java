/*
 * Shows the user's club teams in a list, with a logo, name, member count, captain, star rating and
 * privacy icon in each row. On each resume a CacheClearTask runs first, and the teams its
 * ClubDataManager holds are shown if there are any. Then a ClubTeamSyncTask fetches the list,
 * whose result is shown only while the fragment is still resumed. TeamAdapter downloads missing
 * logos one at a time through a queue keyed by team id and refreshes rows as each arrives. A
 * connectivity receiver reloads the list when the network comes back, and the running tasks are
 * cancelled on pause and when the view is destroyed.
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
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import app.club.ClubDataManager;
import app.fitness.UserProfile;
import app.util.AppUtils2;
import com.branotix.fenvazo.R;
import com.branotix.fenvazo.ui.PushMessageReceiver2;
import com.branotix.fenvazo.ui.StreetViewUpdateReceiver;
import logging.Logger;
import display.DisplayUtils;
import util.NetworkUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class TeamListFragment extends ListFragment implements StreetViewUpdateReceiver.StreetViewUpdateListener {

	private final static String TAG = TeamListFragment.class.getSimpleName();
	private View m_emptyView;
	/**
	 * Running sync task, or null when none is running; its callback clears it again.
	 */
	private ClubTeamSyncTask m_teamsLoadTask = null;
	private CacheClearTask m_myTeamLoadTask = null;
	private PushMessageReceiver2 m_updateReceiver;
    private StreetViewUpdateReceiver m_networkReceiver;
	/**
	 * m_resumed gates whether sync results are displayed. m_networkConnected is the last known
	 * connectivity, so onStreetViewUpdate reacts only to changes.
	 */
	private boolean m_resumed, m_networkConnected;

	/**
	 * Kept across recreation under the key "m_longClickPosition" through onSaveInstanceState and
	 * onCreate.
	 */
	private int m_longClickPosition;
	private TeamAdapter m_adapter;

	public static class TeamAdapter extends ArrayAdapter<QSportClubTeamInfo> {

		private final LayoutInflater inflater;
		/**
		 * Parallel to the adapter items, indexed by position, and holding each row's logo once it
		 * is loaded or downloaded; null means not yet available.
		 */
		private android.graphics.Bitmap[] logos;
		private DecimalFormat scoreFormat;
		private int logoSize;
		private Bitmap placeholderLogo;
		private String currentTeamId;

		// 팀로고 다운로드 큐를 관리한다.
		private HashMap<String, String> pendingLogoUrls = new HashMap<String, String>(); // <team id, full url>
		private PalsHelper.TeamLogoLoadTask logoLoadTask = null;
		private PalsHelper.TeamLogoLoadTask.LogoLoadListener logoLoadListener = new PalsHelper.TeamLogoLoadTask.LogoLoadListener() {
		    @Override
            public void onLogoLoaded(long teamId, android.graphics.Bitmap logo) {
		        if( logo != null) {
		            for(int i = 0; i < getCount(); i++) {
		                if( getItem(i).teamId.equalsIgnoreCase(String.valueOf(teamId)) ) {
		                    try {
		                        synchronized (this) {
									logos[i] = AppUtils2.roundCorners(logo, logo.getWidth());
		                        }
		                    }catch(Exception e) {}
		                    notifyDataSetChanged();
		                    break;
		                }
		            }
		        }
		        synchronized (this) {
		            pendingLogoUrls.remove(String.valueOf(teamId) );
		            logoLoadTask = null;

		            if( pendingLogoUrls.size()> 0) {
		                // load another one
		                Set<String> keys = pendingLogoUrls.keySet();
		                Iterator<String> it = keys.iterator();
		                if( it.hasNext() ) {
		                    String nextTeamId = it.next();
		                    String nextUrl = pendingLogoUrls.get(nextTeamId);

		                    // Follow-up downloads get no ImageView and false. The row shows the
		                    // logo only when notifyDataSetChanged reruns getView and reads
		                    // logos[i].
		                    logoLoadTask = new PalsHelper.TeamLogoLoadTask(getContext(), Long.valueOf(nextTeamId), null, false, logoLoadListener);
		                    logoLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, nextUrl);
		                }
		            } else {
		                logoLoadTask = null;
		            }
		        }

		    }
		};

		public TeamAdapter( Context context) {
			super(context, 2131427536);
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			logoSize = (int)DisplayUtils.dpToPx(50, context);
			placeholderLogo = PalsHelper.defaultTeamLogo(context);
			// Groups digits by thousands, e.g. 1234567 becomes "1,234,567".
			scoreFormat = new DecimalFormat("###,###,###,###");

			UserProfile profile = UserProfile.load(context);
			// The user's profile uid, compared with each team's captainId to highlight the teams
			// this user captains.
			currentTeamId = profile.uid;
		}

		/**
		 * Stops queued downloads from starting. When the running download finishes it finds the
		 * queue empty.
		 */
		public void cancelPendingLogos() {
		    pendingLogoUrls.clear();
		}

		public void setTeams(List<QSportClubTeamInfo> teams) {
			clear();
			if( teams != null) {
				addAll(teams);
				// A fresh array sized to the new list, so cached logos cannot end up on the wrong
				// positions. With null teams the adapter is emptied and the old array is kept.
				logos = new android.graphics.Bitmap[teams.size()];
			}

			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return super.getCount();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			QSportClubTeamInfo team = getItem(position);

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.myteam_list_item, parent, false);
			}

			// highlight the teams whose captain is the current user
			boolean isCurrent = team.captainId.equalsIgnoreCase(currentTeamId);
			int logoBg = getContext().getResources().getColor(R.color.pal_event);
			convertView.setBackgroundColor(!isCurrent ? Color.parseColor("#00000000") : logoBg);



			final Context context = inflater.getContext();
			// team logo
			ImageView logoView = (ImageView) convertView.findViewById(R.id.logo);
			android.graphics.Bitmap logo = null;


			// Three cases: a logo cached in logos is reused; with no local file the download is
			// queued (if iconUrl is non-empty) and the placeholder is shown for now; otherwise the
			// stored logo is loaded from local storage and cached at this position.
			if( logos[position] != null ) {
				logo = logos[position];
			} else if( !PalsHelper.hasTeamLogo(context, team.teamId)) {
				if (!team.iconUrl.isEmpty()) {

				    // 한번에 한개씩 로딩한다.
                    synchronized (this) {

                        // A download is started here only when none is running. Otherwise the
                        // entry waits for the listener chain in onLogoLoaded.
                        if( pendingLogoUrls.get(team.teamId) == null ) {
                            pendingLogoUrls.put(team.teamId, team.iconUrl);

                            if( logoLoadTask == null ) {
                                logoLoadTask = new PalsHelper.TeamLogoLoadTask(context, Long.valueOf(team.teamId), logoView, true, logoLoadListener);
                                logoLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, team.iconUrl);
                            }
                        }
                    }
				}
				logo = placeholderLogo;
			} else {
				// 이미지가 있다면 로컬로 로딩한다.
				logos[position] = PalsHelper.loadTeamLogo(getContext(), team.teamId);
				logo = logos[position];
			}

			logoView.setImageBitmap(logo);

			// team name
			TextView name = (TextView) convertView.findViewById(R.id.name);
			name.setText(team.name);

			// member count
			TextView countMember = (TextView) convertView.findViewById(R.id.count_player);
			// The shown count is memberCount + 1, e.g. memberCount 4 displays 5.
			countMember.setText(String.format(context.getString(R.string.myteam_count_member_60012), team.memberCount + 1));

			// team captain
			TextView captainName = (TextView) convertView.findViewById(R.id.captain_name);
			captainName.setText(team.getDisplayName());


			// team rating
			int[] viewStar = {R.id.game_rating_full_1, R.id.game_rating_full_2, R.id.game_rating_full_3, R.id.game_rating_full_4, R.id.game_rating_full_5};
			// All five stars are reset first because a recycled row may still show the previous
			// team's stars.
			for (int i = 0; i < 5; i++) {
				ImageView star = (ImageView) convertView.findViewById(viewStar[i]);
				star.setVisibility(View.VISIBLE);
				star.setImageResource(R.drawable.empty_star);
			}

			// Example: rating 3.7 gives full stars at indices 0–2, then dNext 0.7 > 0.5 fills
			// index 3. Rating 3.3 gives a half star at index 3. Rating 3.0 and 5.0 add no partial
			// star, so index 5 is never read.
			int fullStar = (int) team.rating;
			int stWhole = 0;
			for (int i = 0; i < fullStar; i++) {
				ImageView star = (ImageView) convertView.findViewById(viewStar[stWhole++]);
				star.setVisibility(View.VISIBLE);
				star.setImageResource(R.drawable.full_star);
			}

			double dNext = team.rating - fullStar;
			if (dNext > 0) {
				ImageView star = (ImageView) convertView.findViewById(viewStar[stWhole]);
				star.setVisibility(View.VISIBLE);
				star.setImageResource(dNext > 0.5 ? R.drawable.full_star : R.drawable.half_star);
			}

			// team privacy
			int setVisible = team.privacy == QSportClubTeamInfo.PRIVACY_VISIBLE ? View.GONE : View.VISIBLE;
			ImageView privacyImage = (ImageView) convertView.findViewById(R.id.image_privacy);
			privacyImage.setVisibility(setVisible);

			return convertView;
		}
		@Override
		public boolean isEnabled(int position) {
			return super.isEnabled(position);
		}
	}

	/**
	 * Inflated once and added to the list's parent so that ListView.setEmptyView can toggle it;
	 * removeEmptyView takes it out again.
	 */
	private View createEmptyView() {

		if (m_emptyView == null) {
			m_emptyView = getActivity().getLayoutInflater().inflate(R.layout.pal_group_empty, null);

			ViewGroup rootView = (ViewGroup) getListView().getParent();
			rootView.addView(m_emptyView);
		}


		return m_emptyView;
	}

	private void showTeams( List<QSportClubTeamInfo> teams) {

		updateTeamList(teams);
	}

	/**
	 * Results arriving after onPause are dropped; the next resume reloads anyway.
	 */
	private void showTeamsIfResumed( ArrayList<QSportClubTeamInfo> teams) {
		if (!m_resumed)
			return;

		showTeams(teams);
	}

	private void unregisterUpdateReceiver() {
		if( m_updateReceiver != null) {
			getActivity().unregisterReceiver(m_updateReceiver);
			m_updateReceiver = null;
		}
	}

    public static TeamListFragment newInstance() {
        TeamListFragment f = new TeamListFragment();

        Bundle args = new Bundle();
        f.setArguments(args);
        return f;
    }


	/**
	 * The null check keeps repeated resumes from registering a second receiver; onPause
	 * unregisters it.
	 */
	private void registerUpdateReceiver() {
		if( m_updateReceiver == null) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(PushMessageReceiver2.ACTION_RECEIVER);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			intentFilter.setPriority(100);

			// Register new receiver
			m_updateReceiver = new PushMessageReceiver2(new PushMessageReceiver2.PushMessageListener() {
				@Override
				public void	onMessageReceived(UserProfile.PushMessage2 push) {
				}
			});
			getActivity().registerReceiver(m_updateReceiver, intentFilter);
		}
	}
    @Override
    public void onStreetViewUpdate() {

        boolean connected = NetworkUtils.isConnected(getActivity());
        if (m_networkConnected != connected) {

            if (connected)
            {
                if (m_resumed)
                {
                    loadTeams();
                }
            }
            else
            {
                Toast.makeText(getContext(), getString(R.string.streetview_network_not_available_60250), Toast.LENGTH_LONG).show();
            }

            m_networkConnected = connected;
        }
    }

    private void registerNetworkReceiver() {
        // Network change listener
        if (m_networkReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            m_networkReceiver = new StreetViewUpdateReceiver(this);
            getActivity().registerReceiver(m_networkReceiver, filter);
        }
    }

    private void unregisterNetworkReceiver() {
        if( m_networkReceiver != null) {
            getActivity().unregisterReceiver(m_networkReceiver);
            m_networkReceiver = null;
        }
    }
    private void removeEmptyView() {
        if( m_emptyView != null) {
            // disable empty view
            ViewGroup rootView = (ViewGroup) getListView().getParent();
            rootView.removeView(m_emptyView);
            m_emptyView = null;
        }
    }
    /**
     * The "title" extra gets the edit header and "editMode" gets 1 only when the user's uid
     * exactly equals the team's captainId; otherwise the values are "" and 0.
     */
    private void openTeam(int position) {

		QSportClubTeamInfo team = m_adapter.getItem(position);
		Intent intentTeam = new Intent(getActivity(), QSportClubMyTeamActivity.class);

		Bundle setData = new Bundle();
		setData.putString("teamID", team.teamId);

		UserProfile profile = UserProfile.load(getContext());
		setData.putString("title",TextUtils.equals( profile.uid, team.captainId) ? getString(R.string.myteam_team_edit_title_header_60041) : "");
		setData.putInt("editMode",TextUtils.equals( profile.uid, team.captainId) ? 1 : 0);
		intentTeam.putExtras(setData);
		
		getActivity().startActivity(intentTeam);
	}


    @Override
	public void onListItemClick(ListView list, View view, int position, long id) {
		
	}
	/**
	 * Null data hides the list behind the progress indicator. An empty list gets the empty view,
	 * and a non-empty list removes it. The show/hide animates only while resumed.
	 */
	private void updateTeamList(List<QSportClubTeamInfo> data) {

		final String LOCATION = "updateList";
		Logger.d(TAG, LOCATION + " ->");

		if (data == null) {
			Logger.d(TAG, "data == null");
			if (isResumed()) {
                setListShown(false);
            } else {
                setListShownNoAnimation(false);
            }

		} else {

			// 팀이 하나도 없는 경우와 있는 경우 empty view 를 다른것으로 표시토록 한다.
			if( data.size() <= 0) {
				View emptyView = createEmptyView();
				getListView().setEmptyView(emptyView);
			} else {
				removeEmptyView();
				getListView().setEmptyView(null);
			}
			m_adapter.setTeams(data);

            if (isResumed()) {
                setListShown(true);
            } else {
                setListShownNoAnimation(true);
            }
		}
	}
	// cancel the running background tasks
	@Override
	public void onDestroyView() {
		
		// Both background tasks are cancelled so they do not work for a view that is being
		// destroyed.
		if (m_teamsLoadTask != null) {
            m_teamsLoadTask.cancel(true);
		}

		if (m_myTeamLoadTask != null) {
			m_myTeamLoadTask.cancel(true);
		}

		// 대기중인 로고로딩을 취소한다.
		if( m_adapter != null)
			m_adapter.cancelPendingLogos();

		// With the queue cleared above, a running logo download finds nothing left and starts no
		// other. The network receiver registered in onCreate or onActivityCreated is removed here.
		unregisterNetworkReceiver();
		super.onDestroyView();
	}
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
	}	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(false);
		// The adapter is created before any load can finish, and each callback reaches m_adapter
		// through updateTeamList.
		m_adapter = new TeamAdapter(getActivity());
		setListAdapter(m_adapter);
		setListShown(false);
		// Also called from onCreate; the null check in registerNetworkReceiver keeps it to one
		// registration.
		registerNetworkReceiver();

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			// Overscroll glow is turned off only below Lollipop.
			getListView().setOverScrollMode(View.OVER_SCROLL_NEVER);
        }
        // remove list divider
        getListView().setDividerHeight(0);
        getListView().setDivider(null);
        // Lets focusable views inside the rows take focus.
        getListView().setItemsCanFocus(true);

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openTeam(position);
            }
        });
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		getArguments();
		
		
		if (savedInstanceState != null) {
			m_longClickPosition = savedInstanceState.getInt("m_longClickPosition");
		}
		registerNetworkReceiver();
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

	}
	@Override
	public void onPause() {
		super.onPause();

		// The push receiver is registered only between onResume and onPause.
		unregisterUpdateReceiver();

		m_resumed = false;
		// The fetch is cancelled on pause, and m_resumed is false here, so a late result would be
		// dropped by showTeamsIfResumed anyway.
		if( m_teamsLoadTask != null) {
			m_teamsLoadTask.cancel(true);
			m_teamsLoadTask = null;
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		m_resumed = true;
        // Sets the baseline so onStreetViewUpdate reacts only to changes after this resume.
        m_networkConnected = NetworkUtils.isConnected(getActivity());
        registerUpdateReceiver();

        // The progress indicator stays until the cache or the sync delivers data.
        setListShown(false);

		// 화면이 생성되면 데이터를 새로 로딩하도록 한다.
        loadMyTeams();
	}
	private void loadMyTeams() {

		// Runs the cache task first and starts the sync from its callback, so the two loads always
		// run in this order.
		m_myTeamLoadTask = new CacheClearTask(getActivity(), new CacheClearTask.CacheClearListener() {
			@Override
			public void onCacheCleared(ClubDataManager dataManager) {

				m_myTeamLoadTask = null;
				if( getActivity() == null || getListView() == null) {
					return;
				}

				// show the teams of the data manager, then reload the list
				if (dataManager != null && dataManager.getTeams() != null && dataManager.getTeams().size() > 0) {
					updateTeamList(dataManager.getTeams());
				}

				loadTeams();
			}
		});
		m_myTeamLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
	}

    /**
     * 팀 목록을 백그라운드에서 로딩한다.
     */
    public void loadTeams() {
		// The fragment may be gone by the time the callback runs, so it checks before touching the
		// list.
		m_teamsLoadTask = new ClubTeamSyncTask(getActivity(), new ClubTeamSyncTask.ClubTeamCallback() {
			@Override
			public void onResult(int result, ArrayList<QSportClubTeamInfo> data) {

				m_teamsLoadTask = null;
				if( getActivity() == null || getListView() == null) {
					return;
				}

				if( data == null) {
					// A failed or empty fetch becomes an empty list, so the empty view appears
					// instead of the progress indicator staying up.
					data = new ArrayList<>();
				}
				showTeamsIfResumed(data);
			}
		});

		m_teamsLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }

	@Override
	public void onSaveInstanceState(Bundle out) {
		super.onSaveInstanceState(out);
		out.putInt("m_longClickPosition", m_longClickPosition);
	}
}
