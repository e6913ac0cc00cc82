/*
 * Shows a searchable, paged list of teams and walks the user through joining one. A keyword search
 * runs a TeamListTask whose result replaces the adapter's items; pulling up past the last row
 * appends the next page, using the anchor returned by the previous page. The nested adapter draws
 * each team row and fetches missing logos one download at a time, keeping bitmaps in an array
 * indexed like its items. Tapping a row's join area checks privacy and existing membership, then
 * confirms and either joins directly or goes through serial-number and coupon dialogs before
 * calling ApiClient. A connectivity receiver refreshes the list when the network comes back.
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.ListFragment;

import com.branotix.ilib.net.v2.ApiClient;
import com.branotix.ilib.net.v2.ApiError;
import com.branotix.ilib.net.v2.ApiRequest;
import com.branotix.ilib.net.v2.ApiRequestHandle;
import com.branotix.ilib.net.v2.ApiResponse;
import com.branotix.ilib.net.v2.NetAccessToken;
import com.branotix.fenvazo.R;
import com.branotix.fenvazo.iLifeApp;
import com.branotix.fenvazo.ui.PushMessageReceiver2;
import com.branotix.fenvazo.ui.StreetViewUpdateReceiver;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.club.ClubDataManager;
import app.heartrate.CouponDialog;
import app.heartrate.MessageDialog;
import app.heartrate.SerialNumberDialog;
import app.heartrate.WaitDialog;
import display.DisplayUtils;
import util.NetworkUtils;
import app.fitness.UserProfile;
import util.LinkUtils;
import app.util.AppUtils2;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for connectivity broadcasts and for the message, coupon and serial-number
 * dialogs it opens as child fragments, so their callbacks arrive here.
 */
