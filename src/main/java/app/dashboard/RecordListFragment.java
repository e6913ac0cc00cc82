/*
 * Shows stored event records as a list of timeline rows inside an AlertDialog, with each record
 * loaded and turned into a card whose layout depends on its type. Each onResume starts or restarts
 * a loader under id 400 in the activity's loader manager. onLoadFinished ignores results while the
 * fragment is paused; otherwise it runs buildItems, wraps the items in a RecordAdapter and binds
 * that adapter to the list inside the view onCreateDialog inflated, so onCreateDialog must run
 * before any load completes. Each row's delete button goes through the shared deleteClickListener,
 * which deletes from storage, then from the adapter, and dismisses the dialog once no rows remain.
 * Any dismissal calls refresh on a parent fragment that implements ParentRefreshListener, and
 * tapping a type-108 row opens a weight dialog whose callback flags MainActivity for a sync.
 */
package app.dashboard;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.branotix.fenvazo.iLifeApp;
import com.branotix.fenvazo.ui.MainActivity;
import com.branotix.fenvazo.ui.pals.CompetitionResultActivity;
import com.branotix.fenvazo.ui.pals.FriendItem;
import com.branotix.fenvazo.ui.pals.PalsHelper;
import com.branotix.fenvazo.ui.pals.QSportClubTeamManageActivity;
import com.fenvazo.ui.workout.WorkoutFormatter;
import app.club.FriendCache;
import app.club.UserStats;
import app.fitness.AppSettings;
import app.fitness.UserProfile;
import logging.Logger;
import app.training.DataManager;
import app.training.EventRecord;
import app.util.AppUtils2;
import app.util.DayNames;
import util.LinkUtils;
import ui.dialog.WeightDialogFragment;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A dialog fragment that is also the loader callback for its own records and the weight dialog's
 * callback. Its fields are filled across the lifecycle rather than in a constructor, so the order
 * onCreateDialog, onResume, onLoadFinished matters: contentView must exist before a load finishes,
 * and adapter must exist before a delete button is tapped.
 */
public class RecordListFragment extends DialogFragment implements LoaderManager.LoaderCallbacks<List<EventRecord>>, WeightDialogFragment.WeightCallback {

    /**
     * Optional contract for the hosting fragment. refresh is called on every dismissal through
     * notifyParentChanged, and the negative button clears the records only when the parent
     * implements it.
     */
    public interface ParentRefreshListener {
        public void refresh();
    };

    private static final String TAG = RecordListFragment.class.getSimpleName();

    /**
     * Replaced by a new adapter on every finished load; deleteClickListener always works through
     * whichever adapter was bound last.
     */
    private RecordAdapter adapter;
    /**
     * The same list object the adapter holds, so a removal made through RecordAdapter.removeItem
     * also shrinks this list.
     */
    private ArrayList<TipResources> items;
    /**
     * True between onResume and onPause; onLoadFinished drops any result that arrives while it is
     * false.
     */
    private boolean visible;
    /**
     * Kept so deleteClickListener can dismiss the dialog when the last row is removed.
     */
    private AlertDialog dialog;
    /**
     * Root of the inflated dialog layout. onLoadFinished looks up the progress bar and the list
     * inside it, so it has to be set by onCreateDialog before the first load delivers.
     */
    private View contentView;
    /**
     * Read from the arguments and then from saved state, so after recreation the saved value wins;
     * written back in onSaveInstanceState under the same key.
     */
    private String userData;

    /**
     * With no parent fragment, or a parent of another type, this does nothing; otherwise the
     * parent's refresh runs synchronously on the caller's thread.
     */
    private void notifyParentChanged() {
        Fragment fragment = getParentFragment();
        if (fragment instanceof ParentRefreshListener) {
            ParentRefreshListener p = (ParentRefreshListener)fragment;
            p.refresh();
        }
    }

    /**
     * Deletes, one key at a time, every record that getEventList returns, then shows a
     * notification. The list on screen is not reloaded here; the dialog closes after the button
     * click, and the dismissal refreshes the parent.
     */
    private void clearAllRecords() {
        DataManager db = new DataManager(getActivity());
        long now = System.currentTimeMillis() / 1000;
        ArrayList<EventRecord> records = db.getEventList();
        for( int i = 0; i < records.size(); i++) {
            EventRecord r = records.get(i);
            db.deleteById(r.getDbKey());
        }
        showMessage(getString(2131559029));        
    }

