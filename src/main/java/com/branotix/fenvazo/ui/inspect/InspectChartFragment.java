/*
 * Hosts the inspect chart screen: six page selectors, a summary pane, an info pane and a container
 * holding the chart fragment for the current page and grouping. A selector click asks the host
 * controller to select that page. onResume and onRangeChanged go through loadChartFragment, which
 * swaps in the chart fragment class chartClassFor picks and posts a refresh that clears data,
 * reloads it from the host and runs refreshLayout. refreshLayout sets pane visibility by history
 * mode and calls adjustChartHeight, which sizes the chart container from the host container's
 * height. Several methods look up the host through findHostFragment and return early when it is
 * null.
 */
package com.branotix.fenvazo.ui.inspect;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.branotix.fenvazo.R;

import app.util.AppUtils;
import app.util.AppUtils2;
import logging.Logger;
import util.NetworkUtils;

import java.lang.ref.WeakReference;
import java.util.Arrays;

public class InspectChartFragment extends InspectHostFragment
        implements View.OnClickListener {
    private final static String TAG = InspectChartFragment.class.getSimpleName();

    private ViewGroup firstSelector;
    private ViewGroup secondSelector;
    private ViewGroup thirdSelector;
    private ViewGroup fourthSelector;
    private ViewGroup fifthSelector;
    private ViewGroup sixthSelector;
    private ViewGroup chartContainer;

    private ImageView firstSelectorIcon;
    private ImageView secondSelectorIcon;
    private ImageView thirdSelectorIcon;
    private ImageView fourthSelectorIcon;
    private ImageView fifthSelectorIcon;
    private ImageView sixthSelectorIcon;

    /**
     * Set by each adjustChartHeight call from the host controller's container height, before the
     * panes' heights are subtracted.
     */
    int chartHeight;

    public static InspectChartFragment newInstance() {
        return new InspectChartFragment();
    }

    /**
     * Maps a page to its toggle drawable, using the on variant when it is the selected page. Page
     * types without a case give 0.
     */
    private @DrawableRes int getSelectorIconRes(InspectAttr.PageType pageType,
                                                InspectAttr.PageType selectedPageType) {
        int iconRes = 0;

        switch (pageType) {
            case PAGE_COLORIE:
                iconRes = pageType == selectedPageType ?
                        R.drawable.colories_toggle_on : R.drawable.colories_toggle_off;
                break;
            case PAGE_DISTANCE:
                iconRes = pageType == selectedPageType ?
                        R.drawable.distance_toggle_on : R.drawable.distance_toggle_off;
                break;

            case PAGE_STEP:
                iconRes = pageType == selectedPageType ?
                        R.drawable.steps_toggle_on : R.drawable.steps_toggle_off;
                break;

            case PAGE_DURATION:
                iconRes = pageType == selectedPageType ?
                        R.drawable.duration_toggle_on : R.drawable.duration_toggle_off;
                break;

            case PAGE_SLEEP:
                iconRes = pageType == selectedPageType ?
                        R.drawable.sleep_toggle_on : R.drawable.sleep_toggle_off;
                break;

            case PAGE_HRATE:
                iconRes = pageType == selectedPageType ?
                        R.drawable.heart_rate_toggle_on : R.drawable.heart_rate_toggle_off;
                break;

            case PAGE_WEIGHT:
                iconRes = pageType == selectedPageType ?
                        R.drawable.weight_toggle_on : R.drawable.weight_toggle_off;
                break;
        }

        return iconRes;
    }

    @Override
    public void onClick(View view) {
        // No page switching happens while InspectAttr.sleepChart is set.
        if (InspectAttr.sleepChart) {
            return;
        }
        // The selector's position in this list, 0 to 5, is the page index passed to selectPage;
        // indexOf gives -1 for any other view.
        int index = Arrays.asList(firstSelector, secondSelector, thirdSelector, fourthSelector,
                fifthSelector, sixthSelector).indexOf(view);
        InspectController hostFragment = findHostFragment();

        if (hostFragment == null) {
            return;
        }

        // In workout history onResume hides the fifth and sixth selectors, and their clicks are
        // ignored here as well.
        if (hostFragment.getHistoryMode() == InspectAttr.HistoryMode.WORKOUT_HISTORY &&
                (view == fifthSelector || view == sixthSelector)) {
            return;
        }

        // Re-clicking the current page is ignored.
        if (index == hostFragment.pageType.toIndex()) {
            return;
        }
        hostFragment.selectPage(index);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        chartView = (ViewGroup) inflater.inflate(R.layout.inspect_chart, container, false);
        firstSelector = chartView.findViewById(R.id.inspect_first_selector);
        secondSelector = chartView.findViewById(R.id.inspect_second_selector);
        thirdSelector = chartView.findViewById(R.id.inspect_third_selector);
        fourthSelector = chartView.findViewById(R.id.inspect_fourth_selector);
        fifthSelector = chartView.findViewById(R.id.inspect_fifth_selector);
        sixthSelector = chartView.findViewById(R.id.inspect_sixth_selector);
        firstSelectorIcon = chartView.findViewById(R.id.inspect_first_selector_icon);
        secondSelectorIcon = chartView.findViewById(R.id.inspect_second_selector_icon);
        thirdSelectorIcon = chartView.findViewById(R.id.inspect_third_selector_icon);
        fourthSelectorIcon = chartView.findViewById(R.id.inspect_fourth_selector_icon);
        fifthSelectorIcon = chartView.findViewById(R.id.inspect_fifth_selector_icon);
        sixthSelectorIcon = chartView.findViewById(R.id.inspect_sixth_selector_icon);
        firstSelector.setOnClickListener(this);
        secondSelector.setOnClickListener(this);
        thirdSelector.setOnClickListener(this);
        fourthSelector.setOnClickListener(this);
        fifthSelector.setOnClickListener(this);
        sixthSelector.setOnClickListener(this);
        topPanel = chartView.findViewById(R.id.chart_summary_pane);
        middlePanel = chartView.findViewById(R.id.chart_graph_pane);
        bottomPanel = chartView.findViewById(R.id.chart_info_pane);
        chartContainer = chartView.findViewById(R.id.chart_container);
        // The bottom info pane starts hidden unless grouping is Days. refreshLayout later sets it
        // again from history mode and grouping.
        if (findHostFragment().getGrouping() != InspectAttr.Grouping.Days) {
            bottomPanel.setVisibility(View.GONE);
        }
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // The summary child is added only when absent, so a recreated view that still holds one
        // keeps it instead of getting a second.
        if (getSummaryChild() == null) {
            transaction.replace(R.id.chart_summary_pane, SummaryFragment.newInstance());
        }

        transaction.commit();

        return chartView;
    }

    @Override
    public void onResume() {
        super.onResume();

        InspectController hostFragment = findHostFragment();

        if (hostFragment != null) {
            // loadChartFragment runs here with the page type the host already has; the
            // workout-history fallback below is applied only afterwards.
            onRangeChanged(hostFragment.getGrouping());

            InspectAttr.PageType pageType = hostFragment.pageType;

            // In workout history, a weight or heart-rate page is replaced by the step page before
            // it is stored with setPageType.
            if (hostFragment.getHistoryMode() == InspectAttr.HistoryMode.WORKOUT_HISTORY &&
                    (pageType == InspectAttr.PageType.PAGE_WEIGHT ||
                            pageType == InspectAttr.PageType.PAGE_HRATE)) {
                pageType = InspectAttr.PageType.PAGE_STEP;
            }

            hostFragment.setPageType(pageType);
        }

        if (hostFragment == null) {
            return;
        }

        boolean isFitPro = AppUtils2.isSupportedDevice(getContext());
        // The fifth selector shows only in daily history on a device that
        // AppUtils2.isSupportedDevice accepts; the sixth shows in daily history on any device.
        fifthSelector.setVisibility(hostFragment.getHistoryMode() == InspectAttr.HistoryMode.DAILY_HISTORY ?
                isFitPro ? View.VISIBLE : View.GONE : View.GONE);
        sixthSelector.setVisibility(hostFragment.getHistoryMode() == InspectAttr.HistoryMode.DAILY_HISTORY ?
                View.VISIBLE : View.GONE);
    }

    /**
     * Any grouping change rebuilds the chart through loadChartFragment.
     */
    void onRangeChanged(InspectAttr.Grouping range) {
        loadChartFragment();
    }

    /**
     * Sizes chartContainer for the current page and grouping. It does nothing unless the host
     * exists and is resumed.
     */
    void adjustChartHeight(InspectAttr.Grouping range) {
        InspectController hostFragment = findHostFragment();

        if (hostFragment == null || !hostFragment.isResumed()) {
            return;
        }
        chartHeight = hostFragment.container.getHeight();
        int minHeight = (int) InspectUtils.dpToPx(200);
        int scrollHeight = (int) InspectUtils.dpToPx(190);
        int top = topPanel.getLayoutParams().height;
        int middle = middlePanel.getLayoutParams().height;
        int sub = bottomPanel.getLayoutParams().height;
        // This is the space left for the chart after the summary and graph panes' layout heights
        // are taken from the host container's height.
        int height = chartHeight - top - middle;
        int unit = TimeChartView.getTextHeight(getActivity());
        InspectUtils.ChartPadding padding = new InspectUtils.ChartPadding(0, 0, 0, 6);
        // scale is the span of one bar step from PeriodChartView.barSpan, computed from a
        // text-height unit and a 190 dp scroll height. abs keeps it positive for the division and
        // multiplication below.
        this.scale = Math.abs(PeriodChartView.barSpan(new InspectUtils.Bounds(padding.minX, padding.maxY, padding.maxX, padding.minY), unit * 5, scrollHeight - unit * 3 - 1));

        switch (range) {
            case Days: {
                pageIndex = 0;
                break;
            }
            case Weeks: {
                pageIndex = 0;
                break;
            }
            // For months, pageIndex counts the whole scale steps that fit above the 200 dp
            // minimum. Example: minHeight 600 px, height 820 and scale 40 give (820 - 600) / 40 =
            // 5.5, truncated to 5.
            case Months: {
                pageIndex = 0;
                if (height > minHeight) {
                    pageIndex = (int) ((height - minHeight) / this.scale);
                }
                break;
            }
        }

        switch (hostFragment.pageType) {
            // The heart-rate page keeps all remaining space, less the bottom pane's height in Days
            // grouping.
            case PAGE_HRATE: {
                if (range == InspectAttr.Grouping.Days) {
                    height -= sub;
                }
                break;
            }

            default: {
                // Other pages get the minimum plus pageIndex steps: 600 + 5 * 40 = 800 in the
                // example above. Days and Weeks leave pageIndex at 0, so the container is exactly
                // the 200 dp minimum.
                height = (int) Math.floor(minHeight + pageIndex * this.scale);
                break;
            }
        }

        ViewGroup.LayoutParams params = chartContainer.getLayoutParams();
        params.height = height;
        chartContainer.setLayoutParams(params);
    }

    /**
     * Refreshes all six selector icons. Each asks PageType.fromIndex which page sits at its
     * position and shows the on drawable only if that page equals curPage.
     */
    void updateSelectorImages(InspectAttr.PageType curPage) {
        InspectController hostFragment = findHostFragment();

        if (hostFragment == null) {
            return;
        }

        Logger.debug(TAG, "kpl setSelectorImg");

        int iconRes = getSelectorIconRes(InspectAttr.PageType.fromIndex(hostFragment, 0), curPage);
        firstSelectorIcon.setImageResource(iconRes);

        iconRes = getSelectorIconRes(InspectAttr.PageType.fromIndex(hostFragment, 1), curPage);
        secondSelectorIcon.setImageResource(iconRes);

        iconRes = getSelectorIconRes(InspectAttr.PageType.fromIndex(hostFragment, 2), curPage);
        thirdSelectorIcon.setImageResource(iconRes);

        iconRes = getSelectorIconRes(InspectAttr.PageType.fromIndex(hostFragment, 3), curPage);
        fourthSelectorIcon.setImageResource(iconRes);

        iconRes = getSelectorIconRes(InspectAttr.PageType.fromIndex(hostFragment, 4), curPage);
        fifthSelectorIcon.setImageResource(iconRes);

        iconRes = getSelectorIconRes(InspectAttr.PageType.fromIndex(hostFragment, 5), curPage);
        sixthSelectorIcon.setImageResource(iconRes);
    }

    /**
     * Replaces the info pane's fragment with a new InspectSummaryFragment only when no summary
     * child exists or its page differs from the host's pageType.
     */
    void swapPageFragment() {
        InspectSummaryFragment summaryFragment = getSummaryChild();
        InspectController hostFragment = findHostFragment();

        if (summaryFragment != null && summaryFragment.page == hostFragment.pageType) {
            return;
        }

        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.chart_info_pane, InspectSummaryFragment.newInstance());
        transaction.commit();
    }

    /**
     * Makes sure chart_container holds a fragment of the class chartClassFor returns for the
     * host's grouping and page, then schedules a data refresh.
     */
    void loadChartFragment() {
        final InspectController hostFragment = findHostFragment();
        InspectAttr.Grouping grouping = hostFragment.grouping;
        FragmentManager fragmentManager = getChildFragmentManager();
        // hostRef is weak, so a collected fragment reads as null, fails isInstance below and leads
        // to a new one.
        InspectBaseFragment childFragment = hostRef != null ? hostRef.get() : null;
        Class<? extends InspectBaseFragment> newClass =
                chartClassFor(grouping, hostFragment.pageType);
        onVisibilityChanged(true);

        // The fragment is replaced only when the class changes; with the same class the instance
        // is kept and only the posted refresh runs.
        if (!newClass.isInstance(childFragment)) {
            try {
                // Class.newInstance needs a public no-argument constructor on the chart fragment
                // class.
                childFragment = newClass.newInstance();
                hostRef = new WeakReference<>(childFragment);
            } catch (java.lang.InstantiationException ise) {
                ise.printStackTrace();
            } catch (IllegalAccessException iae) {
                iae.printStackTrace();
            }

            FragmentTransaction transaction = fragmentManager.beginTransaction();

            transaction.replace(R.id.chart_container, childFragment);
            transaction.commit();
        }

        // The refresh goes to AppUtils.mainHandler with a zero delay instead of running inline.
        // When it runs, it looks up the host again and stops if the host is gone.
        NetworkUtils.postDelayed(AppUtils.mainHandler, new Runnable() {
            @Override
            public void run() {
                InspectController hostFragment = findHostFragment();
                if (hostFragment == null) {
                    return;
                }
                // Order matters: this fragment's data is cleared, the host reloads, and then
                // visibility and height are redone.
                onAttrUpdated(null);
                hostFragment.refreshData();
                InspectChartFragment.this.refreshLayout();
            }
        }, 0, true);
    }

    void refreshLayout() {
        final InspectController hostFragment = findHostFragment();

        if (hostFragment == null) {
            return;
        }
        // hideControls is true in daily history. In that mode the chart container is visible and
        // the bottom pane shows only for Days grouping; in other modes both are gone.
        InspectAttr.Grouping grouping = hostFragment.grouping;
        final boolean hideControls = hostFragment.getHistoryMode() ==
                InspectAttr.HistoryMode.DAILY_HISTORY;

        // The visibility changes are posted while adjustChartHeight runs at once. The height uses
        // the panes' layout-param heights, not their visibility, so it does not depend on that
        // order.
        AppUtils.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                int subPanelVisibility = hideControls
                        && hostFragment.getGrouping() == InspectAttr.Grouping.Days ?
                        View.VISIBLE : View.GONE;
                bottomPanel.setVisibility(subPanelVisibility);

                int containerVisibility = hideControls ?
                        View.VISIBLE : View.GONE;
                chartContainer.setVisibility(containerVisibility);
            }
        });
        adjustChartHeight(grouping);
    }
}
