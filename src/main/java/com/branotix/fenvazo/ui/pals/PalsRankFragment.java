/*
 * Shows a club's member ranking as a paged list and lets the user open a member's detail screen.
 * onActivityCreated sets up the adapter and touch listener, then refreshRank starts a background
 * ClubRankLoadTask from anchor 0. Each result passes through handleRankResult, which reports the
 * current user's rank to a parent RankSelectListener, stores total and nextAnchor, and hands rows
 * to updateList to replace or append them. An upward drag at the list bottom calls
 * loadMoreIfNeeded, which shows a footer and requests the page at nextAnchor; loadingMore blocks
 * overlapping requests until the page arrives or fails. A connectivity receiver reloads when the
 * network returns, and the paging fields survive recreation through the saved-state bundle.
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

import app.club.UserIconCache;
import app.fitness.UserProfile;
import logging.Logger;
import util.NetworkUtils;
import com.branotix.fenvazo.R;
import com.fenvazo.ui.workout.WorkoutFormatter;
import com.branotix.fenvazo.ui.PushMessageReceiver2;
import com.branotix.fenvazo.ui.StreetViewUpdateReceiver;

/**
 * 
 * this class is the fragment that displays the club rank
 * 
 */

public class PalsRankFragment extends ListFragment implements StreetViewUpdateReceiver.StreetViewUpdateListener {
	private static final String TAG = PalsRankFragment.class.getSimpleName();
	
	/**
	 * The request in flight, or null; each load listener clears it, and onDestroyView and
	 * onDestroy cancel it.
	 */
	private ClubRankLoadTask loadTask;
	private PalsAdapter rankAdapter;
	private View footerView;
	private QSportClubTeamInfo teamInfo;
	/**
	 * Anchor of the page last requested; nextAnchor comes from the server, and 0 there means no
	 * further page (loadMoreIfNeeded checks it), while total is the server's count of ranked
	 * members.
	 */
	private int anchor;
	private int nextAnchor;
	private int total;
	private UserProfile userSession;
	/**
	 * Last known network state, seeded in onResume so onStreetViewUpdate reacts only to a change.
	 */
	private boolean connected;
	/**
	 * Request timestamp in seconds; refreshRank renews it and loadPageFrom reuses it, so every
	 * page is requested with the same time as the first one.
	 */
	private long time;

	// used to support "load more"
    private float touchDownY,touchY;
    private boolean loadingMore = false;

	private StreetViewUpdateReceiver networkReceiver;

	private PushMessageReceiver2 dataReceiver;
	
	/**
	 * True only when the finger has moved at least 200 px up from where it went down (down at 900,
	 * now at 650 gives 250), the last row is visible, and no page is already loading.
	 */
	private boolean shouldLoadMore() {
		boolean moreInTouch = (touchDownY - touchY) >= 200;
		boolean listBottomReached = false;
		if(getListView() != null && getListView().getAdapter() != null ) {
			listBottomReached = getListView().getLastVisiblePosition() == getListView().getAdapter().getCount() - 1;
		}
		boolean notLoading = !loadingMore ;
		return moreInTouch && listBottomReached && notLoading;
	}
	/**
	 * The empty view is added as a sibling of the list in the list's parent, because setEmptyView
	 * only toggles visibility and the view must already be in the layout.
	 */
	private View addEmptyView() {
		View emptyView = getActivity().getLayoutInflater().inflate(R.layout.pals_empty_view, null);
		TextView emptyText = (TextView)emptyView.findViewById(R.id.activity_empty_text);
		if( emptyText != null) emptyText.setText(getString(R.string.club_empty));
		((ViewGroup)getListView().getParent()).addView(emptyView);		
		return emptyView;
	}
	private void showList( List<QSportClubRankInfo> ranks, boolean isAppend) {
		if( ranks == null) return;
		updateList( ranks, isAppend);
	}
	/**
	 * A null result or null rank list shows an empty list and leaves total and nextAnchor
	 * unchanged; otherwise the first row whose uid matches the signed-in user is reported to the
	 * parent fragment if it implements RankSelectListener.
	 */
	private void handleRankResult( ClubRankLoadTask.RankResult result, boolean isAppend) {
		List<QSportClubRankInfo> data = null;

		if( result != null && result.ranks != null ) {
			// find the user from the list
			for(int i = 0;i < result.ranks.size(); i++) {
				QSportClubRankInfo rankInfo = result.ranks.get(i);
				if(rankInfo.uid.equals(userSession.uid)) {
					Fragment parent = getParentFragment();
					if(parent instanceof RankSelectListener) {
						((RankSelectListener)parent).onRankSelected(rankInfo.rank);
					}
					break;
				}
			}
			this.total = result.total;
			this.nextAnchor = result.nextAnchor;
			data = result.ranks;
		} else {
			data = new ArrayList<QSportClubRankInfo>();
		}
		showList( data, isAppend);
	}