    /**
     * Nothing is refreshed here because a cancelled dialog is also dismissed, and onDismiss does
     * the refresh, so doing it here too would refresh the parent twice.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        boolean b = getParentFragment() instanceof ParentRefreshListener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        Logger.log(TAG, "onDismiss");
        // The parent is refreshed before DialogFragment finishes its own dismissal handling,
        // covering the OK button, the clear button, cancelling and the automatic dismissal after
        // the last delete.
        notifyParentChanged();
        super.onDismiss(dialog);
    }

    /**
     * Passes userData through the arguments bundle, which the fragment manager restores on
     * recreation, under the key that onCreateDialog and onSaveInstanceState also use.
     */
    public static RecordListFragment newInstance(String userData) {
        RecordListFragment  fragment = new RecordListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("m_userData", userData);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // visible is set before the reload so that a result delivered during initLoader is not
        // rejected by onLoadFinished.
        visible = true;        
        // Every resume reloads from storage, so returning to the dialog rebuilds the rows instead
        // of showing the list from before the pause.
        reloadRecords();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Any load that finishes from here until the next resume is dropped; onResume reloads
        // anyway, so nothing is lost.
        visible = false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    // maps each event type to the display mode of its row
    private ArrayList<TipResources> buildItems(List<EventRecord> datas) {
        // Each pair is {record type, display mode}; the first pair that matches wins. A record
        // whose type has no pair gets no row. Types 204 and 104 share mode 6. For example, a
        // record of type 203 becomes an item with mode 7, and a type-206 record gets mode 10,
        // which buildRowView later checks for its icon.
        int[][] idMaps = {
                {101, 8},
                {201, 4},
                {202, 5},
                {102, 3},
                {204, 6},
                {103, 1},
                {203, 7},
                {104, 6},
                {205, 0},
                {105, 2},
                {206, 10},
                {301, 11},
                {302, 12},
                {106, 13},
                {107, 14},
                {108, 15},
                {109, 16},
        };
        // A separate DataManager from the loader's. getAllEvents and removeEntry here talk to
        // storage directly and do not go through the loader.
        DataManager db = new DataManager(getActivity());
        ArrayList<TipResources> items = new ArrayList<TipResources>();
        boolean bInit = false;
        
        // bInit is decided once, before the loop, from the unread events the database holds. It does not
        // depend on the loaded list.
        ArrayList<EventRecord> records = db.getAllEvents();
        // The flag depends only on whether getAllEvents returns anything, so either every loaded
        // record in this pass is handed to removeEntry or none is.
        if (records.size() > 0)
            bInit = true;
        
        for (int i = 0; i < datas.size(); i++) {
            EventRecord record = datas.get(i);
            // While the database holds any unread event, each loaded record is marked read as its
            // row is built.
            if (bInit) {
                db.removeEntry(record.getDbKey());
            }            
            // A linear scan of the 17 pairs for each record, stopping at the first match.
            for (int j = 0; j < idMaps.length; j++) {
                if (record.getType() == idMaps[j][0]) {
                    TipResources tipItem = new TipResources(idMaps[j][1], record);
                    items.add(tipItem);
                    break;
                }
            }
        }
        // Item order follows the loaded list. This list becomes both the fragment's items field
        // and the adapter's list.
        return items;
    }

    /**
     * Works through the activity's loader manager rather than the fragment's own, so the loader
     * for id 400 lives on the activity until onDestroyView releases it. The first call creates the
     * loader; every later call restarts it so a fresh query runs. The "data" argument reaches
     * onCreateLoader, which does not read it.
     */
    private void initLoader() {
        Bundle args = new Bundle();
        args.putString("data", "undefine");
        Loader<List<EventRecord>> loader = getActivity().getSupportLoaderManager().getLoader(400);
        if (loader == null)
            getActivity().getSupportLoaderManager().initLoader(400, args, this);
        else {
            getActivity().getSupportLoaderManager().restartLoader(400, args, this);        
        }
    }

    /**
     * Public entry point for a reload. It takes the same path as onResume, and its result is still
     * dropped while the fragment is paused.
     */
    public void reloadRecords() {
        initLoader();
    }

    private void showMessage(String msg) {
        // Goes through AppUtils2 with the host activity as context; it is called only from
        // clearAllRecords.
        AppUtils2.showNotification(getActivity(), msg);
    }

    /**
     * Whatever weight or cancelled flag arrives, a MainActivity host is marked as having a pending
     * sync and asked to rebuild its options menu. Any other host, or no activity at all, is left
     * untouched.
     */
    @Override
    public void onWeightSet(float weight, boolean cancelled) {
        FragmentActivity activity = getActivity();
        if (activity != null && activity instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity)activity;
            mainActivity.setSyncPending(true);
            mainActivity.invalidateOptionsMenu();
        }
    }

    /**
     * Cancelling the weight dialog needs no follow-up here.
     */
    @Override
    public void onWeightCancelled() {        
    }        