public class TeamSearchFragment extends ListFragment implements StreetViewUpdateReceiver.StreetViewUpdateListener,
        MessageDialog.MessageDialogListener,CouponDialog.CouponInputListener,SerialNumberDialog.SerialNumberInputListener{
    private static final String TAG = TeamSearchFragment.class.getSimpleName();

    /**
     * Created in onActivityCreated, so methods that use it assume the view has been set up.
     */
    private TeamListAdapter adapter;
    /**
     * Set by the long-click listener and kept across recreation through the saved state.
     */
    private int longClickPosition;
    private StreetViewUpdateReceiver networkReceiver;
    /**
     * Last seen connectivity, refreshed in onResume; onStreetViewUpdate acts only when the new
     * state differs from it.
     */
    private boolean wasConnected;
    /**
     * Defaults to the wildcard "*" and is replaced first by the "m_curKeyword" argument and then
     * by the saved state.
     */
    private String keyword = "*";
    /**
     * Y of the last ACTION_DOWN on the list; compared with touchY to measure an upward drag.
     */
    private float touchDownY;
    private float touchY;
    private UserProfile sessionManager;
    private TeamListTask searchTask;
    /**
     * Paging state: currentTotal is the server's total for the query, currentAnchor the anchor of
     * the last requested page and nextAnchor the anchor to request next, where 0 means no further
     * page.
     */
    private int currentTotal;
    private int currentAnchor;
    private int nextAnchor;
    /**
     * Set while a next-page request is in flight, so repeated move events during one drag start
     * only one request; cleared in updateList.
     */
    private boolean loadingMore = false;
    /**
     * Starts true so the first onResume with a network runs a search; set again when a refresh is
     * needed while the fragment is not resumed.
     */
    private boolean refreshNeeded = true;
    /**
     * Mirrors the resumed state for showWaitDialog, which must not show a dialog after onPause.
     */
    private boolean resumed;
    /**
     * Loading row added under the list while a next page loads; inflated once and reused.
     */
    private View footerView;
    /**
     * Team chosen through a row's join area; read later by the dialog callbacks and saved as JSON
     * so it survives recreation between those steps.
     */
    private QSportClubTeamInfo targetTeamInfo;
    /**
     * Handle of the running join or coupon request, cancelled in onDestroyView and cleared when
     * the response arrives.
     */
    private ApiRequestHandle requestHandle;
    private PushMessageReceiver2 couponReceiver;

    // True when the user pulled up at least 200px at the end of the list and no page is loading yet.
    private boolean shouldLoadMore() {
        // Y grows downward, so a finger moving up from 800 to 590 gives 800 - 590 = 210, which
        // counts as a pull-up.
        boolean pullup = (touchDownY - touchY) >= 200.0f;
        boolean bottom = false;
        if (pullup) {
            if ((getListView() != null) && (getListView().getAdapter() != null)) {
                // The last row must be on screen: with 20 items that means
                // getLastVisiblePosition() returns 19.
                bottom = getListView().getLastVisiblePosition() == (getListView().getAdapter().getCount() - 1);
            }
        }
        if (bottom && !loadingMore) {
            if (pullup && bottom) {
                return (pullup && bottom && !loadingMore);
            }
        }
        return false;
    }

    private View createEmptyView() {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with no parent and then added to the ListView's parent, because a list only
        // shows its empty view when that view is part of the layout.
        View emptyView = inflater.inflate(R.layout.simple_pals_team_list_empty, null);
        ViewGroup parent = (ViewGroup) getListView().getParent();
        parent.addView(emptyView);
        return emptyView;
    }

    /**
     * Each row shows one team's logo, name, member count, captain, star rating and lock and crown
     * icons, plus a join area whose clicks go to the listener passed in.
     */
    static public class TeamListAdapter extends ArrayAdapter<QSportClubTeamInfo> {
        /**
         * The layout inflater for use in getView.
         */
        private final LayoutInflater inflater;
        private DecimalFormat pointsFormat;
        private int iconSize;

        private Bitmap placeholderIcon;
        /**
         * Cached logos indexed by row position; it must be at least as long as the item list,
         * because getView indexes it by position.
         */
        private Bitmap[] itemBitmaps;
        /**
         * Team id to logo URL for logos still to download; an id present here is not queued again.
         */
        private HashMap<String,String> pendingIconUrls = new HashMap<>();
        /**
         * The one logo download in progress, or null; the load callback starts the next pending
         * download when it finishes.
         */
        private PalsHelper.TeamLogoLoadTask iconTask = null;
        private View.OnClickListener clickListener = null;

        UserProfile sessionManager;

        public TeamListAdapter(Context context, View.OnClickListener listener) {
            super(context, R.layout.list_item_team);

            inflater = (LayoutInflater) context.getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);

            // Logos are sized for 50dp converted to pixels for this screen's density.
            iconSize = (int) DisplayUtils.dpToPx(50, context);
            placeholderIcon = PalsHelper.defaultTeamLogo(context);
            pointsFormat = new DecimalFormat("###,###,###,###");
            sessionManager = UserProfile.load(context);

            clickListener = listener;
        }

        /**
         * Dropping pending URLs means the load callback finds nothing more to start after the
         * current download.
         */
        public void clearPendingIcons(){
            if(pendingIconUrls.size()>0){
                pendingIconUrls.clear();
            }
        }

        /**
         * With more set the items are appended as a next page, otherwise they replace the list; a
         * null page is ignored when appending, and when replacing it just empties the list.
         */
        public void updateItems(List<QSportClubTeamInfo> items, boolean more){
            if(more){
                if(items==null){
                    return;
                }

                // The bitmap array is grown and the old entries copied before the items are added,
                // so logos already loaded stay at their positions: with 20 rows and a page of 10,
                // entries 0-19 are copied into a new array of 30.
                Bitmap[] orgBitmaps = itemBitmaps;
                int oldCount = getCount();
                int newCount = getCount() + items.size();
                synchronized (this) {
                    itemBitmaps = new Bitmap[newCount];
                    for(int i = 0;i<oldCount;i++){
                        itemBitmaps[i] = orgBitmaps[i];
                    }
                }
                for(int i = 0;i<items.size();i++){
                    add(items.get(i));
                }
            }else{
                // A replaced list gets a fresh array of empty slots, so every logo is resolved
                // again in getView.
                clear();
                if(items!=null){
                    addAll(items);
                    itemBitmaps = new Bitmap[items.size()];
                }
                getContext();
            }
            notifyDataSetChanged();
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
            // Rows are recycled, so every branch below sets each view's state again instead of
            // relying on what a reused row last showed.
            QSportClubTeamInfo item = getItem(position);
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.simple_pals_team_cell, parent, false);
            }

            Context context = inflater.getContext();

            // The signed-in user's own team is highlighted and has no join area.
            boolean isCaptain = sessionManager.uid.equalsIgnoreCase(item.captainId);
            int selectedColor = getContext().getResources().getColor(R.color.team_cell_selected_backcolor);

            convertView.setBackgroundColor(isCaptain?selectedColor:Color.parseColor("#00000000"));
            ViewGroup layoutInfo = (ViewGroup)convertView.findViewById(R.id.team_info_layout);
            if(isCaptain){
                layoutInfo.setVisibility(View.INVISIBLE);
                layoutInfo.setOnClickListener(null);
            }else{
                // For other teams a hidden team shows a lock and ignores clicks, while any other
                // team shows the join image and stores its position as the tag that the fragment's
                // click listener reads back.
                boolean isPrivate = item.privacy == QSportClubTeamInfo.PRIVACY_HIDDEN;
                layoutInfo.setVisibility(View.VISIBLE);

                if (isPrivate) {
                    layoutInfo.setOnClickListener(null);
                    ((ImageView)convertView.findViewById(R.id.team_info_image)).setImageResource(R.drawable.ic_lock);
                }else{
                    layoutInfo.setTag(Integer.valueOf(position));
                    layoutInfo.setOnClickListener(clickListener);
                    ((ImageView)convertView.findViewById(R.id.team_info_image)).setImageResource(R.drawable.ic_join);
                }
            }

            ImageView imageView_logo = (ImageView)convertView.findViewById(R.id.team_logo);
            Bitmap logoBitmap;
            // Logo lookup order: the cached bitmap, then a download when no stored logo exists,
            // otherwise the stored logo, which is then cached.
            if (itemBitmaps[position] != null) {
                logoBitmap = itemBitmaps[position];
            }else if(!PalsHelper.hasTeamLogo(context,item.teamId)) {
                // A team without an icon URL keeps the placeholder; otherwise its URL is queued
                // once, and a download starts only when none is running.
                if(!item.iconUrl.isEmpty()) {
                    synchronized (this) {
                        String path = pendingIconUrls.get(item.teamId);
                        if(path==null) {
                            pendingIconUrls.put(item.teamId,item.iconUrl);
                            if(iconTask==null){
                                iconTask = new PalsHelper.TeamLogoLoadTask(context, Long.valueOf(item.teamId), null
                                        , false, iconLoadCallback);
                                iconTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,item.iconUrl);
                            }
                        }
                    }
                }
                logoBitmap = placeholderIcon;
            } else {
                synchronized (this){
                    itemBitmaps[position] = PalsHelper.loadTeamLogo(getContext(),item.teamId);
                }
                logoBitmap = itemBitmaps[position];
            }
            imageView_logo.setImageBitmap(logoBitmap);

            TextView textView_team = (TextView)convertView.findViewById(R.id.team_name);
            textView_team.setText(item.name);

            TextView textView_members = (TextView)convertView.findViewById(R.id.team_member_number);
            // The shown count is memberCount plus one, so a team with 4 members shows 5.
            textView_members.setText(String.format(context.getString(R.string.team_members),item.memberCount+1));

            TextView textView_captain = (TextView)convertView.findViewById(R.id.team_captain);
            String captain = isCaptain?context.getString(R.string.team_detail_you_header):item.getDisplayName();
            textView_captain.setText(captain);

            int rateStarIds[] = {R.id.team_rate_star1,R.id.team_rate_star2,R.id.team_rate_star3,R.id.team_rate_star4,R.id.team_rate_star5};
            // All five stars are reset to the empty image first, because a recycled row may still
            // show another team's rating.
            for(int starIndex = 0;starIndex<5;starIndex++){
                ImageView starImage = (ImageView)convertView.findViewById(rateStarIds[starIndex]);
                starImage.setVisibility(View.VISIBLE);
                starImage.setImageResource(R.drawable.full_star);
            }

            // Whole stars are filled from the integer part and the fraction picks the next star:
            // 3.7 fills three stars and shows a full fourth because 0.7 > 0.5, while 3.3 or 3.5
            // shows a half fourth star, and 4.0 leaves the fifth empty.
            int iRate = (int)item.rating;
            int fillStar = 0;
            while(fillStar<iRate){
                ImageView starImage = (ImageView)convertView.findViewById(rateStarIds[fillStar++]);
                starImage.setVisibility(View.VISIBLE);
                starImage.setImageResource(R.drawable.star_filled);
            }
            double rate = item.rating - iRate;

            if(rate>0.0){
                ImageView halfStarImage = (ImageView)convertView.findViewById(rateStarIds[fillStar]);
                halfStarImage.setVisibility(View.VISIBLE);
                halfStarImage.setImageResource(rate>0.5?R.drawable.star_filled:R.drawable.half_star);
            }

            ImageView viewCrown = (ImageView)convertView.findViewById(R.id.team_icon_captain);
            // The crown shows only for teams with a captain id, and the lock for any privacy other
            // than PRIVACY_VISIBLE.
            viewCrown.setVisibility(item.captainId.isEmpty()?View.GONE:View.VISIBLE);

            ImageView viewLocked = (ImageView)convertView.findViewById(R.id.team_icon_private);
            viewLocked.setVisibility(item.privacy==QSportClubTeamInfo.PRIVACY_VISIBLE?View.GONE:View.VISIBLE);

            return convertView;
        }

        /**
         * Called when one logo download ends; it stores the result for the matching row and then
         * starts the next pending download, so at most one runs at a time.
         */
        private PalsHelper.TeamLogoLoadTask.LogoLoadListener iconLoadCallback = new PalsHelper.TeamLogoLoadTask.LogoLoadListener (){
            @Override
            public void onLogoLoaded(long teamID, Bitmap bitmap) {
                if(bitmap!=null) {
                    for (int i = 0; i < getCount(); i++) {
                        QSportClubTeamInfo item = getItem(i);
                        // Team ids are compared case-insensitively as strings, and only the first
                        // matching row gets the bitmap.
                        if(item.teamId.equalsIgnoreCase(String.valueOf(teamID))){
                            try {
                                synchronized (this){
                                    // The downloaded logo is stored with rounded corners whose
                                    // radius is the bitmap's width, and the list is redrawn so the
                                    // row picks it up.
                                    itemBitmaps[i] = AppUtils2.roundCorners(bitmap,bitmap.getWidth());
                                }
                            } catch (Exception e) {
                            }
                            notifyDataSetChanged();
                            break;
                        }
                    }
                }

                // Start loading the next pending logo, one at a time
                synchronized (this) {
                    // The finished id is removed even when the download returned no bitmap, so a
                    // failed logo is not retried until getView queues it again.
                    pendingIconUrls.remove(String.valueOf(teamID));
                    iconTask = null;
                    if(pendingIconUrls.size()>0) {
                        for (String teamIDString:pendingIconUrls.keySet()) {
                            String url = pendingIconUrls.get(teamIDString);
                            // Only the first remaining entry is started; the loop breaks right
                            // after.
                            iconTask = new PalsHelper.TeamLogoLoadTask(getContext(), Long.valueOf(teamIDString), null
                                    , false, iconLoadCallback);
                            iconTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
                            break;
                        }
                    }else{
                        iconTask = null;
                    }
                }
            }

        };
    }

    /**
     * A missing result or team list is shown as an empty page, and the paging state is left
     * unchanged; otherwise the total and next anchor are stored before the page is shown.
     */
    private void handleTeamResult(TeamListTask.TeamListResult result,boolean more) {
        if(result==null||result.teams==null) {
            showTeams(new ArrayList<QSportClubTeamInfo>(),more);
        }else {
            currentTotal = result.total;
            nextAnchor = result.nextAnchor;
            showTeams(result.teams, more);
        }
    }

    private void showTeams(List<QSportClubTeamInfo> teams,boolean more) {
        if(teams==null){
            return;
        }
        updateList(teams,more);
    }

    /**
     * The keyword travels as the "m_curKeyword" argument, which onCreate reads back.
     */
    public static TeamSearchFragment newInstance(String keyword) {
        TeamSearchFragment fragment = new TeamSearchFragment();
        Bundle args = new Bundle();
        args.putString("m_curKeyword" , keyword);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    public void onInputCancelled() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        Bundle args = getArguments();
        if(args!=null){
            keyword = args.getString("m_curKeyword");
        }

        // The profile supplies the user id for captain checks and the region sent with each
        // search.
        sessionManager = UserProfile.load(getActivity());

        if(savedInstanceState!=null) {
            longClickPosition = savedInstanceState.getInt("m_longClickPosition");
            // Saved state takes precedence over the arguments, so a restored fragment keeps the
            // keyword it last searched for.
            keyword = savedInstanceState.getString("m_curKeyword");
            currentTotal = savedInstanceState.getInt("m_curTotal");
            currentAnchor = savedInstanceState.getInt("m_curAnchor");
            nextAnchor = savedInstanceState.getInt("m_nextAnchor");
            if(savedInstanceState.containsKey("m_targetTeamInfo")) {
                targetTeamInfo = QSportClubTeamInfo.fromJsonString(savedInstanceState.getString("m_targetTeamInfo"));
            }
        }
        // The network receiver is registered here and with each new view, and unregistered in
        // onDestroyView.
        registerNetworkReceiver();
        super.onCreate(savedInstanceState);
    }

    /**
     * Starts a search whose result replaces the list; any running search or page load is cancelled
     * first so only one result is applied.
     */
    public void searchTeams(String key,int anchor) {
        if(searchTask!=null){
            searchTask.cancel(true);
        }
        searchTask = new TeamListTask(getActivity(), new TeamListTask.TeamListListener() {
            @Override
            public void onTeamsLoaded(int status,TeamListTask.TeamListResult result) {
                searchTask = null;
                // The result is dropped if the fragment has lost its activity or list by the time
                // the task finishes.
                if(getActivity()!=null && getListView()!=null) {
                    handleTeamResult(result,false);
                }
            }
        });
        // An empty profile region falls back to the default region, and the anchor is passed to
        // the task as a decimal string.
        String region = sessionManager.region.isEmpty() ? LinkUtils.getDefaultRegion(getContext()):sessionManager.region;
        searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,key,region,String.format("%d",anchor));
    }

    /**
     * Like searchTeams, but the result is appended as the next page and is applied without
     * checking the activity or list.
     */
    public void loadTeams(String key,int anchor) {
        if(searchTask!=null){
            searchTask.cancel(true);
        }
        searchTask = new TeamListTask(getActivity(), new TeamListTask.TeamListListener() {
            @Override
            public void onTeamsLoaded(int status,TeamListTask.TeamListResult result) {
                searchTask = null;
                handleTeamResult(result,true);
            }
        });
        String region = sessionManager.region.isEmpty() ? LinkUtils.getDefaultRegion(getContext()):sessionManager.region;
        searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,key,region,String.format("%d",anchor));
    }


    /**
     * Pushes a page into the adapter, removes the loading row and ends the load-more state, then
     * reveals the list, animating only when the fragment is resumed.
     */
    private void updateList(List<QSportClubTeamInfo> teams,boolean more) {
        if(teams==null) {
            if (isResumed()) {
                setListShown(false);
            } else {
                setListShownNoAnimation(false);
            }
            return;
        }

        adapter.updateItems(teams,more);
        getListView().removeFooterView(footerView);
        loadingMore = false;

        if (isResumed()) {
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }
    }


    /**
     * Records the pressed position and returns true so the long press is consumed.
     */
    class OnItemLongClick implements AdapterView.OnItemLongClickListener {

        @Override
        public boolean onItemLongClick(AdapterView<?> l, View v, int position, long id) {

            longClickPosition = position;
            return true;
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        sessionManager = UserProfile.load(getActivity());

        getActivity();

        QSportClubTeamInfo team = (QSportClubTeamInfo) adapter.getItem(position);
    }

    /**
     * Called by the connectivity receiver; it acts only when connectivity actually changes from
     * the last known state.
     */
    @Override
    public void onStreetViewUpdate() {
        boolean connected = NetworkUtils.isNetworkAvailable(getActivity());
        if (wasConnected != connected) {

            if (connected) {
                // On reconnect, a resumed fragment with an empty list searches again at the
                // current anchor; a fragment that is not resumed marks a refresh for its next
                // onResume.
                if(this.isResumed()) {
                    if (adapter != null) {
                        if (adapter.getCount() <= 0) {
                            setListShown(false);
                            searchTeams(keyword, currentAnchor);
                        }
                    }
                }else{
                    refreshNeeded = true;
                }
            }else{
                Toast.makeText(getContext(), this.getString(R.string.publish_network_error), Toast.LENGTH_LONG).show();
            }
            wasConnected = connected;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Cancels the running search and API request and clears pending logo downloads before the view
     * goes away, so their callbacks do not feed a destroyed list.
     */
    @Override
    public void onDestroyView() {
        if(searchTask != null){
            searchTask.cancel(true);
        }
        if(requestHandle!=null){
            requestHandle.cancel(true);
        }
        if(adapter!=null){
            adapter.clearPendingIcons();
        }
        unregisterNetworkReceiver();
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterCouponReceiver();
        resumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        wasConnected = NetworkUtils.isNetworkAvailable(getActivity());
        registerCouponReceiver();
        // A search runs on the first resume with a network and after anything that set
        // refreshNeeded; the flag is cleared either way, so a resume while offline does not search
        // later on its own.
        if(wasConnected && refreshNeeded){
            search(keyword);
        }
        refreshNeeded = false;
    }

    /**
     * Fetches the next page only when online, fewer rows than the server total are loaded and the
     * server gave a next anchor; with 20 of 45 rows and nextAnchor 20, the loading row is added
     * and anchor 20 is requested.
     */
    private void loadMoreIfNeeded(){
        if(!NetworkUtils.isNetworkAvailable(getActivity())){
            return;
        }
        if(adapter.getCount()<currentTotal && nextAnchor!=0){
            if(footerView==null){
                footerView = getActivity().getLayoutInflater().inflate(R.layout.page_loading_indicator_layout,null);
            }
            getListView().addFooterView(footerView);
            loadingMore = true;
            reloadSearch();
        }
    }

    /**
     * Moves to the stored next anchor before loading, so a restore or reconnect reuses the anchor
     * of the last requested page.
     */
    private void reloadSearch(){
        currentAnchor = nextAnchor;
        loadTeams(keyword, currentAnchor);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("m_longClickPosition" , longClickPosition);
        outState.putString("m_curKeyword",keyword);
        outState.putInt("m_curTotal" , currentTotal);
        outState.putInt("m_curAnchor" , currentAnchor);
        outState.putInt("m_nextAnchor" , nextAnchor);
        if(targetTeamInfo!=null){
            outState.putString("m_targetTeamInfo" , targetTeamInfo.toJsonString());
        }
    }

    /**
     * The null check keeps the receiver from being registered twice when both onCreate and
     * onActivityCreated call this.
     */
    private void registerNetworkReceiver() {
        if (networkReceiver == null) {
            // Register Network changed receiver
            IntentFilter intentFilter = new IntentFilter();
            // Both general connectivity changes and Wi-Fi state changes trigger
            // onStreetViewUpdate.
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            networkReceiver = new StreetViewUpdateReceiver(this);
            getActivity().registerReceiver(networkReceiver, intentFilter);
        }
    }

    private void unregisterNetworkReceiver() {
        if (networkReceiver != null) {
            getActivity().unregisterReceiver(networkReceiver);
            networkReceiver = null;
        }
    }

    private void registerCouponReceiver() {
        if (couponReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(PushMessageReceiver2.ACTION_RECEIVER);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            intentFilter.setPriority(100);
            couponReceiver = new PushMessageReceiver2(new PushMessageReceiver2.PushMessageListener() {
                @Override
                public void onMessageReceived(UserProfile.PushMessage2 message) {
                }
            });
            getActivity().registerReceiver(couponReceiver, intentFilter);
        }
    }

    private void unregisterCouponReceiver() {
        if (couponReceiver != null) {
            getActivity().unregisterReceiver(couponReceiver);
            couponReceiver = null;
        }
    }

    /**
     * Starts a fresh search from the first page, resetting both anchors; when offline it only
     * shows a network error toast and keeps the current keyword and list.
     */
    public void search(String key){
        if(!NetworkUtils.isNetworkAvailable(getActivity())){
            Toast.makeText(getContext(), this.getString(R.string.publish_network_error), Toast.LENGTH_LONG).show();
            return;
        }
        setListShown(false);
        keyword = key;
        currentAnchor = 0;
        nextAnchor = 0;
        searchTeams(key,currentAnchor);
    }

    /**
     * If the team is among the teams the club data manager already holds, that record is passed
     * instead of the search result, as JSON under "teamInfo".
     */
    private void openTeamDetail(int position){
        QSportClubTeamInfo team = (QSportClubTeamInfo) adapter.getItem(position);

        QSportClubTeamInfo joinedTeamInfo = ClubDataManager.getInstance(getContext()).findTeam(team.teamId);
        if(joinedTeamInfo!=null){
            team = joinedTeamInfo;
        }

        Intent i = new Intent(getActivity(),QSportClubTeamDetailSimpleActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("teamInfo",team.toJsonString());
        i.putExtras(bundle);
        getActivity().startActivity(i);
    }

    @Override
    public void onDialogPositive(int button) {
        switch (button){
            case 0:
                // Open teams need a coupon: with a stored app token the coupon dialog opens
                // directly, otherwise the serial-number dialog opens first; other team types are
                // joined at once.
                if(targetTeamInfo.teamType == QSportClubTeamInfo.TYPE_OPEN){
                    String token = ((iLifeApp)getActivity().getApplication()).getAppComponent().getToken();
                    if((token!=null && token.length()>0)) {
                        FragmentManager fragmentManager = getChildFragmentManager();
                        // The fragment tag check keeps a second dialog from stacking when the
                        // callback fires again.
                        if((fragmentManager.findFragmentByTag("INPUT_COUPON_CODE"))!=null){
                            return;
                        }
                        DialogFragment dialog = CouponDialog.newInstance();
                        dialog.show(fragmentManager,"INPUT_COUPON_CODE");
                        dialog.setCancelable(true);
                    }else{
                        FragmentManager fragmentManager = getChildFragmentManager();
                        if((fragmentManager.findFragmentByTag("DIALOG_INPUT_SN"))!=null){
                            return;
                        }
                        DialogFragment dialog = SerialNumberDialog.newInstance(getString(R.string.activation_note_for_team_join));
                        dialog.show(fragmentManager,"DIALOG_INPUT_SN");
                        dialog.setCancelable(true);
                    }
                }else{
                    joinTeam(Long.valueOf(targetTeamInfo.teamId));
                }

                break;
            default:
                break;
        }
    }

    @Override
    public void onDialogDismissed(int reason) {

    }

    @Override
    public void onSerialNumberEntered(String sn, boolean cancelled) {
        if(cancelled) return;
        FragmentManager fragmentManager = getChildFragmentManager();
        if ((fragmentManager.findFragmentByTag("INPUT_COUPON_CODE")) == null) {
            DialogFragment dialog = CouponDialog.newInstance();
            dialog.show(fragmentManager, "INPUT_COUPON_CODE");
            dialog.setCancelable(true);
        }

    }

    @Override
    public void onInputCoupon(String code) {
        String token = ((iLifeApp)getActivity().getApplication()).getAppComponent().getToken();
        redeemCoupon(Long.valueOf(targetTeamInfo.teamId) ,token ,code);
    }

    /**
     * Sends the join request and shows the wait dialog until the response arrives; a response with
     * result 0 means success, and any other value or API error is passed to showError.
     */
    private void joinTeam(long teamID) {
        ApiRequest request = null;
        request = ApiClient.joinTeam(teamID, new ApiRequest.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response) {
                showWaitDialog(false);
                ApiError error = response.getError();
                if (error == null) {
                    JSONObject jObject = response.getJson();
                    try {
                        long result = jObject.getLong("result");
                        if (result == 0) {
                            Toast.makeText(getContext(), getString(R.string.joined_team), Toast.LENGTH_LONG).show();
                            // On success, a local broadcast whose action is the app name followed
                            // by "PALS_ACTION_COMMAND", with "pending_event_refresh" set, lets
                            // other screens refresh.
                            String ACTION_EVENT = getString(R.string.app_name) + "PALS_ACTION_COMMAND";
                            Intent refreshIntent = new Intent(ACTION_EVENT);
                            refreshIntent.putExtra("pending_event_refresh",true);
                            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(refreshIntent);
                        } else {
                            showError((int) result);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    showError(error.code);
                }
                requestHandle = null;
            }
        });

        // When no request could be created, code 6 (session expired) is reported if there is no
        // valid access token, otherwise code 10.
        if (request == null) {
            NetAccessToken token = NetAccessToken.getCurrent();
            int ec = (token != null && token.isValid()) ? 10 : 6;
            showError(ec);
            return;
        }

        showWaitDialog(true);
        requestHandle = request.getHandle();
    }


    /**
     * Mirrors joinTeam for coupon redemption: same wait dialog, result-code handling and error
     * fallback, with a success toast and no broadcast.
     */
    private void redeemCoupon(long team , String remoteToken ,String code) {
        ApiRequest request = null;
        request = ApiClient.redeemCoupon(team,remoteToken,code, new ApiRequest.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response) {
                showWaitDialog(false);
                ApiError error = response.getError();
                if (error == null) {
                    JSONObject jObject = response.getJson();
                    try {
                        long result = jObject.getLong("result");
                        if (result == 0) {
                            Toast.makeText(getContext(), getString(R.string.coupon_applied), Toast.LENGTH_LONG).show();
                        } else {
                            showError((int) result);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    showError(error.code);
                }
                requestHandle = null;
            }
        });

        if (request == null) {
            NetAccessToken token = NetAccessToken.getCurrent();
            int ec = (token != null && token.isValid()) ? 10 : 6;
            showError(ec);
            return;
        }

        showWaitDialog(true);
        requestHandle = request.getHandle();
    }

    /**
     * Maps a result or error code to a message; codes without their own text show the generic
     * failure with the code, such as code 10 giving the failure text followed by "(10)".
     */
    private void showError(int ec){
        String msg = String.format("%s (%d)", getString(R.string.operation_failed),ec);
        // Server error codes with their own message
        switch (ec){
            case 2:
                msg = getString(R.string.already_joined);
                break;
            case 3:
                msg = getString(R.string.invalid_value);
                break;
            case 5:
                msg = getString(R.string.insufficient_credentials);
                break;
            case 6:
                msg = getString(R.string.session_expired);
                // An expired session also clears the current access token.
                NetAccessToken.setCurrent(null);
                break;
            case 7:
                msg = getString(R.string.data_error);
                break;
            case 18:
                msg = getString(R.string.coupon_disabled);
                break;
            case 20:
                msg = getString(R.string.joined_teams_reached_max);
                break;
            case 21:
                msg = getString(R.string.joined_team_reached_max);
                break;
            default:
                break;
        }
        // When offline the network error replaces any code-based message.
        if(!NetworkUtils.isNetworkAvailable(getActivity())){
            msg = getString(R.string.publish_network_error);
        }

        // A resumed fragment shows one message dialog at a time and drops new errors while one is
        // open; otherwise the message is shown as a toast.
        if(this.isResumed()){
            FragmentManager fragmentManager = getChildFragmentManager();
            MessageDialog dialog = (MessageDialog)fragmentManager.findFragmentByTag("DIALOG_MSG");
            if(dialog!=null){
                return;
            }
            DialogFragment msgDialog = MessageDialog.newInstance(-1, R.drawable.ic_notify, getString(R.string.dialog_title),
                    msg,
                    getString(android.R.string.ok),
                    null
            );
            msgDialog.setCancelable(true);
            msgDialog.show(fragmentManager,"DIALOG_MSG");
        }else {
            Toast.makeText(getContext(),msg,Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the wait dialog when asked and the fragment is resumed, or dismisses it when asked to
     * stop; returns true only when a dialog was shown or dismissed.
     */
    private boolean showWaitDialog(boolean run){
        FragmentManager fragmentManager = getChildFragmentManager();
        WaitDialog dialog = (WaitDialog)fragmentManager.findFragmentByTag("DIALOG_WAIT");
        if(dialog == null && run && resumed){
            WaitDialog.newInstance().show(fragmentManager,"DIALOG_WAIT");
            return true;
        }else if(dialog!=null && !run){
            // Dismissing while allowing state loss lets a response that arrives after
            // onSaveInstanceState still close the dialog.
            dialog.dismissAllowingStateLoss();
            return true;
        }else{
            return false;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        registerNetworkReceiver();
        setHasOptionsMenu(false);

        adapter = new TeamListAdapter(getActivity(),new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Integer viewPosition = (Integer)v.getTag();
                targetTeamInfo = (QSportClubTeamInfo)adapter.getItem(viewPosition);
                // Hidden teams cannot be joined; an insufficient-credentials message is shown
                // unless one is already open.
                if(targetTeamInfo.privacy == QSportClubTeamInfo.PRIVACY_HIDDEN){
                    FragmentManager fragmentManager = getChildFragmentManager();
                    MessageDialog errorDialog = (MessageDialog)fragmentManager.findFragmentByTag("DIALOG_ERROR_MSG");
                    if(errorDialog==null){
                        DialogFragment dialog = MessageDialog.newInstance(-1, R.drawable.ic_notify, getString(R.string.dialog_title),
                                getString(R.string.insufficient_credentials),
                                getString(android.R.string.ok),
                                null
                        );
                        dialog.setCancelable(true);
                        dialog.show(fragmentManager,"DIALOG_ERROR_MSG");
                    }
                    return;
                }

                ArrayList<QSportClubTeamInfo> joinedTeams = ClubDataManager.getInstance(getContext()).getTeams();
                // A team already in the joined list, matched by team id ignoring case, shows the
                // already-joined message instead of the join prompt.
                for(int i =0;i<joinedTeams.size();i++){
                    if(joinedTeams.get(i).teamId.equalsIgnoreCase(targetTeamInfo.teamId)){

                        FragmentManager fragmentManager = getChildFragmentManager();
                        MessageDialog errorDialog = (MessageDialog)fragmentManager.findFragmentByTag("DIALOG_ERROR_MSG");
                        if(errorDialog==null){
                            DialogFragment dialog = MessageDialog.newInstance(-1, R.drawable.ic_notify, getString(R.string.dialog_title),
                                    getString(R.string.already_joined),
                                    getString(android.R.string.ok),
                                    null
                            );
                            dialog.setCancelable(true);
                            dialog.show(fragmentManager,"DIALOG_ERROR_MSG");
                        }
                        return;
                    }
                }

                // The confirmation dialog's positive button leads to onDialogPositive, which
                // continues the join for targetTeamInfo.
                String msg =String.format(getString(R.string.team_join),targetTeamInfo.name);
                FragmentManager fragmentManager = getChildFragmentManager();
                MessageDialog askDialog = (MessageDialog)fragmentManager.findFragmentByTag("DIALOG_ASK_JOIN");
                if(askDialog==null){
                    DialogFragment dialog = MessageDialog.newInstance(0, R.drawable.ic_question, getString(R.string.dialog_title),
                            msg,
                            getString(android.R.string.ok),
                            getString(android.R.string.cancel)
                    );
                    dialog.setCancelable(true);
                    dialog.show(fragmentManager,"DIALOG_ASK_JOIN");
                }
            }
        });
        setListAdapter(adapter);

        // The list starts hidden behind the progress indicator until the first page arrives.
        setListShown(false);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            getListView().setOverScrollMode(View.OVER_SCROLL_NEVER);
        }
        getListView().setDividerHeight(0);
        getListView().setDivider(null);
        // Letting rows hold focus keeps the clickable join area inside each row working alongside
        // the row click.
        getListView().setItemsCanFocus(true);
        getListView().setOnItemLongClickListener(new OnItemLongClick());
        getListView().setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions past the item count belong to the loading row, which opens nothing.
                if (position < adapter.getCount())
                    openTeamDetail(position);
            }
        });
        getListView().setEmptyView(createEmptyView());
        getListView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                int action = event.getAction();
                // Each move or lift compares the current Y with the press point, so a long enough
                // upward drag at the bottom of the list triggers the next page.
                switch (action){
                    case MotionEvent.ACTION_DOWN:
                        touchDownY = event.getY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        touchY = event.getY();
                        if(shouldLoadMore()){
                            loadMoreIfNeeded();
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        touchY = event.getY();
                        if(shouldLoadMore()){
                            loadMoreIfNeeded();
                        }
                        break;
                    default:
                        break;
                }
                // Returning false leaves the events to the list, so scrolling and clicks still
                // work.
                return false;
            }
        });

        // While wasConnected is false an empty page is shown, so the empty view appears instead of
        // the progress indicator.
        if(!wasConnected){
            showTeams(new ArrayList<QSportClubTeamInfo>(),false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result with code 309 and RESULT_OK schedules a new search on the next onResume.
        if (requestCode == 309) {
            if (resultCode == Activity.RESULT_OK) {
                refreshNeeded = true;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

}
