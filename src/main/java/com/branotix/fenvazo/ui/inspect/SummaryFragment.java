/*
 * Keeps a summary chart in step with whichever of three horizontal scroll views (days, weeks or
 * months grouping) is in use. onCreateView registers a scroll-changed listener on each scroller.
 * Each listener acts only when its scroller is currentScroll, which onAttrUpdated picks from the
 * host's grouping; syncScrollPosition then copies that scroller's offset into the chart. Touch
 * down and up events on the scrollers are forwarded to the chart unless touch is locked.
 * updateCursorInfo formats the selected bucket's sum for the header and aligns the anchor to the
 * bucket's screen x. The listeners added in onCreateView are removed in onDestroyView.
 */
package com.branotix.fenvazo.ui.inspect;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DecimalFormat;

import com.branotix.fenvazo.R;

import util.NetworkUtils;
import app.util.AppUtils;

/**
 * Three-scale summary chart scrolling manager (day / week / month scrollers).
 *
 * Manages the three independent Horizontal Scroll Views and keeps the chart
 * in sync with the one currently in use.
 */
public class SummaryFragment extends InspectBaseFragment implements ViewTreeObserver.OnGlobalLayoutListener, View.OnTouchListener
{
    private static final String TAG = SummaryFragment.class.getName();
    /**
     * The header container, which onGlobalLayout aligns to the anchor's x position.
     */
    private ViewGroup axisContainer;


    ///////////////////////////////////////////////////////////////////////
    // public static
    ///////////////////////////////////////////////////////////////////////

    public static SummaryFragment newInstance(){
        // Creates an instance with no arguments; the scrollers and chart are only set up later in
        // onCreateView.
        SummaryFragment f = new SummaryFragment();
        return f;
    }


    ///////////////////////////////////////////////////////////////////////
    // protected
    ///////////////////////////////////////////////////////////////////////

    protected HorizontalScrollView currentScroll;
    protected SummaryChartView chart;
    protected View rootView;


    ///////////////////////////////////////////////////////////////////////
    // private
    ///////////////////////////////////////////////////////////////////////

    private int lastScrollX = -1;
    /**
     * Cleared by setTouchLocked(true). While it is false, onTouch consumes every scroller event.
     */
    private boolean touchEnabled = true;
    private View anchorView;
    private ImageView iconView;
    private TextView valueText;
    private HorizontalScrollView daysScroll;
    private HorizontalScrollView weeksScroll;
    private HorizontalScrollView monthsScroll;
    private ViewTreeObserver.OnScrollChangedListener monthsScrollListener;
    private ViewTreeObserver.OnScrollChangedListener daysScrollListener;
    private ViewTreeObserver.OnScrollChangedListener weeksScrollListener;
    private View overlay;
    private View thirdMarker;
    private View secondMarker;
    private View firstMarker;
    /**
     * The offset read by the previous poll in startScrollPolling.
     */
    private int lastPolledScrollX;
    /**
     * Created on the constructing thread's looper; the poll runnables run there.
     */
    private Handler handler = new Handler();
    /**
     * Set once layoutMarkers has sized all three markers; nothing here resets it.
     */
    boolean markersPositioned;


    /**
     * Update the chart view settings only (attributes handled in fragment base)
     * @param attr Attributes for analysis chart creation.
     */
    @Override
    protected void onAttrUpdated(InspectAttr attr)
    {
        // Without a host fragment, neither the scroller nor the chart data changes.
        InspectController host = findHostFragment();
        if (host == null){
            return;
        }

        // A grouping other than these three leaves currentScroll as it was.
        switch (host.getGrouping()){
            case Months:
                currentScroll = monthsScroll;
                break;
            case Weeks:
                currentScroll = weeksScroll;
                break;
            case Days:
                currentScroll = daysScroll;
                break;
        }
        // The chart gets the attributes only after currentScroll has been chosen.
        this.chart.setData(attr);


    }


    /**
     * Named bindAttr() for mainly data derived configurations.
     * Does nothing here.
     */
    @Override
    protected void bindAttr(InspectAttr attr){



    }


