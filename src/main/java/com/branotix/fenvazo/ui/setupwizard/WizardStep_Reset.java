/*
 * Fills the layout with the restart title and message and shows both back and next, so the user
 * can step back or go on once the band has restarted.
 */
package com.branotix.fenvazo.ui.setupwizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Keep;

import com.branotix.fenvazo.R;

import wizard.BaseWizardStep;

/**
 * Asks the user to restart the band so that it advertises, then leads on to the scan.
 */
public class WizardStep_Reset extends BaseWizardStep {
    /**
     * Bound in onCreateView and filled in onEnter.
     */
    private ImageView deviceIcon;
    private TextView titleText;
    private TextView messageText;

    @Keep
    public WizardStep_Reset() {
    }

    @Override
    public void onEnter() {
        SetupWizardActivity activity = (SetupWizardActivity) getActivity();
        SetupWizardFragment wizardFragment = (SetupWizardFragment) getWizardFragment();
        // Passes null rather than a device model, as the welcome and update steps do.
        deviceIcon.setImageDrawable(activity.getStepIcon(null));
        titleText.setText(activity.getLocalizedString(R.string.setupwizard_reset_title));
        messageText.setText(activity.getLocalizedString(R.string.setupwizard_reset_msg));
        // Unlike the welcome and failure steps, both buttons stay VISIBLE. This step calls no
        // setSteps, so back and next use whatever neighbours the step already has.
        wizardFragment.setNavVisibility(View.VISIBLE, View.VISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.setup_wizard_retry, container, false);
        titleText = view.findViewById(R.id.status_text);
        messageText = view.findViewById(R.id.message_text);
        deviceIcon = view.findViewById(R.id.device_icon);
        return view;
    }
}
