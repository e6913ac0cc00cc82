/*
 * Shows, in a padded centred text view, how many heart-rate samples the parent tabs page has
 * cached and their mean value, or a no-samples message. The InspectAttr passed in is never read;
 * the data come only from the parent's sample list.
 */
package com.branotix.fenvazo.ui.inspect;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.branotix.fenvazo.R;

/**
 * The heart-rate page's second tab (for devices with the extended report): how many heart-rate
 * samples the day holds and their average.
 */
public class InspectAuxFragment extends InspectBaseFragment {
    private TextView text;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        text = new TextView(inflater.getContext());
        text.setGravity(Gravity.CENTER);
        int pad = (int) InspectUtils.dpToPx(16);
        text.setPadding(pad, pad, pad, pad);
        return text;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinding on resume makes the text match the parent's current samples even when no
        // attribute update has arrived.
        bindAttr(attr);
    }

    @Override
    protected void onAttrUpdated(InspectAttr attr) {
        bindAttr(attr);
    }

    @Override
    protected void bindAttr(InspectAttr attr) {
        // A parent of any other type is treated as having no data.
        InspectTabsFragment tabs = getParentFragment() instanceof InspectTabsFragment ? (InspectTabsFragment) getParentFragment() : null;
        if (text == null || tabs == null || tabs.samples == null || tabs.samples.isEmpty()) {
            if (text != null) text.setText(R.string.inspect_no_samples);
            return;
        }
        // The sum is a long to avoid int overflow. The mean uses integer division, so samples 60
        // and 61 give 121 / 2 = 60.
        long sum = 0;
        for (app.training.HeartRateSample s : tabs.samples) sum += s.getValue();
        text.setText(getString(R.string.inspect_samples, tabs.samples.size(), sum / tabs.samples.size()));
    }
}