    @Override
    protected void onVisibilityChanged(boolean show){
        // INVISIBLE, rather than GONE, keeps the overlay's space in the layout.
        overlay.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    void showOnlyCurrentScroll(){

        // All three are hidden first and then currentScroll is shown, so exactly one ends up
        // visible even though currentScroll is one of them. currentScroll must already be set.
        monthsScroll.setVisibility(View.GONE);
        weeksScroll.setVisibility(View.GONE);
        daysScroll.setVisibility(View.GONE);
        currentScroll.setVisibility(View.VISIBLE);
    }


    /**
     * Polls every 100 ms. Once two consecutive polls read the same scrollX,
     * chart.syncScroll() is called once and polling ends. If nothing moved in the first 100
     * ms, it fires on the first poll.
     */
    protected void startScrollPolling(){


        // The runnable reposts itself until two reads match. Example: the start offset is 120, the
        // first poll reads 180 and reposts, and the second poll reads 180 again, so syncScroll
        // runs about 200 ms after the start.
        Runnable r = new Runnable() {
            @Override
            public void run() {

                int currScrollX = currentScroll.getScrollX();
                if (lastPolledScrollX == currScrollX){


                    // scroll stopped, stop polling
                    chart.syncScroll();
                } else {

                    lastPolledScrollX = currScrollX;
                    handler.postDelayed(this, 100);
                }
            }
        };
        // Capturing the start offset means a scroller that has not moved fires on the very first
        // poll.
        lastPolledScrollX = currentScroll.getScrollX();

        handler.postDelayed(r, 100);

    }

    protected void refreshChart() {
        // Only redraws; the data and scroll position stay unchanged.
        chart.invalidate();
    }

    public void syncScrollPosition() {


        // With no attributes, nothing syncs and lastScrollX keeps its older value.
        if (this.attr == null){
            return;
        }

        int newScrollX = currentScroll.getScrollX();
        // Only a changed offset moves the chart and ends any running bar animation, so repeated
        // listener calls at the same offset do nothing.
        if (lastScrollX != newScrollX) {
            chart.setScrollX(newScrollX);
            if (BarAnimator.isActive(chart.animator)){
                // if bar is currently animating, stop it.
                chart.animator.end();
            }
        }

        // Recorded even when unchanged, so the next call compares against this read.
        lastScrollX = newScrollX;
    }

    public void setTouchLocked(boolean locked) {
        // Stored inverted: locked means onTouch consumes events.
        touchEnabled = !locked;
    }

    /**
     *  Set up three markers (end of Day, Week, Month)
     */
    void layoutMarkers(long startX,
                       double currentScale,
                       int getScrollX,
                       int chartLeftMargin){

        // End indices for the day, week and month markers, each derived from startX through
        // NetworkUtils.
        int dayEndX, weekEndX, monthEndX;

        dayEndX = NetworkUtils.dayIndex(startX);
        weekEndX = NetworkUtils.weekIndex(startX);
        monthEndX = NetworkUtils.monthIndex(startX);

        setViewWidth(firstMarker, dayEndX,
                currentScale,
                getScrollX,
                chartLeftMargin);

        setViewWidth(secondMarker, weekEndX,
                currentScale,
                getScrollX,
                chartLeftMargin);


        setViewWidth(thirdMarker, monthEndX,
                currentScale,
                getScrollX,
                chartLeftMargin);
        // Set only after all three widths have been applied.
        markersPositioned = true;

    }

    /**
     * Sets the marker's layout width, not its position: ceil((rectWidth + 0.666… + 0.5) × scale +
     * scrollX − leftMargin). Example: rectWidth 3, scale 10, scrollX 50 and leftMargin 20 give
     * 41.67 + 30 = 71.67, which rounds up to 72 px.
     */
    private void setViewWidth(View view, int rectWidth, double scale, int scrollX, int leftMargin) {

        ViewGroup.LayoutParams params = view.getLayoutParams();

        double leftPadding = 0.6666666666666666;

        double rightMargin = 0.5;


        params.width = (int)Math.ceil((rectWidth + leftPadding + rightMargin) * scale + (scrollX - leftMargin));

        view.setLayoutParams(params);
    }

    public void updateCursorInfo()
    {
        SummaryChartView chart = this.chart;
        // The chart's selected bucket. A missing bucket or label id leaves the header unchanged.
        InspectAttr.Bucket attr = chart.attr.selectedBucket;
        if (attr == null || attr.getLabelId() == null){
            return;
        }

        int labelId = attr.getLabelId();
        // The host's page type chooses how the sum is formatted.
        InspectController sswBase = findHostFragment();

        String labeledValueText = null;
        // Groups thousands with no decimals, using the default locale's symbols; for example,
        // 1234567 becomes "1,234,567" in an English locale.
        DecimalFormat countFormat = new DecimalFormat("#,###,###");
        switch (sswBase.pageType){
            case PAGE_SLEEP:
            case PAGE_DURATION:

                // The sum is divided by 60 before formatDuration.
                String sleepText = AppUtils.formatDuration(attr.sum / 60);
                labeledValueText = sleepText;
                break;

            case PAGE_STEP:
                String stepCount = countFormat.format(attr.sum);
                String stepLabel = getString(R.string.inspectActivityLabelDetailsStep);
                labeledValueText = String.format("%s %s", stepCount, stepLabel);
                break;
            case PAGE_DISTANCE:
                labeledValueText = InspectAttr.formatDistance(attr.sum);
                break;
            case PAGE_COLORIE:
                // The sum is divided by 1000 before the count format and the label are applied.
                String cal = countFormat.format(attr.sum / 1000);
                String calLabel = getString(R.string.title_type_colorie);
                labeledValueText = String.format("%s %s", cal, calLabel);
                break;
            case PAGE_WEIGHT:
                // the weight in grams, -10000 for a range with no weight (as the weight summary shows it)
                labeledValueText = attr.sum == -10000 ? InspectAttr.formatWeight(0).replace("0", "--") : InspectAttr.formatWeight(attr.sum);
                break;

            default:
                // Any other page type shows the raw sum.
                labeledValueText = attr.sum + "";


        }

        valueText.setText(labeledValueText);

        iconView.setImageResource(chart.attr.currentPageIconRes());


        // The bucket's label id is converted to a chart screen x, and the anchor view is moved
        // there; onGlobalLayout aligns the header to that anchor.
        double xScroll = chart.toScreenX(labelId, false);
        float floatx = (float) xScroll;
        AppUtils.alignToX(chart, floatx, anchorView);

        refreshCursor(true, "call by setCursorPos");

    }


    void refreshCursor(boolean startFadeout, String caller) {


    }


    ///////////////////////////////////////////////////////////////////////
    // Event handlers
    ///////////////////////////////////////////////////////////////////////


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.chart_fragment, container, false);

