/*
 * Shows one day of heart-rate samples in a horizontally scrolling chart, with a bubble that
 * reports the time and value under a chosen x position. The static fillInspectData builds the
 * day's series from samples cached in the parent tabs fragment, refetching only when the day
 * changes, and marks gaps with null points; onResume passes the data to the chart through
 * onAttrUpdated. A long press turns on drag mode, so touch moves run showBubbleAt and
 * updateBubble, which search the series and place the anchor, bubble and guide line; lifting the
 * finger hides the bubble again. Scrolling shifts the bubble so it stays over the same data, and
 * onPause stores the scroll offset in the parent fragment.
 */
package com.branotix.fenvazo.ui.inspect;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import com.branotix.fenvazo.R;
import com.branotix.fenvazo.ui.OptionMenuDialog;
import util.NetworkUtils;
import app.fitness.AppSettings;
import app.training.DataManager;
import app.training.DayRecord;
import app.training.HeartRateSample;
import app.util.AppUtils;

public class HeartRateDayFragment extends InspectBaseFragment implements View.OnTouchListener, View.OnClickListener,
        OptionMenuDialog.OptionSelectListener, View.OnLayoutChangeListener, ViewTreeObserver.OnGlobalLayoutListener {
    private static final String TAG = HeartRateDayFragment.class.getName();

    int position;
    protected InspectTabsFragment parentFragment;
    private View rootView;
    private View anchorView;
    private MaBubble bubble;
    private View guideView;
    private TextView labelView;
    private Button timeButton;
    /**
     * Screen-relative x where the bubble was last placed; the scroll listener subtracts the scroll
     * delta from it so the bubble stays over the same sample.
     */
    protected float bubbleX;
    /**
     * Finger x minus the scroll position, so it is relative to the visible area; only
     * single-pointer events update it.
     */
    private float touchX;
    /**
     * True from a long press until the finger lifts; while true, down and move events move the
     * bubble and the scroll view may not intercept them.
     */
    private boolean dragging;
    private ProgressBar progressBar;
    private HRateChartView chart;
    HorizontalScrollView scrollView;
    /**
     * While this stays negative, every scroll hides the bubble.
     */
    protected int selectedIndex = -1;
    private View chartContainer;
    /**
     * Day start of the samples cached in the parent fragment, shared by all instances, so pages
     * for the same day reuse the cached list instead of fetching it again.
     */
    private static long lastDay;

    private void showBubbleAtTouch() {
        showBubbleAt(touchX);
        // The bubble is shown only when the chart has data.
        setBubbleVisible(chart.hasData);
    }

    private void hideBubble() {
        setBubbleVisible(false);
        setInterceptTouch(false);
    }

    // Builds the heart-rate series of the selected day; gaps are marked with null values.
    static void fillInspectData(DataManager mgr, InspectAttr attr) {
        DayRecord selectedRecord = attr.selectedPoint;
        InspectAttr.SeriesBuffer buffer = new InspectAttr.SeriesBuffer();
        long day = selectedRecord.getDayStart();
        // Adding 86400 minus one gives the last second of the day, so the window is inclusive at
        // both ends.
        long dayEnd = day + 86400L - 1L;
        long offsetValue = -1;

        // When the tabs fragment is gone, attr keeps its previous series unchanged.
        InspectTabsFragment fragment = InspectTabsFragment.instance.get();
        if (fragment == null) {
            return;
        }
        boolean needOffset = false;
        // Samples are fetched again only when nothing is cached or the selected day differs from
        // the cached one.
        if (fragment.samples == null || (lastDay != day)) {
            needOffset = true;
            // A day for which hasCompCalories is false gets no samples, which leaves the series
            // empty.
            if (selectedRecord.hasCompCalories(mgr)) {
                fragment.samples = mgr.getDailyRange(day, dayEnd);
            } else {
                fragment.samples = null;
            }
            lastDay = day;
        }

        if (fragment.samples != null && fragment.samples.size() != 0) {
            long time = 0;
            boolean start = true;
            for (HeartRateSample p : fragment.samples) {
                int value = p.getValue();
                time = p.getTime();
                if (start) {
                    // Here lastDay equals day, so when the first sample comes after the day start,
                    // a null point at the day start shows the leading gap.
                    if (day < time) {
                        buffer.addRawSample(new InspectAttr.DataPoint(lastDay, null));
                    }
                    start = false;
                }
                buffer.addRawSample(new InspectAttr.DataPoint(time, value));
                // The offset is the time of the first positive sample, and only after a fresh
                // fetch; reusing the cache leaves it at -1.
                if (needOffset && value > 0) {
                    offsetValue = time;
                    needOffset = false;
                }
            }
            if (start) {
                buffer.addRawSample(new InspectAttr.DataPoint(day, null));
            }
            // A trailing null point runs the gap from the last sample to the end of the day.
            if (time < dayEnd) {
                buffer.addRawSample(new InspectAttr.DataPoint(dayEnd, null));
            }
        }
        // rebuild also runs on an empty buffer, so attr always receives a new series once this
        // point is reached.
        buffer.rebuild();
        attr.seriesBuffer = buffer;
        attr.windowStart = day;
        attr.windowEnd = dayEnd;
        attr.offset = offsetValue;
    }

    private MaBubble.BubbleData buildBubbleData(double time) {
        if (!isAdded()) {
            return null;
        }
        InspectAttr.SeriesBuffer buffer = attr.seriesBuffer;
        if (buffer == null) {
            return null;
        }
        time = Math.min(time, chart.windowEnd);

        DateFormat formatter = new SimpleDateFormat("HH:mm:ss", Locale.US);

        InspectAttr.DataPoint p1 = null;
        InspectAttr.DataPoint p2 = null;

        int low = 0;
        int high = buffer.size() - 1;

        long check = (long) time;
        // Binary search for the segment containing the time
        while ((high - low) > 1) {
            int mid = (high + low) / 2;
            p2 = buffer.getPoint(mid);
            if (p2.time > check) {
                high = mid;
            } else {
                low = mid;
            }
        }

        int count = buffer.size();
        boolean found = false;
        p2 = null;
        // The scan starts at low and picks the first adjacent pair that brackets check; continuing
        // the example, 100 and 160 enclose 130.
        for (int i = low; i < count; i++) {
            p1 = p2;
            p2 = buffer.getPoint(i);
            if ((p1 != null) && (p1.time <= check) && (check <= p2.time)) {
                found = true;
                break;
            }
        }

        MaBubble.BubbleData result = null;
        if (found) {
            result = new MaBubble.BubbleData();
            String suffix = getString(R.string.inspect_unit_heart);
            long diff = p2.time - p1.time;
            // Points one second apart are single readings, so one time is shown, taken from p2
            // when check lands on it exactly.
            if (diff == 1) {
                if (p2.time == check) {
                    p1 = p2;
                }
                result.lines[0] = formatter.format(NetworkUtils.toDate(p1.time));
                // A null value marks a gap, so the value line stays unset.
                if (p1.value != null) {
                    result.lines[1] = String.format(Locale.getDefault(), "%d %s", (int) p1.value.doubleValue(), suffix);
                }
            } else {
                result.lines[0] = formatter.format(NetworkUtils.toDate(p1.time)) + " - " + formatter.format(NetworkUtils.toDate(p2.time));
                if (p1.value != null) {
                    // A wider span is shown as a time range, and p1's value is labelled as the
                    // average for that span.
                    result.lines[1] = String.format(Locale.getDefault(), "%s %d %s", getString(R.string.inspect_heart_average), (int) p1.value.doubleValue(), suffix);
                }
            }
        }
        return result;
    }

    private void showBubbleAt(float scrollX) {
        scrollX = chart.clampScroll(scrollX);
        TimeChartView.ChartPoint hit = chart.fromScreen(scrollX, 0.0);
        // When no chart point is hit, time 0 is used.
        updateBubble(scrollX, hit != null ? hit.x : 0);
    }

    private void setBubbleVisible(boolean value) {
        anchorView.setVisibility(value ? View.VISIBLE : View.GONE);
        bubble.setVisible(value);
    }

    @Override
    public void onOptionCanceled(int requestCode, final String name) {
    }

    @Override
    public void onOptionSelected(int requestCode, int index, String name) {
        // value holds the chart's center time here, while onPause stores the scroll offset; count
        // records which of the two was saved, 1 or 2.
        parentFragment.value = chart.getCenterTime();
        parentFragment.count = 1;
        setTimeOption(index);
        InspectController host = findHostFragment();
        if (host != null) {
            host.refresh();
        }
    }

    @Override
    protected void onAttrUpdated(InspectAttr a) {
        chart.setData(a);
    }

    @Override
    protected void bindAttr(InspectAttr a) {

    }


    @Override
    protected void onVisibilityChanged(boolean show) {
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    void setTimeOption(int idx) {
        // The range index is static, so all pages share it, and it is also saved in AppSettings.
        InspectAttr.rangeIndex = idx;
        timeButton.setText(InspectAttr.stepLabels[idx]);
        AppSettings.getInstance(getContext()).setIndex(idx);
    }

    void setInterceptTouch(boolean value) {
        dragging = value;
        // Stops the scroll view from taking move events while the bubble is being dragged.
        scrollView.requestDisallowInterceptTouchEvent(value);
    }

    void updateBubble(float x, double time) {
        float offset = chart.clampScroll(x);
        // An x outside the scrollable range is clamped, and the time is recomputed from the
        // clamped position.
        if (x != offset) {
            TimeChartView.ChartPoint hit = chart.fromScreen(offset, 0.0);
            x = offset;
            time = hit != null ? hit.x : 0;
        }
        // Centers the anchor on the one-dp guide line at x.
        AppUtils.alignToX(chart, x - InspectUtils.dpToPx(1.0F) / 2.0F, anchorView);
        bubbleX = x;

        MaBubble.BubbleData bubbleData = buildBubbleData(time);
        // With no data, the anchor has moved but the bubble keeps its previous content.
        if (bubbleData == null) {
            return;
        }
        bubble.setBubble(bubbleData);
        // Called directly so the bubble and guide line follow the anchor now, not only on the next
        // layout pass.
        onGlobalLayout();
    }


    public void setLineWidth(int width) {
        if (chartContainer == null) {
            return;
        }
        ViewGroup.LayoutParams params = chartContainer.getLayoutParams();
        params.width = width;
        // a scroll view measures its content unbounded, so the width holds only as its minimum
        chartContainer.setMinimumWidth(width);
        chartContainer.setLayoutParams(params);
    }

    protected void setLabelVisible(boolean show) {
        // The label text follows the static zoomed flag.
        labelView.setText(InspectAttr.zoomed ? R.string.inspect_zoom_out : R.string.inspect_zoom_in);
        labelView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onClick(View v) {
        if (v == timeButton) {
            FragmentManager fm = getChildFragmentManager();
            // The tag lookup stops a second menu from opening while one is showing.
            Fragment f = fm.findFragmentByTag("TIME_OPTION_MENU");
            if (f == null) {
                OptionMenuDialog dlg = OptionMenuDialog.newInstance(0, getString(R.string.inspect_range_title), InspectAttr.stepLabels, null,
                        true, "", true, InspectAttr.rangeIndex);
                dlg.show(fm, "TIME_OPTION_MENU");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        parentFragment = (InspectTabsFragment) getParentFragment();
        // The chart is given references back to this fragment and the day fragment.
        chart = (HRateChartView) (rootView = inflater.inflate(R.layout.inspect_heart_page2, container, false)).findViewById(R.id.inspect_heart_chartview);
        chart.chartFragment = this;
        chart.hostFragment = findDayFragment();
        bubbleX = 0;
        chartContainer = rootView.findViewById(R.id.inspect_heart_canvas_holder);
        chartContainer.setOnTouchListener(this);
        chartContainer.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showBubbleAtTouch();
                setInterceptTouch(true);
                // Returning false leaves the touch stream to onTouch, which moves the bubble
                // during the drag.
                return false;
            }
        });

        scrollView = (HorizontalScrollView) rootView.findViewById(R.id.inspect_heart_scroll_view);
        scrollView.getViewTreeObserver().addOnScrollChangedListener(scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                int scrollX = scrollView.getScrollX();
                // The delta is measured from the chart's last offset; with bubbleX 200 and a
                // scroll from 100 to 130, the delta is 30 and the bubble moves to 170.
                int offset = scrollX - chart.getScrollOffset();
                chart.setScrollX(scrollX);
                showBubbleAt(bubbleX - offset);
                if (selectedIndex < 0) {
                    setBubbleVisible(false);
                }
            }
        });
        labelView = (TextView) rootView.findViewById(R.id.zoom_label);
        timeButton = (Button) rootView.findViewById(R.id.button_time2);
        timeButton.setOnClickListener(this);
        timeButton.setTextColor(0xffffffff);

        progressBar = (ProgressBar) rootView.findViewById(R.id.progressbar);

        bubble = (MaBubble) rootView.findViewById(R.id.bubble_bkg);
        anchorView = rootView.findViewById(R.id.bubble_anchor);
        anchorView.addOnLayoutChangeListener(this);
        guideView = rootView.findViewById(R.id.guide_line);

        rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        rootView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // Removing before adding keeps a reattached view from registering the same
                // listeners twice on its current observer.
                ViewTreeObserver observer = v.getViewTreeObserver();
                observer.removeOnGlobalLayoutListener(HeartRateDayFragment.this);
                observer.removeOnScrollChangedListener(scrollListener);
                observer.addOnGlobalLayoutListener(HeartRateDayFragment.this);
                observer.addOnScrollChangedListener(scrollListener);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                ViewTreeObserver observer = v.getViewTreeObserver();
                observer.removeOnGlobalLayoutListener(HeartRateDayFragment.this);
                observer.removeOnScrollChangedListener(scrollListener);
            }
        });

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Unregisters the listeners added in onCreateView.
        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        if (scrollView != null) {
            scrollView.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
        }
    }

    private ViewTreeObserver.OnScrollChangedListener scrollListener;

    @Override
    public void onGlobalLayout() {
        // Layout passes before resume or after pause leave the bubble where it is.
        if (!isResumed()) {
            return;
        }

        float x = anchorView.getX();
        AppUtils.alignHeaderToX(chart, x, 50, bubble);
        AppUtils.alignToX(chartContainer, x, guideView);
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        AppUtils.refreshLayout(getActivity(), anchorView);
    }

    @Override
    public void onPause() {
        super.onPause();

        hideBubble();
        // Saves the scroll offset, tagged with count 2, for the parent fragment.
        parentFragment.value = chart.getScrollOffset();
        parentFragment.count = 2;
    }

    @Override
    public void onResume() {
        super.onResume();

        // When startTime is after selectedTime, the chart keeps its old data and the bubble is not
        // placed.
        if (attr.startTime > attr.selectedTime) {
            return;
        }
        InspectController host = findHostFragment();
        if (host != null) {
            if (attr.pageType != InspectAttr.PageType.PAGE_HRATE) {
                return;
            }
            // When a host exists, data is applied only on the heart-rate page and when the host's
            // grouping matches attr.
            if (host.grouping != attr.currentGrouping()) {
                return;
            }
            onAttrUpdated(attr);
        } else {
            onAttrUpdated(attr);
        }

        // Posted to the main handler so the bubble is placed at the left edge after the current
        // main-thread work is done.
        AppUtils.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                showBubbleAt(0);
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getPointerCount() == 1) {
            touchX = event.getX() - scrollView.getScrollX();
        }

        switch (event.getAction()) {
            // Lifting the finger hides the bubble and ends drag mode.
            case MotionEvent.ACTION_UP:
                hideBubble();
                return false;
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    showBubbleAtTouch();
                }
                return false;
            default:
                break;
        }
        // Every event returns false, so the long-click listener and the other views still receive
        // the touch stream.
        return false;
    }

}