    /**
     * Ignores id and args; each creation builds a new WorkoutListLoader tied to the activity.
     */
    @Override
    public Loader<List<EventRecord>> onCreateLoader(int id, Bundle args) {
        return new WorkoutListLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<List<EventRecord>> loader, List<EventRecord> data) {
        // A paused fragment drops the result. The next onResume restarts the loader, so the list
        // is rebuilt then.
        if (!visible)
            return;
        
        // Builds a fresh item list and adapter on every load, replacing the ones
        // deleteClickListener worked with before.
        items = buildItems(data);
        adapter = new RecordAdapter(getActivity(), items);

        // Hides the loading spinner once data arrives; later loads leave it hidden.
        final ProgressBar pd_loading = (ProgressBar)contentView.findViewById(2131231877);
        pd_loading.setVisibility(View.GONE);

        ListView listview = (ListView) contentView.findViewById(2131231630);
        listview.setAdapter(adapter);
        // Below Lollipop the list's overscroll effect is turned off; newer versions keep the
        // default.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            listview.setOverScrollMode(View.OVER_SCROLL_NEVER);
        
        // get rid of default selector
        listview.setSelector(2131165712);
        // get rid of divider
        listview.setDivider(null);
        // A null divider and a divider height of 0 together remove the gap between rows, so the
        // cards' own layouts provide any spacing.
        listview.setDividerHeight(0);
                
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {            
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {              
                // Only rows whose record type is 108 respond to a tap on the row itself; other
                // rows act through their own buttons.
                TipResources itemData = (TipResources)adapter.getItem(position);
                if ((itemData != null) && (itemData.settings.getType() == 108)) {
                    // display weight dialog
                    float MyWeight = AppSettings.getInstance(getContext()).getWeight();
                    // The weight dialog is shown through this fragment's child manager. Checking
                    // for the tag first stops a quick second tap from stacking another copy while
                    // one is still attached.
                    FragmentManager fragmentManager = getChildFragmentManager();
                    Fragment fragment = fragmentManager.findFragmentByTag("RECORD_TODAY_WEIGHT");
                    if (fragment == null)
                        WeightDialogFragment.newInstance(MyWeight, true).show(fragmentManager, "RECORD_TODAY_WEIGHT");
                }
            }
        });
    }

    /**
     * The adapter keeps its own list, so dropping the loader's data needs no cleanup here.
     */
    @Override
    public void onLoaderReset(Loader<List<EventRecord>> loader) {
    }       

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Because initLoader registers id 400 on the activity's loader manager, the release
        // happens here with the activity, once this fragment's view is gone.
        AppUtils2.destroyLoader(getActivity(), 400);
    }    

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Activity activity = getActivity();
        
        Bundle bundle = getArguments();
        // Arguments are read first and saved state second, so a recreated dialog keeps the value
        // saved in onSaveInstanceState.
        if (bundle != null) { 
            userData = bundle.getString("m_userData");
        }            
        if (savedInstanceState != null) {
            userData = savedInstanceState.getString("m_userData");
        }        

        // Inflated with a null parent because the AlertDialog has no container yet. It is stored
        // in the field for onLoadFinished and for the layout listener below.
        contentView = getActivity().getLayoutInflater().inflate(2131427433, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // The positive button adds no action of its own. Pressing either button dismisses the
        // AlertDialog, which reaches onDismiss and the parent refresh.
        AlertDialog dialog = builder.setIcon(2131165590).setTitle(2131559531)
                .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                }).setNegativeButton(getString(2131558565), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Clearing needs a parent that implements ParentRefreshListener; without
                        // one, this button only closes the dialog and leaves the records in place.
                        if (getParentFragment() instanceof ParentRefreshListener) {
                            clearAllRecords();
                        }
                    }
                }).create();
        // Removes itself on the first layout pass, so it runs once and leaves no listener
        // registered on the view tree.
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // removeGlobalOnLayoutListener is the deprecated name, and it is available on every
            // API level; the annotation silences the warning.
            @SuppressWarnings("deprecation") 
            @Override
            public void onGlobalLayout() {
                // gets called after layout has been done but before display
                contentView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
        dialog.setView(contentView);
        // Stored so deleteClickListener can dismiss the dialog after the last row is deleted.
        this.dialog = dialog;
        // The window animation is set before the dialog is returned and first shown, so it applies
        // from the opening.
        dialog.getWindow().getAttributes().windowAnimations = android.R.style.Animation_Translucent;
        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The same key as newInstance, so onCreateDialog reads it back the same way from the
        // arguments or from saved state.
        outState.putString("m_userData", userData);
        super.onSaveInstanceState(outState);
    }

    /**
     * Adapter that shows the event records as timeline rows.
     */
    private class RecordAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        private Context context;

        private List<TipResources> items; // items to show
        /**
         * Loaded once per adapter. Its competitionType chooses the unit label on type-106 rows and
         * the number format in formatValue.
         */
        UserProfile settings;
        /**
         * Decides between metric and imperial labels and formats competitor distances in
         * formatValue.
         */
        WorkoutFormatter workoutHelper;

        public RecordAdapter(Context context, List<TipResources> items) {
            this.context = context;
            this.mInflater = LayoutInflater.from(context);
            this.items = items;
            settings = UserProfile.load(context);
            
            workoutHelper = new WorkoutFormatter(context);
        }
        
        /**
         * Builds a row's body text from its type. text is parsed as JSON only when it is
         * non-empty, so value stays null for empty text and also for text parseJson cannot read.
         * Types with no branch here, such as 102 and 106, return an empty string, as do the 206
         * and 302 branches when they cannot build their text.
         */
        private String describeRecord(long time, long type, String text, long longValue) {
            JSONObject value = null;
            if (text != null && text.length() > 0) {
                value = parseJson(text);
            }
            if (type == 101) {
                return getString(2131558768);
            } else if (type == 201) {
                return getString(2131558749);
            } else if (type == 202) {
                return getString(2131558750);
            } else if (type == 204) {
                return AppUtils2.replaceDeviceName(getActivity(), getString(2131558761));
            } else if (type == 103) {
                return getString(2131558763);
            } else if (type == 203) {
                // fullTime of -1 means no time was stored, and the event must not be older than
                // that moment. Both paths start with the same two strings; only the recent-full
                // path adds the third. The window is 60*60*24*4 = 345,600 seconds, so a full time
                // three days ago, with this event after it, gets all three lines.
                String str = "";
                str += String.format("%s",  AppUtils2.getLocalizedString(getActivity(), 2131558754));
                final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                long fullTime = sharedPreferences.getLong("MA_KEY_BATTERY_FULL_TIME", -1);
                // the extra hint is shown for four days after the battery was full
                if ((fullTime != -1) && (time >= fullTime) && (((System.currentTimeMillis()/1000) - fullTime) <= (60 * 60 * 24 * 4))) {
                    str += String.format("\n\n%s", AppUtils2.getLocalizedString(getActivity(), 2131558758));
                    str += String.format("\n\n%s", AppUtils2.getLocalizedString(getActivity(), 2131558759));
                } else {
                    str += String.format("\n\n%s", AppUtils2.getLocalizedString(getActivity(), 2131558758));
                }
                return str;
            } else if (type == 104) {
                try {
                    // Rounds seconds to the nearest minute: 89 s gives (89+30)/60 = 1 and 90 s
                    // gives 2. A result of 0 or less is raised to 1, so the text never reads zero
                    // minutes. A missing key or a null value returns an empty string.
                    long sleepSec = value.getLong("before_sleep_sec");
                    sleepSec = (sleepSec+30) / 60;
                    if (sleepSec <= 0)
                        sleepSec = 1;
                    return String.format(getString(2131558760), sleepSec); 
                } catch (Exception e) {
                    return "";
                }
            } else if (type == 205) {
                return TipResources.randomTip(getActivity());
            } else if (type == 105) {
                try {
                    // The index from the JSON picks the label through TipResources.labelAt; a
                    // missing key or a null value gives an empty string.
                    long index = value.getLong("index");
                    return TipResources.labelAt(getActivity(), index);
                } catch (Exception e) {
                    return "";
                }
            } else if (type == 206) {
                try {
                    // Positions above 11 are clamped to 11, so a value of 15 shows the same name
                    // as 11. Negative values are passed on unchanged. If reading or the lookup
                    // fails, the trace is printed and the method falls through to the final empty
                    // string.
                    long pos = value.getLong("current");
                    if (pos >= 11)
                        pos = 11;
                    return getString(DayNames.getDayName((int)pos));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (type == 301) {                
                // The device name comes from the application's component, is formatted into the
                // string, and the result then goes through replaceDeviceName like the 204 branch.
                AppSettings appSettings = ((iLifeApp)getActivity().getApplication()).getAppComponent();
                String deviceName = appSettings.getDeviceName();
                String s = String.format(getString(2131558745), deviceName);
                return AppUtils2.replaceDeviceName(getActivity(), s);
            } else if (type == 302) {
                UserProfile.PushMessage2 pm = UserProfile.PushMessage2.parseGcmMessage(getActivity(), text);
                if (pm != null) {
                    // A longValue of 1 or less shows the message itself; larger values produce a
                    // counted line built from longValue and the sender's user name.
                    if (longValue <=1 ) {
                        int v;
                        try {
                            // A fromUid that is not an integer becomes 0, which falls into the
                            // "name : message" form below.
                            v = Integer.valueOf(pm.fromUid);
                        } catch (NumberFormatException e) {
                            v = 0;
                        }
                        // A negative sender id shows the title above the message, or the user name
                        // when the title is empty. Any other id shows "name : message". A
                        // non-numeric fromUid is treated like any other id.
                        if (v < 0) {
                            return String.format("%s\n\n%s", pm.title.length() > 0 ? pm.title : pm.userName, pm.message);
                        }
                        else {
                            return String.format("%s : %s", pm.userName, pm.message);
                        }
                    } else {                    
                        // The template is tried first with the count before the name. If that
                        // throws, for example because the template expects a string first and then
                        // a number, the same two arguments are tried in the other order. If both
                        // fail, the method returns the final empty string.
                        try {
                            return String.format(getActivity().getString(2131558807), 
                                    longValue, pm.userName);
                        } catch (Exception e) {
                            try {
                                return String.format(getActivity().getString(2131558807), 
                                        pm.userName, longValue);
                            } catch (Exception e1) {
                            }
                        }
                    }
                }
            } else if (type == 107) {
                // The four getLong calls only check that the keys are present. Success and a
                // JSONException give the same text; a failure only adds a printed trace.
                try {
                    value.getLong("begin_time");
                    value.getLong("sedentariness_time");
                    value.getLong("reset_check");
                    value.getLong("cur_time");
                    return String.format("%s:%s", getString(2131558773), getString(2131558747));
                } catch (JSONException e) {
                    e.printStackTrace();
                    return String.format("%s:%s", getString(2131558773), getString(2131558747));
                }
            } else if (type == 108) {
                // Fixed text for every type-108 record; tapping such a row opens the weight dialog
                // through onLoadFinished's click listener.
                return String.format("%s: %s", getString(2131559371), getString(2131558748));
            } else if (type == 109) {
                try {
                    // Shows the stored training text as is; a missing key or a null value falls
                    // back to a fixed string.
                    return value.getString("training_info_str");
                } catch (Exception e) {
                    return getString(2131559010);
                }
            }

            return "";
        }

        /**
         * Maps type to a title resource using the same type list as buildItems. 201 and 202 share
         * a title, and so do 204 and 301. Only type 206 formats its title, with the clamped
         * position and that position's day name, and it returns an empty string when value is null
         * or lacks "current". Unmatched types also get an empty title.
         */
        private String getTitle(long type, JSONObject value) {
            int[][] idMaps = {
                    {101, 2131558772},
                    {201, 2131558769},
                    {202, 2131558769},
                    {102, 2131558779},
                    {204, 2131558774},
                    {103, 2131558612},
                    {203, 2131558770},
                    {104, 2131558777},
                    {205, 2131558776},
                    {105, 2131558778},
                    {206, 2131558744},
                    {301, 2131558774},
                    {302, 2131559028},
                    {106, 2131559763},
                    {107, 2131558773},
                    {108, 2131559371},
                    {109, 2131558489},
            };
            
            for (int j = 0; j < idMaps.length; j++) {
                if (type == idMaps[j][0]) {
                    if (type == 206) {
                        try {
                            long pos = value.getLong("current");
                            if (pos >= 11)
                                pos = 11;
                            return String.format(getString(idMaps[j][1]), pos, getActivity().getString(DayNames.getDayName((int)pos)));
                        } catch (Exception e) {
                            e.printStackTrace();
                            return "";
                        }
                    } else {
                        return getString(idMaps[j][1]);
                    }
                }
            }
            return "";
        }        

        @Override
        public int getCount() {
            // Counts the shared list, which shrinks as removeItem deletes rows.
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they shift after a removal; rows are matched by database key
            // in removeItem, not by this id.
            return position;
        }             

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TipResources currentItem = (TipResources) getItem(position);
            return buildRowView(currentItem);
        }

        /**
         * Picks a layout by record type. 101, 106, 102 and 302 each have their own, and every
         * other type uses a generic row with a title, a description and an icon. Every layout's
         * delete button gets the record's database key as its tag, which deleteClickListener reads
         * back.
         */
        private View buildRowView(TipResources item) {
            LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            long type = item.settings.getType();
            View contentView;
            if (type == 101) {
                contentView = inflater.inflate(2131427459, null);
                
                // delete button
                View deleteButton = contentView.findViewById(2131230909);
                // The key is stored as a boxed long, and deleteClickListener casts the tag back to
                // Long.
                deleteButton.setTag(item.settings.getDbKey());
                deleteButton.setOnClickListener(deleteClickListener);
                
                TextView stepsPercent = (TextView) contentView.findViewById(2131232449);
                TextView caloriePercent = (TextView) contentView.findViewById(2131232249);
                TextView description = (TextView)contentView.findViewById(2131231317);
                TextView timeAgo = (TextView) contentView.findViewById(2131231319);
                
                // Percentages are truncated: 450 of 600 calories is 75.0, shown as 75%, and 1,999
                // of 2,000 steps is 99.95, shown as 99%. A goal of 0 gives Infinity in double
                // division, and the cast makes that Integer.MAX_VALUE. Any exception in this block
                // leaves the remaining percent fields as inflated.
                try {
                    String text = item.settings.getTextValue();
                    JSONObject value = null;
                    if (text != null && text.length() > 0)
                        value = parseJson(text);
                    
                    long goalCalorie = value.getLong("goal_calorie");
                    long currentCalorie = value.getLong("cur_calorie");
                    double percent = ((double)currentCalorie / (double)goalCalorie * 100);
                    int percentValue = (int)percent;
                    caloriePercent.setText(String.format("%d%%", percentValue));

                    long goalSteps = value.getLong("goal_steps");
                    long currentSteps = value.getLong("cur_steps");
                    percent = ((double)currentSteps / (double)goalSteps * 100);
                    percentValue = (int)percent;
                    stepsPercent.setText(String.format("%d%%", percentValue));
                } catch (Exception e) {
                }
                
                // The description and the time line are filled even when the percentages above
                // failed.
                description.setText(describeRecord(item.settings.getTime(), item.settings.getType(), 
                        item.settings.getTextValue(), item.settings.getLongValue()));
                timeAgo.setText(formatTimeAgo(item.settings.getTime()));
            } else if (type == 106) {
                // textJson is null when the text is null or cannot be parsed; it decides below
                // whether the ranking card is filled at all.
                JSONObject textJson = item.settings.getTextValue()==null ? null : parseJson(item.settings.getTextValue());
                
                contentView = inflater.inflate(2131427458, null);

                // delete button
                View deleteButton = contentView.findViewById(2131230909);
                deleteButton.setTag(item.settings.getDbKey());
                deleteButton.setOnClickListener(deleteClickListener);
                
                // social actor ic
                ImageView actorIc = (ImageView)contentView.findViewById(2131231504);
                // Categories other than these three leave the icon as the layout inflated it.
                String categoryStr = PalsHelper.getCurrentCategory(getActivity());
                int sportResId = 0;
                if (categoryStr.equals("steps")) {
                    sportResId = 2131165933;
                    actorIc.setImageResource(sportResId);
                }
                else if (categoryStr.equals("distance")) {
                    sportResId = 2131165576;
                    actorIc.setImageResource(sportResId);
                }
                else if (categoryStr.equals("calories")) {
                    sportResId = 2131165471;
                    actorIc.setImageResource(sportResId);
                }
                
                // This label comes from the profile's competitionType, while the icon above comes
                // from PalsHelper's current category, so the two are read from separate sources.
                String categoryValue = ""; 
                if (settings.competitionType.equals("steps"))
                    categoryValue = getActivity().getString(2131559729);
                else if (settings.competitionType.equals("distance")) {
                    if (workoutHelper.isMetric())
                        categoryValue = getActivity().getString(2131559707);
                    else
                        categoryValue = getActivity().getString(2131559711);
                }
                else if (settings.competitionType.equals("calories"))
                    categoryValue = getActivity().getString(2131559706);
                TextView valueCategory = ((TextView)contentView.findViewById(2131232481));
                valueCategory.setText(categoryValue);

                // Captured for the click handler, which parses the text again at tap time.
                String textValue = item.settings.getTextValue();
                Button btn = (Button) contentView.findViewById(2131230863);
                btn.setOnClickListener(new View.OnClickListener(){
                    
                    @Override
                    public void onClick(View v) {
                        // find out how many weeks ago the competition began, 0 if not within the last two weeks
                        int lastWeeks = 0;
                        try {
                            JSONObject value = parseJson(textValue);
                            long beginTime = value.getLong("begin_time");
                            value.getLong("end_time");
                            
                            // Checks week offsets -1 and -2 passed to getWeekRange, with both ends
                            // inclusive and compared in seconds. A begin time inside the range for
                            // -1 gives -1, inside the range for -2 gives -2, and anything else
                            // gives 0. end_time is read only so that its absence counts as a parse
                            // failure, which also leaves 0.
                            for (int week = 1; week < 3; week++) {
                                Date[] curWeek = PalsHelper.getWeekRange(0 - week);

                                if ((beginTime >= (curWeek[0].getTime() / 1000)) && (beginTime <= (curWeek[1].getTime() / 1000))) {
                                    lastWeeks = 0 - week;
                                    break;
                                }        
                            }                            
                            
                        } catch (Exception e) {}
                        
                        Intent intent = new Intent(getActivity(), CompetitionResultActivity.class);
                        Bundle b = new Bundle();
                        b.putInt("lastWeeks", lastWeeks);
                        intent.putExtras(b);
                        getActivity().startActivity(intent);
                    }
                });                
             
                // textJson.length() counts the object's keys. With no text or an empty object, the
                // ranking card is left as inflated.
                if ((textJson == null) || (textJson.length() <= 0))
                    return contentView;
                
                try {
                    // Any exception in this block skips everything after it, including the last
                    // step that makes the card body visible.
                    JSONObject value = parseJson(item.settings.getTextValue());
                    long beginTime = value.getLong("begin_time");
                    long endTime = value.getLong("end_time");
                    JSONArray jsonArray = value.getJSONArray("data");
                    
                    TextView textView = (TextView) contentView.findViewById(2131232540);
                    // Times are stored in seconds, hence the factor of 1000. Date's year counts
                    // from 1900 and its month from 0, which the additions correct, and the result
                    // is shown as year/month/day with no zero padding.
                    Date b = new Date(beginTime * 1000);
                    Date e = new Date(endTime * 1000);
                    
                    textView.setText(String.format("%d/%d/%d - %d/%d/%d", b.getYear()+1900, b.getMonth()+1, b.getDate(), 
                            e.getYear()+1900, e.getMonth()+1, e.getDate()));                
    
                    ImageView icon = (ImageView) contentView.findViewById(2131231318);
                    icon.setImageResource(TipResources.drawableAt(item.mode));
                    TextView titleView = (TextView) contentView.findViewById(2131231320);
                    titleView.setText(getTitle(type, value));
    
                    textView = (TextView) contentView.findViewById(2131231319);
                    textView.setText(formatTimeAgo(item.settings.getTime()));
    
                    ImageView rankIc;
                    TextView rankValue;
                    UserStats stats;
    
                    // Entries that UserStats.fromJson returns as null are skipped, so the three
                    // slots follow the order of the entries that remain.
                    ArrayList<UserStats> competitors = new ArrayList<UserStats>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        String dataItem = jsonArray.getString(i);
                        UserStats us = UserStats.fromJson(dataItem);
                        if (us != null) {
                            competitors.add(us);
                        }
                    }
    
                    // Load friend stickers.
                    FriendCache cache = FriendCache.load(getActivity());
                    UserProfile user = UserProfile.load(getActivity());
                    DecimalFormat myFormat = new DecimalFormat("#,###,###");
                    
                    // The first three competitors fill three fixed slots. A slot without a
                    // competitor is made INVISIBLE rather than GONE, so the layout keeps its space
                    // and the other slots do not shift.
                    if (competitors.size() >= 1) {
                        stats = competitors.get(0);
                        
                        // A competitor missing from the friend cache is matched against the
                        // signed-in user's uid, compared as strings, and in that case is built
                        // from the profile.
                        FriendItem friend = cache.findFriendById(stats.userId);
                        if (friend == null) {
                            if (user.uid.equals(String.valueOf(stats.userId)))
                                friend = FriendItem.fromProfile(getActivity(), user);
                        }
                        
                        Bitmap bitmap = PalsHelper.stickerBitmap(getActivity(), friend.uid, friend.gender);
                        // Unless bit value 2 is set in the friend's flags, the default sticker for
                        // the friend's gender replaces the loaded bitmap.
                        if ((friend.flags & 2) != 2)
                            bitmap = PalsHelper.defaultSticker(getActivity(), friend.gender);
                        
                        rankIc = (ImageView) contentView.findViewById(2131231526);
                        rankIc.setVisibility(View.VISIBLE);
                        rankIc.setImageBitmap(bitmap);

                        rankValue = (TextView) contentView.findViewById(2131232375);
                        rankValue.setVisibility(View.VISIBLE);
                        rankValue.setText(formatValue(stats));                        
                    } else {
                        rankIc = (ImageView) contentView.findViewById(2131231526);
                        rankIc.setVisibility(View.INVISIBLE);
                        rankValue = (TextView) contentView.findViewById(2131232375);
                        rankValue.setVisibility(View.INVISIBLE);
                    }
    
                    if (competitors.size() >= 2) {
                        stats = competitors.get(1);
                        
                        FriendItem friend = cache.findFriendById(stats.userId);
                        if (friend == null) {
                            if (user.uid.equals(String.valueOf(stats.userId)))
                                friend = FriendItem.fromProfile(getActivity(), user);
                        }
                        
                        Bitmap bitmap = PalsHelper.stickerBitmap(getActivity(), friend.uid, friend.gender);
                        if ((friend.flags & 2) != 2)
                            bitmap = PalsHelper.defaultSticker(getActivity(), friend.gender);

                        rankIc = (ImageView) contentView.findViewById(2131231527);
                        rankIc.setVisibility(View.VISIBLE);
                        rankIc.setImageBitmap(bitmap);

                        rankValue = (TextView) contentView.findViewById(2131232376);
                        rankValue.setVisibility(View.VISIBLE);
                        rankValue.setText(formatValue(stats));                        
                    } else {
                        rankIc = (ImageView) contentView.findViewById(2131231527);
                        rankIc.setVisibility(View.INVISIBLE);
                        rankValue = (TextView) contentView.findViewById(2131232376);
                        rankValue.setVisibility(View.INVISIBLE);
                    }
    
                    if (competitors.size() >= 3) {
                        stats = competitors.get(2);
                        
                        FriendItem friend = cache.findFriendById(stats.userId);
                        if (friend == null) {
                            if (user.uid.equals(String.valueOf(stats.userId)))
                                friend = FriendItem.fromProfile(getActivity(), user);
                        }
                        
                        Bitmap bitmap = PalsHelper.stickerBitmap(getActivity(), friend.uid, friend.gender);
                        // This slot also falls back to the default sticker when the loaded bitmap
                        // is null.
                        if (bitmap == null || (friend.flags & 2) != 2)
                            bitmap = PalsHelper.defaultSticker(getActivity(), friend.gender);
                        
                        rankIc = (ImageView) contentView.findViewById(2131231528);
                        rankIc.setVisibility(View.VISIBLE);
                        rankIc.setImageBitmap(bitmap);

                        rankValue = (TextView) contentView.findViewById(2131232377);
                        rankValue.setVisibility(View.VISIBLE);
                        rankValue.setText(formatValue(stats));
                    } else {
                        rankIc = (ImageView) contentView.findViewById(2131231528);
                        rankIc.setVisibility(View.INVISIBLE);
                        rankValue = (TextView) contentView.findViewById(2131232377);
                        rankValue.setVisibility(View.INVISIBLE);
                    }
                    
                    // show the ranking card
                    ViewGroup cardBody = (ViewGroup)contentView.findViewById(2131231335);
                    cardBody.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                }
            } else if (type == 102) {
                // A summary card for a period, covering steps, calories, sleep and an optional
                // distance section. Any exception from a required key leaves the rest of the card
                // as inflated.
                contentView = inflater.inflate(2131427463, null);

                // delete button
                View deleteButton = contentView.findViewById(2131230909);
                deleteButton.setTag(item.settings.getDbKey());
                deleteButton.setOnClickListener(deleteClickListener);

                try {
                    JSONObject value = parseJson(item.settings.getTextValue());

                    // calories, with the change against the previous period clamped to +-999%
                    long calTotal = value.getLong("cal_total");
                    boolean hasCalChange;
                    double calChange;
                    try {
                        long prevCalTotal = value.getLong("prev_cal_total");
                        if (prevCalTotal > 0) {
                            // Worked example: 1,500 against a previous 1,000 gives +50%, while
                            // 12,000 against 1,000 gives 1,100%, which is clamped to 999. A
                            // previous total that is missing or not above 0 hides the arrow and
                            // the percentage.
                            calChange = (double)(calTotal - prevCalTotal) / prevCalTotal * 100.0;
                            if (calChange > 999.0)
                                calChange = 999.0;
                            if (calChange < -999.0)
                                calChange = -999.0;
                            hasCalChange = true;
                        } else {
                            calChange = 0.0;
                            hasCalChange = false;
                        }
                    } catch (Exception e) {
                        calChange = 0.0;
                        hasCalChange = false;
                    }
                    // Integer division truncates, so 2,499 shows as 2.
                    long calTotalK = calTotal / 1000;
                    long calAverageK = value.getLong("cal_average") / 1000;
                    long calBestK = value.getLong("cal_best") / 1000;

                    // steps
                    long stepTotal = value.getLong("step_total");
                    boolean hasStepChange;
                    double stepChange;
                    try {
                        long prevStepTotal = value.getLong("prev_step_total");
                        if (prevStepTotal > 0) {
                            // Same clamped percentage as for calories; a missing or non-positive
                            // previous step total hides the step arrow and percentage.
                            stepChange = (double)(stepTotal - prevStepTotal) / prevStepTotal * 100.0;
                            if (stepChange > 999.0)
                                stepChange = 999.0;
                            if (stepChange < -999.0)
                                stepChange = -999.0;
                            hasStepChange = true;
                        } else {
                            stepChange = 0.0;
                            hasStepChange = false;
                        }
                    } catch (Exception e) {
                        stepChange = 0.0;
                        hasStepChange = false;
                    }
                    long stepAverage = value.getLong("step_average");
                    long stepBest = value.getLong("step_best");

                    // sleep, in minutes
                    long sleepAverage = value.getLong("sleep_average") / 60;
                    long deepAverage = value.getLong("deeprem_average") / 60;
                    long liteAverage = value.getLong("lite_average") / 60;
                    long beginTime = value.getLong("begin_time");
                    long endTime = value.getLong("end_time");

                    // distance is optional
                    boolean hasDistance = false;
                    long distTotal;
                    try {
                        distTotal = value.getLong("dist_total");
                        hasDistance = true;
                    } catch (Exception e) {
                        distTotal = 0;
                    }
                    // Uses the same clamped percentage as steps and calories. It only matters when
                    // dist_total was present, because otherwise the whole distance group is hidden
                    // below.
                    boolean hasDistChange = false;
                    double distChange = 0.0;
                    try {
                        long prevDistTotal = value.getLong("prev_dist_total");
                        if (prevDistTotal > 0) {
                            distChange = (double)(distTotal - prevDistTotal) / prevDistTotal * 100.0;
                            if (distChange > 999.0)
                                distChange = 999.0;
                            if (distChange < -999.0)
                                distChange = -999.0;
                            hasDistChange = true;
                        }
                    } catch (Exception e) {
                        distChange = 0.0;
                    }
                    // Both default to 0. If dist_average is missing, dist_best is not read either;
                    // if only dist_best is missing, the average is kept.
                    long distAverage = 0;
                    long distBest = 0;
                    try {
                        distAverage = value.getLong("dist_average");
                        distBest = value.getLong("dist_best");
                    } catch (Exception e) {
                    }

                    TextView textView = (TextView) contentView.findViewById(2131232540);
                    Date b = new Date(beginTime * 1000);
                    Date e = new Date(endTime * 1000);
                    textView.setText(String.format("%d/%d/%d - %d/%d/%d", b.getYear()+1900, b.getMonth()+1, b.getDate(),
                            e.getYear()+1900, e.getMonth()+1, e.getDate()));

                    // Groups thousands and shows no decimals, so 1234567 becomes 1,234,567 with
                    // the grouping separator of the default locale.
                    DecimalFormat format = new DecimalFormat("#,###,###");
                    ((TextView) contentView.findViewById(2131232478)).setText(format.format(stepTotal));
                    ((TextView) contentView.findViewById(2131232448)).setText(format.format(stepAverage));
                    ((TextView) contentView.findViewById(2131232446)).setText(format.format(stepBest));
                    // The arrow picks the up or down image by sign, with zero counting as up. The
                    // percentage shows the truncated absolute value, so -12.7 is shown as 12%.
                    ImageView stepArrow = (ImageView) contentView.findViewById(2131231549);
                    stepArrow.setVisibility(hasStepChange ? View.VISIBLE : View.GONE);
                    if (hasStepChange)
                        stepArrow.setImageResource(stepChange >= 0.0 ? 2131165286 : 2131165283);
                    TextView stepChangeView = (TextView) contentView.findViewById(2131232447);
                    stepChangeView.setVisibility(hasStepChange ? View.VISIBLE : View.GONE);
                    if (hasStepChange)
                        stepChangeView.setText(String.format("%d%%", Math.abs((long)stepChange)));

                    ((TextView) contentView.findViewById(2131232475)).setText(format.format(calTotalK));
                    ((TextView) contentView.findViewById(2131232248)).setText(format.format(calAverageK));
                    ((TextView) contentView.findViewById(2131232246)).setText(format.format(calBestK));
                    ImageView calArrow = (ImageView) contentView.findViewById(2131231500);
                    calArrow.setVisibility(hasCalChange ? View.VISIBLE : View.GONE);
                    if (hasCalChange)
                        calArrow.setImageResource(calChange >= 0.0 ? 2131165286 : 2131165283);
                    TextView calChangeView = (TextView) contentView.findViewById(2131232247);
                    calChangeView.setVisibility(hasCalChange ? View.VISIBLE : View.GONE);
                    if (hasCalChange)
                        calChangeView.setText(String.format("%d%%", Math.abs((long)calChange)));

                    // hours and minutes
                    ((TextView) contentView.findViewById(2131232427)).setText(String.format("%d", sleepAverage / 60));
                    ((TextView) contentView.findViewById(2131232428)).setText(String.format("%d", sleepAverage % 60));
                    ((TextView) contentView.findViewById(2131232277)).setText(String.format("%d", deepAverage / 60));
                    ((TextView) contentView.findViewById(2131232278)).setText(String.format("%d", deepAverage % 60));
                    ((TextView) contentView.findViewById(2131232349)).setText(String.format("%d", liteAverage / 60));
                    ((TextView) contentView.findViewById(2131232350)).setText(String.format("%d", liteAverage % 60));

                    // Without dist_total the whole distance group is hidden, whatever the other
                    // distance keys hold.
                    ViewGroup distanceGroup = (ViewGroup) contentView.findViewById(2131231661);
                    if (!hasDistance) {
                        distanceGroup.setVisibility(View.GONE);
                    } else {
                        distanceGroup.setVisibility(View.VISIBLE);
                        TextView distTotalView = (TextView) contentView.findViewById(2131232479);
                        TextView distUnitView = (TextView) contentView.findViewById(2131232480);
                        TextView distAverageView = (TextView) contentView.findViewById(2131232495);
                        TextView distBestView = (TextView) contentView.findViewById(2131232494);
                        ImageView distArrow = (ImageView) contentView.findViewById(2131231509);
                        distArrow.setVisibility(hasDistChange ? View.VISIBLE : View.GONE);
                        if (hasDistChange)
                            distArrow.setImageResource(distChange >= 0.0 ? 2131165286 : 2131165283);
                        TextView distChangeView = (TextView) contentView.findViewById(2131232288);
                        distChangeView.setVisibility(hasDistChange ? View.VISIBLE : View.GONE);
                        if (hasDistChange)
                            distChangeView.setText(String.format("%d%%", Math.abs((long)distChange)));
                        // A new formatter for this row; it makes the same metric or imperial
                        // choice as the adapter's workoutHelper.
                        WorkoutFormatter formatter = new WorkoutFormatter(getActivity());
                        distTotalView.setText(formatter.formatDistance(distTotal));
                        distUnitView.setText(formatter.isMetric() ? getString(2131559707) : getString(2131559711));
                        distAverageView.setText(formatter.formatDistance(distAverage));
                        distBestView.setText(formatter.formatDistance(distBest));
                    }
                } catch (Exception e) {
                }
            } else if (type == 302) {
                // A message row. Its text comes from describeRecord's 302 branch, and its button
                // acts on the action carried in the message.
                contentView = inflater.inflate(2131427460, null);

                // delete button
                View deleteButton = contentView.findViewById(2131230909);
                deleteButton.setTag(item.settings.getDbKey());
                deleteButton.setOnClickListener(deleteClickListener);
                
                TextView titleView = (TextView)contentView.findViewById(2131231320);
                TextView descriptionView = (TextView)contentView.findViewById(2131231317);
                String textValue = item.settings.getTextValue();
                JSONObject value = null;
                if (textValue != null && textValue.length() > 0)
                    value = parseJson(textValue);
                titleView.setText(getTitle(type, value));
                descriptionView.setText(describeRecord(item.settings.getTime(), item.settings.getType(), 
                        item.settings.getTextValue(), item.settings.getLongValue()));
                TextView textView = (TextView) contentView.findViewById(2131231319);
                textView.setText(formatTimeAgo(item.settings.getTime()));
                // Title and description take a fixed color from resources, the same one the
                // generic row uses.
                titleView.setTextColor(getResources().getColor(2131034258));
                descriptionView.setTextColor(getResources().getColor(2131034258));    
                
                ImageView icon = (ImageView) contentView.findViewById(2131231318);
                icon.setImageResource(TipResources.drawableAt(item.mode));
             
                // button
                final String uTextValue = item.settings.getTextValue();
                Button btn = (Button) contentView.findViewById(2131230863);
                btn.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        // Actions are matched ignoring case. An unparsable message or an unknown
                        // action makes the tap do nothing.
                        UserProfile.PushMessage2 pm = UserProfile.PushMessage2.parseGcmMessage(getActivity(), uTextValue);
                        if (pm != null) {
                            if (pm.action.equalsIgnoreCase("BUTTON_ACTION_OPEN_MSG_ACT")) {
                                PalsHelper.openFriendMessageFromEvent(getActivity(), -1, pm);
                            }
                            else if (pm.action.equalsIgnoreCase("BUTTON_ACTION_OPEN_FRIEND_MGT_ACT")) {
                                FriendCache cache = FriendCache.load(getActivity());
                                // A sender already in the friend cache goes straight to the
                                // message screen, and an unknown one to friend management. Pending
                                // messages are cleared in both cases.
                                FriendItem item = cache.findFriendByStringId(pm.fromUid);
                                if (item == null)
                                    PalsHelper.openFriendManagement(getActivity(), -1, pm);
                                else
                                    PalsHelper.openFriendMessageFromEvent(getActivity(), -1, pm);
                                PalsHelper.clearPendingMessages(getActivity(), pm);
                            } 
                            else if (pm.action.equalsIgnoreCase("BUTTON_ACTION_OPEN_TEAM_MANAGE_ACT")) {
                                // Opens team management on its first page with the sender's id,
                                // then clears the sender's pending messages.
                                Intent intent = new Intent(getActivity(), QSportClubTeamManageActivity.class);
                                Bundle b = new Bundle();
                                b.putInt("def_page", 0);
                                b.putString("fromUid", pm.fromUid);
                                intent.putExtras(b);
                                startActivity(intent);                                

                                PalsHelper.clearPendingMessages(getActivity(), pm);                                
                            }
                            else if (pm.action.equalsIgnoreCase("BUTTON_ACTION_OPEN_URL")) {
                                // Only a non-empty URL that parses and passes
                                // LinkUtils.isAllowedUri is opened with a view intent. Errors
                                // while parsing or launching are swallowed, so the tap then does
                                // nothing.
                                if (!TextUtils.isEmpty(pm.url)) {
                                    try {
                                        Uri uri = Uri.parse(pm.url);
                                        if (uri != null && LinkUtils.isAllowedUri(uri)) {
                                            Intent intent = new Intent(Intent.ACTION_VIEW);
                                            intent.setData(uri);
                                            startActivity(intent);
                                        }
                                    } catch (Exception e) {}
                                }                            
                            }
                        }
                    }
                });
            } else {
                // Generic row for every type without its own layout. The title comes from
                // getTitle, the body from describeRecord, and the icon from the item's mode.
                contentView = inflater.inflate(2131427461, null);

                // delete button
                View deleteButton = contentView.findViewById(2131230909);
                deleteButton.setTag(item.settings.getDbKey());
                deleteButton.setOnClickListener(deleteClickListener);
                
                TextView titleView = (TextView) contentView.findViewById(2131231320);
                TextView descriptionView = (TextView)contentView.findViewById(2131231317);
                String textValue = item.settings.getTextValue();
                JSONObject value = null;
                if (textValue != null && textValue.length() > 0)
                    value = parseJson(textValue);
                titleView.setText(getTitle(type, value));
                descriptionView.setText(describeRecord(item.settings.getTime(), item.settings.getType(), 
                        item.settings.getTextValue(), item.settings.getLongValue()));
                TextView textView = (TextView) contentView.findViewById(2131231319);
                textView.setText(formatTimeAgo(item.settings.getTime()));
                titleView.setTextColor(getResources().getColor(2131034258));
                descriptionView.setTextColor(getResources().getColor(2131034258));
                
                ImageView icon = (ImageView) contentView.findViewById(2131231318);
                // Mode 10 comes only from type 206. Its icon is chosen from the 12 entries by the
                // "current" position, with no clamping here. A position outside 0 to 11, or a
                // missing value, leaves the icon unset by this code.
                if (item.mode == 10) {
                    // one icon for each of the 12 positions
                    int[] weekdays = {2131165984, 2131165985, 2131165988, 2131165989, 2131165990,
                            2131165991, 2131165992, 2131165993, 2131165994, 2131165995, 2131165986,
                            2131165987} ;                     
                    try {
                        int pos = (int)value.getLong("current");
                        if ((pos >= 0) && (pos < 12))
                            icon.setImageResource(weekdays[pos]);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    icon.setImageResource(TipResources.drawableAt(item.mode));
                }
            }

            return contentView;
        }
        
        /**
         * Returns null instead of throwing when the text is null, empty or malformed, because the
         * catch takes any exception; callers check for null or rely on a later catch.
         */
        private JSONObject parseJson(String textValue) {
            JSONObject returnObject = null;
            try {
                returnObject = new JSONObject(textValue);
            } catch (Exception e) {
                returnObject = null;
            }
            return returnObject;
        }

        /**
         * The seconds elapsed pick the unit: 30 days or more shows a date, then whole days, hours
         * and minutes, and under a minute a fixed string. A time in the future gives an empty
         * string. For example, 7,500 seconds ago shows 2 hours, because 7500/3600 truncates, and
         * 2,592,000 seconds ago already shows a date.
         */
        private String formatTimeAgo(long timeSec) {
            long now = System.currentTimeMillis() / 1000;
            if (now < timeSec)
                return "";
            
            long t = now - timeSec;  
            if (t >= 30*24*60*60) {
                java.util.Date d = new java.util.Date(timeSec*1000);
                // The pattern is formatted with the default locale, so the month name follows the
                // device language.
                java.text.SimpleDateFormat sdf = new SimpleDateFormat("MMM d, y");
                return sdf.format(d);
            }
            else if (t >= 24*60*60) {
                int days = (int)(t / (24*60*60));
                return String.format(getString(2131558757), Integer.valueOf(days));
            } else if (t >= 60*60) {
                int h = (int)(t / (60*60));
                return String.format(getString(2131558764), Integer.valueOf(h));
            } else if (t >= 60) {
                int m = (int)(t / 60);
                return String.format(getString(2131558765), Integer.valueOf(m));
            }
            else
                return getString(2131558767);
        }       

        /**
         * Removes only the first item whose database key matches, then notifies the list to
         * redraw. An unknown key removes nothing but still triggers a redraw. Because the list is
         * shared with the fragment's items field, both see the removal.
         */
        public void removeItem(long id) {
            for (int i = 0; i < items.size(); i++) {
                TipResources itemData = items.get(i);
                if (itemData.settings.getDbKey() == id) {
                    items.remove(i);
                    break;
                }
            }
            notifyDataSetChanged();           
        }

        /**
         * Uses the profile's competitionType, not anything stored on the competitor. A step count
         * of -1 shows as 0, calories are divided by 1,000 with truncation, so 2,499 shows as 2,
         * and an unknown type gives an empty string.
         */
        public String formatValue(UserStats stat) {
            if (settings.competitionType.equals("steps")) 
            {
                DecimalFormat myFormat = new DecimalFormat("#,###,###");
                long stepCount = stat.steps == -1 ? 0 : stat.steps;
                return myFormat.format(stepCount);
            }
            else if (settings.competitionType.equals("distance")) 
            {
                return workoutHelper.formatDistanceShort(stat.distance);
            }
            else if (settings.competitionType.equals("calories")) 
            {
                DecimalFormat myFormat = new DecimalFormat("#,###,###");
                return myFormat.format(stat.calories / 1000);
            }
            return "";
        }        
    }

    /**
     * Shared by every row's delete button. It reads the database key from the view tag that
     * buildRowView set, so it works only on views prepared there.
     */
    private View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The listener is removed first so a quick second tap on the same button cannot delete
            // again. If the delete fails, the button stays without a listener until the row is
            // rebuilt.
            view.setOnClickListener(null);
            long id = (Long) view.getTag();
            {
                DataManager dataSaver = new DataManager(getActivity());
                // Storage is updated before the adapter. On failure a toast is shown and the row
                // stays in the list.
                if (!dataSaver.deleteById(id)) {
                    Toast.makeText(getActivity(), getString(2131558793), Toast.LENGTH_LONG).show();
                    return;
                }
            }                
            adapter.removeItem(id);
            if (adapter.getCount() <= 0) {
                // Dismissing after the last row also runs onDismiss, which refreshes the parent
                // fragment.
                dialog.dismiss();
            }
        }
    };    
}
