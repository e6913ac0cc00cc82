/*
 * Shows one stored training plan as a scrolling chart of weeks and days, and lets the user open,
 * reorder and change its days. Each resume starts a load: the plan is read and turned into the
 * shared day model on a worker thread, and the chart is then reloaded on the main thread. A tall
 * spacer inside the scroll view gives it its range, while eleven reused row views sit in a
 * container and the chart follows the scroll offset. The sensor service is bound while the view
 * exists so that edits can be refused during a sync. Day edits and reordering write back through
 * DataManager and then reload the plan.
 */
package com.branotix.fenvazo.ui.training_plan;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.branotix.ilib.service.EventLoggerService;
import com.branotix.ilib.service.SensorService;
import com.branotix.ilib.service.WorkoutTracker;
import com.branotix.fenvazo.R;
import com.branotix.fenvazo.ui.MainActivity;
import com.branotix.fenvazo.ui.history.WorkoutDetailsActivity;
import com.branotix.fenvazo.ui.inspect.InspectUtils;
import com.fenvazo.ui.workout.WorkoutTrackingFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import app.training.DataManager;
import app.training.EventRecord;
import app.training.TrainingPlan;
import app.heartrate.MessageDialog;
import app.util.AppUtils;
import app.util.AppUtils2;
import app.picker.SportTypeDialog;
import app.fitness.AppSettings;
import util.NetworkUtils;

/**
 * Shows a training plan as a scrollable chart of days grouped into weeks.
 */
