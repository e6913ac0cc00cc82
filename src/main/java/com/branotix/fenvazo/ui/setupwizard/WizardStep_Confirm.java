/*
 * On entry the step fills the icon, title and message from the activity's current device and
 * replaces the usual navigation with a two-button panel. onExit puts panel 0 back whichever way
 * the wizard leaves.
 */
package com.branotix.fenvazo.ui.setupwizard;

import android.app.Activity;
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
 * Shows the band the scan connected to and asks whether it is the user's: yes goes on to the 
 * connected step, no scans again.
 */
public class WizardStep_Confirm extends BaseWizardStep {
    /**
     * These views are bound in onCreateView and used only in onEnter, so onEnter depends on the
     * view having been created first.
     */
    private ImageView deviceIcon;
    private TextView titleText;
    private TextView messageText;

    @Keep
    public WizardStep_Confirm() {
    }

    @Override
    public void onEnter() {
        // The casts assume the step runs in SetupWizardActivity inside a SetupWizardFragment; any
        // other host throws ClassCastException.
        SetupWizardActivity activity = (SetupWizardActivity) getActivity();
        SetupWizardFragment wizardFragment = (SetupWizardFragment) getWizardFragment();
        // The icon follows the device's model, unlike the steps that pass null.
        deviceIcon.setImageDrawable(activity.getStepIcon(activity.device.modelUuid));
        titleText.setText(activity.device.getName());
        messageText.setText(activity.getLocalizedString(R.string.setupwizard_confirm_msg));
        wizardFragment.showStep(2);
        // The first argument of both setButton calls matches the panel number shown above. Button
        // 0 is No and goes back to the scan; button 1 is Yes.
        wizardFragment.setButton(2, 0, R.string.setupwizard_confirm_no, v -> navigateTo(WizardStep_Scan.class));
        wizardFragment.setButton(2, 1, R.string.setupwizard_confirm_yes, v -> navigateTo(WizardStep_Connected.class));
    }

    @Override
    public void onExit(int forward) {
        ((SetupWizardFragment) getWizardFragment()).showStep(0);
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
