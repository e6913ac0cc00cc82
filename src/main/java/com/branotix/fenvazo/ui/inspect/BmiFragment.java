/*
 * Shows a body-mass index and its category as text, with no chart. onCreateView inflates the
 * layout, keeps the value view and fills the four fixed range labels once. On each resume,
 * bindAttr loads the day record for the attribute range, computes the index and its category code,
 * and writes either a no-setting message or the rounded value followed by the category label;
 * refreshIfCurrent then runs.
 */
package com.branotix.fenvazo.ui.inspect;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.branotix.fenvazo.R;

import util.NetworkUtils;
import app.training.DataManager;
import app.training.DayRecord;

/**
 * Analysis fragment implementation for BMI tabular analysis layout.
 *
 * for chart-less BMI classification analysis
 */
public class BmiFragment extends InspectBaseFragment  {
    private static final String TAG = BmiFragment.class.getName();

    private TextView bmiValueText;
    private TextView obeseRangeText;
    private TextView overweightRangeText;
    private TextView normalRangeText;
    private TextView underweightRangeText;


    /**
     * Left empty because bindAttr builds all of the shown text itself from the range.
     */
    @Override
    protected void onAttrUpdated(InspectAttr attr) {

    }

    /**
     * Shows the BMI value and its classification for the selected range.
     */
    @Override
    protected void bindAttr(InspectAttr attr) {
        // A null attribute set leaves whatever text was shown before.
        if (attr == null){
            return;
        }

        DataManager plib = new DataManager(InspectUtils.appContext);
        long current = attr.rangeStart;
        long current3Hour = attr.rangeEnd;
        // The record covers rangeStart to rangeEnd of the attributes, and a new DataManager is
        // built on every bind.
        DayRecord lastBindedActivity = DayRecord.load(InspectUtils.appContext, plib, current, current3Hour);

        float bmi = lastBindedActivity.computeBmi();
        int labelCode = lastBindedActivity.getBmiCategory();

        // A computeBmi result of -1.0 marks a missing setting, so the no-setting message replaces
        // the number.
        if (bmi == -1.0f) {
            bmiValueText.setText(R.string.empty_message_no_setting);
        } else {
            int bmiRes = 0;
            // Category codes 1 to 4 map, in order, to the underweight, normal, overweight and
            // obese labels.
            switch (labelCode) {
                case 1:
                    bmiRes = R.string.bmi_label_underweight;
                    break;
                case 2:
                    bmiRes = R.string.bmi_label_normal;
                    break;
                case 3:
                    bmiRes = R.string.bmi_label_overweight;
                    break;
                case 4:
                    bmiRes = R.string.bmi_label_obese;
                    break;
            }


            // For example, a value that roundToTenth gives as 22.5, with category 2, shows "22.5
            // (" followed by the normal label and ")".
            String text = String.format("%.1f (%s)", NetworkUtils.roundToTenth(bmi), getString(bmiRes));
            bmiValueText.setText( text );

        }

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.fragment_bamp_text, container, false);

        bmiValueText = (TextView) rootView.findViewById(R.id.text_sum_desc);
        obeseRangeText = (TextView) rootView.findViewById(R.id.bmi_obose);
        overweightRangeText = (TextView) rootView.findViewById(R.id.bmi_overweight);
        normalRangeText = (TextView) rootView.findViewById(R.id.bmi_normal);
        underweightRangeText = (TextView) rootView.findViewById(R.id.bmi_underweight);

        // These range labels are fixed. String.format uses the default locale, so the decimal
        // separator follows it.
        obeseRangeText.setText(String.format(">%.1f", 30.0));
        overweightRangeText.setText(String.format("%.1f - %.1f", 25.0, 29.9));
        normalRangeText.setText(String.format("%.1f - %.1f", 19.0, 24.9));
        underweightRangeText.setText(String.format("<%.1f", 19.0));

        return rootView;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Rebinding on every resume picks up a changed range or setting before refreshIfCurrent
        // runs.
        bindAttr(attr);
        refreshIfCurrent();
    }
}
