package com.branotix.fenvazo.ui.inspect;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.branotix.fenvazo.R;

import java.util.Calendar;

import app.training.DataManager;
import app.training.DayRecord;

/**
 * The inspect screen: one measure (steps, calories, distance, sleep or duration, heart rate,
 * weight) by day, week or month around a given day. It holds the page's attributes, loads their
 * data and hosts the chart page (InspectChartFragment) under a Days / Weeks / Months switch.
 * Category 0 is the daily history; any other category is the workout history of that category.
 */
public class InspectController extends Fragment {

    /** Told when a bar (a range of days) is picked on the summary chart, and when the grouping changes. */
    public interface RangeListener {
        void onRangeSelected(long startMillis, long endMillis, InspectAttr.Grouping grouping);
    }

    /** The data of the page loaded last; a bucket filled for older data is dropped. */
    static java.lang.ref.WeakReference<Object> currentRef = new java.lang.ref.WeakReference<>(null);

    public int categoryId;
    /** The day shown, in milliseconds (the pages' times are in seconds). */
    public long date;
    public InspectAttr.PageType pageType = InspectAttr.PageType.PAGE_STEP;
    public InspectAttr.Grouping grouping = InspectAttr.Grouping.Days;
    public int currentPosition;
    public InspectAttr attr;
    public InspectAttr detailAttr;
    public ViewGroup container;
    public String title;
    public RangeListener rangeListener;
    private long focusBegin = -1, focusEnd = -1, selectedEnd;
    private volatile boolean cancelled;
    private boolean touching;
    private TextView[] groupingTabs;

    public static InspectController newInstance(int categoryId, InspectAttr.PageType pageType, long date, int grouping) {
        return newInstance(categoryId, pageType.toIndex(), date, grouping, -1, -1);
    }

