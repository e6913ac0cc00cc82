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
 * The firmware update step. No firmware transfer to the band is part of this program, so the step
 * says the band keeps its firmware (the drawer's firmware page shows the version offered) and leads
 * on to the notification step.
 */
public class WizardStep_Dfu extends BaseWizardStep {
    private ImageView deviceIcon;
    private TextView titleText;
    private TextView messageText;

    @Keep
    public WizardStep_Dfu() {
    }

    @Override
    public void onEnter() {
        SetupWizardActivity activity = (SetupWizardActivity) getActivity();
        SetupWizardFragment wizardFragment = (SetupWizardFragment) getWizardFragment();
        deviceIcon.setImageDrawable(activity.getStepIcon(null));
        titleText.setText(activity.getLocalizedString(R.string.setupwizard_dfu_title));
        messageText.setText(activity.getLocalizedString(R.string.setupwizard_dfu_msg));
        setSteps(null, WizardStep_SetNotification.class);
        wizardFragment.setNavVisibility(View.INVISIBLE, View.VISIBLE);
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
