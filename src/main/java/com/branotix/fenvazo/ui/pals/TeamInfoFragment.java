/*
 * A team detail screen that shows a header (logo, name, member count, owner, monthly and weekly
 * rank) above a two-page pager with PalsRankFragment and TeamRankFragment, switched by swiping or
 * by two tab buttons. The team arrives as JSON in the arguments, or in saved state, which wins.
 * onCreateView fills the header, registers a connectivity receiver and, when online, asks the
 * server for fresh team info. A successful reply replaces teamInfo but keeps the local rankings,
 * saves it through ClubDataManager, and redraws the header if the page is resumed. The child rank
 * pages report new rankings through onRankSelected and onSelfRankChanged, which update teamInfo,
 * save it, and update the matching text. onResume shows or hides the connect-network banner, and
 * onDestroy unregisters the receiver and cancels any request still pending.
 */
package com.branotix.fenvazo.ui.pals;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import app.club.ClubDataManager;
import app.fitness.UserProfile;
import com.branotix.ilib.net.v2.ApiRequest;
import com.branotix.ilib.net.v2.ApiRequestHandle;
import com.branotix.ilib.net.v2.ApiResponse;
import com.branotix.ilib.net.v2.ApiClient;
import com.branotix.ilib.net.v2.NetAccessToken;
import com.branotix.fenvazo.R;
import com.branotix.fenvazo.ui.StreetViewUpdateReceiver;
import com.branotix.fenvazo.ui.ViewPagerEx;
import logging.Logger;
import util.NetworkUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class TeamInfoFragment extends Fragment
implements StreetViewUpdateReceiver.StreetViewUpdateListener,
    TeamRankFragment.RankChangeListener,
    PalsRankFragment.RankSelectListener
{
    private static final String TAG = TeamInfoFragment.class.getSimpleName();
    private UserProfile cacheManager;
    private android.animation.LayoutTransition layoutTransition;
    /**
     * Last known connectivity. onStreetViewUpdate compares against it so the banner only changes
     * when the state actually flips.
     */
    private boolean connected;
    private ViewGroup container;
    
    private ViewPagerEx viewPager;
    private TeamPagerAdapter pagerAdapter;
    
    /**
     * Team shown on the page; it is replaced as a whole by a successful server reply, and its
     * ranking fields are updated by the child rank pages.
     */
    private QSportClubTeamInfo teamInfo;
    private int currentPage;
    private StreetViewUpdateReceiver networkReceiver;
    /**
     * Icon URL whose logo is already shown; refreshViews starts a download only when
     * teamInfo.iconUrl differs from it.
     */
    private String lastLogoUrl;
    private View rootView;
    /**
     * Handle of the running team-info query, cleared when any reply arrives and cancelled in
     * onDestroy.
     */
    private ApiRequestHandle pendingRequest;
    /**
     * True between onResume and onPause; connectivity broadcasts are ignored outside that window.
     */
    private boolean resumed;
    
    /**
     * Supplies the two pages, position 0 for the personal ranking and position 1 for the team
     * ranking. It builds its own QSportClubTeamInfo from the JSON string rather than keeping the
     * caller's reference.
     */
    public class TeamPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
        private QSportClubTeamInfo teamInfo;
        public TeamPagerAdapter(FragmentManager fm, QSportClubTeamInfo teamInfo) {
            super(fm);
            this.teamInfo = QSportClubTeamInfo.fromJsonString(teamInfo.toJsonString());
        }
        
        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch (position) {
                case 0:
                    // Each page receives the team and the current time in seconds.
                    fragment = PalsRankFragment.newInstance(teamInfo, System.currentTimeMillis() / 1000);
                    break;

                case 1:
                    fragment = TeamRankFragment.newInstance(teamInfo, System.currentTimeMillis() / 1000);
                    break;
            }
            return fragment;
        }
    }
    
    /**
     * Asks the server for the current team data. When offline it only shows a toast. When
     * ApiClient gives no request, the toast says authentication is needed if the token has
     * expired, and shows the club-creation hint otherwise.
     */
    private void loadTeamInfo() {
        if (!NetworkUtils.isNetworkConnected(getActivity())) {
            Toast.makeText(getActivity(), getString(R.string.pals_msg_connect_network), Toast.LENGTH_LONG).show();
            return;
        }

        ApiRequest request = ApiClient.queryTeamInfo(Long.valueOf(teamInfo.teamId), new ApiRequest.ResponseCallback() {

            @Override
            public void onResponse(ApiResponse response) {
                if (response.getError() == null) {
                    JSONObject json = response.getJson();
                    try {
                        // Only a reply whose result field is 0 and that parses into a team is
                        // applied; any other reply leaves teamInfo unchanged.
                        if (json.getLong("result") == 0) {
                            QSportClubTeamInfo info = QSportClubTeamInfo.fromJson(json);
                            if (info != null) {
                                // Keep the local monthly and weekly rankings
                                int week = teamInfo.weekRanking;
                                int month = teamInfo.monthRanking;
                                teamInfo = info;
                                teamInfo.weekRanking = week;
                                teamInfo.monthRanking = month;
                                ClubDataManager.saveTeamInfo(getActivity(), teamInfo);
                                if (isResumed()) {
                                    // Passes false so that the ranking texts, which were kept from
                                    // the local values, are not rewritten.
                                    refreshViews(false);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Cleared for every reply, including errors, so onDestroy only cancels a request
                // that has not answered yet.
                pendingRequest = null;
            }
        });

        if (request != null) {
            pendingRequest = request.execute();
        } else {
            NetAccessToken token = NetAccessToken.getInstance();
            String hint = getString(R.string.club_create_hint);
            if (token != null && token.isExpired()) {
                hint = getString(R.string.authentication_needed);
            }
            Toast.makeText(getContext(), hint, Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Page index and team are stored as arguments under the same keys that onSaveInstanceState
     * uses, so onCreate reads both sources the same way.
     */
    public static TeamInfoFragment newInstance(int page, QSportClubTeamInfo teamInfo) {
        TeamInfoFragment fragment = new TeamInfoFragment();
        
        Bundle args = new Bundle();
        args.putInt("mCurPage", page);
        args.putString("teamInfo", teamInfo.toJsonString());
        fragment.setArguments(args);
        return fragment;
    }
    
    /**
     * Registers at most once; the receiver calls onStreetViewUpdate on connectivity or Wi-Fi state
     * changes.
     */
    private void registerNetworkReceiver() {
        if (networkReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            intentFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            networkReceiver = new StreetViewUpdateReceiver(this);
            getActivity().registerReceiver(networkReceiver, intentFilter);
        }
    }
    
    /**
     * The transition is set on the root view just before the banner visibility changes, so the
     * banner animates over 500 ms.
     */
    private void setupLayoutTransition()
    {
        layoutTransition = new LayoutTransition();
        container.setLayoutTransition(layoutTransition);
        layoutTransition.setDuration(500);
    }
    
    /**
     * Shows the layout when the flag is true and removes it otherwise; callers pass !connected so
     * the connect-network banner appears only when offline.
     */
    private void setViewVisible(boolean connected, int resId)
    {
        ViewGroup layout = (ViewGroup)rootView.findViewById(resId);
        if (layout != null) {
            layout.setVisibility(connected ? View.VISIBLE : View.GONE);
        }
    }
    
    private void unregisterNetworkReceiver() {
        if (networkReceiver != null) {
            getActivity().unregisterReceiver(networkReceiver);
            networkReceiver = null;
        }
    }
    
    /**
     * Order matches pager positions, so index 0 is the first tab.
     */
    private int[] tabs = { R.id.tab1, R.id.tab2 };
    /**
     * The selected tab gets the text_2 color and bold type, and the other tab gets text_4 and
     * normal type.
     */
    private void highlightTab(int index)
    {
        Logger.debug(TAG, "updateCurrentPage -> " + index);
        Resources r = getActivity().getResources();
        for (int i = 0; i < tabs.length; i++) {
            TextView tabView = (TextView)rootView.findViewById(tabs[i]);
            tabView.setTextColor(r.getColor(i == index ? R.color.text_2 : R.color.text_4));
            tabView.setTypeface(i == index ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        }
    }
    
    /**
     * Redraws the header from teamInfo. force decides whether the two ranking texts are rewritten
     * as well.
     */
    private void refreshViews(boolean force) {
        ImageView imageView = (ImageView)rootView.findViewById(R.id.user_avatar);
        
        // Skips the download when the URL is empty or is the one already shown. For example, the
        // initial URL set in onCreateView is not fetched again on the first resume.
        if (teamInfo.iconUrl.length() > 0 && !teamInfo.iconUrl.equals(lastLogoUrl)) {
            lastLogoUrl = teamInfo.iconUrl;
            PalsHelper.TeamLogoLoadTask task = new PalsHelper.TeamLogoLoadTask(getContext(), Long.valueOf(teamInfo.teamId), imageView, true, null);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, teamInfo.iconUrl);
        }
        
        // Set the team's name
        String teamName = new String((teamInfo.name.length() > 0) ? teamInfo.name : "");
        TextView textView = (TextView)rootView.findViewById(R.id.team_name);
        textView.setText(teamName);
        
        // Set the team members count.
        textView = (TextView)rootView.findViewById(R.id.member_count);
        String template = getString(R.string.pals_team_members);
        // The displayed count is memberCount + 1, so a stored 4 shows as 5.
        textView.setText(String.format(template, teamInfo.memberCount + 1));
        
        // Set the owner's name.
        String ownerName = teamInfo.getDisplayName();
        textView = rootView.findViewById(R.id.member_name);
        textView.setText(ownerName);
        
        if (force) {
            // Monthly ranking
            textView = rootView.findViewById(R.id.team_month_ranking);
            // A ranking of zero or below means none, and shows as "--".
            if (teamInfo.monthRanking <= 0) {
                textView.setText("--");
            } else {
                textView.setText(String.format("%d", teamInfo.monthRanking));
            }
            
            // Weekly ranking
            textView = rootView.findViewById(R.id.team_week_ranking);
            if (teamInfo.weekRanking <= 0) {
                textView.setText("--");
            } else {
                textView.setText(String.format("%d", teamInfo.weekRanking));
            }
        }
    }
    
    @Override
    public void onStreetViewUpdate() {
        boolean flag = NetworkUtils.isNetworkConnected(getActivity());
        // Acts only while resumed and only when connectivity changed. For example, going offline
        // flips connected to false and shows the banner.
        if (resumed && flag != connected) {
            connected = flag;
            setupLayoutTransition();
            setViewVisible(!flag, R.id.connect_network);
        }
    }

    /**
     * Called with a new weekly ranking. It is stored and saved at once, and the text is updated
     * only if the page is resumed; otherwise onResume redraws it through refreshViews(true).
     */
    @Override
    public void onRankSelected(int weeklyRanking) {
        teamInfo.weekRanking = weeklyRanking;
        ClubDataManager.saveTeamInfo(getActivity(), teamInfo);
        
        if (isResumed()) {
            // Weekly ranking
            TextView textView = (TextView)rootView.findViewById(R.id.team_week_ranking);
            textView.setText(weeklyRanking <= 0 ? "--" : String.format("%d", weeklyRanking));
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forward the result to the child fragments.
        if (getChildFragmentManager().getFragments() != null) {
            for (Fragment f : getChildFragmentManager().getFragments()) {
                try {
                    f.onActivityResult(requestCode, resultCode, data);
                } catch (Exception e) {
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
        cacheManager = UserProfile.load(getActivity());
        
        Bundle args = getArguments();
        if (args != null) {
            currentPage = args.getInt("mCurPage");
            teamInfo = QSportClubTeamInfo.fromJsonString(args.getString("teamInfo"));
        }
        
        // Saved state is read after the arguments, so after a recreation it overrides the page and
        // team given at creation.
        if (savedInstanceState != null) {
            currentPage = savedInstanceState.getInt("mCurPage");
            teamInfo = QSportClubTeamInfo.fromJsonString(savedInstanceState.getString("teamInfo"));
        }
    }
    
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // When the fragment supplies no animation, the transaction's animation resource is loaded
        // directly.
        Animation animation = super.onCreateAnimation(transit, enter, nextAnim);
        if (animation == null && nextAnim != 0) {
            animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            if (animation != null) {
                animation.setAnimationListener(new Animation.AnimationListener() {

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
        return animation;
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        menuInflater.inflate(R.menu.pals_team_menu, menu);
        
        // Hides the version-check item if it is in the menu.
        MenuItem item = menu.findItem(R.id.action_check_verseion);
        if (item != null) {
            item.setVisible(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        
        rootView = inflater.inflate(R.layout.team_info, parent, false);
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        
        container = (ViewGroup) rootView;
        pagerAdapter = new TeamPagerAdapter(getChildFragmentManager(), teamInfo);
        viewPager = (ViewPagerEx)rootView.findViewById(R.id.viewPager);
        viewPager.setAdapter(pagerAdapter);
        // A limit of 2 keeps both pages alive, so switching tabs does not recreate them.
        viewPager.setOffscreenPageLimit(2);
        getActivity();
        // Swiping to a page highlights its tab and hides the soft keyboard if some view has focus.
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                highlightTab(position);
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                View focus = getActivity().getCurrentFocus();
                if (focus != null) {
                    imm.hideSoftInputFromWindow(focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        });
        
        Button tabButton = (Button)rootView.findViewById(R.id.tab_rank1);
        tabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentPage = 0;
                viewPager.setCurrentItem(currentPage);
                highlightTab(currentPage);
            }
        });
        
        tabButton = (Button)rootView.findViewById(R.id.tab_rank2);
        tabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentPage = 1;
                viewPager.setCurrentItem(currentPage);
                highlightTab(currentPage);
            }
        });
        viewPager.setCurrentItem(currentPage);
        highlightTab(currentPage);
        
        ImageView imageView = (ImageView)rootView.findViewById(R.id.user_avatar);
        // The first logo comes from PalsHelper.loadTeamLogo; refreshViews downloads a new one only
        // when the icon URL changes.
        imageView.setImageBitmap(PalsHelper.loadTeamLogo(getContext(), teamInfo.teamId));
        
        // Set the team's name
        TextView textView = (TextView)rootView.findViewById(R.id.team_name);
        textView.setText(teamInfo.name);
        
        // Set the team members count.
        textView = (TextView)rootView.findViewById(R.id.member_count);
        String template = getString(R.string.pals_team_members);
        textView.setText(String.format(template, teamInfo.memberCount + 1));
        
        // Set the owner's name.
        String ownerName = teamInfo.getDisplayName();
        textView = rootView.findViewById(R.id.member_name);
        textView.setText(ownerName);
        
        // Monthly ranking
        textView = rootView.findViewById(R.id.team_month_ranking);
        if (teamInfo.monthRanking <= 0) {
            textView.setText("--");
        } else {
            textView.setText(String.format("%d", teamInfo.monthRanking));
        }
        
        // Weekly ranking
        textView = rootView.findViewById(R.id.team_week_ranking);
        if (teamInfo.weekRanking <= 0) {
            textView.setText("--");
        } else {
            textView.setText(String.format("%d", teamInfo.weekRanking));
        }
        
        registerNetworkReceiver();

        connected = NetworkUtils.isNetworkConnected(getActivity());
        // Marks the current icon as already shown, so the first refreshViews does not download it
        // again.
        lastLogoUrl = teamInfo.iconUrl;
        
        // Load the team info
        if (connected) {
            loadTeamInfo();
        }
        
        return rootView;
    }

    @Override
    public void onDestroy() {
        Logger.debug(TAG, "onDestroy");
        unregisterNetworkReceiver();
        
        if (pendingRequest != null) {
            // Cancelling keeps a late reply from being applied to a destroyed fragment.
            pendingRequest.cancel(true);
        }
        super.onDestroy();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_team_info) {
            // Opens the history screen and hands it the current team as JSON.
            Intent intent = new Intent(getActivity(), QSportClubHistoryActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("teamInfo", teamInfo.toJsonString());
            intent.putExtras(bundle);
            getActivity().startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        ((QSportClubTeamCompActivity)getActivity()).updateActionBar(true, "");
        
        connected = NetworkUtils.isNetworkConnected(getActivity());
        setViewVisible(!connected, R.id.connect_network);
        
        // Redraws everything, rankings included, so changes that arrived while paused become
        // visible.
        refreshViews(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the page and team under the keys that onCreate reads back.
        outState.putInt("mCurPage", currentPage);
        outState.putString("teamInfo", teamInfo.toJsonString());
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Called with a new monthly ranking; it is handled the same way as onRankSelected, but for the
     * monthly field and text.
     */
    @Override
    public void onSelfRankChanged(int monthlyRanking) {
        teamInfo.monthRanking = monthlyRanking;
        ClubDataManager.saveTeamInfo(getActivity(), teamInfo);
        
        if (isResumed()) {
            // Monthly ranking
            TextView textView = (TextView)rootView.findViewById(R.id.team_month_ranking);
            textView.setText(monthlyRanking <= 0 ? "--" : String.format("%d", monthlyRanking));
        }
    }
}