    /** pageIndex as PageType.toIndex gives it; grouping 0 days, 1 weeks, 2 months. */
    public static InspectController newInstance(int categoryId, int pageIndex, long date, int grouping, long focusBegin, long focusEnd) {
        InspectController f = new InspectController();
        Bundle args = new Bundle();
        args.putInt("categoryId", categoryId);
        args.putInt("pageIndex", pageIndex);
        args.putLong("date", date);
        args.putInt("grouping", grouping);
        args.putLong("focusBegin", focusBegin);
        args.putLong("focusEnd", focusEnd);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        InspectAttr.initLabels(requireContext());
        Bundle args = savedInstanceState != null ? savedInstanceState : requireArguments();
        categoryId = args.getInt("categoryId");
        date = args.getLong("date", System.currentTimeMillis());
        focusBegin = args.getLong("focusBegin", -1);
        focusEnd = args.getLong("focusEnd", -1);
        int g = args.getInt("grouping");
        grouping = InspectAttr.Grouping.values()[Math.max(0, Math.min(2, g))];
        InspectAttr.PageType p = InspectAttr.PageType.fromIndex(this, args.getInt("pageIndex"));
        pageType = p != null ? p : InspectAttr.PageType.PAGE_STEP;
        attr = new InspectAttr();
        detailAttr = new InspectAttr();
        applySettings();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("categoryId", categoryId);
        outState.putInt("pageIndex", pageType.toIndex());
        outState.putLong("date", date);
        outState.putInt("grouping", grouping.ordinal());
        outState.putLong("focusBegin", focusBegin);
        outState.putLong("focusEnd", focusEnd);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout tabs = new LinearLayout(inflater.getContext());
        int[] labels = {R.string.inspect_days, R.string.inspect_weeks, R.string.inspect_months};
        groupingTabs = new TextView[labels.length];
        int pad = (int) InspectUtils.dpToPx(10);
        for (int i = 0; i < labels.length; i++) {
            final InspectAttr.Grouping g = InspectAttr.Grouping.values()[i];
            TextView tab = new TextView(inflater.getContext());
            tab.setText(labels[i]);
            tab.setGravity(android.view.Gravity.CENTER);
            tab.setPadding(pad, pad, pad, pad);
            tab.setOnClickListener(v -> setGrouping(g));
            tabs.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            groupingTabs[i] = tab;
        }
        root.addView(tabs);
        container = new FrameLayout(inflater.getContext());
        container.setId(R.id.inspect_container);
        root.addView(container, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        if (getChildFragmentManager().findFragmentById(R.id.inspect_container) == null) {
            getChildFragmentManager().beginTransaction().replace(R.id.inspect_container, InspectChartFragment.newInstance()).commit();
        }
        showGroupingTabs();
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        cancelled = false;
    }

    @Override
    public void onPause() {
        cancelled = true;
        super.onPause();
    }

    public InspectAttr.HistoryMode getHistoryMode() {
        return categoryId == 0 ? InspectAttr.HistoryMode.DAILY_HISTORY : InspectAttr.HistoryMode.WORKOUT_HISTORY;
    }

    public InspectAttr.Grouping getGrouping() {
        return grouping;
    }

    /** Whether the page is leaving: long drawing and loading passes stop when it is. */
    public boolean isCancelled() {
        return cancelled;
    }

    public boolean isMetric() {
        return InspectUtils.metricUnits == null || InspectUtils.metricUnits;
    }

    public long getRangeStart() {
        return attr.rangeStart;
    }

    public long getRangeEnd() {
        return attr.rangeEnd;
    }

    /** A list beside the chart is being dragged: the chart leaves the touch to it meanwhile. */
    public void setTouching(boolean touching) {
        this.touching = touching;
        if (container != null) container.requestDisallowInterceptTouchEvent(!touching);
    }

    /** A bar (a day of the week or month shown) was picked on the summary chart: true when it is a new pick. */
    public boolean selectRange(long startMillis, long endMillis, InspectAttr.Grouping grouping) {
        if (attr.selectedTime == startMillis) return false;
        attr.selectedTime = startMillis;
        selectedEnd = endMillis;
        return true;
    }

    /** The day shown from now on: the picked bar's start (in seconds), unless the day shown lies in that bar. */
    public void setSelectedTime(long seconds) {
        if (date / 1000L < seconds || date / 1000L > selectedEnd) date = seconds * 1000L;
    }

    public void selectPage(int index) {
        InspectAttr.PageType p = InspectAttr.PageType.fromIndex(this, index);
        if (p != null) setPageType(p);
    }

    public void setPageType(InspectAttr.PageType type) {
        pageType = type;
        applySettings();
        InspectChartFragment chart = getChartPage();
        if (chart != null && chart.isResumed()) {
            chart.updateSelectorImages(type);
            chart.swapPageFragment();
            chart.loadChartFragment();
        }
    }

    public void setGrouping(InspectAttr.Grouping g) {
        grouping = g;
        applySettings();
        showGroupingTabs();
        InspectChartFragment chart = getChartPage();
        if (chart != null && chart.isResumed()) chart.onRangeChanged(g);
        if (rangeListener != null) rangeListener.onRangeSelected(attr.rangeStart * 1000L, (attr.rangeEnd + 1) * 1000L, g);
    }

    /** Shows the chart page's selectors and info for the current page. */
    public void showSelectedFragment() {
        InspectChartFragment chart = getChartPage();
        if (chart != null && chart.isResumed()) {
            chart.updateSelectorImages(pageType);
            chart.swapPageFragment();
        }
    }

    /**
     * The summary chart has drawn (or a bar was picked): the pages under it load for the range,
     * while the summary chart keeps its buckets (setting them again would draw and refresh anew).
     */
    public void refresh() {
        load(false);
    }

    /** Loads the page's data for its range and hands it to the pages shown. */
    public void refreshData() {
        load(true);
    }

    private void load(boolean summary) {
        if (getContext() == null) return;
        applySettings();
        attr.requestSeq++;
        attr.zoneData = new Object();
        currentRef = new java.lang.ref.WeakReference<>(attr.zoneData);
        // the summary chart's days, weeks or months fill again for this page and grouping
        if (summary) {
            attr.summaryGroups = new InspectAttr.TimeBuckets();
            attr.summaryGroups.setGrouping(grouping);
        }
        DataManager dm = new DataManager(getContext());
        if (grouping == InspectAttr.Grouping.Days) {
            attr.selectedPoint = dm.getItemAt(attr.rangeEnd, 1L);
            // a day with no record: the heart-rate chart's zones read the day as the other pages load it
            if (attr.selectedPoint == null && pageType == InspectAttr.PageType.PAGE_HRATE)
                attr.selectedPoint = DayRecord.load(getContext(), null, attr.rangeStart, attr.rangeEnd);
            // the heart-rate page's day curve (the tabs page under the chart holds its samples)
            if (attr.selectedPoint != null && pageType == InspectAttr.PageType.PAGE_HRATE && InspectTabsFragment.instance != null)
                HeartRateDayFragment.fillInspectData(dm, attr);
            if (attr.selectedPoint != null) InspectHostFragment.loadData(dm, attr);
        } else {
            // the week's or month's days, as the period charts draw them
            attr.primaryGroups = InspectHostFragment.buildSeries(dm, attr);
        }
        InspectHostFragment.refreshSelection(attr);
        attr.loaded = true;
        attr.loadedSeq = attr.requestSeq;
        notifyDataChanged(summary);
    }

    /** Tells the pages shown that the attributes changed. */
    public void notifyDataChanged() {
        notifyDataChanged(true);
    }

    private void notifyDataChanged(boolean summary) {
        InspectChartFragment chart = getChartPage();
        if (chart != null && chart.isResumed()) {
            chart.bindAttr(attr);
            if (summary) chart.updateChart(attr.asSummary());
            chart.onAttrUpdated(attr);
        }
    }

    private InspectChartFragment getChartPage() {
        if (!isAdded() || getView() == null) return null;
        Fragment f = getChildFragmentManager().findFragmentById(R.id.inspect_container);
        return f instanceof InspectChartFragment ? (InspectChartFragment) f : null;
    }

    private void showGroupingTabs() {
        if (groupingTabs == null) return;
        for (int i = 0; i < groupingTabs.length; i++) {
            groupingTabs[i].setSelected(i == grouping.ordinal());
            groupingTabs[i].setTextColor(i == grouping.ordinal() ? 0xff1e88e5 : 0xff606060);
        }
    }

    /** Puts page, mode, grouping and range (the day, its week or its month) into the attributes. */
    private void applySettings() {
        attr.pageType = pageType;
        attr.historyMode = getHistoryMode();
        attr.viewMode = grouping == InspectAttr.Grouping.Days ? InspectAttr.ViewMode.TIME : InspectAttr.ViewMode.PERIOD;
        if (attr.summaryGroups == null) attr.summaryGroups = new InspectAttr.TimeBuckets();
        attr.summaryGroups.setGrouping(grouping);
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(focusBegin > 0 ? focusBegin : date);
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        Calendar end = (Calendar) start.clone();
        if (grouping == InspectAttr.Grouping.Weeks) {
            start.set(Calendar.DAY_OF_WEEK, start.getFirstDayOfWeek());
            end.setTimeInMillis(start.getTimeInMillis());
            end.add(Calendar.DAY_OF_MONTH, 7);
        } else if (grouping == InspectAttr.Grouping.Months) {
            start.set(Calendar.DAY_OF_MONTH, 1);
            end.setTimeInMillis(start.getTimeInMillis());
            end.add(Calendar.MONTH, 1);
        } else {
            end.add(Calendar.DAY_OF_MONTH, 1);
        }
        // The pages and the data layer count time in seconds.
        attr.rangeStart = start.getTimeInMillis() / 1000L;
        attr.rangeEnd = (focusEnd > 0 ? focusEnd : end.getTimeInMillis()) / 1000L - 1;
        attr.startTime = attr.rangeStart;
        if (attr.selectedTime < 0) attr.selectedTime = attr.rangeStart;
        attr.windowStart = attr.rangeStart;
        attr.windowEnd = attr.rangeEnd;
        attr.position = currentPosition;
        detailAttr.pageType = pageType;
    }

}
