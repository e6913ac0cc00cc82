package com.branotix.fenvazo.ui.inspect;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;

/**
 * The week and month page of the inspect charts (all but heart rate): one bar per day in a
 * scrolling PeriodChartView, with the page's unit.
 */
public class InspectWeeklyFragment extends InspectBaseFragment {
    /** Rows of bars the chart keeps in view. */
    int density = 6;
    String unitLabel = "";
    ScrollView scrollView;
    private PeriodChartView chart;
    private ProgressBar progress;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        scrollView = new ScrollView(inflater.getContext());
        chart = new PeriodChartView(inflater.getContext(), null);
        chart.weeklyFragment = this;
        // a scroll view measures its child unbounded (a chart with no content size of its own is
        // 0 tall there): the chart fills the page
        scrollView.setFillViewport(true);
        scrollView.addView(chart, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) InspectUtils.dpToPx(400)));
        // the chart's margins take eight text lines (the labels above and below the rows) and each
        // of the density + 6 rows it keeps in view one line: a shorter page scrolls
        chart.setMinimumHeight(TimeChartView.getTextHeight(inflater.getContext()) * (8 + density + 6));
        root.addView(scrollView);
        progress = new ProgressBar(inflater.getContext());
        root.addView(progress, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER));
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshIfCurrent();
    }

    InspectController getSettings() {
        return findHostFragment();
    }

    void setChartHeight(int height) {
        ViewGroup.LayoutParams params = chart.getLayoutParams();
        params.height = height;
        chart.setLayoutParams(params);
    }

    void setLoading(boolean loading) {
        if (progress != null) progress.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    /** A finger lifted from the chart: the page shows its data again as loaded. */
    void onCursorReleased() {
        refreshIfCurrent();
    }

    @Override
    protected void onAttrUpdated(InspectAttr attr) {
        bindAttr(attr);
    }

    @Override
    protected void bindAttr(InspectAttr attr) {
        // the page being replaced by a day page no longer binds
        if (chart == null || attr == null || attr.currentGrouping() == InspectAttr.Grouping.Days) return;
        InspectUtils.LabelInfo unit = attr.formatCurrent(0, 1);
        unitLabel = unit.unit == null ? "" : unit.unit;
        setLoading(true);
        chart.setData(attr);
        chart.invalidate();
    }
}
