/*
 * Shows the user's training plans as a list whose sections cannot collapse (in progress, finished,
 * unavailable) and sends taps to a plan wizard or to a plan detail screen. onResume calls
 * loadPlans, which empties the three lists, shows a spinner and posts work to PlanAttr's worker
 * handler. There refreshPlanStates reloads every record and moves expired status 1 plans to status
 * 2. Then AppUtils.mainHandler runs updateList, which sorts the plans into the lists the adapter
 * draws from. A sensor service binding, made in onCreateView and released in onDestroyView, lets
 * the sync button check the sensor state first.
 */
package com.branotix.fenvazo.ui.training_plan;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.fitness.AppSettings;
import app.heartrate.MessageDialog;
import app.heartrate.ProgressDrawable;
import app.training.DataManager;
import app.training.TrainingPlan;
import app.util.AppUtils;

import com.branotix.ilib.service.SensorService;
import com.branotix.fenvazo.R;
import com.branotix.fenvazo.ui.MainActivity;
import com.branotix.fenvazo.ui.inspect.InspectAttr;
import com.branotix.fenvazo.ui.inspect.InspectUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import util.NetworkUtils;

public class PlanListFragment extends Fragment implements View.OnClickListener, ExpandableListView.OnChildClickListener
{
    private static final String TAG = PlanListFragment.class.getName();
    private ExpandableListView planListView;
    private ImageView addButton;
    private ViewGroup emptyView;
    private View progressView;
    /**
     * Records from the last refreshPlanStates run; that method replaces the whole list rather than
     * editing it, and updateList sorts from it.
     */
    private List<TrainingPlan> allPlans = new ArrayList<>();
    /**
     * Holds only the non-empty lists among the three, so a group's position shifts when an earlier
     * list is empty; getGroupId tells the groups apart by list identity instead.
     */
    private List<List> groups = new ArrayList<>();
    private List<TrainingPlan> inProgressPlans = new ArrayList<>();
    private List<TrainingPlan> finishedPlans = new ArrayList<>();
    private List<TrainingPlan> unavailablePlans = new ArrayList<>();

