/*
 * Shows a list of announcement items loaded in the background and opens an item's url when it is
 * tapped. The fragment reads a start time from its arguments or saved state. It passes that time,
 * a second value of 0 and a region to an AnnounceListTask. The task's callback goes through
 * handleResult and submitList into updateList, which fills the adapter and reveals the list. While
 * resumed, the fragment listens for push and connectivity broadcasts: going online triggers a
 * fresh load and going offline shows a toast. The nested AnnounceAdapter draws each row's title, a
 * formatted timestamp and, when a url is present, a url area.
 */
package app.club;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import app.fitness.UserProfile;
import com.branotix.fenvazo.R;
import com.fenvazo.ui.workout.WorkoutFormatter;
import com.branotix.fenvazo.ui.PushMessageReceiver2;
import com.branotix.fenvazo.ui.StreetViewUpdateReceiver;
import com.branotix.fenvazo.ui.pals.PalsHelper;
import com.branotix.fenvazo.ui.pals.QSportClubAnnounceInfo;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import logging.Logger;
import util.LinkUtils;
import util.NetworkUtils;

public class AnnounceListFragment extends ListFragment implements
        StreetViewUpdateReceiver.StreetViewUpdateListener
{
    /**
     * Builds the view shown when the list has no rows: it inflates the empty layout, sets its
     * message if the text view exists, and adds it to the ListView's parent, because a list's
     * empty view is only displayed when it sits in the view hierarchy.
     */
    private View createEmptyView()
    {
        LayoutInflater lif = getActivity().getLayoutInflater();
        View view = lif.inflate(R.layout.purdueclub_empty_view, null);

        TextView info = view.findViewById(R.id.empty_info_tv);
        if (info != null) {
            info.setText(getString(R.string.no_announce_data));
        }

        // getListView throws until the fragment's content view exists, so this must run after the
        // view is created, as it does from onActivityCreated.
        ViewGroup parent = (ViewGroup)this.getListView().getParent();
        parent.addView(view);

        return view;
    }

    /**
     * Null data stops here, so updateList's null branch, which hides the list, is not reached
     * through this path; non-null data, even an empty list, goes on to updateList.
     */
    private void submitList(List<QSportClubAnnounceInfo> data, boolean mWrapAdapter)
    {
        if ( data == null) return;

        updateList(data, mWrapAdapter);
    }

    /**
     * The result itself must be non-null, which the task callback checks. A missing announces list
     * becomes an empty list, so the list is still revealed and the empty view replaces the
     * progress state.
     */
    private void handleResult(AnnounceListTask.AnnounceResult result, boolean mWrapAdapter)
    {
        if ( result.announces == null) {
            List<QSportClubAnnounceInfo> info = new ArrayList<>();
            submitList(info, mWrapAdapter);
        }
        else {
            // process real data
            submitList(result.announces, mWrapAdapter);
        }
    }

    /**
     * Last known network state; onResume sets it and onStreetViewUpdate compares against it, so
     * only a real change reloads or warns.
     */
    private boolean connected;
    /**
     * Running load, or null once its callback has run; onDestroy cancels it if it is still set.
     */
    private AnnounceListTask loadTask;

    private static final String TAG = AnnounceListFragment.class.getSimpleName();
    /**
     * Start time sent to the task as its first parameter; it comes from the arguments, saved state
     * takes precedence, and onSaveInstanceState writes it back.
     */
    private long time;
    /**
     * Array adapter over announcement items that also keeps a Bitmap array sized to the item
     * count.
     */
    public static class AnnounceAdapter extends ArrayAdapter<QSportClubAnnounceInfo>
    {
        private UserProfile settings;

        private final LayoutInflater inflater;
        private  WorkoutFormatter workoutHelper;
        private Bitmap[] bitmaps;
        private Bitmap defaultBitmap;

        private DecimalFormat stepsFormat;
        private DecimalFormat caloriesFormat;

        public AnnounceAdapter( Context context)
        {
            super(context, R.layout.purdueclub_announce_item);

            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            settings = UserProfile.load(context);
            defaultBitmap = PalsHelper.defaultSticker(context, 1);

            // The steps pattern groups digits by three and keeps at most one decimal, so
            // 1234567.89 prints as 1,234,567.9; the calories pattern prints no decimals.
            stepsFormat = new DecimalFormat("###,###,###,###.#");
            caloriesFormat = new DecimalFormat("###,###,###,###");
            workoutHelper = new WorkoutFormatter(context);
        }

        /**
         * With append, a null list is ignored; otherwise the new items go after the existing ones
         * and the bitmap array grows to the combined length, keeping old entries at their indexes.
         * Without append, all rows are cleared; a non-null list then replaces them with a fresh
         * bitmap array of its size, while null leaves the adapter empty.
         */
        public void updateData( List<QSportClubAnnounceInfo> data, boolean append)
        {
            if ( append) {
                if (data == null) return;

                Bitmap[] prevBitmaps = bitmaps;
                // Both lengths are taken before any add; for example, 3 existing rows plus 2 new
                // ones give len 3 and newLen 5.
                int len = getCount();
                int newLen = getCount() + data.size();

                // The larger array is built and the first len entries are copied under the
                // adapter's lock; slots for the new rows start as null.
                synchronized ( this) {
                    bitmaps = new Bitmap[newLen];
                    for (int i = 0; i < len; i++) {
                        bitmaps[i] = prevBitmaps[i];
                    }
                }

                // add notifies the attached list after each call by default, so appending n items
                // sends n change notifications.
                for (int i = 0; i < data.size(); i++) {
                    add(data.get(i));
                }
            }
            else {
                clear();

                if (data != null) {
                    addAll(data);
                    bitmaps = new Bitmap[data.size()];
                }

                Context context = getContext();
            }
        }

        public int getCount()
        {
            return super.getCount();
        }
        
        /**
         * Reuses convertView when one is given and otherwise inflates a row. The icon area is
         * hidden on every row, and only the title, date and url area are set, so a reused row
         * shows the current item.
         */
        @Override
        public View getView( int position, View convertView, ViewGroup parent)
        {
            QSportClubAnnounceInfo info = getItem(position);
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.purdueclub_announce_list_item, parent, false);
            }

            Context context = inflater.getContext();
            ViewGroup iconContainer = convertView.findViewById(R.id.v_icon_container);
            iconContainer.setVisibility(View.GONE);

            // title
            TextView title = convertView.findViewById(R.id.v_title);
            title.setText(info.title);

            // date
            Date date = new Date(info.time * 1000L);
            // info.time is scaled from seconds to milliseconds, and the 1000L literal keeps the
            // product a long. The Date getters use the default time zone; getYear counts from 1900
            // and getMonth from 0, hence the +1900 and +1. Month and day are not padded, while
            // time fields are padded to two digits, so a getMonth of 8 prints as 9 and 7 minutes
            // prints as 07.
            String dateStr = String.format( "%d/%d/%d - %02d:%02d:%02d", date.getYear() + 1900, date.getMonth() + 1, date.getDate(),
                    date.getHours(), date.getMinutes(), date.getSeconds());
            TextView daySelector = convertView.findViewById(R.id.v_day);
            daySelector.setText(dateStr);

            // hide empty url container
            ViewGroup urlContainer = convertView.findViewById(R.id.v_url_container);
            // The url area is hidden for an empty url, so only rows with a link show it.
            urlContainer.setVisibility((info.url.isEmpty() ? View.GONE : View.VISIBLE));

            return convertView;
        }

        @Override
        public boolean isEnabled(int position) {
            return super.isEnabled(position);
        }
    }

    /**
     * Stores the start time under the "time" key that onCreate reads back.
     */
    public static AnnounceListFragment newInstance(long time) {
        AnnounceListFragment frag = new AnnounceListFragment();
        Bundle args = new Bundle();
        args.putLong("time",time);
        frag.setArguments(args);

        return frag;
    }

    // receivers for network changes and push messages
    private StreetViewUpdateReceiver networkReceiver;
    private PushMessageReceiver2 eventReceiver;

    /**
     * The null check allows at most one registration at a time; unregisterEventReceiver clears the
     * field, so the next onResume registers again. Messages received here go to a listener with an
     * empty body.
     */
    private void registerEventReceiver()
    {
        if (eventReceiver == null) {
            // create and define intent-filter.
            IntentFilter filter = new IntentFilter();
            filter.addAction(PushMessageReceiver2.ACTION_RECEIVER);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Priority only orders this receiver against others for ordered broadcasts of the same
            // action.
            filter.setPriority(100);

            eventReceiver = new PushMessageReceiver2(
                    new PushMessageReceiver2.PushMessageListener() {
                        @Override
                        public void onMessageReceived(UserProfile.PushMessage2 info) {}
                    });

            getActivity().registerReceiver(eventReceiver, filter);
        }
    }

    private void registerNetworkReceiver()
    {
        if (networkReceiver == null) {
            // create and define intent-filter.
            IntentFilter filter = new IntentFilter();
            // Both connectivity and Wi-Fi state changes reach the receiver, so one switch can
            // trigger more than one callback; onStreetViewUpdate acts only on a real change of
            // state.
            filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            filter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // The fragment itself is the listener, so these broadcasts end in onStreetViewUpdate.
            networkReceiver = new StreetViewUpdateReceiver(this);
            getActivity().registerReceiver(networkReceiver, filter);
        }
    }

    /**
     * Opens the url only when LinkUtils.isAllowedUri accepts it. Parse errors and a missing handler
     * activity are swallowed.
     */
    private void openItem(int position)
    {
        QSportClubAnnounceInfo item = adapter.getItem(position);

        try {
            Uri uri = Uri.parse(item.url);
            if (LinkUtils.isAllowedUri(uri)) {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        }
        catch (Exception ex) {
        }
    }

    /**
     * The field is cleared after unregistering, so a repeated call does nothing and the next
     * resume can register again.
     */
    private void unregisterEventReceiver()
    {
        if ( eventReceiver != null) {
            getActivity().unregisterReceiver( eventReceiver);
            eventReceiver = null;
        }
    }

    /**
     * Same pattern as the event receiver: unregister once, then clear the field so
     * registerNetworkReceiver can run again.
     */
    private void unregisterNetworkReceiver()
    {
        if ( networkReceiver != null) {
            getActivity().unregisterReceiver(networkReceiver);
            networkReceiver = null;
        }
    }

    /**
     * Null data hides the list and shows the progress state without touching the adapter. Other
     * data goes to the adapter and the list is shown. The animated calls are used only while
     * resumed; otherwise the swap happens without animation.
     */
    private void updateList( List<QSportClubAnnounceInfo> data, boolean append)
    {
        Logger.debug(TAG, "updateList ->");

        if (data == null)
        {
            Logger.debug(TAG, "data == null");
            if (isResumed()) {
                setListShown(false);
            }
            else {
                setListShownNoAnimation(false);
            }
            return;
        }

        Activity activity = getActivity();

        // The adapter is created in onActivityCreated before the first load starts, so it exists
        // when results arrive.
        adapter.updateData( data, append);

        if (isResumed()) {
            setListShown(true);
        }
        else {
            setListShownNoAnimation(true);
        }
    }

    private AnnounceAdapter adapter;

    /**
     * Acts only when availability differs from the stored state. Going online reloads if the
     * fragment is resumed, going offline shows a toast, and in both cases the new state is stored.
     */
    @Override
    public void onStreetViewUpdate()
    {
        boolean state = NetworkUtils.isNetworkAvailable(getActivity());
        if ( connected != state) {
            if ( state) {
                // re-load announcement
                if ( isResumed()) {
                    loadAnnouncements();
                }
            }
            else {
                Toast.makeText(getContext(), getString(R.string.title_club_disconnected), Toast.LENGTH_LONG).show();
            }
            connected = state;
        }
    }

    // load announcements in background
    public void loadAnnouncements()
    {
        // Each call creates a new task and stores it in loadTask. The callback ignores the code,
        // clears loadTask, and fills the list from the result, using an empty list when the result
        // is null so the empty view shows.
        loadTask = new AnnounceListTask(getActivity(), new AnnounceListTask.AnnounceCallback() {
                public void onResult(int code, AnnounceListTask.AnnounceResult result) {
                    loadTask = null;
                    if ( result != null) {
                        handleResult(result, false);
                    }
                    else {
                        List<QSportClubAnnounceInfo> data = new ArrayList<QSportClubAnnounceInfo>();
                        submitList(data, false);
                    }
                }
            });

        // fall back to default region when none is set
        String region;

        UserProfile settings = UserProfile.load( getContext());
        if ( settings.region.isEmpty()) {
            region = LinkUtils.getDefaultRegion(getContext());
        }
        else {
            region = settings.region;
        }

        // Task parameters in order: the start time, 0 and the region, all as strings.
        String []items = {
                String.valueOf(time),
                String.valueOf(0),
                region,
            };

        // start task using executor pool
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, items);
    }

    /**
     * Creates the adapter, hides the list until data arrives, styles the ListView, attaches the
     * empty view and click handling, and warns when offline. The first load still starts while
     * offline.
     */
    @Override
    public void onActivityCreated( Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(false);

        adapter = new AnnounceAdapter(getActivity());
        setListAdapter(adapter);

        // The list starts in the progress state; updateList reveals it when the task answers.
        setListShown(false);

        // ListView UI settings
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Overscroll effects are turned off only on versions before Lollipop.
            getListView().setOverScrollMode(View.OVER_SCROLL_NEVER);
        }

        getListView().setDividerHeight(0);
        getListView().setDivider(null);
        // Lets focusable widgets inside rows take focus instead of the whole row.
        getListView().setItemsCanFocus(true);
        getListView().setEmptyView( createEmptyView());

        this.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick( AdapterView<?> parent, View view, int position, long id)
                {
                    openItem(position);
                }
            });

        // check if network is available
        if ( !NetworkUtils.isNetworkAvailable(getActivity())) {
            Toast.makeText(getContext(), getString(R.string.title_club_disconnected), Toast.LENGTH_LONG).show();
        }

        loadAnnouncements();
    }

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult( requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
    }

    /**
     * Saved state is read after the arguments, so a restored time replaces the one the fragment
     * was created with. A missing key yields 0.
     */
    @Override
    public void onCreate( Bundle savedInstanceState) {
        // get the argument for start-time
        Bundle b = getArguments();
        if ( b != null) {
            time = b.getLong("time");
        }

        // restore from saved state
        if ( savedInstanceState != null ) {
            time = savedInstanceState.getLong("time");
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu( Menu menu, MenuInflater inflater) {}

    @Override
    public void onDestroy()
    {
        if (loadTask != null) {
            // Passing true lets the running background work be interrupted as well as marking the
            // task cancelled.
            loadTask.cancel(true);
        }

        super.onDestroy();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Receivers are removed on pause, matching their registration in onResume, so broadcasts
        // only arrive while the fragment is in the foreground.
        unregisterEventReceiver();
        unregisterNetworkReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();

        // check connected network
        connected = NetworkUtils.isNetworkAvailable(getActivity());

        // connected is refreshed before the network receiver is registered, so the first broadcast
        // is compared against the current state.
        registerEventReceiver();
        registerNetworkReceiver();
    }

    @Override
    public void onSaveInstanceState( Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putLong("time", time);
    }
}