public class TrainingPlanFragment2 extends Fragment implements View.OnTouchListener,
        SportTypeDialog.WorkoutSelectListener {

    /**
     * Set to the current instance in onResume. A pending load compares against it, so only the
     * instance resumed most recently applies its result.
     */
    private static WeakReference<TrainingPlanFragment2> instanceRef;
    private static final String TAG = TrainingPlanFragment2.class.getName();
    /**
     * The scroll view manages the actual scrolling. It is
     * what we listen to for scroll events.
     */
    ScrollView scrollView;
    /**
     * Draws the plan days; its scroll offset follows the scroll view.
     */
    private PlanChartView chartView;
    /**
     * Gives the scroll view its scrollable extent.
     */
    private View spacerView;
    /**
     * The container for the planned workout rows.
     */
    private FrameLayout container;
    /**
     * The 11 row views that are reused for the visible days.
     */
    View[] rowViews;
    private ViewTreeObserver.OnScrollChangedListener scrollListener;
    /**
     * Row number that always maps to row view 0. All other row numbers cycle through views 1 to
     * 10.
     */
    int todayRow;
    /**
     * Chart offset taken in onPause and put back in onResume, so returning to this screen keeps
     * its scroll position.
     */
    private int savedScrollY;
    /**
     * Set by startLoad and cleared by finishLoad. finishLoad reads it again after the plan is
     * read, to spot a newer load.
     */
    private boolean loading;
    /**
     * Which plan to load.
     */
    private long trainingInfoId;
    /**
     * Null until a load finds the plan in the DataManager cache, and also null if it is not
     * cached.
     */
    TrainingPlan trainingInfo;
    private View contentView;
    private ProgressBar progressBar;
    protected SensorService sensorService;
    /**
     * Scroll position at the last poll of waitForScrollStop.
     */
    private int lastScrollY;
    /**
     * Allows one showPlanStatus per resume; onResume clears it.
     */
    boolean dialogShown;
    /**
     * The plan day whose workout is changed when the workout dialog completes.
     */
    public PlanAttr.PlanDay selectedItem;
    boolean pendingSelection;
    boolean ready = true;
    /**
     * Current chart interaction state; applyMode changes it.
     */
    private PlanAttr.ScrollState mode = PlanAttr.ScrollState.LM_IDLE;
    /**
     * The days of this plan as shown by the chart view, with a folder entry per week.
     */
    PlanAttr.DayMap planModel = new PlanAttr.DayMap();

    /**
     * Binding uses flag 0, so there is no auto-create: sensorService is only set once the service
     * runs, and isSyncing treats a null service as not syncing.
     */
    private ServiceConnection sensorConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            sensorService = (((SensorService.SensorBinder) binder).getService());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            sensorService = null;
        }
    };

    /**
     * The sensor service tells whether a sync is in progress.
     */
    private void bindSensorService() {
        Intent intent = new Intent(getActivity(), SensorService.class);
        getActivity().bindService(intent, sensorConnection, 0);
    }

    private void unbindSensorService() {
        getActivity().unbindService(sensorConnection);
    }

    /**
     * The id goes into a field, not into arguments, so a fragment the system recreates gets it
     * back only through onCreate and the saved state.
     */
    public static TrainingPlanFragment2 newInstance(long trainingInfoId) {

        TrainingPlanFragment2 f = new TrainingPlanFragment2();
        f.trainingInfoId = trainingInfoId;
        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the id written in onSaveInstanceState. Without it a recreated fragment would
        // load plan id 0.
        if (savedInstanceState != null) {
            trainingInfoId = savedInstanceState.getLong("mTrainingInfoID");
        }
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        setHasOptionsMenu(true);

        final View root = inflater.inflate(R.layout.plan_chart, container, false);
        scrollView = (ScrollView) root.findViewById(R.id.scroller);
        // Each scroll of the scroll view copies its offset into the chart view, so the chart draws
        // the days for the area the spacer has scrolled to.
        scrollView.getViewTreeObserver().addOnScrollChangedListener(
                scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
                    @Override
                    public void onScrollChanged() {
                        int offs = scrollView.getScrollY();
                        chartView.setScrollY(offs);
                    }
                });
        // Touch events reach the chart through onTouch, which forwards them while the scroll view
        // keeps doing its own scrolling.
        scrollView.setOnTouchListener(this);

        chartView = (PlanChartView) root.findViewById(R.id.planView);
        // The chart and this fragment share planModel, so reloadPlan refills the data the chart
        // draws.
        chartView.fragment = (this);
        chartView.planItems = planModel;

        spacerView = root.findViewById(R.id.spacer);

        this.container = (FrameLayout) root.findViewById(R.id.container);
        contentView = root.findViewById(R.id.planContent);
        progressBar = (ProgressBar) root.findViewById(R.id.progressSpinner);

        // Create these early so we can give all the rows their
        // forced height.
        this.rowViews = new View[11];

        // Runs once, after the first layout, when the container has its real size. It removes
        // itself first so later layouts do not resize the rows again.
        root.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        int cw = TrainingPlanFragment2.this.container.getWidth();
                        int ch = TrainingPlanFragment2.this.container.getHeight();
                        // One pixel is taken off before dividing. Example: a container 1001 px
                        // tall gives 1000 / 10 = 100 px per row, and with 11 rows that is one row
                        // more than fits on screen.
                        --ch;
                        // Ten rows fill the visible area.
                        PlanAttr.chartHeight = ch / 10;

                        for (View rowView : rowViews) {
                            ViewGroup.LayoutParams lp = rowView.getLayoutParams();
                            lp.width = cw;
                            lp.height = PlanAttr.chartHeight;
                            rowView.setLayoutParams(lp);
                        }

                    }
                });

        // Fills the array created above with eleven rows (0 to 10). The global layout listener
        // needs them in place before it runs.
        for (int i = 0; i <= 10; ++i) {
            View rowView = inflater.inflate(R.layout.plan_day_row, this.container, false);
            rowViews[i] = rowView;
            this.container.addView(rowView);
        }


        // Paired with unbindSensorService in onDestroyView.
        bindSensorService();


        return root;
    }

    /**
     * Maps a row number onto one of the reused row views.
     */
    private int getRowOffset(int rowNumber) {
        // todayRow has its own view. Other rows go through (n - 1) % 10 + 1. Example with todayRow
        // 3: rows 4 to 13 map to views 4, 5, ..., 10, 1, 2, 3. Row 0 maps to view 0. Rows below 0
        // give negative offsets.
        if (rowNumber == todayRow) {
            return 0;
        }
        return (rowNumber - 1) % 10 + 1;
    }

    View getRowView(int rowNumber) {
        int roffs = getRowOffset(rowNumber);
        // Only negative offsets, which come from row numbers below 0, have no view.
        if (roffs < 0) {
            return null;
        }
        return rowViews[roffs];
    }

    protected PlanAttr.ScrollState getMode() {
        return mode;
    }

    /**
     * Sets the height of the spacer that gives the scroll view its extent.
     */
    protected void setSpacerHeight(int height) {
        ViewGroup.LayoutParams lp = spacerView.getLayoutParams();
        lp.height = (height);
        spacerView.setLayoutParams(lp);
    }

    /**
     * Returns true, after telling the user, while the sensor service is syncing.
     */
    boolean isSyncing() {
        // With no bound service the state stays 0, which counts as not syncing.
        int mState = 0;
        if (sensorService != null)
            mState = sensorService.getSnrState();

        // 3 and 5 are the service's sync states.
        if (mState == 3 || mState == 5) {
            FragmentManager ft = getFragmentManager();
            String dialogFlag = "DIALOG_WRITE_ERROR_IN_SYNC";
            // The tag lookup stops a second copy of the message dialog when the user retries
            // during a sync.
            MessageDialog dialog = (MessageDialog) ft.findFragmentByTag(dialogFlag);
            if (dialog == null) {
                final int TAG_WRITE_ERROR_IN_SYNC = 2;
                final int iconId = 2131165591;
                final String text = getString(2131558489);
                final String headerText = getString(2131558794);
                final String btnRight = getString(android.R.string.ok);

                MessageDialog.newInstance(TAG_WRITE_ERROR_IN_SYNC, iconId, text, headerText, btnRight,
                        null).show(ft, dialogFlag);
            }
            return true;
        }
        return false;
    }

    protected void applyMode(PlanAttr.ScrollState Mode) {
        // Outside swapping, the backgrounds of the eleven rows from todayRow on are reset: the
        // today colour for a day active today, transparent for every other row. This clears any
        // selection highlight.
        if (Mode != PlanAttr.ScrollState.LM_SWAPING) {
            for (int i = todayRow + 10; i >= todayRow; --i) {
                View v = getRowView(i);
                View dv = v.findViewById(R.id.day_selected);
                PlanAttr.PlanDay day = null;
                Object tag = v.getTag();
                // Rows without a bound day have a non-PlanDay tag and get the transparent
                // background.
                if (tag instanceof PlanAttr.PlanDay)
                    day = (PlanAttr.PlanDay) tag;
                int id = android.R.color.transparent;
                if (day != null && day.isActiveToday()) {
                    id = R.color.today_bg_color2;
                }
                dv.setBackgroundResource(id);
            }
        }
        this.mode = Mode;
    }

    void setRowHighlight(int rowNumber, PlanAttr.SelectMode highlight) {
        View v = getRowView(rowNumber);
        View dv = v.findViewById(R.id.day_selected);
        Object tag = v.getTag();
        if (tag instanceof PlanAttr.PlanDay) {
            PlanAttr.PlanDay day = (PlanAttr.PlanDay) tag;
        }
        int id;
        // Any highlight value other than the three listed leaves the row unchanged.
        switch (highlight) {
            case SELECT:
                id = 2131034216;
                break;
            case UNSELECT:
                id = android.R.color.transparent;
                break;
            case TODAY:
                id = R.color.today_bg_color2;
                break;
            default:
                return;
        }
        dv.setBackgroundResource(id);
    }

    private boolean isLoading() {
        return loading;
    }

    private void startLoad() {
        // The spinner is shown right away. loading marks this load as the newest one for
        // finishLoad.
        loading = true;
        setLoadingVisible(true);
        NetworkUtils.postDelayed(PlanAttr.getInstance().workerHandler, new Runnable() {
            @Override
            public void run() {
                // Only the most recently resumed instance finishes the load.
                Object ref = instanceRef.get();
                TrainingPlanFragment2 self = TrainingPlanFragment2.this;
                // An instance that was paused and resumed again, or replaced, drops this run. The
                // newer instance's own load applies instead.
                if (ref != self) {
                    return;
                }
                self.finishLoad();
            }
        }, 0, true);
    }

    /**
     * Loads the plan on the worker thread, then shows it on the UI thread.
     */
    private void finishLoad() {
        loading = false;
        // Reads the database on the worker thread. loading was cleared first, so if startLoad runs
        // again in the meantime, the check below drops this stale result.
        reloadPlan();

        if (isLoading()) {
            return;
        }

        Runnable uiRunner = new Runnable() {
            @Override
            public void run() {
                onPlanReady();
            }
        };

        // Chart and view updates have to happen on the main thread, so the result is posted to the
        // main handler.
        NetworkUtils.postDelayed(AppUtils.mainHandler, uiRunner, "Update", 0, true);
    }

    /**
     * This is called when the plan can be shown.
     */
    private void onPlanReady() {
        // Posted work can arrive after the fragment was paused. In that case nothing is touched
        // and the next onResume loads again.
        if (!isResumed()) return;

        if (trainingInfo != null) {
            MainActivity act = (MainActivity) getActivity();
            act.applyActionBarMode(true, trainingInfo.getTitle());
        }

        // The guide is only for plans of type 1. The setting is cleared even when a guide dialog
        // with that tag is already showing, so the guide is never queued twice.
        if (trainingInfo != null && trainingInfo.getType() == 1) {
            // Show the guide dialog once.
            AppSettings app = AppSettings.getInstance(getContext());

            if (app.shouldShowGuide()) {
                final FragmentManager fragManager = this.getFragmentManager();

                String tag = "SHOW_GUIDE_ONCE";
                MessageDialog dialog = (MessageDialog) fragManager.findFragmentByTag(tag);
                if (dialog == null) {
                    final int TAG_GUIDE = 0;
                    final int iconId = 2131165590;
                    final String text = getString(R.string.text_guide);
                    final String headerText = getString(R.string.title_guide);
                    final String btnRight = getString(android.R.string.ok);
                    String btnLeft = null;

                    DialogFragment fragment = MessageDialog.newInstance(TAG_GUIDE, iconId, text,
                            headerText, btnRight, btnLeft);

                    // Not cancelable, so the guide can only be closed with its button.
                    fragment.setCancelable(false);
                    fragment.show(fragManager, tag);
                }
                app.setShowGuide(false);
            }
        }
        chartView.reload();
    }

    /**
     * Rebuilds the day model from the stored plan: one folder entry per week,
     * followed by its days. Week totals that are not stored yet are summed
     * from the days and saved.
     */
    private void reloadPlan() {
        DataManager dm = new DataManager(getContext());

        TrainingPlan plan = dm.getCachedRecord(trainingInfoId);
        this.trainingInfo = plan;
        // With no cached plan the model is left as it was and trainingInfo becomes null.
        if (plan == null) {
            return;
        }

        List<TrainingPlan.PlanDay> dayRecords = plan.getDays();
        ArrayList<TrainingPlan.ProfileUpdate> weekRecords = plan.getWeekData();

        // Cleared before the empty check, so a plan with no day records shows no days.
        planModel.clearDays();

        if (dayRecords == null || dayRecords.size() == 0) {
            return;
        }

        int startId = PlanAttr.startDayId(plan);
        int endId = PlanAttr.endDayId(plan);

        boolean saveFolder = false;
        PlanAttr.PlanDay folderDay = null;
        int index = 0;
        TrainingPlan.PlanDay pday = null;
        int maxId = 0;
        TrainingPlan.ProfileUpdate folderRecord = null;
        boolean sumFolder = false;
        boolean pday_unlog = false;

        // Walks every calendar day id of the plan. Each day uses at most one day record, in list
        // order. Example: records for days 5 and 7 with start 5: day 5 takes record 5, day 6 sees
        // the next record id 7 > 6 and becomes a rest day, and day 7 takes record 7.
        for (int dayId = startId; dayId <= endId; dayId++) {
            PlanAttr.PlanDay modelDay = new PlanAttr.PlanDay();
            modelDay.dayId = dayId;
            modelDay.plan = plan;

            // Start a new folder for the first day and for each new week.
            if (folderDay == null || modelDay.getWeekdayIndex() == 1) {
                folderDay = new PlanAttr.PlanDay();
                folderDay.kind = PlanAttr.DayKind.FOLDER;
                folderDay.dayId = dayId;
                folderDay.plan = plan;
                planModel.addDay(folderDay);
                folderRecord = folderDay.getRecordForDay();

                if (folderRecord != null) {
                    long count = folderRecord.duration;
                    // Totals of -1 are not stored yet and get summed from the days.
                    sumFolder = count == -1 || folderRecord.distance == -1;
                    if (!sumFolder) {
                        folderDay.totalCount = (int)
                                Math.max(0, count);
                        folderDay.totalDistance = (int)
                                Math.max(0, folderRecord.distance);
                    }
                } else {
                    sumFolder = false;
                }
                // The unlogged flag is per week.
                pday_unlog = false;
            }
            // Once all records are used, maxId keeps the last record's id, so later days are not
            // sent to the rest branch here and get setDayData with null.
            if (index < dayRecords.size()) {
                pday = dayRecords.get(index);
                maxId = NetworkUtils.planDayId(pday);
            }
            // It's a rest day if the next plan record is for a later day.
            if (maxId > dayId) {
                modelDay.kind = PlanAttr.DayKind.REST;
                planModel.addDay(modelDay);
                continue;
            }

            modelDay.setDayData(pday);

            long recId = modelDay.getRecordId();
            if (recId != -1) {
                // For a day with a recorded workout, weekSlot adds up entries 3 to 6 of the list
                // returned for that record.
                List<Integer> segList = WorkoutTracker.getHrZoneTimeFromDb(dm, recId, InspectUtils.getMaxHeartRate(recId));
                for (int i = 3; i < 7; ++i) {
                    modelDay.weekSlot += segList.get(i);
                }
            }

            if (sumFolder) {
                folderDay.totalCount += modelDay.totalCount;
                folderDay.totalDistance += modelDay.totalDistance;
                // Sticky for the rest of the week: after one unrecorded day the stored totals stay
                // -1, so the week is summed again on the next load, even though the folder's
                // in-memory totals keep adding up.
                pday_unlog |= modelDay.isUnrecorded();

                if (!pday_unlog) {
                    folderRecord.duration = folderDay.totalCount;
                    folderRecord.distance = folderDay.totalDistance;
                } else {
                    // Mark it unlogged if any day is unlogged.
                    folderRecord.duration = -1;
                    folderRecord.distance = -1;
                }
                saveFolder = true;
            }

            // A day whose record adds up to zero seconds is shown as a rest day, but it still uses
            // its record.
            if (modelDay.getTotalSeconds() == 0) {
                modelDay.kind = PlanAttr.DayKind.REST;
            }
            planModel.addDay(modelDay);

            ++index;
            pday = null;
        }

        // The week records are saved once, after the walk, and only if some week was summed.
        if (saveFolder) {
            dm.saveSeries(weekRecords);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        dialogShown = false;
        // Marks this instance as the current one before startLoad, so the load's check in
        // startLoad passes for it.
        instanceRef = new WeakReference<TrainingPlanFragment2>(this);
        // chartView is null if the view has not been created, and then there is no position to
        // restore.
        if (chartView != null) {
            scrollView.setScrollY(savedScrollY);
            chartView.setScrollY(savedScrollY);
        }

        startLoad();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (chartView != null) {
            // Takes the chart's offset, which follows the scroll view through the scroll listener.
            savedScrollY = chartView.getScrollOffset();
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("mTrainingInfoID", trainingInfoId);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        requireActivity().getWindow().getDecorView().getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
        // Undoes the binding made in onCreateView.
        unbindSensorService();
    }

    /**
     * Renumbers the non-folder days in their current order and stores the
     * days that moved.
     */
    public void saveOrder() {
        DataManager dm = new DataManager(getContext());

        // The current day id plus 1 is treated as today.
        int todayId = NetworkUtils.currentDayId() + 1;
        int nextId = PlanAttr.startDayId(trainingInfo);

        int nDays = planModel.getDayCount();
        long index = 0;
        // Gives the non-folder days consecutive ids from the plan start, in model order. Example:
        // ids 5, 7, 6 after a drag become 5, 6, 7, and only the two that changed are saved. Rest
        // days with no record get a new id but nothing is stored.
        for (int i = 0; i < nDays; ++i) {
            PlanAttr.PlanDay pday = planModel.getDay(i);
            TrainingPlan.PlanDay plDay = pday.dayData;
            if (pday.kind == PlanAttr.DayKind.FOLDER) continue;
            if (pday.dayId != nextId) {
                if (pday.dayId == todayId || nextId == todayId) {
                    // Log moves onto or off today.
                    EventRecord erec = new EventRecord();
                    erec.setType(27L);
                    EventLoggerService.logEvent(getActivity(), erec);
                }

                pday.dayId = nextId;
                if (plDay != null) {
                    NetworkUtils.setDayIndex(plDay, nextId);
                    // order counts only days that have a record, so rest days leave no gaps in it.
                    plDay.order = index;
                    dm.saveEntry(plDay);
                }
                pday.clearLabel();
            }
            if (plDay != null) {
                ++index;
            }
            ++nextId;
        }

        // Tags are cleared so no row keeps a day whose id was just changed.
        for (View v : rowViews) {
            v.setTag(null);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        int aev = ev.getAction();
        // Down, up and move go to the chart. The return value decides whether the scroll view
        // still sees the event.
        if (aev == MotionEvent.ACTION_DOWN || aev == MotionEvent.ACTION_UP || aev == MotionEvent.ACTION_MOVE) {
            return chartView.onTouchEvent(ev);
        }
        return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Hides the activity's plan item while this screen adds its own menu.
        MenuItem item = menu.findItem(R.id.menu_plan);
        if (item != null) {
            item.setVisible(false);
        }
        inflater.inflate(R.menu.menu_training_plan, menu);

        MenuItem menuItem = menu.findItem(R.id.menu_info);
        AppUtils2.setMenuIconScaled(getActivity(), menuItem, R.drawable.ic_summary);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        FragmentManager mgr;

        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                mgr = (((MainActivity) getActivity()).getSupportFragmentManager());
                boolean hasTrackingFragment = false;
                // Home is declined (false) while a workout tracking fragment is in the manager and
                // the back stack is not empty. This lets other handlers deal with it. Otherwise
                // the back stack is popped.
                if (mgr.getBackStackEntryCount() > 0) {
                    List<Fragment> fragments = mgr.getFragments();
                    if (fragments != null) {
                        for (int i = 0; i < fragments.size(); ++i) {
                            Fragment f = fragments.get(i);
                            if (f instanceof WorkoutTrackingFragment) {
                                hasTrackingFragment = true;
                                break;
                            }
                        }
                    }
                }

                if (hasTrackingFragment) {
                    return false;
                }
                mgr.popBackStack();
                return true;

            case R.id.menu_info:
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                // Opens the plan details in place of the main container, with a back stack entry
                // so that Back returns here.
                TrainingPlanDetailFragment fragment = TrainingPlanDetailFragment.newInstance(trainingInfoId);

                ft.setCustomAnimations(R.anim.push_up_in, 0);
                ft.replace(2131231196, fragment);
                ft.addToBackStack(null);
                ft.commit();
                return true;
        }
        return false;
    }

    /**
     * A click of an item. It's expected that this is null
     * if item is not an appropriate row.
     */
    void onItemClicked(PlanAttr.PlanDay item) {
        if (item == null) {
            return;
        }
        if (item.kind != PlanAttr.DayKind.NORMAL) {
            // Folder or rest day.
            return;
        }
        // Unrecorded days can't be opened. The user sees a toast instead.
        if (item.isUnrecorded()) {
            Toast.makeText(getActivity(), R.string.text_perform_unavailable, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.hasExercise()) {
            // A day with a recorded workout shows its details.
            long workoutId = item.getRecordId();
            Intent intent = new Intent(getActivity(),
                    WorkoutDetailsActivity.class);
            Bundle bundle = new Bundle();
            bundle.putLong("workout_id", workoutId);
            intent.putExtras(bundle);
            // Request code 300.
            startActivityForResult(intent, 300);
        } else {
            // A day with no workout can't be opened while the plan is paused.
            if (PlanAttr.getInstance().paused) return;

            FragmentTransaction ft = getFragmentManager().beginTransaction();
            PlanDetailFragment dialog = PlanDetailFragment.newInstance(trainingInfoId, item.dayId);

            ft.setCustomAnimations(R.anim.push_up_in, 0);
            ft.replace(2131231196, dialog);
            ft.addToBackStack(null);
            ft.commit();
        }
    }

    @Override
    public void onWorkoutSelected(int workoutId, String name) {
        // Expects selectedItem, with its day data, to be set before the dialog completes. If the
        // day has no exercise, nothing changes and the pending flag stays set.
        PlanAttr.PlanDay day = selectedItem;

        ArrayList<TrainingPlan.DayData> plan = day.dayData.items;

        TrainingPlan.DayData data = day.getFirstExercise();
        if (data == null) return;

        data.workoutType = workoutId;
        data.typeName = name;

        DataManager dm = new DataManager(getContext());

        // Saves the whole item list of the day, then reloads so the chart shows the new workout
        // type.
        dm.saveRecords(plan);

        selectedItem = null;
        startLoad();
        pendingSelection = false;
    }

    @Override
    public void onDialogClosed() {
        pendingSelection = false;
    }

    void showPlanStatus() {
        // Refused during a sync. The dialogShown guard lets only one start go through per resume.
        if (isSyncing()) return;
        if (dialogShown) return;
        dialogShown = true;
        FragmentActivity act = getActivity();
        if (act instanceof MainActivity) {
            PlanAttr.startWorkout((MainActivity) act, trainingInfo.getPlanId());
        }
    }

    /**
     * Show or hide the thing that tells the user the thing is loading.
     * Changing 'loading' does not change this.
     */
    void setLoadingVisible(boolean visible) {
        // INVISIBLE rather than GONE, so the content keeps its layout size while hidden.
        contentView.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
        progressBar.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Redraws the chart once the scroll position has stopped changing.
     */
    protected void waitForScrollStop() {

        // Polls every 100 ms. Example: position 400, then 520 a poll later, so it polls again; a
        // further 520 means scrolling has stopped and the chart is redrawn. Each call starts its
        // own polling chain.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                int currScrollY = scrollView.getScrollY();
                if (lastScrollY == currScrollY) {
                    // View scrolling animation has stopped
                    chartView.requestRedraw();
                } else {
                    lastScrollY = currScrollY;
                    AppUtils.mainHandler.postDelayed(this, 100);
                }

            }
        };
        lastScrollY = scrollView.getScrollY();
        AppUtils.mainHandler.postDelayed(r, 100);
    }
}
