/*
 * Shows an hour-based chart with a floating detail header and a legend row whose labels, colours
 * and visibility depend on the page type. bindAttr sets the title and legend for sleep, distance,
 * step or calorie pages, then hides the cursor icon, anchor and header and shows the overlay. When
 * a chart point or session is chosen, showDetailAt or showSelectedDetail fill the header and set
 * the expanded state. onGlobalLayout then places the header and arrow vertically from that state
 * and aligns the header, arrow and cursor icon horizontally to anchorView. onLayoutChange records
 * chartFrame's Y at the header's first resumed layout, and the collapsed placement reuses it.
 */
package com.branotix.fenvazo.ui.inspect;

import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.branotix.fenvazo.R;

import display.DisplayUtils;
import app.training.DataManager;
import app.training.DayRecord;
import app.util.AppUtils;

/**
 * Chart fragment implementation for by hour chart layout.
 */
public class TimeChartFragment extends InspectBaseFragment
        implements View.OnLayoutChangeListener,
        ViewTreeObserver.OnGlobalLayoutListener {
    private static final String TAG = TimeChartFragment.class.getName();



    ///////////////////////////////////////////////////////////////////////
    // protected
    ///////////////////////////////////////////////////////////////////////

    boolean layoutSettled;
    /**
     * The primary chart. It is used for alignment, for the selected session and, in showDetailAt,
     * ahead of secondTimeChart.
     */
    TimeChartView timeChart;
    TimeChartView secondTimeChart;
    /**
     * Its text depends on the page type in bindAttr.
     */
    TextView titleText;


    ///////////////////////////////////////////////////////////////////////
    // private
    ///////////////////////////////////////////////////////////////////////

    private View anchorView;
    /**
     * chartFrame's Y, saved at the header's first resumed layout change. The collapsed header
     * returns here, and the value is 0 until saved.
     */
    private float savedChartY;
    private TextView headlineText;
    private TextView primaryValue;
    private TextView secondaryValue;
    private TextView tertiaryText;
    private TextView quaternaryText;
    private ViewGroup headerContainer;
    private ImageView toggleIcon;
    private ImageView cursorIcon;
    private ViewGroup detailGroup;
    private ImageView expandArrow;
    private FrameLayout contentFrame;
    FrameLayout chartFrame;
    private TextView toggleLabel;
    /**
     * Set by setExpanded; onGlobalLayout uses it to choose how the header is placed.
     */
    private boolean expanded;
    private View detailOverlay;
    private View separatorView;
    private TextView firstStat;
    private TextView secondStat;
    private TextView thirdStat;
    private ViewGroup extraStatsGroup;
    private TextView fourthStat;
    private TextView fifthStat;


    /**
     * A floating header/detail bar container for activity.
     */
    private void setExpanded(boolean expanded, int iconRes){

        this.expanded = expanded;
        // The icon only changes once attr.loaded is true, which onVisibilityChanged(false) sets.
        if (attr.loaded) {
            toggleIcon.setImageResource(iconRes);
        }
        // The arrow is flipped 180 degrees when expanded.
        expandArrow.setRotation(expanded ? 180 : 0);
    }

    /**
     * Update the chart view settings only (attributes handled in fragment base)
     * @param attr Attributes for analysis chart creation.
     */
    @Override
    protected void onAttrUpdated(InspectAttr attr) {

        // Passes the chart data only; the legend is handled by bindAttr.
        this.timeChart.setData(attr);
    }


    /**
     * Change the layout depends on graph type.
     * InspectAttr may have null-attr.
     */
    @Override
    protected void  bindAttr(InspectAttr attr) {
        // Without attributes or a page type, the legend and views are left as they were.
        if (attr == null
                || attr.pageType == null) { return;}

        // Legend colour squares are 10 dp on each side.
        int rectSize = (int) InspectUtils.dpToPx(10.0f);

        // A selected point's record is used when present; otherwise the record for the attribute
        // range is loaded.
        DayRecord record = attr.selectedPoint;

        DataManager adminLib = new DataManager(InspectUtils.appContext);
        long current = attr.rangeStart;
        long current3Hour = attr.rangeEnd;

        if (record == null) {
            record = DayRecord.load(InspectUtils.appContext, adminLib, current, current3Hour);
        }

        // Clears the minimum widths first so the widths set for the sleep layout do not carry over
        // to other page types.
        resetStatMinWidths();

        switch (attr.pageType) {

            case PAGE_SLEEP:
            {
                titleText.setText(R.string.option_sleep);
                // Sleep uses line colours 0 to 3 on the first, second, fourth and fifth stats; the
                // third stat is hidden.
                setColorIconDrawable(rectSize, firstStat, InspectAttr.lineColors[0]);
                setColorIconDrawable(rectSize, secondStat, InspectAttr.lineColors[1]);
                setColorIconDrawable(rectSize, fourthStat, InspectAttr.lineColors[2]);
                setColorIconDrawable(rectSize, fifthStat, InspectAttr.lineColors[3]);

                firstStat.setVisibility(View.VISIBLE);
                secondStat.setVisibility(View.VISIBLE);
                thirdStat.setVisibility(View.GONE);

                extraStatsGroup.setVisibility(View.VISIBLE);

                this.secondaryValue.setVisibility(View.GONE);

                // Stage minutes are taken from the record, and each is formatted as a duration
                // after its stage name.
                DayRecord.SleepStages stages = record.getSleepStages();



                // set text manually (for now)
                String remText = String.format("%s: %s", getString(R.string.stage_rem),
                        AppUtils.formatDuration(stages.remMinutes));
                String lightText = String.format("%s: %s", getString(R.string.stage_light),
                        AppUtils.formatDuration(stages.lightMinutes));
                String deepText = String.format("%s: %s", getString(R.string.stage_deep),
                        AppUtils.formatDuration(stages.deepMinutes));
                String awakeText = String.format("%s: %s", getString(R.string.stage_awake),
                        AppUtils.formatDuration(stages.awakeMinutes));
                firstStat.setText(remText);
                secondStat.setText(lightText);
                fourthStat.setText(deepText);
                fifthStat.setText(awakeText);

                // set text autofit
                Paint paint1 = firstStat.getPaint();
                // Makes the two stacked rows line up: the first and fourth stats share the wider
                // text width plus 13 dp. Example: texts of 80 and 95 px with 13 dp equal to 26 px
                // give 121 px for both.
                int biggerLength1 = (int)Math.ceil(
                        Math.max(paint1.measureText(firstStat.getText().toString()),
                                paint1.measureText(fourthStat.getText().toString()))
                        + DisplayUtils.dpToPx(13, InspectUtils.appContext) );
                firstStat.setMinWidth(biggerLength1);
                fourthStat.setMinWidth(biggerLength1);


                // The second and fifth stats share a width in the same way.
                int biggerLength2 = (int)Math.ceil(
                        Math.max(paint1.measureText(secondStat.getText().toString()),
                                paint1.measureText(fifthStat.getText().toString()))
                        + DisplayUtils.dpToPx(13, InspectUtils.appContext) );
                secondStat.setMinWidth(biggerLength2);
                fifthStat.setMinWidth(biggerLength2);




                break;
            }
            case PAGE_DISTANCE:
            {
                titleText.setText(R.string.title_type_distance);
                // Distance, step and calorie pages differ only in their title: bar colours 0 to 2
                // go on three stats, and the extra group is hidden.
                setColorIconDrawable(rectSize, firstStat, InspectAttr.barColors[0]);
                setColorIconDrawable(rectSize, secondStat, InspectAttr.barColors[1]);
                setColorIconDrawable(rectSize, thirdStat, InspectAttr.barColors[2]);

                firstStat.setVisibility(View.VISIBLE);
                secondStat.setVisibility(View.VISIBLE);
                thirdStat.setVisibility(View.VISIBLE);

                extraStatsGroup.setVisibility(View.GONE);

                firstStat.setText(R.string.fact_sum_full);
                secondStat.setText(R.string.fact_highest);
                thirdStat.setText(R.string.fact_lowest);

                break;
            }
            case PAGE_STEP:
            {

                titleText.setText(R.string.title_type_step);
                setColorIconDrawable(rectSize, firstStat, InspectAttr.barColors[0]);
                setColorIconDrawable(rectSize, secondStat, InspectAttr.barColors[1]);
                setColorIconDrawable(rectSize, thirdStat, InspectAttr.barColors[2]);
                firstStat.setVisibility(View.VISIBLE);
                secondStat.setVisibility(View.VISIBLE);
                thirdStat.setVisibility(View.VISIBLE);
                extraStatsGroup.setVisibility(View.GONE);

                firstStat.setText(R.string.fact_sum_full);
                secondStat.setText(R.string.fact_highest);
                thirdStat.setText(R.string.fact_lowest);

                break;
            }
            case PAGE_COLORIE:
            {

                String suffix = getString(R.string.title_type_colorie);
                String format = "%s(%s)";
                // Builds the calorie title followed by the suffix in parentheses, with no space
                // between them.
                String caption = String.format(format, getString(R.string.title_type_calorie), suffix);
                titleText.setText(caption);

                setColorIconDrawable(rectSize, firstStat, InspectAttr.barColors[0]);
                setColorIconDrawable(rectSize, secondStat, InspectAttr.barColors[1]);
                setColorIconDrawable(rectSize, thirdStat, InspectAttr.barColors[2]);

                firstStat.setVisibility(View.VISIBLE);
                secondStat.setVisibility(View.VISIBLE);
                thirdStat.setVisibility(View.VISIBLE);

                extraStatsGroup.setVisibility(View.GONE);

                firstStat.setText(R.string.fact_sum_full);
                secondStat.setText(R.string.fact_highest);
                thirdStat.setText(R.string.fact_lowest);

                break;
            }
            default:
                break;
        }

        // After binding, the detail views are hidden and the overlay is shown.
        // onVisibilityChanged(true) leaves attr.loaded unchanged.
        setCursorIconVisible(false);
        setAnchorVisible(false);
        setHeaderVisible(false);
        onVisibilityChanged(true);

    }

    @Override
    protected void onVisibilityChanged(boolean show){
        // The overlay becomes INVISIBLE and keeps its space, while the separator becomes GONE and
        // gives up its space.
        detailOverlay.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        separatorView.setVisibility(show ? View.VISIBLE : View.GONE);

        if (!show){
            // Hiding marks the attributes as loaded, which allows setExpanded to change the icon
            // from then on.
            attr.loaded = true;
        }
    }


    int getTotalHeaderHeight() {
        // The combined height of the header and the arrow.
        return headerContainer.getHeight() + expandArrow.getHeight();
    }


    public float getCursorIconY() {
        return cursorIcon.getY();
    }

    public void resetValueViews() {
        primaryValue.setText("");
        secondaryValue.setText("");
    }


    public void resetStatMinWidths(){

        firstStat.setMinWidth(0);
        secondStat.setMinWidth(0);
        fourthStat.setMinWidth(0);
        fifthStat.setMinWidth(0);

    }

    public void showDetailAt(float xPos) {
        // showAverage is cleared even when no chart takes mouse events and the method returns
        // early.
        attr.showAverage = false;
        TimeChartView chart;
        // timeChart is checked first; with neither chart taking mouse events, nothing is shown.
        if (this.timeChart.isProcessMouseEvents()) {
            chart = this.timeChart;
        } else if (this.secondTimeChart.isProcessMouseEvents()) {
            chart = this.secondTimeChart;
        } else {
            return;
        }

        double currentScale = 0;
                // A miss leaves the scale at 0.
                TimeChartView.ChartHit point = chart.toDataPoint(xPos, 0);
        if (point != null){
            currentScale = point.x;
        }

        attr.scale = currentScale;
        // The anchor is positioned relative to timeChart, whichever chart produced the row.
        AppUtils.alignToX(this.timeChart, xPos, anchorView);
        InspectAttr.DataRow cellData;
        cellData = chart.buildDataRow(currentScale);
        String headerText = cellData.title;
        // A row without a title hides the header and leaves the other views unchanged.
        if (headerText == null) {
            setHeaderVisible(false);
            return;
        }


        headlineText.setText(headerText);
        primaryValue.setText(cellData.value);
        // End gravity applies when a sub value follows; with no sub value it is switched to start.
        primaryValue.setGravity(Gravity.END);


        String secondaryStr = cellData.subValue;

        if (secondaryStr == null) {
            secondaryValue.setVisibility(View.GONE);
            primaryValue.setGravity(Gravity.START);
        }else {
            secondaryValue.setText(secondaryStr);
            secondaryValue.setVisibility(View.VISIBLE);
        }

        tertiaryText.setVisibility(View.GONE);
        quaternaryText.setVisibility(View.GONE);

        int color = cellData.color;
        // make points bit more darker
        color = Color.argb(255, Color.red(color) / 2, Color.green(color) / 2, Color.blue(color) / 2);


        primaryValue.setTextColor(color);
        detailGroup.setVisibility(View.VISIBLE);

        // Collapses the header and shows the row's icon.
        setExpanded(false, cellData.iconRes);
        // While the legend is shown the header stays hidden; otherwise the header, cursor icon and
        // anchor all appear.
        if(this.attr.showLegend){
            setHeaderVisible(false);
        } else {
            setHeaderVisible(true);


            setCursorIconVisible(true);
            setAnchorVisible(true);
        }
    }

    public void showSelectedDetail(float xPos) {
        // Marks the average view; only timeChart is consulted.
        attr.showAverage = true;
        TimeChartView.ChartHit point = this.timeChart.toDataPoint(xPos, 0);

        double currentScale = 0;
        if (point != null){
            currentScale = point.x;
        }

        attr.scale = currentScale;
        AppUtils.alignToX(this.timeChart, xPos, anchorView);

        InspectAttr.DataRow cellData;
        // The row comes from timeChart's selected session, not from the tapped x.
        cellData = this.timeChart.buildSessionRow(this.timeChart.selectedSession);
        String headerText = cellData.title;
        if (headerText == null) {
            setHeaderVisible(false);
            return;
        }


        headlineText.setText(headerText);
        primaryValue.setText(cellData.summary);
        primaryValue.setGravity(Gravity.START);

        // A fixed opaque dark grey, not taken from the row.
        primaryValue.setTextColor(0xff323232);

        secondaryValue.setVisibility(View.GONE);
        // The detail line is always shown; the extra line appears only when it is non-null.
        tertiaryText.setText(cellData.detail);
        tertiaryText.setVisibility(View.VISIBLE);

        String quaternaryStr = cellData.extra;

        if (quaternaryStr != null) {
            quaternaryText.setText( quaternaryStr);
            quaternaryText.setVisibility(View.VISIBLE);
        } else {
            quaternaryText.setVisibility(View.GONE);
        }



        // Expanded placement with the header shown and the cursor and anchor hidden.
        setExpanded(true, cellData.iconRes);

        setHeaderVisible(true);
        setCursorIconVisible(false);
        setAnchorVisible(false);

    }

    void setHeaderVisible(boolean visible) {
        // INVISIBLE keeps the views measured, so getTotalHeaderHeight and onGlobalLayout still get
        // real heights.
        headerContainer.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        expandArrow.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    void setCursorIconVisible(boolean visible) {
        cursorIcon.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);

    }


    void setAnchorVisible(boolean visible) {
        anchorView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);

    }

    protected void setToggleLabelVisible(boolean visible) {
        // The text reflects the static zoomed flag at the moment of the call.
        toggleLabel.setText(InspectAttr.zoomed ? R.string.full_day : R.string.show_scale);
        toggleLabel.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }
    ///////////////////////////////////////////////////////////////////////
    // Event Handlers
    ///////////////////////////////////////////////////////////////////////



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.fragment_time_chart, container, false);

        contentFrame =  (FrameLayout) rootView.findViewById(R.id.layout_content_frame);

        headerContainer = (ViewGroup) rootView.findViewById(R.id.header_container);
        // The header and the anchor both report to onLayoutChange, which removes itself after its
        // first resumed call.
        headerContainer.addOnLayoutChangeListener(this);
        toggleIcon = (ImageView) rootView.findViewById(R.id.header_icon_view);
        headlineText = (TextView) rootView.findViewById(R.id.header_headline_text);
        primaryValue = (TextView) rootView.findViewById(R.id.header_primary_value);
        secondaryValue= (TextView) rootView.findViewById(R.id.header_secondary_value);
        tertiaryText = (TextView) rootView.findViewById(R.id.header_tertiary_text);
        quaternaryText = (TextView) rootView.findViewById(R.id.header_quaternary_text);
        detailGroup = (ViewGroup) rootView.findViewById(R.id.header_data_container);
        expandArrow = (ImageView) rootView.findViewById(R.id.header_child_indicator);
          anchorView = rootView.findViewById(R.id.anchor_view_chart);
        anchorView.addOnLayoutChangeListener(this);
        chartFrame =  (FrameLayout) rootView.findViewById(R.id.chart_container);
        toggleLabel = (TextView) rootView.findViewById(R.id.header_toggle_hour_label);

     /*
        Set up time-based charts
     */
        timeChart = (TimeChartView)rootView.findViewById(R.id.time_chart);
        secondTimeChart = (TimeChartView)rootView.findViewById(R.id.second_time_chart);

        // Both charts share the host fragment and a back-reference to this fragment.
        timeChart.hostFragment = secondTimeChart.hostFragment = findDayFragment();
        secondTimeChart.fragment = this;
        timeChart.fragment = this;

        cursorIcon = (ImageView) rootView.findViewById(R.id.cursor_icon_view);
        detailOverlay = rootView.findViewById(R.id.overlay);

        separatorView = rootView.findViewById(R.id.view_separator);
        titleText = (TextView) rootView.findViewById(R.id.chart_title);
        firstStat= (TextView) rootView.findViewById(R.id.textview_item1);
        secondStat= (TextView) rootView.findViewById(R.id.textview_item2);
        thirdStat = (TextView) rootView.findViewById(R.id.textview_item3);
        extraStatsGroup = (ViewGroup) rootView.findViewById(R.id.layout_extra_texts);
        fourthStat = (TextView) rootView.findViewById(R.id.textview_item2b);
        fifthStat = (TextView) rootView.findViewById(R.id.textview_item3b);

        // Global layout passes of the content frame drive onGlobalLayout.
        contentFrame.getViewTreeObserver().addOnGlobalLayoutListener(this);


        return rootView;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        requireActivity().getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(this);

    }

    /**
     * Process post layout settings.
     */
    @Override
    public void onGlobalLayout() {
        // Layout passes that happen while the fragment is not resumed are ignored.
        if (!isResumed()) {
            return;
        }


        if (this.expanded) {
            // When expanded, the header sits at the chart top plus the arrow height less 2 dp, and
            // the arrow sits just above it, overlapping by 1.5 dp. Example at 2 px per dp: top 100
            // and arrow 20 give header 116 and arrow 99.
            headerContainer.setY(this.timeChart.getTopY()
                    + expandArrow.getHeight() - DisplayUtils.dpToPx(2.0f, InspectUtils.appContext));

            expandArrow.setY(headerContainer.getY() -
                    expandArrow.getHeight() + DisplayUtils.dpToPx(1.5f, InspectUtils.appContext));

        } else {
            // When collapsed, the header returns to savedChartY and the arrow sits just below it,
            // overlapping by 1.5 dp.
            headerContainer.setY(this.savedChartY);

            expandArrow.setY(headerContainer.getY()
                    + headerContainer.getHeight() -
                    DisplayUtils.dpToPx(1.5f, InspectUtils.appContext));

            this.layoutSettled = true;

            // Pending chart layouts are applied only in the collapsed pass, after layoutSettled is
            // set.
            if (this.timeChart.needsLayout) {
                this.timeChart.updateLayout();
                this.timeChart.invalidate();
            }

            if (this.secondTimeChart.needsLayout) {
                this.secondTimeChart.updateLayout();
                this.secondTimeChart.invalidate();
            }

        }

        // The horizontal alignment to the anchor runs in both states.
        final float v = anchorView.getX();
        AppUtils.alignToX(this.timeChart, v, headerContainer);
        AppUtils.alignToX(this.timeChart, v, this.expandArrow);
        AppUtils.alignToX(this.timeChart, v, this.cursorIcon);

    }

    /**
     * On change event for the anchor view and the header container.
     */
    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // A call before resume keeps the listener, so it fires again on a later layout.
        if (!isResumed()) {
            return;
        }

        // Removes the listener so that each registered view is handled only once.
        v.removeOnLayoutChangeListener(this);

        if (v == this.anchorView) {
            AppUtils.refreshLayout(getActivity(), this.anchorView);
        } else if (v == headerContainer) {
            // Saving chartFrame's Y here gives the collapsed header a fixed position.
            this.savedChartY = chartFrame.getY();
        }


    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinding on every resume refreshes the title and legend for the current page type
        // before refreshIfCurrent runs.
        bindAttr(attr);
        refreshIfCurrent();

    }


}