	/**
	 * The row is turned into a FriendItem and passed to the detail activity as JSON under the
	 * "friend" extra.
	 */
	private void openMemberDetail(int position) {
		FriendItem member = FriendItem.fromRankInfo( rankAdapter.getItem(position) );
		Intent intent = new Intent(getActivity(), QSportClubMemberDetailActivity.class);
		Bundle b = new Bundle();
		b.putString("friend", member.toJsonString());
		intent.putExtras(b);
		getActivity().startActivity(intent);
	}
	/**
	 * Offline, nothing happens and loadingMore stays false, so a later drag can retry. With 20
	 * rows, total 50 and nextAnchor 20 a page is requested; once nextAnchor is 0 or the row count
	 * reaches total, no request is made.
	 */
	private void loadMoreIfNeeded() {
		if( !NetworkUtils.isNetworkAvailable(getActivity())) {
			return;
		}
		if( rankAdapter.getCount() < total && nextAnchor != 0) {
			if( footerView == null) {
				footerView = getActivity().getLayoutInflater().inflate(R.layout.load_more_footer, null);
			}

			// The footer is inflated once and reused; updateList or the failure path in
			// loadPageFrom removes it again.
			getListView().addFooterView(footerView);
			loadingMore = true;
			loadNextPage();
		}
	}

	/**
	 * Null data hides the list and shows the progress indicator; the animated variant is used only
	 * while resumed. Otherwise rows are replaced or appended, and the footer and loadingMore flag
	 * are cleared so the next drag can page again.
	 */
	private void updateList( List<QSportClubRankInfo> data, boolean isAppend ) {
		Logger.d(TAG, "updateList ->");
		if(data == null ) {
			Logger.d(TAG, "data == null");
			if(isResumed()) {
				setListShown(false);
			} else {
				setListShownNoAnimation(false);
			}
			return;
		}
		Context context = getActivity();
		rankAdapter.updateData(data, isAppend);
		getListView().removeFooterView(footerView);
		loadingMore = false;
		if(isResumed()) {
			setListShown(true);
		} else {
			setListShownNoAnimation(true);
		}
	}
	/**
	 * The anchor is recorded before the request so it is saved with the instance state.
	 */
	private void loadNextPage() {
		anchor = nextAnchor;
		loadPageFrom(anchor);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Context context = getActivity();
		QSportClubRankInfo rankInfo = (QSportClubRankInfo)rankAdapter.getItem(position);
	}
	/**
	 * Only a change of state acts: regaining the network reloads from the first page, but only
	 * while resumed; losing it shows a toast. connected is updated in both cases.
	 */
	@Override
	public void onStreetViewUpdate() {

		boolean nowConnected = NetworkUtils.isNetworkAvailable(getActivity());

		if( connected != nowConnected) {
			if(nowConnected) {
				if( isResumed()) {
					refreshRank();
				}
			} else {
				Toast.makeText(getContext(), getString(R.string.no_internet), Toast.LENGTH_LONG).show();
			}
			connected = nowConnected;
		}
		
	}
	/**
	 * Arguments are passed to the task as strings in the order team id, time, mode, anchor; anchor
	 * 0 asks for the first page. A null result resets total and nextAnchor to 0 and shows an empty
	 * list, which also stops load more.
	 */
	public void refreshRank() {
		this.time = System.currentTimeMillis()/1000;
		String[] args = new String[4];

		args[0] = String.valueOf(teamInfo.teamId);
		args[1] = String.valueOf(time);
        args[2] = String.valueOf(ClubRankLoadTask.MODE_REFRESH);
		args[3] = String.valueOf(0);
			
        loadTask = new ClubRankLoadTask( getActivity(), new ClubRankLoadTask.RankLoadListener() {

			@Override
			public void onRankLoaded(int mode, ClubRankLoadTask.RankResult result) {
				loadTask = null;
				if( result != null) {
					handleRankResult(result, false );
				} else {
					total = 0; nextAnchor = 0;
					showList( new ArrayList<>(), false );
				}
			}
        });
		// The thread pool executor lets this request run alongside other AsyncTasks instead of
		// queuing behind them on the serial default.
		loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
	}
	