    /**
     * Keeps sensorService current while the binding lasts; checkSyncError reads it and treats null
     * as state 0, which never blocks a sync.
     */
    private ServiceConnection sensorConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            sensorService = ((SensorService.SensorBinder)binder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            sensorService = null;
        }
    };
    protected SensorService sensorService;
    private PlanListAdapter adapter;
    /**
     * Set true in loadPlans and cleared at the start of onPlansLoaded, so it stays true only while
     * a load is pending.
     */
    private boolean loading;

    /**
     * Static, so it outlives the fragment; onResume replaces it with a new empty listener each
     * time.
     */
    static PlanListener listener;
    /**
     * Weak reference to the most recently resumed fragment; the worker task in loadPlans compares
     * against it, so a task posted by an older fragment does nothing.
     */
    private static WeakReference<PlanListFragment> instance;

    /**
     * Blocks a second workout start from repeated sync taps; onResume clears it when the user
     * comes back.
     */
    boolean syncing;

    /**
     * Gives InspectUtils the context before the fragment exists, since the detail fragment's
     * onResume reads InspectUtils.appContext.
     */
    public static PlanListFragment newInstance(Context context)
    {
        InspectUtils.init(context);
        return new PlanListFragment();
    }

    /**
     * The PlanAttr ready flag works as a latch: it is set before the wizard starts with request
     * code 105, and only onActivityResult for that code clears it. Taps made before the wizard
     * returns therefore launch nothing.
     */
    private void startPlanWizard()
    {
        PlanAttr attr = PlanAttr.getInstance();
        if (attr.ready)
            return;
        attr.ready = true;
        startActivityForResult(new Intent(getActivity(),
                PlanWizardActivity.class), 105);
        AppSettings.getInstance(getContext()).setPlanWizardLaunched(true);
    }

    public static void setListener(PlanListener l)
    {
        listener = l;
    }

    /**
     * A child with id -1 is the wizard row; any other child opens that plan's detail screen.
     * Returning true consumes the click.
     */
    @Override
    public boolean onChildClick(ExpandableListView parent, View v,
                                int groupPosition, int childPosition, long id)
    {
        TrainingPlan trainingPlan = adapter.getChild(groupPosition, childPosition);
        if (trainingPlan.getId() == -1) {
            startPlanWizard();
        } else {
            showPlanDetail(trainingPlan.getId());
        }
        return true;
    }

    /**
     * Reads the fragment's three plan lists and groups list directly, with no copy of its own.
     */
    private class PlanListAdapter extends BaseExpandableListAdapter
    {
        @Override
        public void onGroupCollapsed(int groupPosition)
        {
            super.onGroupCollapsed(groupPosition);
            // keep every group expanded
            planListView.expandGroup(groupPosition);
        }

        @Override
        public int getGroupCount()
        {
            // Rebuilds groups on every count query so they mirror the current lists; getGroup and
            // getChild depend on this having run since the lists last changed.
            buildGroups();
            return groups.size();
        }

        @Override
        public int getChildrenCount(int groupPosition)
        {
            return getGroup(groupPosition).size();
        }

        @Override
        public List<TrainingPlan> getGroup(int groupPosition)
        {
            return groups.get(groupPosition);
        }

        @Override
        public TrainingPlan getChild(int groupPosition, int childPosition)
        {
            return getGroup(groupPosition).get(childPosition);
        }

        /**
         * Ids follow the list, not the position. For example, with no in-progress plans, position
         * 0 is finished (id 1) and position 1 is unavailable (id 2).
         */
        @Override
        public long getGroupId(int groupPosition)
        {
            List<TrainingPlan> g = getGroup(groupPosition);
            if (g == inProgressPlans) return 0;
            if (g == finishedPlans) return 1;
            if (g == unavailablePlans) return 2;
            return -1;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition)
        {
            // Uses the plan id, which hasStableIds promises the list view is stable.
            return getChild(groupPosition, childPosition).getId();
        }

        @Override
        public boolean hasStableIds()
        {
            return true;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                                 ViewGroup parent)
        {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(
                        R.layout.item_training_group, parent, false);
            }

            TextView tvHeader = (TextView) convertView.findViewById(R.id.title);
            int labelId = 0;
            int groupId = (int)getGroupId(groupPosition);
            // The title comes from the group id rather than the position, so headers stay right
            // when earlier sections are absent.
            switch (groupId) {
            case 0:
                labelId = R.string.current_training;
                break;
            case 1:
                labelId = R.string.finished_trainings;
                break;
            case 2:
                labelId = R.string.unavailables;
                break;
            }
            tvHeader.setText(labelId);
            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                                 View convertView, ViewGroup parent)
        {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(
                        R.layout.item_training_plan, parent, false);
            }
            final TrainingPlan trainingPlan = getChild(groupPosition, childPosition);
            // Recycled rows may have shown either kind before, so each branch sets the visibility
            // of both view groups.
            if (trainingPlan.getId() == -1) {
                (convertView.findViewById(R.id.wizard_item_group)).setVisibility(View.VISIBLE);
                (convertView.findViewById(R.id.train_item_group)).setVisibility(View.GONE);
            } else {
                DataManager dm = new DataManager(getContext());
                (convertView.findViewById(R.id.wizard_item_group)).setVisibility(View.GONE);
                (convertView.findViewById(R.id.train_item_group)).setVisibility(View.VISIBLE);
                ImageView levelButton = (ImageView) convertView.findViewById(R.id.level_icon);
                int levelIcon = 0;
                // Level type 1 uses the basic icon and 2 the advanced one; other values pass 0 to
                // setImageResource.
                switch (trainingPlan.getLevelType()) {
                    case 1:
                        levelIcon = R.drawable.ic_level_basic;
                        break;
                    case 2:
                        levelIcon = R.drawable.ic_level_advanced;
                        break;
                }
                levelButton.setImageResource(levelIcon);

                TextView name = (TextView) convertView.findViewById(R.id.plan_name);
                name.setText(trainingPlan.getName());

                TextView totalInfo = (TextView) convertView.findViewById(R.id.total_info);
                ArrayList<TrainingPlan.PlanDay> trainingDays = trainingPlan.getDays();
                long totalO, totalM;
                // A plan with a day list has its totals summed by DataManager; otherwise the
                // totals stored on the plan are used. The delta and day counts below make the same
                // choice.
                if (trainingDays != null) {
                    DataManager.DayTotals totals = dm.sumTotals(trainingDays);
                    totalO = totals.totalDuration;
                    totalM = totals.totalDistance;
                } else {
                    totalO = trainingPlan.getTotalDuration();
                    totalM = trainingPlan.getTotalDistance();
                }
                String optStr = AppUtils.formatDuration((int) totalO);
                // Initializes InspectUtils here if it still has no context, for a fragment that
                // was not made through newInstance.
                if (InspectUtils.appContext == null)
                    InspectUtils.init(getContext());
                String meterStr = PlanAttr.formatDistance((int) totalM);
                totalInfo.setText(String.format("%s - %s", optStr, meterStr));

                ImageView deltaIcon = (ImageView) convertView.findViewById(R.id.delta_icon);
                long delta;
                if (trainingDays == null)
                    delta = trainingPlan.getDaysDelta();
                else
                    delta = dm.computeDaysDelta(trainingPlan);
                // A positive delta shows the up arrow and zero or negative the down arrow, while
                // the text always gets the absolute value: a delta of -3 shows a down arrow with
                // formatDays(3).
                deltaIcon.setImageResource(
                        delta > 0 ? R.drawable.ic_arrow_up : R.drawable.ic_arrow_down);
                TextView textView = (TextView)convertView.findViewById(R.id.progress_days);
                textView.setText(InspectAttr.formatDays(Math.abs(delta)));

                TextView statusText = (TextView)convertView.findViewById(R.id.status_text);
                LinearLayout progressLayout = (LinearLayout)convertView.findViewById(R.id.progress_layout);
                ImageView syncButton = (ImageView)convertView.findViewById(R.id.sync_button);
                ImageView viewButton = (ImageView)convertView.findViewById(R.id.view_button);

                // Recycled rows may still hold listeners from an earlier in-progress row, so both
                // buttons are reset before the branch below turns them on again.
                syncButton.setEnabled(false);
                viewButton.setOnClickListener(null);
                viewButton.setClickable(false);
                // Only group id 0 gets the progress clock and the sync button; finished and
                // unavailable rows show start and end as year/month/day with zero-padded month and
                // day.
                if (getGroupId(groupPosition) != 0) {
                    statusText.setVisibility(View.VISIBLE);
                    progressLayout.setVisibility(View.GONE);
                    syncButton.setVisibility(View.INVISIBLE);
                    String s = String.format(Locale.US, "%d/%02d/%02d - %d/%02d/%02d",
                            trainingPlan.startYear, trainingPlan.startMonth, trainingPlan.startDay,
                            trainingPlan.endYear, trainingPlan.endMonth, trainingPlan.endDay);
                    statusText.setText(s);
                } else {
                    syncButton.setVisibility(View.VISIBLE);
                    progressLayout.setVisibility(View.VISIBLE);
                    statusText.setVisibility(View.GONE);

                    NinePatchDrawable ninePatchDrawable = (NinePatchDrawable) getResources().getDrawable(R.drawable.ic_progress_frame);
                    ImageView clockView = (ImageView) convertView.findViewById(R.id.clock_view);
                    Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_progress_hand);
                    float size = InspectUtils.dpToPx(14.0F);
                    int totalDays = trainingDays == null ? trainingPlan.getTotalDays() : dm.countNonEmptyDays(trainingDays);
                    // The floor of 1 keeps the percentage below from dividing by zero when a plan
                    // has no non-empty days.
                    totalDays = Math.max(1, totalDays);
                    int completedDays = trainingDays == null ? trainingPlan.getCompletedDays() : dm.countActiveDays(trainingDays);
                    ProgressDrawable progressDrawable = new ProgressDrawable(getContext(), bitmap, ninePatchDrawable, size / 2.0F);
                    // Uses integer math: 3 completed of 8 total gives 300 / 8 = 37.
                    int progressVal = completedDays * 100 / totalDays;
                    progressDrawable.setProgress(progressVal, false);
                    clockView.setImageDrawable(progressDrawable);

                    TextView progressText = (TextView) convertView.findViewById(R.id.progress_text);
                    progressText.setText(String.format("%d/%d", completedDays, totalDays));

                    // When today can be played, only the sync button gets a listener. Otherwise
                    // the view button gets one, but only when today has no plan day or that day
                    // has no exercise.
                    if (PlanAttr.isTodayPlayable(trainingPlan)) {
                        syncButton.setEnabled(true);
                        syncButton.setOnClickListener(PlanListFragment.this);
                    } else {
                        PlanAttr.PlanDay nextPlanDay = PlanAttr.findTodayDay(trainingPlan);
                        if (nextPlanDay == null || !nextPlanDay.hasExercise())
                            viewButton.setOnClickListener(PlanListFragment.this);
                    }
                }
            }
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition)
        {
            return true;
        }

        /**
         * Always reports data, so the list view's own empty handling stays out of the way;
         * updateList shows and hides emptyView itself.
         */
        @Override
        public boolean isEmpty()
        {
            return false;
        }
    }

    /**
     * Puts the detail fragment in place of the list inside fragment_container and adds the change
     * to the back stack, so Back returns to the list.
     */
    private void showPlanDetail(long trainingPlanID)
    {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        TrainingPlanFragment2 frag = TrainingPlanFragment2.newInstance(trainingPlanID);
        transaction.setCustomAnimations(R.anim.fa_new_fragment, 0);
        transaction.replace(R.id.fragment_container, frag);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    private void expandAllGroups()
    {
        // getGroupCount also rebuilds groups, so the loop covers the sections as they are right
        // now.
        int count = adapter.getGroupCount();
        for (int i = 0; i < count; i++)
            planListView.expandGroup(i);
    }

    private boolean isLoading()
    {
        return loading;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                            @Nullable Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        // Needed so onCreateOptionsMenu runs and hides the activity's add item; this screen adds
        // plans through its own button.
        setHasOptionsMenu(true);

        View ll = inflater.inflate(
                R.layout.fragment_training_plan_list, container, false);
        planListView = (ExpandableListView) ll.findViewById(R.id.train_plan_listview);
        planListView.setOnChildClickListener(this);
        adapter = new PlanListAdapter();
        planListView.setAdapter(adapter);
        // Groups cannot collapse (see onGroupCollapsed), so the expand arrow is removed.
        planListView.setGroupIndicator(null);
        emptyView = (LinearLayout) ll.findViewById(R.id.empty_view);
        addButton = (ImageView) ll.findViewById(R.id.add_plan_btn);
        addButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startPlanWizard();
            }
        });
        progressView = ll.findViewById(R.id.progressBar);

        // Flags of 0 do not create the service; the connection only attaches if the service is
        // already running.
        bindSensorService();

        return ll;
    }

    private void bindSensorService()
    {
        Intent intent = new Intent(getActivity(), SensorService.class);
        getActivity().bindService(intent, sensorConnection, 0);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        MenuItem addButton = menu.findItem(R.id.menu_add_button);
        if (addButton != null)
            addButton.setVisible(false);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Matches the bind made in onCreateView, so every view creation is paired with one unbind.
        unbindSensorService();
    }

    private void unbindSensorService()
    {
        getActivity().unbindService(sensorConnection);
    }

    /**
     * Both buttons act on the first in-progress plan, since only group 0 rows wire these
     * listeners. Sync first checks the sensor state, then inside the posted task either starts the
     * workout (when the host is MainActivity) or just redraws if today is no longer playable.
     */
    @Override // View.OnClickListener
    public void onClick(View view)
    {
        final TrainingPlan trainingPlan = inProgressPlans.get(0);
        if (view.getId() == R.id.sync_button) {
            if (checkSyncError())
                return;
            AppUtils.mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    final long planID = trainingPlan.getId();
                    if (syncing)
                        return;
                    syncing = true;
                    if (PlanAttr.isTodayPlayable(trainingPlan)) {
                        FragmentActivity activity = getActivity();
                        if (activity instanceof MainActivity)
                            PlanAttr.startWorkout((MainActivity)activity, planID);
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        } else if (view.getId() == R.id.view_button) {
            AppUtils.mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    long trainingPlanID = trainingPlan.getId();
                    showPlanDetail(trainingPlanID);

                    // The toast appears only once the current day id has reached the plan's start
                    // day id.
                    if (NetworkUtils.currentDayId() >= PlanAttr.startDayId(trainingPlan))
                        Toast.makeText(getActivity(), R.string.current_day_plan,
                                Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Sensor states 3 and 5 block syncing. In that case the error dialog is shown at most once,
     * looked up by its tag, and true tells onClick to stop.
     */
    boolean checkSyncError()
    {
        final SensorService sensorService = this.sensorService;
        final int state = sensorService != null ? sensorService.getSnrState() : 0;
        if (state == 3 || state == 5) {
            FragmentManager fm = getFragmentManager();
            DialogFragment dialog = (MessageDialog)fm.findFragmentByTag("DIALOG_WRITE_ERROR_IN_SYNC");
            if (dialog == null) {
                dialog = MessageDialog.newInstance(2,
                        R.drawable.img_sync_error, getString(R.string.title_training_plan),
                        getString(R.string.sync_error_message), getString(android.R.string.ok),
                        null);
                dialog.show(fm, "DIALOG_WRITE_ERROR_IN_SYNC");
            }
            return true;
        }
        return false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        syncing = false;
        // The cast assumes the host is MainActivity; any other host throws ClassCastException
        // here.
        MainActivity activity = (MainActivity)getActivity();
        activity.applyActionBarMode(true, getString(R.string.title_training_plan));

        // Must be set before loadPlans so that the posted task finds itself as the current
        // instance.
        instance = new WeakReference<>(this);
        // The list is what lets a plan day start a workout (PlanAttr.startWorkout).
        setListener(new PlanListener() {
        });
        loadPlans();
    }

    /**
     * Fixed order: in progress, then finished, then unavailable, with empty lists left out.
     */
    private void buildGroups()
    {
        groups.clear();
        if (inProgressPlans.size() != 0) groups.add(inProgressPlans);
        if (finishedPlans.size() != 0) groups.add(finishedPlans);
        if (unavailablePlans.size() != 0) groups.add(unavailablePlans);
    }

    /**
     * Status 3 goes to unavailable and 2 to finished. Only the first status 1 plan goes to in
     * progress; later status 1 plans and any other status have their training events deleted and
     * are not shown. For example, statuses 1, 1, 2 give one in-progress plan, one deletion and one
     * finished plan.
     */
    private void updateList()
    {
        inProgressPlans.clear();
        finishedPlans.clear();
        unavailablePlans.clear();
        for (TrainingPlan trainingPlan : allPlans) {
            int status = trainingPlan.getStatus();
            List<TrainingPlan> groupPlans;
            switch (status) {
                default:
                    new DataManager(getContext()).deleteTrainingEvents(trainingPlan.getId());
                    continue;
                case 3:
                    groupPlans = unavailablePlans;
                    groupPlans.add(trainingPlan);
                    continue;
                case 2:
                    groupPlans = finishedPlans;
                    groupPlans.add(trainingPlan);
                    continue;
                case 1:
                    if (inProgressPlans.size() != 0) {
                        new DataManager(getContext()).deleteTrainingEvents(trainingPlan.getId());
                        continue;
                    }
                    groupPlans = inProgressPlans;
                    break;
            }
            groupPlans.add(trainingPlan);
        }
        boolean isEmpty = inProgressPlans.size() == 0 &&
                finishedPlans.size() == 0 && unavailablePlans.size() == 0;
        // When nothing at all is listed, no placeholder is added and emptyView is shown instead.
        if (!isEmpty && inProgressPlans.size() == 0)
            inProgressPlans.add(new TrainingPlan()); // a dummy plan as a place holder for the add button
        adapter.notifyDataSetChanged();
        emptyView.setVisibility(!isEmpty ? View.GONE : View.VISIBLE);
        expandAllGroups();
    }

    /**
     * Clears the lists and redraws right away so old rows do not stay on screen during the load.
     */
    private void loadPlans()
    {
        inProgressPlans.clear();
        finishedPlans.clear();
        unavailablePlans.clear();
        adapter.notifyDataSetChanged();

        loading = true;
        setProgressVisible(true);

        NetworkUtils.postDelayed(PlanAttr.getInstance().workerHandler, new Runnable()
        {
            @Override
            public void run()
            {
                // Skips the work if a newer fragment has since resumed or the instance was never
                // set.
                if (instance == null || instance.get() != PlanListFragment.this)
                    return;

                onPlansLoaded();
            }
        }, 0, true);
    }

    /**
     * loading is cleared before the refresh, so the isLoading check afterwards only returns early
     * if loadPlans started again meanwhile. The list update is then posted to
     * AppUtils.mainHandler.
     */
    private void onPlansLoaded()
    {
        loading = false;
        refreshPlanStates();
        if (isLoading())
            return;
        NetworkUtils.postDelayed(AppUtils.mainHandler, new Runnable()
        {
            @Override
            public void run()
            {
                hideProgressAndUpdate();
            }
        }, "Update root", 0, true);
    }

    /**
     * Replaces status 1 records with DataManager's cached copy. Any of those that PlanAttr reports
     * as expired is saved as status 2, so updateList files it under finished.
     */
    private void refreshPlanStates()
    {
        DataManager dataMgr = new DataManager(getContext());
        allPlans = dataMgr.getAllRecords();

        int count = allPlans.size();
        for (int i = 0; i < count; i++) {
            TrainingPlan trainingPlan = allPlans.get(i);
            int status = trainingPlan.getStatus();
            if (status == 1) {
                trainingPlan = dataMgr.getCachedRecord(trainingPlan.getId());
                allPlans.set(i, trainingPlan);
            }
            if (status == 1 && PlanAttr.isExpired(trainingPlan)) {
                trainingPlan.setStatus(2);
                dataMgr.replaceRecord(trainingPlan.getId(), trainingPlan);
            }
        }
    }

    private void setProgressVisible(boolean visible)
    {
        // INVISIBLE rather than GONE keeps the spinner's layout space, so the list does not shift.
        progressView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    private void hideProgressAndUpdate()
    {
        setProgressVisible(false);
        updateList();
    }

    @Override
    public void onActivityResult(int requestCode, int result, Intent data)
    {
        super.onActivityResult(requestCode, result, data);
        // The wizard has closed, so the next tap may open it again.
        if (requestCode == 105)
            PlanAttr.getInstance().ready = false;
    }

    /**
     * Has no methods; the fragment only keeps a static instance of it.
     */
    public interface PlanListener
    {
    }
}
