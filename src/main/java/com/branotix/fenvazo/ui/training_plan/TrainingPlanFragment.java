/*
 * Shows one training-plan day as a scrollable heart-rate chart with a drag cursor and a five-bar
 * zone summary, either for review or fed live. onResume calls startLoading, which posts refresh to
 * PlanAttr's worker handler; refresh runs loadData to read the day, build the chart, fill dataPool
 * and zone totals, then posts updateViews to the main handler. In live mode addLiveSample appends
 * points, slides the visible window and redraws. Touches and scrolling move the cursor through
 * moveCursorTo, showCursor and buildTooltip, and onGlobalLayout realigns the panels. loadData and
 * buildTooltip lock dataPool, and currentFragment makes queued loads skip if another instance has
 * resumed since.
 */
package com.branotix.fenvazo.ui.training_plan;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.training.DataManager;
import app.training.HistorySettings;
import app.training.WorkoutSample;
import app.util.AppUtils;

import com.branotix.ilib.service.WorkoutTracker;
import com.branotix.fenvazo.R;
import com.branotix.fenvazo.ui.inspect.InspectUtils;
import com.branotix.fenvazo.ui.inspect.TimeChartView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import logging.Logger;
import util.NetworkUtils;

/**
 * Serves as the scroll view's touch listener, the root's global layout listener and a one-shot
 * layout change listener on the hint view.
 */
public class TrainingPlanFragment extends Fragment implements View.OnTouchListener, ViewTreeObserver.OnGlobalLayoutListener, View.OnLayoutChangeListener {

    private static final String TAG = TrainingPlanFragment.class.getName();
    private PlanHeartZoneView heartZoneView;
    private View widthTarget;
    /**
     * Chart model built from trainingInfo; its bar ends are cut back to liveFinishTime once a live
     * workout passes the plan end.
     */
    PlanAttr.ChartModel plan;
    private View rootView;
    private View backgroundView;
    View scrollView;
    /**
     * Kept in a field so onDestroyView can pass the same instance to
     * removeOnScrollChangedListener.
     */
    private ViewTreeObserver.OnScrollChangedListener scrollListener;
    private ViewGroup infoPanel;
    private TextView valueLabel;
    private TextView detailLabel;
    private View hintView;
    private View emptyState;
    /**
     * Set by buildTooltip: true when a sample or bar was found under the cursor.
     */
    private boolean hasSelection;
    private LinearLayout summaryPanel;
    /**
     * Five summary buckets built from seven zone counts: index 0 sums counts 0 and 1, index 4 sums
     * counts 5 and 6, and 1 to 3 copy counts 2 to 4.
     */
    private long[] zoneMinutes = new long[5];
    /**
     * Per bucket, [0] is the value label and [1] the unit label, in the same order as barViews.
     */
    private TextView[][] valueLabels = new TextView[5][2];
    private View[] barViews = new View[5];
    private View bodyBackground;

    private ProgressBar progressBar;
    /**
     * Set true by startLoading and cleared at the start of refresh, so a refresh started during
     * another load does not post stale views.
     */
    private boolean loading;

    /**
     * -1 means no plan: loadData skips the lookup, and addLiveSample redraws even without a plan.
     */
    long trainingInfoId;
    private int dayId;
    PlanAttr.PlanDay trainingInfo;
    private boolean liveMode;
    private long workoutId;
    boolean dayMode = true;
    /**
     * Offset of the live window along x; each slide advances it by 600 in raw units or 2
     * otherwise.
     */
    int shiftIndex = 0;
    PlanAttr.DataPool dataPool = new PlanAttr.DataPool();

    boolean ready = true;
    /**
     * The scroll listener hides the hint only while this is negative.
     */
    double pendingValue = -1.0;
    /**
     * -1 until a live workout's distance passes the plan's endY; then the sample count at that
     * moment, saved with the instance state and used to clip bar ends.
     */
    private int liveFinishTime = -1;
    /**
     * Sum of all seven zone counts; the denominator for each summary bar's height.
     */
    private long totalDuration;