        // Each scroller is looked up by its id and gets its own listener below.
        daysScroll = (HorizontalScrollView) rootView.findViewById(R.id.weekly_scroller);
        weeksScroll = (HorizontalScrollView) rootView.findViewById(R.id.month_scroller);
        monthsScroll = (HorizontalScrollView) rootView.findViewById(R.id.month3_scroller);
        // The scroll listener checks that its scroller is the current one before syncing, so
        // hidden scrollers never move the chart.
        daysScrollListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (currentScroll == daysScroll){
                    syncScrollPosition();

                }
            }
        };
        daysScroll.getViewTreeObserver()
                .addOnScrollChangedListener(daysScrollListener);

        weeksScrollListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (currentScroll == weeksScroll){
                    syncScrollPosition();

                }
            }
        };
        weeksScroll.getViewTreeObserver()
                .addOnScrollChangedListener(weeksScrollListener);

        monthsScrollListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (currentScroll == monthsScroll){
                    syncScrollPosition();
                }
            }
        };
        monthsScroll.getViewTreeObserver()
                .addOnScrollChangedListener(monthsScrollListener);
        // One touch handler serves all three scrollers.
        daysScroll.setOnTouchListener(this);
        weeksScroll.setOnTouchListener(this);
        monthsScroll.setOnTouchListener(this);


        chart = (SummaryChartView) rootView.findViewById(R.id.muti_chart);
        // Gives the chart a reference back to this fragment.
        chart.host = this;

        thirdMarker = rootView.findViewById(R.id.month_thumb);
        secondMarker = rootView.findViewById(R.id.day_break_thumb0);
        firstMarker = rootView.findViewById(R.id.day_break_thumb);

        chart.hostFragment = findDayFragment();

        overlay = rootView.findViewById(R.id.overlay);

        axisContainer = (ViewGroup) rootView.findViewById(R.id.header_container);
        iconView = (ImageView) rootView.findViewById(R.id.header_icon_view);
        valueText = (TextView) rootView.findViewById(R.id.header_headline_text);

        anchorView = rootView.findViewById(R.id.anchor_view_chart);


        // This layout listener aligns the header; onDestroyView removes it.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);

        return rootView;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The listener instances are kept in fields so that these exact objects can be removed
        // here.
        daysScroll.getViewTreeObserver()
                .removeOnScrollChangedListener(daysScrollListener);

        weeksScroll.getViewTreeObserver()
                .removeOnScrollChangedListener(weeksScrollListener);

        monthsScroll.getViewTreeObserver()
                .removeOnScrollChangedListener(monthsScrollListener);
        rootView.getViewTreeObserver()
                .removeOnGlobalLayoutListener(this);

    }

    @Override
    public void onGlobalLayout() {
        // Layout passes that happen while the fragment is not resumed are ignored.
        if (!isResumed()) {
            return;
        }

        final float x = anchorView.getX();
        // Aligns the header container to the anchor's x on the chart.
        AppUtils.alignHeaderToX(chart, x, 100, axisContainer);

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Returning true consumes the event, so a locked scroller neither scrolls nor forwards
        // anything to the chart.
        if (!touchEnabled) {
            return true;
        }

        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                // A down event also counts as a click on the touched scroller.
                v.performClick();
                break;
            case MotionEvent.ACTION_UP:
                break;
            default:

                // Moves and all other actions skip the chart and return false, so the scroll view
                // scrolls normally.
                return false;
        }


        // Down and up events are also passed to the chart

        chart.onTouchEvent(event);
        // Returning false after forwarding lets the scroll view handle down and up events as well.
        return false;
    }



}
