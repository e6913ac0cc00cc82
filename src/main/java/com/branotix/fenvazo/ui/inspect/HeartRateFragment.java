/*
 * Shows two per-day heart-rate period charts in a scroll view and lets the user long-press either
 * one to scrub a marker and value bubble across its days. A long press sets selectedChart to 1 or
 * 2 and stops the scroll view from intercepting touches. Later down and move events feed touchX
 * into updateBubbleAt, which turns x into a day index, moves the marker, fills the bubble from
 * buildBubbleData and re-aligns it via onGlobalLayout. Lifting or cancelling the touch, new data
 * and onResume all go through resetSelection, which hides the bubble and clears the selection.
 */
package com.branotix.fenvazo.ui.inspect;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.branotix.fenvazo.R;

import app.util.AppUtils;
import app.util.AppUtils2;
import util.NetworkUtils;

import java.util.Date;

public class HeartRateFragment extends InspectBaseFragment
        implements View.OnTouchListener, View.OnLayoutChangeListener,
        ViewTreeObserver.OnGlobalLayoutListener, View.OnLongClickListener {
    /*
    * Fields
    * ======
    */
    private static final String TAG = HeartRateFragment.class.getName();

    private ScrollView scrollView;
    private View progressView;
    private View firstPanel;
    private HRPeriodChartView firstChart;
    private View firstMarker;
    private MaBubble firstBubble;

    private View firstTouchArea;
    private ImageView firstIcon;
    private TextView firstLabel;
    private TextView firstValue;
    private View secondPanel;
    private HRPeriodChartView secondChart;
    private View secondMarker;
    private MaBubble secondBubble;
    private View secondTouchArea;
    private ImageView secondIcon;
    private TextView secondLabel;

    // Bubble selection
    private boolean scrollLocked;
    /**
     * Last x of any touch event on either touch area, in that view's coordinates; showBubbles
     * reads it so the bubble opens where the finger is.
     */
    private float touchX;
    /*
    * Methods
    * =======
    */

    private void showBubbles() {
        setBubbleVisible(true);
        updateBubbleAt(touchX);
    }

    private void resetSelection() {
        setScrollInterceptDisabled(false);
        // Hides the bubble of the chart still selected; this must run before selectedChart is
        // cleared, because with 0 the second chart's marker and bubble would be hidden instead.
        setBubbleVisible(false);
        selectedChart = 0;
    }

    private MaBubble.BubbleData buildBubbleData(int index) {
        HRPeriodChartView chart = selectedChart == 1 ? firstChart : secondChart;
        MaBubble.BubbleData data = new MaBubble.BubbleData();
        // Each index adds one 86400-second day to baseTime, so index 3 gives the date three days
        // after baseTime.
        Date date = NetworkUtils.toDate(chart.baseTime + 86400 * index);
        data.lines[0] = AppUtils2.formatDateShort(InspectUtils.appContext, date);
        InspectAttr.ZoneBucket bucket = (InspectAttr.ZoneBucket) chart.buckets.getOrCreate(index);

        if (selectedChart == 1) {
            if ((bucket.zoneStart == -1) && (bucket.zoneEnd == -1)) {
                return null;
            }

            String suffix = getString(R.string.hrdec4);

            if (bucket.zoneStart == -1) {
                data.lines[1] = "";
            } else {
                data.lines[1] = String.format("%d %s", bucket.zoneStart, suffix);
            }

            if (bucket.zoneEnd == -1) {
                data.lines[2] = "";
            } else {
                data.lines[2] = String.format("%d %s", bucket.zoneEnd, suffix);
            }
        } else {
            // For the second chart the bubble shows a fixed label and the bucket's totalZone
            // formatted as a duration, or nothing when hasZoneData is false.
            if (!bucket.hasZoneData()) {
                return null;
            }
            data.lines[1] = getString(R.string.heart_extended);

            data.lines[2] = AppUtils.formatDuration(bucket.totalZone());
        }
        return data;
    }

    /**
     * Keeps scrollLocked in step with the scroll view's intercept flag, so onTouch only scrubs
     * while the scroll view is told to leave the gesture alone.
     */
    private void setScrollInterceptDisabled(boolean value) {
        scrollLocked = value;
        scrollView.requestDisallowInterceptTouchEvent(value);
    }

    private void updateBubbleAt(float x) {
        HRPeriodChartView chart = selectedChart == 1 ? firstChart : secondChart;
        View marker = selectedChart == 1 ? firstMarker : secondMarker;
        MaBubble panel = selectedChart == 1 ? firstBubble : secondBubble;

        // Nothing can be placed before the chart has buckets and a range.
        if (chart.buckets == null) {
            return;
        }
        if (chart.chartRange == null) {
            return;
        }

        // The touch x is mapped to chart coordinates and truncated to a day index, or 0 when no
        // point comes back. It is then clamped to 0..maxIndex: 7.8 becomes 7, -2 becomes 0, and 40
        // with maxIndex 30 becomes 30.
        TimeChartView.ChartPoint point = chart.fromScreen(x, 0.0);
        int index = (int) (point != null ? point.x : 0.0);
        int count = chart.buckets.maxIndex;
        index = Math.min(Math.max(0, index), count);
        // The clamped index is mapped back to a screen x, so the marker snaps to the day's
        // position rather than following the finger exactly.
        float y = (float) chart.toScreenX(index, false).doubleValue();
        AppUtils.setBubblePosition(chart, y, marker);
        MaBubble.BubbleData data = buildBubbleData(index);

        panel.setBubble(data);
        // Lines whose text is empty, such as a missing zone value, are hidden.
        if (data != null) {
            panel.setLineVisible(1, !data.lines[1].isEmpty());
            panel.setLineVisible(2, !data.lines[2].isEmpty());
        }
        // Re-aligns the bubble to the marker at once; the registered global layout listener
        // repeats this on later layout passes.
        onGlobalLayout();
    }

    /**
     * 1 means the first chart, 2 the second and 0 none. Each view-picking ternary tests only for
     * 1, so 0 and 2 both resolve to the second chart's views.
     */
    private int selectedChart;

    private void setBubbleVisible(boolean value) {
        View marker = selectedChart == 1 ? firstMarker : secondMarker;
        MaBubble bubble = selectedChart == 1 ? firstBubble : secondBubble;
        marker.setVisibility(value ? View.VISIBLE : View.GONE);
        bubble.setVisible(value);
    }

    /**
     * New data goes to both charts and any open selection is dropped, since its index may refer to
     * a day the new buckets lack.
     */
    @Override
    protected void onAttrUpdated(InspectAttr attr) {
        firstChart.setData(attr);
        secondChart.setData(attr);
        resetSelection();
    }

    @Override
    protected void bindAttr(InspectAttr attr) {

    }

    @Override
    protected void onVisibilityChanged(boolean visible) {
        progressView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * INVISIBLE rather than GONE keeps the legend's space, so toggling it does not shift the
     * charts. The second panel has no value view.
     */
    void setLabelsVisible(boolean value) {
        firstIcon.setVisibility(value ? View.VISIBLE : View.INVISIBLE);
        firstLabel.setVisibility(value ? View.VISIBLE : View.INVISIBLE);
        firstValue.setVisibility(value ? View.VISIBLE : View.INVISIBLE);
        secondIcon.setVisibility(value ? View.VISIBLE : View.INVISIBLE);
        secondLabel.setVisibility(value ? View.VISIBLE : View.INVISIBLE);
    }

    /*
    * Events and listeners
    * ====================
    */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        scrollView = (ScrollView) inflater.inflate(R.layout.inspect_hr, container, false);
        firstPanel = scrollView.findViewById(R.id.hr_first_period_pane);
        secondPanel = scrollView.findViewById(R.id.hr_second_period_pane);
        // Both panes use the same child ids, so each lookup is made on its own pane to get that
        // pane's views.
        firstChart = firstPanel.findViewById(R.id.hr_first_period_chart_view);
        firstChart.layoutMode = 1;
        firstChart.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        firstMarker = firstPanel.findViewById(R.id.hr_first_period_marker);
        firstMarker.addOnLayoutChangeListener(this);
        firstBubble = firstPanel.findViewById(R.id.hr_first_period_bubble);
        firstBubble.setLineVisible(2, true);
        // The same two colours are used for the legend swatches below, so the legend matches the
        // first bubble's lines.
        firstBubble.setLineColor(1, 0xFFEA4CBF);
        firstBubble.setLineColor(2, 0xFF0090E8);
        firstTouchArea = firstPanel.findViewById(R.id.hr_first_period_recevier);
        firstTouchArea.setOnTouchListener(this);
        firstTouchArea.setOnLongClickListener(this);
        firstIcon = firstPanel.findViewById(R.id.hr_first_bar_icon);
        firstLabel = firstPanel.findViewById(R.id.hr_first_bar_label);
        firstValue = firstPanel.findViewById(R.id.hr_first_bar_value);
        secondChart = secondPanel.findViewById(R.id.hr_first_period_chart_view);
        secondChart.layoutMode = 2;
        secondMarker = secondPanel.findViewById(R.id.hr_first_period_marker);
        secondMarker.addOnLayoutChangeListener(this);
        secondBubble = secondPanel.findViewById(R.id.hr_first_period_bubble);
        secondBubble.setLineVisible(2, true);
        secondTouchArea = secondPanel.findViewById(R.id.hr_first_period_recevier);
        secondTouchArea.setOnTouchListener(this);
        secondTouchArea.setOnLongClickListener(this);
        secondIcon = secondPanel.findViewById(R.id.hr_first_bar_icon);
        secondLabel = secondPanel.findViewById(R.id.hr_first_bar_label);

        firstChart.heartRateFragment = this;
        secondChart.heartRateFragment = this;
        firstChart.hostFragment = secondChart.hostFragment = findDayFragment();

        progressView = scrollView.findViewById(R.id.hr_progress_overlay);
        // onGlobalLayout re-aligns the bubble on each layout pass of the scroll view's tree.
        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        firstIcon.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.todayrates_icon_sleeprhr));
        // A 10 dp colour swatch is drawn beside each legend text.
        setColorIconDrawable((int) InspectUtils.dpToPx(10), firstLabel, 0xFFEA4CBF);
        firstLabel.setText(R.string.hr_lowest);
        setColorIconDrawable((int) InspectUtils.dpToPx(10), firstValue, 0xFF0090E8);
        firstValue.setText(R.string.heart_xtbpm);

        secondIcon.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.todayrates_icon_pz3));
        secondLabel.setText(String.format("%s(%s3+)", getString(R.string.dlgtitlebpm),
                getString(R.string.hz)));

        return scrollView;
    }

    /**
     * Aligns the selected chart's bubble to its marker's x with a fixed offset of 50. It also runs
     * when nothing is selected, and then acts on the second chart.
     */
    @Override
    public void onGlobalLayout() {
        HRPeriodChartView chart = selectedChart == 1 ? firstChart : secondChart;
        View marker = selectedChart == 1 ? firstMarker : secondMarker;
        MaBubble panel = selectedChart == 1 ? firstBubble : secondBubble;
        float x = marker.getX();
        int offset = 50;
        AppUtils.alignHeaderToX(chart, x, offset, panel);
    }

    @Override
    public void onDestroyView() {
        // The view has left the window by now, so the listener is taken off the window's observer.
        requireActivity().getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
        super.onDestroyView();
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Removing itself first makes this run once per marker, on its first layout.
        view.removeOnLayoutChangeListener(this);

        if ((view == firstMarker) || (view == secondMarker)) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
            // Each marker's bottom margin is copied from firstChart.margins.bottom, and the layout
            // is then refreshed so the change takes effect.
            params.bottomMargin = firstChart.margins.bottom;
            view.setLayoutParams(params);
            AppUtils.refreshLayout(getActivity(), view);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // A chart is chosen only when none is selected, so a long press on the other chart during
        // a selection keeps the current one. The bubble then opens at the last touchX.
        if (selectedChart == 0) {
            if (v == firstTouchArea) {
                selectedChart = 1;
            } else if (v == secondTouchArea) {
                selectedChart = 2;
            }
        }
        showBubbles();
        setScrollInterceptDisabled(true);
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume starts with no selection and the legend hidden.
        resetSelection();
        setLabelsVisible(false);
        refreshIfCurrent();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // touchX is stored before the filter below, so even an ignored event updates it.
        touchX = event.getX();

        // While one chart is selected, touches on the other chart's area are ignored.
        if (((selectedChart == 1) && (v != firstTouchArea)) ||
                ((selectedChart == 2) && (v != secondTouchArea))) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // Down and move only scrub once a long press has locked scrolling. Before that,
                // events pass through and the scroll view can scroll.
                if (scrollLocked) {
                    showBubbles();
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                resetSelection();
                break;
        }

        // Returning false leaves the event to the touch area itself, whose long-click detection
        // needs it to fire onLongClick.
        return false;
    }
}