    /**
     * Points to the most recently resumed instance; a posted load runs only if it still points to
     * the fragment that posted it.
     */
    private static WeakReference<TrainingPlanFragment> currentFragment;

    public static TrainingPlanFragment newInstance(long infoId, int dayId) {
        TrainingPlanFragment fragment = new TrainingPlanFragment();
        fragment.trainingInfoId = infoId;
        fragment.dayId = dayId;
        return fragment;
    }

    /**
     * Live fragments always show the current day from NetworkUtils.currentDayId, and the caller
     * picks day or night colours.
     */
    public static TrainingPlanFragment newLiveInstance(long infoId, boolean dayMode) {
        TrainingPlanFragment fragment = new TrainingPlanFragment();
        fragment.trainingInfoId = infoId;
        fragment.dayId = NetworkUtils.currentDayId();
        fragment.liveMode = true;
        fragment.dayMode = dayMode;
        return fragment;
    }

    /**
     * Upper x limit of the drawn range: 1500 in raw units, else 3 in live mode and 5 in review.
     */
    int maxValue;
    float lastTouchX;
    /**
     * Scroll offset at the last touch; the scroll listener moves the cursor by the distance
     * scrolled since then.
     */
    int scrollOffset;
    /**
     * Touches above this y are passed on unless a drag is already running.
     */
    int touchTopLimit;