	/**
	 * Fetches the page starting at anchor with the current time and appends it; on failure the
	 * rows, total and nextAnchor stay as they were.
	 */
	public void loadPageFrom( int anchor) {
		String[] args = new String[4];

		args[0] = String.valueOf(teamInfo.teamId);
		args[1] = String.valueOf(time);
        args[2] = String.valueOf(ClubRankLoadTask.MODE_REFRESH);
		args[3] = String.valueOf(anchor);
		loadTask = new ClubRankLoadTask( getActivity(), new ClubRankLoadTask.RankLoadListener() {
			@Override
			public void onRankLoaded(int mode, ClubRankLoadTask.RankResult result) {
				loadTask = null;
				if( result != null) {
					handleRankResult(result, true);
				} else {
					// Clear the loading state so a later scroll can request the page again.
					getListView().removeFooterView(footerView);
					loadingMore = false;
				}
			}
        });
		loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);

	}
	/**
	 * teamInfo is stored as JSON and time as a long under the keys that onCreate reads back.
	 */
	public static PalsRankFragment newInstance(QSportClubTeamInfo teamInfo, long time) {
		PalsRankFragment f = new PalsRankFragment();
		Bundle args = new Bundle();
		args.putString("teamInfo", teamInfo.toJsonString());
		args.putLong("time", time);
		f.setArguments(args);
		return f;
	}	
    /**
     * Registered in onResume and removed in onPause; the null check keeps a second call from
     * registering a second receiver.
     */
    private void registerDataReceiver() {
		if(dataReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(PushMessageReceiver2.ACTION_RECEIVER);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			filter.setPriority(100);		// make the priority higher than others
			dataReceiver = new PushMessageReceiver2(new PushMessageReceiver2.PushMessageListener() {
				@Override
				public void onMessageReceived(UserProfile.PushMessage2 message) {
				}
			});
			getActivity().registerReceiver(dataReceiver, filter);
		}
	}
	private void unregisterDataReceiver() {
		if( dataReceiver != null) {
			getActivity().unregisterReceiver(dataReceiver);
			dataReceiver = null;
		}

	}
	/**
	 * The null check turns the second of the two registrations into a no-op, so only one receiver
	 * is ever registered.
	 */
	private void registerNetworkReceiver() {
		// Registered in onCreate and onActivityCreated and removed in onDestroyView.
		if( networkReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
	        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        networkReceiver = new StreetViewUpdateReceiver(this);
	        getActivity().registerReceiver(networkReceiver, filter);
		}
		
	}
	private void unregisterNetworkReceiver() {
		if(networkReceiver != null) {
			getActivity().unregisterReceiver(networkReceiver);
			networkReceiver = null;
		}		
	}
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

	/**
	 * Arguments are read first and saved state second, so restored values win after recreation.
	 * userSession must be loaded before any result reaches handleRankResult.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Bundle args = getArguments();
		if( args != null) {
			this.teamInfo = QSportClubTeamInfo.fromJsonString(args.getString("teamInfo"));
			this.time = args.getLong("time");
		}
		if( savedInstanceState != null ) {
			this.teamInfo = QSportClubTeamInfo.fromJsonString(savedInstanceState.getString("teamInfo"));
			this.total = savedInstanceState.getInt("m_curTotal");
			this.anchor = savedInstanceState .getInt("m_curAnchor");
			this.nextAnchor = savedInstanceState.getInt("m_nextAnchor");
			this.time = savedInstanceState.getLong("time");
		}
		userSession = UserProfile.load(getContext());
		
		registerNetworkReceiver();		
		super.onCreate(savedInstanceState);
	}
	/**
	 * The adapter is created before refreshRank because the load callbacks write into it, and
	 * setListShown(false) shows progress until the first result arrives.
	 */
	@Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);
        setHasOptionsMenu( false );
        rankAdapter = new PalsAdapter(getActivity());

        setListAdapter( rankAdapter);
        setListShown( false );
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
        	getListView().setOverScrollMode(View.OVER_SCROLL_NEVER);
        }
        getListView().setDividerHeight(0);
        getListView().setDivider(null);
        getListView().setItemsCanFocus(true);
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
                   int position, long id) {
				// Rows at or beyond the adapter count, such as the load-more footer, are ignored.
				if (position < rankAdapter.getCount())
					openMemberDetail(position);
			}});
        // add scroll detector to handle event when we need to load more rank
        getListView().setOnTouchListener(  new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        touchDownY = event.getY();
                        break;
                    case MotionEvent.ACTION_UP:
                        touchY = event.getY();
                        if(shouldLoadMore()) {
                        	loadMoreIfNeeded();
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        touchY = event.getY();
                        if( shouldLoadMore() ) {
                        	loadMoreIfNeeded();
                        }
                        break;
                }
                // Returning false leaves the event to the ListView, so scrolling still works while
                // the drag is measured.
                return false;
            }
        });
        View emptyView = addEmptyView();
        getListView().setEmptyView(emptyView);
        registerNetworkReceiver();
	    refreshRank();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// don't add options menu.  
	}

	@Override
	public void onDestroy() {
		if(loadTask != null ) loadTask.cancel(true);
		super.onDestroy();
	}

	/**
	 * Cancelling here keeps a late result from touching a destroyed list; loadingMore is reset so
	 * a new view can page again.
	 */
	@Override
	public void onDestroyView() {
		if(loadTask != null ) {
			loadTask.cancel(true);
			loadTask = null;
		}
		loadingMore = false;
		unregisterNetworkReceiver();
		super.onDestroyView();
	}

	@Override
	public void onPause() {
		super.onPause();
		unregisterDataReceiver();
	}
	/**
	 * connected is sampled on each resume, so changes that happened while paused do not trigger a
	 * reload.
	 */
	@Override
	public void onResume() {
		super.onResume();
		connected = NetworkUtils.isNetworkAvailable(getActivity());
		registerDataReceiver();
	}

	/**
	 * The keys must match those read in onCreate.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("teamInfo", teamInfo.toJsonString());
		outState.putInt("m_curTotal", total);
		outState.putInt("m_curAnchor", anchor);
		outState.putInt("m_nextAnchor", nextAnchor);
		outState.putLong("time", time);
	}
	
    /**
     * Implemented by the parent fragment to learn the signed-in user's rank in the current list.
     */
    public interface RankSelectListener {
    	void onRankSelected(int rank);
    }
    
    /**
     * Draws one rank row per entry and keeps a bitmaps array parallel to the rows; avatars missing
     * on disk, or whose icon URL changed, are downloaded one at a time through activeLoader.
     */
    public static class PalsAdapter extends ArrayAdapter<QSportClubRankInfo> {
    	private final LayoutInflater inflater;
    	/**
    	 * Indexed by adapter position; its length must be at least the row count, which updateData
    	 * keeps true.
    	 */
    	private Bitmap[] bitmaps;
    	private UserProfile userSession;
    	private DecimalFormat decimalFormat;
    	private DecimalFormat integerFormat;
    	private WorkoutFormatter workoutFormatter;
    	private UserIconCache avatarCache;
		private Bitmap defaultAvatar;
    	
    	/**
    	 * Maps user id to the icon URL still to download; an id stays here until its download
    	 * completes.
    	 */
    	private HashMap<String, String> pendingUrls = new HashMap<String, String>();
    	private PalsHelper.StickerLoadTask activeLoader = null;
    	public PalsAdapter( Context context ) {
    		super( context, R.layout.pal_rank_row);
			inflater = (LayoutInflater) context.getSystemService( Activity.LAYOUT_INFLATER_SERVICE );
			userSession = UserProfile.load(context);
			defaultAvatar = PalsHelper.defaultSticker(context, 1);
			decimalFormat = new DecimalFormat("###,###,###,###.#");
			integerFormat = new DecimalFormat("###,###,###,###");
			workoutFormatter = new WorkoutFormatter(context);
			avatarCache = UserIconCache.load(context);
    	}    
    	
        /**
         * Appending copies the loaded bitmaps into a larger array before adding rows: 20 rows plus
         * 10 gives 30 slots with the first 20 kept. Replacing clears the rows and, when data is
         * non-null, allocates a fresh array, dropping all cached bitmaps.
         */
        public void updateData(List<QSportClubRankInfo> data, boolean isAppend) {
        	if( isAppend ) {
        		if( data == null) return;
        		// grow the bitmap array, keeping the bitmaps already loaded
        		Bitmap[] currentBitmaps = null;
        		int length = getCount();
        		int newSize = getCount() + data.size();
        	
        		synchronized(this) {
            		currentBitmaps = bitmaps;      				
            		bitmaps = new Bitmap[newSize];
	        		for(int i = 0; i < length; i++) {
	        			bitmaps[i] = currentBitmaps[i];
	        		}
        		}
        		for(int i = 0; i < data.size(); i++) {
        			add(data.get(i));
        		}
        	} else {
        		clear();
        		if( data != null) {
        			addAll(data);
        			bitmaps = new Bitmap[data.size()];
        		}
				getContext();
        	}
        }
        
    	@Override
    	public boolean isEnabled(int position) {
    		return super.isEnabled(position);
    	}
    	
    	@Override
    	public int getCount() {
    		return super.getCount();
    	}

        /**
         * On success the URL is stored in avatarCache, so hasChanged reports no change and getView
         * reads the file, then the list is redrawn. The id is then dropped from pendingUrls and
         * the next pending download is started, keeping downloads serial.
         */
        private PalsHelper.StickerLoadTask.ImageLoadListener avatarCallback = new PalsHelper.StickerLoadTask.ImageLoadListener() {
			@Override
			public void onImageLoaded(long userId, Bitmap bitmap) {
				if(bitmap != null ) {
					// The URL must be read before the id is removed below.
					String url = pendingUrls.get(String.valueOf(userId));
					avatarCache.updateIcon(getContext(), String.valueOf(userId), url);
					notifyDataSetChanged();
				}
				synchronized(this) {
					pendingUrls.remove(String.valueOf(userId));
					activeLoader = null;
					if(pendingUrls.size() > 0) {
						// The first key in HashMap iteration order is taken, so pending avatars
						// load in no particular order.
						Iterator<String> it = pendingUrls.keySet().iterator();
						String nextId = null;
						while(it.hasNext()) {
							nextId = it.next();
							break;
						}
						if( nextId != null ) {
							String nextUrl = pendingUrls.get(nextId);
							activeLoader = new PalsHelper.StickerLoadTask(getContext(), Long.valueOf(nextId), null, avatarCallback);
							activeLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, nextUrl);
						}
					}  else {
						activeLoader = null;
					}
				}
			}			
		};
        @Override
		public View getView( int position, View convertView, ViewGroup parent) {
            QSportClubRankInfo rank = getItem(position);

            if (convertView == null) {
            	convertView = inflater.inflate(R.layout.pal_rank_item, parent, false);
            }
            Context context = inflater.getContext();

            boolean isMe	= userSession.uid.equalsIgnoreCase(rank.uid);
            int selectColor	= getContext().getResources().getColor(R.color.highlighted_selection_color);
            convertView.setBackgroundColor(isMe?selectColor:Color.parseColor("#00000000"));

            
            ImageView avatarView = (ImageView) convertView.findViewById(R.id.user_thumnail);
            Bitmap thumbnail = this.defaultAvatar;
            // Avatar lookup order: the in-memory slot, then the saved sticker file if the icon URL
            // is unchanged, else a queued download; the default avatar shows until the download's
            // redraw.
            if( this.bitmaps[position] != null ) {
            	thumbnail = bitmaps[position];
            } else {
            	// first check to see whether we have a sticker file for the user
            	if(PalsHelper.hasStickerById(context, rank.uid) && !avatarCache.hasChanged(context, rank.uid, rank.iconUrl)) {
            		bitmaps[position] = PalsHelper.loadSticker(getContext(), rank.uid, 1);
            		thumbnail = bitmaps[position];
            	} else {
                    // Users with an empty icon URL keep the default avatar and are never queued.
                    if( ! rank.iconUrl.isEmpty()) {
                    	synchronized(this) {
                    		// An id already queued is not queued again, and a new task starts only
                    		// when none is running.
                    		if( pendingUrls.get(rank.uid) == null) {
                    			pendingUrls.put(rank.uid, rank.iconUrl);
	                    		if(activeLoader == null) {
	                    			activeLoader = new PalsHelper.StickerLoadTask(context, Long.valueOf(rank.uid), null, avatarCallback);
	                    			activeLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, rank.iconUrl);
	                    		}
                    		}
                    	}
                    } 
            	}
             
            }
            avatarView.setImageBitmap(thumbnail);
            TextView memberName = (TextView)convertView.findViewById(R.id.member_name);
            String displayName = isMe?
            		 		context.getString(R.string.you):
            		rank.getDisplayName();
            memberName.setText(displayName);
            TextView score = (TextView)convertView.findViewById(R.id.score);
            score.setText(decimalFormat.format(rank.qpoints));
            
            TextView steps = (TextView)convertView.findViewById(R.id.steps);
            steps.setText(integerFormat.format(rank.steps));
          
            TextView distance = (TextView)convertView.findViewById(R.id.distance);
            
            int distanceTextId = R.string.mile;
            if( workoutFormatter.isMetric()) distanceTextId = R.string.kilometer;
            
            distance.setText(String.format("%s %s", workoutFormatter.formatDistanceOneDecimal(rank.distance),
            		context.getString(distanceTextId)));
            
            TextView active = (TextView)convertView.findViewById(R.id.active);
            active.setText(workoutFormatter.formatHms(rank.aerobic));
            
            ImageView rankBadge = (ImageView) convertView.findViewById(R.id.rank_badge);
            // Ranks 1 to 3 get a medal image; other ranks show the number.
            rankBadge.setVisibility(rank.rank < 4? View.VISIBLE: View.GONE);
            TextView rankNumber = (TextView)convertView.findViewById(R.id.rank);
            rankNumber.setVisibility(rank.rank < 4?View.GONE:View.VISIBLE);
            
            // set the badge image if the rank is < 4, otherwise show number
            if( rank.rank < 4) {
            	int resId = -1;
            	switch(rank.rank) {
	            	case 1:
	            		resId = R.drawable.medal_gold;
	            		break;
	            	case 2:
	            		resId = R.drawable.medal_silver;
	            		break;
	            	case 3:
	            		resId = R.drawable.medal_bronze;
	            		break;
					// Rank 0 means unranked and shows "--" without a badge.
					case 0:
						// didn't rank
						rankBadge.setVisibility(View.GONE);
						rankNumber.setVisibility(View.VISIBLE);
						rankNumber.setText("--");
						return convertView;
            		default:
            			return convertView;
            	}
            	rankBadge.setImageResource(resId);	           
            } else {
				if(rank.rank > 0) {
					rankNumber.setText(String.valueOf(rank.rank));
				} else {
					rankBadge.setVisibility(View.GONE);
					rankNumber.setVisibility(View.VISIBLE);
					rankNumber.setText("--");
				}
            }
            return convertView;
        }
    }

	
}
