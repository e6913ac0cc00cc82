/*
 * Offers a choice between the update step and the notification step on a two-button panel shown on
 * entry. onExit switches back to panel 0, so the next step gets the usual navigation.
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
 * The server has a newer firmware for the band: asks whether to update it now (the update step) 
 * or later (on to the notification step).
 */
public class WizardStep_DfuAsking extends BaseWizardStep {
    /**
     * Bound in onCreateView and filled in onEnter.
     */
    private ImageView deviceIcon;
    private TextView titleText;
    private TextView messageText;

    @Keep
    public WizardStep_DfuAsking() {
    }

    @Override
    public void onEnter() {
        SetupWizardActivity activity = (SetupWizardActivity) getActivity();
        SetupWizardFragment wizardFragment = (SetupWizardFragment) getWizardFragment();
        // Passes null instead of the device's model, unlike the confirm and connected steps.
        deviceIcon.setImageDrawable(activity.getStepIcon(null));
        titleText.setText(activity.getLocalizedString(R.string.setupwizard_dfu_asking_title));
        messageText.setText(activity.getLocalizedString(R.string.setupwizard_dfu_asking_msg));
        // Panel 2 is the one the two setButton calls below fill, at button indexes 0 and 1.
        wizardFragment.showStep(2);
        // Later skips straight to the notification step. Update opens the update step, which
        // itself leads on to notifications, so both choices meet there.
        wizardFragment.setButton(2, 0, R.string.setupwizard_dfu_later, v -> navigateTo(WizardStep_SetNotification.class));
        wizardFragment.setButton(2, 1, R.string.setupwizard_dfu_update, v -> navigateTo(WizardStep_Dfu.class));
    }

    /**
     * Runs on leaving in either direction; the forward argument is not read.
     */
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