    /**
     * Runs on the worker thread through refresh. Live mode stops after setting units and limits,
     * because its points come from addLiveSample or the restore in onCreateView.
     */
    private void loadData() {
        if (trainingInfoId != -1)
            trainingInfo = PlanAttr.getDayByTime(trainingInfoId, dayId);
        if (trainingInfo != null)
            plan = PlanAttr.buildChart(trainingInfo, true);
        // Applies the saved finish time after a rebuild, so a restored live fragment clips bars as
        // addLiveSample did before.
        if (liveMode && liveFinishTime != -1 && plan != null) {
            int count = plan.getBarCount();
            for (int i = 0; i < count; ++i) {
                PlanAttr.ChartBar bar = plan.getBar(i);
                bar.endX = Math.min(bar.endX, liveFinishTime);
            }
        }
        // Raw units are chosen when the plan has no extent in y; live mode always uses them.
        if (plan != null)
            PlanAttr.rawUnits = plan.endY == 0;
        if (liveMode)
            PlanAttr.rawUnits = true;
        maxValue = liveMode ? (PlanAttr.rawUnits ? 1500 : 3) : (PlanAttr.rawUnits ? 1500 : 5);
        if (liveMode || trainingInfo == null) {
            return;
        }

        long recordId = trainingInfo.getRecordId();
        if (recordId == -1) {
            return;
        }

        DataManager dm = new DataManager(getContext());
        // The history type code follows rawUnits; live restore in onCreateView always reads code
        // 1103.
        List<WorkoutSample> history = dm.getHistoryByType(recordId,
                PlanAttr.rawUnits ? 1103 : 1203);
        List<Integer> histograms = WorkoutTracker.getHrZoneTimeFromDb(dm, recordId,
                InspectUtils.getMaxHeartRate(recordId));

        // Only a seven-entry list is used. For counts 1,2,3,4,5,6,7 this gives buckets 3,3,4,5,13
        // and totalDuration 28.
        if (histograms != null && histograms.size() == 7) {
            zoneMinutes[0] = histograms.get(0) + histograms.get(1);
            zoneMinutes[1] = histograms.get(2);
            zoneMinutes[2] = histograms.get(3);
            zoneMinutes[3] = histograms.get(4);
            zoneMinutes[4] = histograms.get(5) + histograms.get(6);
            totalDuration = 0;
            for (int j = 0; j <= 6; ++j)
                totalDuration += histograms.get(j);
        }

        // Clear and refill happen under the lock, so buildTooltip never walks a pool that is only
        // half built.
        synchronized (dataPool) {
            dataPool.clearAll();
            for (WorkoutSample s : history)
                dataPool.addRawPoint(new PlanAttr.DataPoint2(s.getX(), s.getY()));
        }

        HistorySettings record = dm.getRecordById(recordId);
        // In raw units the larger of the count and the plan end is rounded up to a multiple of
        // 600: 1234 and 900 give 1800, which the next line caps at 1500. Otherwise the distance is
        // scaled by the distance factor and rounded up.
        int renderLimit = (int) (PlanAttr.rawUnits
                ? Math.ceil(Math.max(trainingInfo.totalCount, plan.endX) / 60.0 / 10.0) * 60.0 * 10.0
                : Math.ceil(Math.max(trainingInfo.totalDistance, plan.endY) * PlanAttr.getDistanceFactor()));
        renderLimit = (int) Math.min(renderLimit, maxValue);
        // The record's interval becomes the pool step, which buildTooltip also uses as the largest
        // gap it accepts between the cursor and a sample.
        dataPool.step = (int) (PlanAttr.rawUnits ? (int) record.getTimeInterval()
                                                          : (int) record.getDistInterval());
        dataPool.rebuildSmoothed(renderLimit);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        // State is restored before inflating. A live fragment refills the pool from the stored
        // workout's history, because loadData returns before touching the pool in live mode.
        if (savedInstanceState != null) {
            liveMode = savedInstanceState.getBoolean("mLiveMode");
            workoutId = savedInstanceState.getLong("mWorkoutID");
            if (liveMode) {
                DataManager dm = new DataManager(InspectUtils.appContext);
                DataManager.releaseService();
                List<WorkoutSample> history = dm.getHistoryByType(workoutId, 1103);
                for (WorkoutSample s : history)
                    dataPool.addRawPoint(new PlanAttr.DataPoint2(s.getX(), s.getY()));
            }
            trainingInfoId = savedInstanceState.getLong("mTrainingInfoID");
            dayId = savedInstanceState.getInt("mDayID");
            dayMode = savedInstanceState.getBoolean("mDayMode");
            shiftIndex = savedInstanceState.getInt("mShift");
            liveFinishTime = savedInstanceState.getInt("mLiveFinishTime", -1);
        }

        scrollOffset = 0;
        lastTouchX = 0;

        rootView = inflater.inflate(R.layout.layout_fragment_inspect_plan, container, false);
        backgroundView = rootView.findViewById(R.id.background);
        heartZoneView = (PlanHeartZoneView) rootView.findViewById(R.id.surface);
        heartZoneView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // The chart view holds this fragment as its model, and inPreview mirrors live mode.
        heartZoneView.model = this;
        heartZoneView.inPreview = liveMode;
        widthTarget = rootView.findViewById(R.id.line_emptyView);
        scrollView = rootView.findViewById(R.id.scrollView);

        scrollView.setOnTouchListener(this);
        // Copies the horizontal scroll into the chart view. Outside live mode the cursor moves
        // back by the scroll since the last touch: lastTouchX 300, scrollOffset 100 and a scroll
        // of 140 put it at 260.
        scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                int x = scrollView.getScrollX();
                heartZoneView.setScrollX(x);
                if (!liveMode) {
                    int delta = x - scrollOffset;
                    moveCursorTo(lastTouchX - delta);
                    if (pendingValue < 0)
                        setHintVisible(false);
                }
            }
        };
        scrollView.getViewTreeObserver().addOnScrollChangedListener(scrollListener);

        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);

        infoPanel = (LinearLayout) rootView.findViewById(R.id.cursor_tip);
        valueLabel = (TextView) rootView.findViewById(R.id.txt_cursor_value);
        detailLabel = (TextView) rootView.findViewById(R.id.txt_cursor_units);
        hintView = rootView.findViewById(R.id.hint_container);
        emptyState = rootView.findViewById(R.id.empty_layout_parent);

        // Each global layout calls onGlobalLayout, which realigns the tooltip and empty state to
        // the hint.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);

        summaryPanel = (LinearLayout) rootView.findViewById(R.id.summary_panel);
        barViews[0] = rootView.findViewById(R.id.bar_overall);
        barViews[1] = rootView.findViewById(R.id.bar_easy);
        barViews[2] = rootView.findViewById(R.id.bar_aerobic);
        barViews[3] = rootView.findViewById(R.id.bar_interval);
        barViews[4] = rootView.findViewById(R.id.bar_sprint);
        valueLabels[0][0] = (TextView) rootView.findViewById(R.id.stat_overall_value);
        valueLabels[0][1] = (TextView) rootView.findViewById(R.id.stat_overall_unit);
        valueLabels[1][0] = (TextView) rootView.findViewById(R.id.stat_easy_value);
        valueLabels[1][1] = (TextView) rootView.findViewById(R.id.stat_easy_unit);
        valueLabels[2][0] = (TextView) rootView.findViewById(R.id.stat_aerobic_value);
        valueLabels[2][1] = (TextView) rootView.findViewById(R.id.stat_aerobic_unit);
        valueLabels[3][0] = (TextView) rootView.findViewById(R.id.stat_interval_value);
        valueLabels[3][1] = (TextView) rootView.findViewById(R.id.stat_interval_unit);
        valueLabels[4][0] = (TextView) rootView.findViewById(R.id.stat_sprint_value);
        valueLabels[4][1] = (TextView) rootView.findViewById(R.id.stat_sprint_unit);
        bodyBackground = rootView.findViewById(R.id.fragment_inspect_2);

        // In live mode the background fills the parent and the hint starts hidden.
        if (liveMode) {
            ViewGroup.LayoutParams lp = backgroundView.getLayoutParams();
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            backgroundView.setLayoutParams(lp);
            setHintVisible(false);
        }
        return rootView;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        requireActivity().getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
        if (scrollView != null)
            requireActivity().getWindow().getDecorView().getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
    }

    /**
     * Returns null when the day or chart is missing or the fragment is detached. Returns a
     * PointInfo with null texts, and hides the panel, when nothing lies under the cursor.
     * Otherwise it shows the hint, marks a selection and fills both texts.
     */
    private PointInfo buildTooltip(double smoothDistance)
    {
        if (trainingInfo == null || plan == null) return null;
        int count = dataPool.getRawCount();

        boolean hasData = trainingInfo.getRecordId() != -1;
        double distanceScale = PlanAttr.getDistanceFactor();
        PlanAttr.DataPoint2 midPoint = null;
        PlanAttr.ChartBar bar = null;
        if (!hasData) {
            // without recorded data the cursor picks the planned bar under it
            int barCount = plan.getBarCount();
            for (int i = 0; i < barCount; ++i) {
                PlanAttr.ChartBar candidate = plan.getBar(i);
                if (candidate.getStartX() <= smoothDistance && smoothDistance <= candidate.getEndX()) {
                    bar = candidate;
                    break;
                }
            }
        }
        else {
            // with recorded data the cursor picks the first sample at or after it, within one step
            if (smoothDistance >= 0) {
                synchronized (dataPool) {
                    count = dataPool.getRawCount();
                    for (int i = 0; i < count; ++i) {
                        PlanAttr.DataPoint2 point = dataPool.getRawPoint(i);
                        // Stops at the first sample at or past the cursor. With a scale of 1 and
                        // step 5, a cursor at 103 picks a sample at 106 (gap 3), but a sample at
                        // 110 (gap 7) gives no match.
                        if (smoothDistance <= point.time * distanceScale) {
                            if (point.time - smoothDistance / distanceScale <= dataPool.step)
                                midPoint = point;
                            break;
                        }
                    }
                }
            }
        }

        PointInfo cursor = new PointInfo();
        // getString below needs the fragment to be attached to a context.
        if (!isAdded())
            return null;

        String baseUnit = getString(R.string.text_bpm);
        setHintVisible(true);
        if (midPoint != null && midPoint.value != null) {
            // Recorded data shows the cursor position itself as the value text, not the sample's
            // x.
            cursor.valueText = PlanAttr.rawUnits ? AppUtils.formatDistanceText((int) smoothDistance)
                                                          : PlanAttr.formatHundredMeters((int) (smoothDistance / distanceScale));
            int value = (int) midPoint.value.doubleValue();
            cursor.labelText = String.format("%s %d", baseUnit, value);
        }
        else {
            if (bar == null) {
                setInfoVisible(false);
                hasSelection = false;
                return cursor;
            }
            // A planned bar shows its length: the x span as a duration in raw units, otherwise the
            // y span.
            int duration = bar.endX - bar.startX;
            String durationText = PlanAttr.rawUnits ? AppUtils.formatDuration(duration)
                                       : PlanAttr.formatHundredMeters(bar.endY - bar.startY);
            cursor.valueText = durationText;
            // -9999 marks an open bound: lower -9999 and upper 140 gives the unit, 140 and a down
            // arrow. Easy bars get an empty label.
            String bpmText = bar.type == PlanAttr.BarType.HZB_EASY ? "" : bar.lowerBound == -9999 ? String.format(
                    "%s %d ↓", baseUnit, bar.upperBound) : bar.upperBound == -9999 ? String.format(
                    "%s %d ↑", baseUnit, bar.lowerBound) : String.format("%s %d - %d", baseUnit, bar.lowerBound, bar.upperBound);
            cursor.labelText = bpmText;
        }
        // The panel is shown only during a drag, while the selection flag is set either way.
        if (dragging)
            setInfoVisible(true);
        hasSelection = true;
        return cursor;
    }

    private void setInfoVisible(boolean visible)
    {
        infoPanel.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setHintVisible(boolean visible)
    {
        hintView.setVisibility(visible ? View.VISIBLE : View.GONE);
        emptyState.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Runs on the worker thread and hands the view work to the main handler with no delay.
     */
    private void refresh()
    {
        loading = false;
        loadData();
        // No day found for a plan id: nothing to draw, as in addLiveSample.
        if (isLoading() || trainingInfo == null && trainingInfoId != -1)
            return;
        NetworkUtils.postDelayed(AppUtils.mainHandler,
                new Runnable() {
                    public void run() {
                        updateViews();
                    }
                },
                "Update", 0, true);
    }

    /**
     * Touches views, so it must run on the UI thread after onCreateView. Outside live mode
     * trainingInfo must be non-null unless the plan id is -1.
     */
    private void updateViews()
    {
        // Day mode uses a white background with black labels; night mode uses black with white
        // labels.
        backgroundView.setBackgroundColor(dayMode ? 0xffffffff : 0xff000000);
        bodyBackground.setBackgroundColor(dayMode ? 0x00000000 : 0xffffffff);
        // The summary shows in live mode, or when the day has an exercise.
        int summaryVisibility = liveMode || trainingInfo != null && trainingInfo.hasExercise() ? View.VISIBLE : View.GONE;
        summaryPanel.setVisibility(summaryVisibility);
        int textColor = dayMode ? 0xff000000 : 0xffffffff;
        for (int i = 0; i < 5; ++i) {
            valueLabels[i][0].setTextColor(textColor);
            valueLabels[i][1].setTextColor(textColor);
        }
        heartZoneView.refreshChart();

        // The summary panel is as wide as the root, less 80dp on each side.
        int margin = (int) InspectUtils.dpToPx(80);
        int width = rootView.getWidth();
        ViewGroup.LayoutParams panelLp = summaryPanel.getLayoutParams();
        panelLp.width = width - margin * 2;
        summaryPanel.setLayoutParams(panelLp);

        int barHeight = (int) InspectUtils.dpToPx(25);
        for (int i = 0; i < 5; ++i) {
            int minutes = (int) zoneMinutes[i];
            valueLabels[i][0].setText(InspectUtils.formatValue(minutes));
            valueLabels[i][1].setText(InspectUtils.formatUnit(minutes));
            ViewGroup.LayoutParams barLp = barViews[i].getLayoutParams();
            // Height is the share of total time times 25dp: 30 of 120 at 50px is 12px. Values
            // above 1 keep at least 1px.
            int h = (int) (minutes / (double) totalDuration * barHeight);
            if (minutes > 1) h = Math.max(1, h);
            barLp.height = h;
            barViews[i].setLayoutParams(barLp);
        }
    }

    /**
     * Appends one live point whose x is the count in raw units or the distance otherwise, and
     * whose value is the duration argument. It then slides the window, clips bars at the plan end
     * and refreshes the zone bars. It calls updateViews directly, so it must run on the UI thread.
     */
    public void addLiveSample(long workoutId, int count, int duration, long distance, ArrayList<Integer> zoneCounts)
    {
        int time = PlanAttr.rawUnits ? count : (int) distance;
        PlanAttr.DataPoint2 point = new PlanAttr.DataPoint2(time, duration);
        dataPool.addRawPoint(point);
        this.workoutId = workoutId;
        // Slides once the point passes 90% of maxValue beyond shiftIndex. With factor 1 and
        // maxValue 1500, a point at 1400 drops points before 0 and moves shiftIndex to 600.
        if (time * PlanAttr.getDistanceFactor() - shiftIndex > maxValue * 0.9) {
            int visible = (int) Math.floor(shiftIndex / PlanAttr.getDistanceFactor());
            dataPool.removeBefore(visible);
            shiftIndex += PlanAttr.rawUnits ? 600 : 2;
        }
        dataPool.step = 1;
        int renderLimit = (int) (maxValue / PlanAttr.getDistanceFactor());
        dataPool.rebuildSmoothed(renderLimit);
        // Records the finish only once, the first time the distance exceeds a nonzero plan endY.
        if (liveMode && liveFinishTime == -1 && plan != null && plan.endY != 0 && distance > plan.endY) {
            liveFinishTime = count;
            int barCount = plan.getBarCount();
            for (int i = 0; i < barCount; ++i) {
                PlanAttr.ChartBar bar = plan.getBar(i);
                bar.endX = Math.min(bar.endX, count);
            }
        }

        // Same seven-to-five mapping as loadData, using the live counts.
        if (zoneCounts != null && zoneCounts.size() == 7) {
            zoneMinutes[0] = zoneCounts.get(0) + zoneCounts.get(1);
            zoneMinutes[1] = zoneCounts.get(2);
            zoneMinutes[2] = zoneCounts.get(3);
            zoneMinutes[3] = zoneCounts.get(4);
            zoneMinutes[4] = zoneCounts.get(5) + zoneCounts.get(6);
            totalDuration = 0;
            for (int j = 0; j <= 6; ++j)
                totalDuration += zoneCounts.get(j);
        }

        if (trainingInfo != null && plan != null || trainingInfoId == -1) {
            updateViews();
        }
    }

    public boolean isLoading()
    {
        return loading;
    }

    /**
     * Clamps the screen x to the chart and converts it to a chart x, using 0 when fromScreen finds
     * no point.
     */
    void moveCursorTo(float x)
    {
        x = heartZoneView.clampScroll(x);
        TimeChartView.ChartPoint hit = heartZoneView.fromScreen(x, 0);
        double distance = (hit != null) ? hit.x : 0;
        showCursor(x, distance);
    }

    /**
     * Recomputes the chart x only when clamping moved the screen x. A null tooltip leaves the
     * labels as they were. onGlobalLayout is called directly so the panel follows the hint at
     * once.
     */
    void showCursor(float x, double smoothDistance)
    {
        float clamped = heartZoneView.clampScroll(x);
        if (x != clamped) {
            TimeChartView.ChartPoint hit = heartZoneView.fromScreen(clamped, 0);
            smoothDistance = (hit != null) ? hit.x : 0;
            x = clamped;
        }
        PointInfo cursor = buildTooltip(smoothDistance);
        if (cursor == null) return;
        valueLabel.setText(cursor.valueText);
        detailLabel.setText(cursor.labelText);
        AppUtils.alignToX(heartZoneView, x, hintView);
        onGlobalLayout();
    }

    @Override
    public void onGlobalLayout()
    {
        // Before resume, or after pause, the views are not realigned.
        if (!isResumed())
            return;
        float center = hintView.getX();
        // The info panel follows the hint's x, and the empty state is aligned against widthTarget
        // at the same x.
        AppUtils.alignHeaderToX(heartZoneView, center, 50, infoPanel);
        AppUtils.alignToX(widthTarget, center, emptyState);
    }

    /**
     * One-shot: removes itself on its first call while resumed; onResume adds it again.
     */
    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom)
    {
        if (!isResumed()) return;
        v.removeOnLayoutChangeListener(this);
        if (v == hintView) {
            AppUtils.refreshLayout(getActivity(), hintView);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The live restore in onCreateView reads InspectUtils.appContext.
        if (InspectUtils.appContext == null)
            InspectUtils.init(getContext());
        AppUtils.refreshLayout(getActivity(), hintView);
        hintView.addOnLayoutChangeListener(this);
        currentFragment = new WeakReference<TrainingPlanFragment>(this);
        startLoading();
    }

    /**
     * The posted task compares currentFragment with this fragment, so a fragment that is no longer
     * current never runs refresh.
     */
    void startLoading()
    {
        loading = true;
        NetworkUtils.postDelayed(PlanAttr.getInstance().workerHandler,
                new Runnable() {
                    public void run() {
                        if (currentFragment.get() != TrainingPlanFragment.this) return;
                        refresh();
                    }
                },
                0, true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // The keys match the reads in onCreateView, where the finish time defaults to -1.
        super.onSaveInstanceState(outState);
        Logger.debug(TAG, "onSaveInstanceState -> ");
        outState.putLong("mWorkoutID", workoutId);
        outState.putLong("mTrainingInfoID", trainingInfoId);
        outState.putInt("mDayID", dayId);
        outState.putBoolean("mLiveMode", liveMode);
        outState.putBoolean("mDayMode", dayMode);
        outState.putInt("mShift", shiftIndex);
        outState.putInt("mLiveFinishTime", liveFinishTime);
        Logger.debug(TAG, "onSaveInstanceState <- ");
    }

    /**
     * Redraws at once, so call it on the UI thread after onCreateView.
     */
    public void setDayMode(boolean dayMode)
    {
        this.dayMode = dayMode;
        this.updateViews();
    }

    /**
     * Does nothing until onCreateView has found the view.
     */
    public void setChartWidth(int px)
    {
        if (widthTarget == null)
            return;
        ViewGroup.LayoutParams layoutParams = widthTarget.getLayoutParams();
        layoutParams.width = px;
        widthTarget.setLayoutParams(layoutParams);
    }

    void setProgressVisible(boolean visible)
    {
        // INVISIBLE keeps the progress bar's space in the layout.
        progressBar.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * True from ACTION_DOWN or ACTION_MOVE until ACTION_UP; buildTooltip shows the panel only
     * while it is set.
     */
    boolean dragging;

    /**
     * Live mode swallows every touch without moving the cursor. ACTION_DOWN stops the parent from
     * intercepting the drag, and ACTION_UP lets it intercept again. Each down and move stores the
     * x and scroll offset that the scroll listener measures from.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (liveMode)
            return true;
        float touchY;
        float touchX = event.getX();
        if (!dragging && (touchY = event.getY()) < touchTopLimit)
            return false;

        switch (event.getAction()) {
            case MotionEvent.ACTION_UP: {
                rootView.getParent().requestDisallowInterceptTouchEvent(false);
                dragging = false;
                setInfoVisible(false);
                break;
            }
            case MotionEvent.ACTION_DOWN: {
                rootView.getParent().requestDisallowInterceptTouchEvent(true);
                dragging = true;
                moveCursorTo(touchX);
                lastTouchX = touchX;
                scrollOffset = heartZoneView.getScrollOffset();
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                dragging = true;
                moveCursorTo(touchX);
                lastTouchX = touchX;
                scrollOffset = heartZoneView.getScrollOffset();
                break;
            }
        }
        return true;
    }

    /**
     * Texts for the cursor labels; both stay null when buildTooltip finds nothing under the
     * cursor.
     */
    private static class PointInfo
    {
        String valueText;
        String labelText;
    }
}
