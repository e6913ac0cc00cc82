/*
 * Shows the user's club teams in a list and keeps it current across the fragment lifecycle. Each
 * onResume reads stored teams through a CacheClearTask and shows them. When the network is up, it
 * then starts a ClubTeamSyncTask whose result replaces the list, and a connectivity receiver
 * restarts that fetch when the network comes back while resumed. The resumed and networkAvailable
 * flags are shared by these callbacks to decide whether a fetch or a list update runs. TeamAdapter
 * draws each row and downloads missing team logos one after another from a queue keyed by team id.
 */
package com.branotix.fenvazo.ui.pals;

import app.util.AppUtils2;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.club.ClubDataManager;
import com.branotix.fenvazo.R;
import com.branotix.fenvazo.ui.PushMessageReceiver2;
import com.branotix.fenvazo.ui.StreetViewUpdateReceiver;
import display.DisplayUtils;
import app.fitness.UserProfile;
import logging.Logger;
import util.NetworkUtils;
import app.training.HealthStore;
import app.training.Message;

/**
 * PalTeamListFragment displays list of QSportClubTeamInfo.
 */

public class PalTeamListFragment extends ListFragment implements AccountDialogFragment.ResultListener,
        StreetViewUpdateReceiver.StreetViewUpdateListener {
    private static final String TAG = PalTeamListFragment.class.getSimpleName();

    // The adapter for ListView
    private TeamAdapter adapter;

    // Broadcast receiver for push messages
    private PushMessageReceiver2 localReceiver;

    // Broadcast receiver to handle network connection
    private StreetViewUpdateReceiver connectivityReceiver;

    /**
     * True only between onResume and onPause; the fetch result path and onStreetViewUpdate check
     * it, so no list update or new fetch starts while the fragment is in the background.
     */
    private boolean resumed;

    // Empty view
    private View emptyView = null;

    /**
     * Last known network state, read in onResume and changed by onStreetViewUpdate only on a real
     * transition, so the toast or fetch fires once per change rather than on every broadcast.
     */
    private boolean networkAvailable;

    /**
     * Set while stored data is being read and reset to null by its callback; onDestroyView cancels
     * it if it is still set.
     */
    private CacheClearTask loadTask;

    /**
     * Set while a network sync runs; cleared by its callback and by onPause, which also cancels
     * it.
     */
    private ClubTeamSyncTask fetchTask;

    /**
     * Attaches an empty argument bundle, so getArguments in onCreate returns a bundle rather than
     * null.
     */
    public static PalTeamListFragment newInstance() {
        PalTeamListFragment result = new PalTeamListFragment();
        Bundle args = new Bundle();
        result.setArguments(args);
        return result;
    }

    /**
     * Register broadcast receiver for push messages
     */
    private void registerLocalReceiver() {
        // The null check stops a second registration when onResume runs again; onPause unregisters
        // and resets the field so the next resume registers afresh.
        if (localReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(PushMessageReceiver2.ACTION_RECEIVER);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Priority only matters for ordered broadcasts, where receivers with higher values get
            // the intent first.
            filter.setPriority(100);

            localReceiver = new PushMessageReceiver2(new PushMessageReceiver2.PushMessageListener() {
                @Override
                public void onMessageReceived(UserProfile.PushMessage2 message) {
                }
            });
            getActivity().registerReceiver(localReceiver, filter);
        }
    }

    /**
     * Registered in onCreate and onActivityCreated, and unregistered in onDestroyView. It stays active while paused, when
     * callbacks only update networkAvailable.
     */
    private void registerConnectivityReceiver() {
        // Both onCreate and onActivityCreated call this, so the null check keeps the receiver from
        // being registered twice.
        if (connectivityReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            connectivityReceiver = new StreetViewUpdateReceiver(this);
            getActivity().registerReceiver(connectivityReceiver, filter);
        }
    }

    //------------------------------------------------------------------------
    // Empty View
    //------------------------------------------------------------------------

    private View ensureEmptyView() {
        // Inflated once and reused until removeEmptyView clears it; it is added as a sibling of
        // the ListView in the same parent so setEmptyView can switch visibility between the two.
        if (emptyView == null) {
            emptyView = getActivity().getLayoutInflater().inflate(R.layout.listview_empty_layout, null);
            emptyView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping the empty view opens team management with def_page set to 1 in the
                    // intent extras.
                    Intent teamIntent = new Intent(getActivity(), QSportClubTeamManageActivity.class);
                    Bundle args = new Bundle();
                    args.putInt("def_page", 1);
                    teamIntent.putExtras(args);
                    getActivity().startActivity(teamIntent);
                }
            });

            // Attach the emptyView
            ViewGroup gv = (ViewGroup) getListView().getParent();
            gv.addView(emptyView);
        }
        return emptyView;
    }

    /**
     * A null list is ignored, so the rows already shown stay; any other list replaces the rows and
     * reveals the list.
     */
    private void applyTeams(List<QSportClubTeamInfo> teams) {
        if (teams == null) {
            return;
        }

        updateTeamList(teams, true);
    }

    /**
     * Second guard on top of the isResumed check in the fetch callback: a result that arrives
     * after onPause is dropped.
     */
    private void applyTeamsIfResumed(ArrayList<QSportClubTeamInfo> teams) {
        if (!resumed) {
            return;
        }

        applyTeams(teams);
    }

    /**
     * Detaches the view from the list's parent and clears the field, so the next ensureEmptyView
     * inflates and attaches a new one.
     */
    private void removeEmptyView() {
        if (emptyView != null) {
            // Remove the emptyView
            ViewGroup gv = (ViewGroup) getListView().getParent();
            gv.removeView(emptyView);
            emptyView = null;
        }
    }

    private void unregisterLocalReceiver() {
        if (localReceiver != null) {
            getActivity().unregisterReceiver(localReceiver);
            localReceiver = null;
        }
    }

    private void unregisterConnectivityReceiver() {
        if (connectivityReceiver != null) {
            getActivity().unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        }
    }

    //------------------------------------------------------------------------
    // Tasks
    //------------------------------------------------------------------------

    private void startLoadTask() {
        FragmentActivity activity = getActivity();
        // Reads stored team data off the main thread; the callback gets a ClubDataManager, or null
        // when nothing could be read.
        loadTask = new CacheClearTask(activity,
                new CacheClearTask.CacheClearListener() {
                    @Override
                    public void onCacheCleared(ClubDataManager manager) {
                        loadTask = null;

                        // The list is revealed here only when stored teams exist, so an empty
                        // store keeps the progress view up while a fetch is pending. Example: a
                        // manager with 0 teams gives showList false, so the empty view is attached
                        // but hidden until the fetch or the offline branch reveals the list.
                        boolean showList = (manager != null) && (manager.getTeamCount() > 0);
                        updateTeamList(manager != null ? manager.getTeams() : null, showList);

                        if (networkAvailable) {
                            startFetchTask();
                        } else {
                            // With no network no fetch result will come, so the stored data, or
                            // the empty view, is shown now.
                            updateTeamList(manager != null ? manager.getTeams() : null, true);
                        }
                    }
                });
        // THREAD_POOL_EXECUTOR runs this in parallel with the fetch and logo tasks instead of
        // queueing it on the serial default executor.
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }

    /**
     * Null data only reveals the list when showList is set and keeps the old rows. Non-null data
     * replaces the adapter contents, attaching the empty view for an empty list and removing it
     * otherwise, and then announces a team_refresh by local broadcast.
     */
    private void updateTeamList(List<QSportClubTeamInfo> data, boolean showList) {
        Logger.d(TAG, "updateList ->");
        if (data == null) {
            Logger.d(TAG, "data == null");
            if (showList) {
                // The animated reveal is used only once the fragment is resumed; before that the
                // list appears without animation.
                if (isResumed()) {
                    setListShown(true);
                } else {
                    setListShownNoAnimation(true);
                }
            }
            return;
        }

        View emptyView = null;
        if (data.size() <= 0) {
            emptyView = ensureEmptyView();
        } else {
            removeEmptyView();
        }
        // For a non-empty list emptyView is null here, which detaches any earlier empty view from
        // the ListView.
        getListView().setEmptyView(emptyView);
        adapter.setTeams(data);

        if (showList) {
            if (isResumed()) {
                setListShown(true);
            } else {
                setListShownNoAnimation(true);
            }
        }

        // The action is the pack_name string followed by a fixed suffix; LocalBroadcastManager
        // delivers it only to receivers in this process.
        String action = getString(R.string.pack_name) + "PALS_ACTION_COMMAND";
        Intent command = new Intent(action);
        command.putExtra("team_refresh", true);
        LocalBroadcastManager localBroadcaster = LocalBroadcastManager.getInstance(getActivity());
        localBroadcaster.sendBroadcast(command);
    }

    //------------------------------------------------------------------------
    // Overrides
    //------------------------------------------------------------------------

    /**
     * @see ListFragment#onListItemClick(android.widget.ListView,
     * android.view.View, int, long)
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

    }

    /**
     * Acts only when availability changes. Example: networkAvailable false, now available and
     * resumed true, so a fetch starts and the flag becomes true; a repeated callback in the same
     * state does nothing. Going offline shows a toast even while paused.
     */
    @Override
    public void onStreetViewUpdate() {
        boolean available = NetworkUtils.isNetworkAvailable(getActivity());
        if (networkAvailable != available) {
            if (available) {
                if (resumed) {
                    startFetchTask();
                }
            } else {
                Toast.makeText(getContext(), getString(R.string.msg_network_disabled),
                        Toast.LENGTH_LONG).show();
            }
            networkAvailable = available;
        }
    }

    /**
     * Requests the team list from the network on the thread pool; the callback drops the result if
     * the activity is gone or the fragment is no longer resumed.
     */
    public void startFetchTask() {
        fetchTask = new ClubTeamSyncTask(getActivity(), new ClubTeamSyncTask.ClubTeamCallback() {
            @Override
            public void onResult(int resultCode, ArrayList<QSportClubTeamInfo> teams) {
                fetchTask = null;
                if (getActivity() == null || getListView() == null) {
                    return;
                }
                if (!isResumed()) {
                    return;
                }
                // Result code 0 is the success case, and a null team list then changes nothing.
                // Any other code only reveals the list, so the progress view does not stay on
                // screen.
                if (resultCode == 0) {
                    if (teams != null) {
                        // The empty view is attached before the data so an empty result shows it;
                        // for a non-empty result updateTeamList removes it again.
                        View emptyView = ensureEmptyView();
                        getListView().setEmptyView(emptyView);
                        applyTeamsIfResumed(teams);
                    }
                } else {
                    if (isResumed()) {
                        setListShown(true);
                    } else {
                        setListShownNoAnimation(true);
                    }
                }
            }
        });
        fetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }

    /**
     * Builds the adapter and configures the list before onResume loads data; setListShown(false)
     * keeps the progress view up until updateTeamList reveals the list.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(false);
        // A recreated view needs the receiver that onDestroyView unregistered.
        registerConnectivityReceiver();
        adapter = new TeamAdapter(getActivity());
        setListAdapter(adapter);
        setListShown(false);

        // Below API 21 the over-scroll effect is switched off.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            getListView().setOverScrollMode(View.OVER_SCROLL_NEVER);
        }
        getListView().setDividerHeight(0);
        getListView().setDivider(null);
        // Lets focusable views inside the rows take focus.
        getListView().setItemsCanFocus(true);

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A row tap opens the team's detail screen through openTeamComp.
                openTeamComp(position);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle bundle = getArguments();

        // Registered here and again in onActivityCreated when the view is recreated. Later
        // connectivity changes call onStreetViewUpdate on this fragment.
        registerConnectivityReceiver();
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Cancels both tasks and empties the logo queue before the view goes away. removeEmptyView
     * needs getListView, which fails once super.onDestroyView has released the list, so it must
     * run first.
     */
    @Override
    public void onDestroyView() {
        if (fetchTask != null) {
            fetchTask.cancel(true);
        }

        if (loadTask != null) {
            loadTask.cancel(true);
        }

        if (adapter != null) {
            adapter.clearPending();
        }

        removeEmptyView();
        unregisterConnectivityReceiver();
        super.onDestroyView();
    }

    /**
     * Stops the push receiver and any running fetch, while the load task and the connectivity
     * receiver stay active. Clearing resumed makes late results skip their list updates and stops
     * onStreetViewUpdate from starting fetches.
     */
    @Override
    public void onPause() {
        super.onPause();

        unregisterLocalReceiver();

        resumed = false;

        if (fetchTask != null) {
            fetchTask.cancel(true);
            fetchTask = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        resumed = true;
        // Read fresh here because startLoadTask's callback uses this value to choose between
        // fetching and showing stored data.
        networkAvailable = NetworkUtils.isNetworkAvailable(getActivity());

        registerLocalReceiver();

        startLoadTask();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Sends the chosen team as a JSON string under the teamInfo key; position must index an item
     * in the adapter.
     */
    private void openTeamComp(int position) {
        QSportClubTeamInfo teamInfo = (QSportClubTeamInfo) adapter.getItem(position);
        Intent intent = new Intent(getActivity(), QSportClubTeamCompActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("teamInfo", teamInfo.toJsonString());
        intent.putExtras(bundle);
        getActivity().startActivity(intent);
    }

    /**
     * Handles only a successful send-message result from the account dialog, and param must then
     * be a JSON string. A parsed push message becomes message records, each stored in HealthStore,
     * and the toast confirms the request whether or not parsing succeeded.
     */
    @Override
    public void onResult(int cmdId, int resultCode, Object param) {
        if (cmdId == AccountDialogFragment.CMD_SEND_MESSAGE &&
                resultCode == AccountDialogFragment.RESULT_OK) {
            String messageJson = (String) param;

            UserProfile.PushMessage2 message = UserProfile.PushMessage2.parseGcmMessage(getActivity(), messageJson);
            if (message != null) {
                HealthStore store = new HealthStore(getActivity());
                ArrayList<Message> messages = message.toMessageRecords(getActivity(), true);
                for (int i = 0; i < messages.size(); ++i) {
                    store.insertMessage(messages.get(i));
                }
            }
            Toast.makeText(getActivity(),
                    getActivity().getString(R.string.msg_message_request_sent),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * logos holds one rounded bitmap per row position and is reallocated by setTeams. pendingUrls
     * maps a team id to its logo URL until that download finishes, and a new download starts only
     * when logoTask is null, so completed downloads chain into the next queued entry.
     */
    public static class TeamAdapter extends ArrayAdapter<QSportClubTeamInfo> {
        private final LayoutInflater inflater;
        private UserProfile currentUserInfo;
        private Bitmap placeholderLogo;
        private int iconSize;
        private Bitmap[] logos;
        private DecimalFormat numberFormat;
        private HashMap<String, String> pendingUrls = new HashMap<>();
        private PalsHelper.TeamLogoLoadTask logoTask = null;
        /**
         * On success, the row whose teamId matches the loaded id as text, ignoring case, gets a
         * rounded copy and the list redraws; a failure while rounding keeps the placeholder. In
         * both cases the team leaves the queue and the next pending entry, if any, is downloaded.
         */
        private PalsHelper.TeamLogoLoadTask.LogoLoadListener logoCallback =
                new PalsHelper.TeamLogoLoadTask.LogoLoadListener() {
            @Override
            public void onLogoLoaded(long teamId, Bitmap logo) {
                // Update logo
                if (logo != null) {
                    for (int i = 0; i < getCount(); ++i) {
                        QSportClubTeamInfo item = getItem(i);
                        if (item.teamId.equalsIgnoreCase(String.valueOf(teamId))) {
                            synchronized (this) {
                                try {
                                    logos[i] = AppUtils2.roundCorners(logo, logo.getWidth());
                                } catch (Exception ex) {
                                    // NOP
                                }
                            }
                            notifyDataSetChanged();
                            break;
                        }
                    }
                }

                // Start next task if any
                synchronized (this) {
                    pendingUrls.remove(String.valueOf(teamId));
                    logoTask = null;
                    if (pendingUrls.size() > 0) {
                        // HashMap order is unspecified, so queued logos load in no particular
                        // order, not in row order.
                        Iterator<String> it = pendingUrls.keySet().iterator();
                        if (it.hasNext()) {
                            String nextTeamId = it.next();
                            String logoUrl = pendingUrls.get(nextTeamId);
                            // Queued downloads get no ImageView and false, unlike the first one
                            // started from getView; their rows show the bitmap from logos after
                            // notifyDataSetChanged.
                            logoTask = new PalsHelper.TeamLogoLoadTask(getContext(), Long.valueOf(nextTeamId),
                                    null, false, logoCallback);
                            logoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, logoUrl);
                        }
                    } else {
                        logoTask = null;
                    }
                }
            }
        };

        public TeamAdapter(Context context) {
            super(context, 2131427536);
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            iconSize = (int) DisplayUtils.dpToPx(50.0f, context);
            placeholderLogo = PalsHelper.defaultTeamLogo(context);
            // Groups digits by thousands with no decimals; for example 1234567 is formatted as
            // 1,234,567 in an English locale.
            numberFormat = new DecimalFormat("###,###,###,###");
            // Loaded once per adapter; getView compares each team's captainId with its uid.
            currentUserInfo = UserProfile.load(getContext());
        }

        /**
         * Only empties the queue: a download already running still calls back, and with the queue
         * empty no further download starts.
         */
        public void clearPending() {
            pendingUrls.clear();
        }

        /**
         * logos is reallocated only for a non-null list, which drops every cached bitmap; after
         * setTeams(null) the old array stays while the adapter is empty.
         */
        public void setTeams(List<QSportClubTeamInfo> teams) {
            clear();
            if (teams != null) {
                addAll(teams);
                logos = new Bitmap[teams.size()];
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
            final QSportClubTeamInfo item = (QSportClubTeamInfo) getItem(position);

            View rowView;
            rowView = convertView;
            if (null == rowView) {
                rowView = inflater.inflate(R.layout.item_team_list, parent, false);
            }

            // Highlight the teams led by the current user
            Resources resources = getContext().getResources();
            // captainId and the current user's uid must be non-null. A match, ignoring case, gets
            // the team highlight colour; other rows get a transparent background, which also
            // resets a recycled highlighted row.
            if (item.captainId.equalsIgnoreCase(currentUserInfo.uid)) {
                rowView.setBackgroundColor(resources.getColor(R.color.colorTeam1));
            } else {
                rowView.setBackgroundColor(Color.parseColor("#00000000"));
            }

            Context context = inflater.getContext();

            // Logo choice: the cached bitmap for this position; otherwise, with no stored logo,
            // the placeholder while a download is queued for a non-empty iconUrl; otherwise the
            // stored logo, loaded into the cache.
            Bitmap logo = null;
            ImageView logoPic = rowView.findViewById(R.id.team_logo);
            if (logos[position] != null) {
                logo = logos[position];
            } else if (!PalsHelper.hasTeamLogo(context, item.teamId)) {
                if (!item.iconUrl.isEmpty()) {
                    synchronized (this) {
                        String url = pendingUrls.get(item.teamId);
                        // A team already in pendingUrls is not queued twice, and its download
                        // starts at once only when no other download is running.
                        if (url == null) {
                            pendingUrls.put(item.teamId, item.iconUrl);
                            if (logoTask == null) {
                                logoTask = new PalsHelper.TeamLogoLoadTask(context, Long.valueOf(item.teamId),
                                        logoPic, true, logoCallback);
                                logoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, item.iconUrl);
                            }
                        }
                    }
                }
                logo = placeholderLogo;
            } else {
                synchronized (this) {
                    logos[position] = PalsHelper.loadTeamLogo(getContext(), item.teamId);
                }
                logo = logos[position];
            }
            logoPic.setImageBitmap(logo);

            TextView tvName = rowView.findViewById(R.id.lbTeamName);
            tvName.setText(item.name);

            TextView tvNumber = rowView.findViewById(R.id.lbPlayerNum);
            // The format gets memberCount plus one; for memberCount 4 it receives 5.
            String info = String.format(context.getString(R.string.msg_team_player_info_format),
                    item.memberCount + 1);
            tvNumber.setText(info);

            TextView tvLeader = rowView.findViewById(R.id.lbTeamLeader);
            tvLeader.setText(item.getDisplayName());

            TextView tvTeamWeekRanking = rowView.findViewById(R.id.lbTeamWeekRanking);
            // Rankings of zero or below show as --; a ranking of 1500 shows as 1,500.
            tvTeamWeekRanking.setText((item.weekRanking > 0) ? numberFormat.format(item.weekRanking) : "--");

            TextView tvTeamMonthRanking = rowView.findViewById(R.id.lbTeamMonthRanking);
            tvTeamMonthRanking.setText((item.monthRanking > 0) ? numberFormat.format(item.monthRanking) : "--");

            // The privacy icon shows for every privacy value other than PRIVACY_VISIBLE.
            int visible = View.GONE;
            if (item.privacy != QSportClubTeamInfo.PRIVACY_VISIBLE) {
                visible = View.VISIBLE;
            }
            ImageView privacy = rowView.findViewById(R.id.privacy_icon);
            privacy.setVisibility(visible);
            return rowView;
        }
    }
}
