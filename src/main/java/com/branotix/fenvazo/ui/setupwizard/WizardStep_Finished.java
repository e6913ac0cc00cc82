/*
 * Shows the done title and message, hides both navigation buttons and shows panel 1 with a single
 * button that closes the wizard. onExit switches back to panel 0.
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
 * The last step: the band is set up; Done leaves the wizard with RESULT_OK.
 */
public class WizardStep_Finished extends BaseWizardStep {
    /**
     * Bound in onCreateView and filled in onEnter.
     */
    private ImageView deviceIcon;
    private TextView titleText;
    private TextView messageText;

    @Keep
    public WizardStep_Finished() {
    }

    @Override
    public void onEnter() {
        SetupWizardActivity activity = (SetupWizardActivity) getActivity();
        SetupWizardFragment wizardFragment = (SetupWizardFragment) getWizardFragment();
        deviceIcon.setImageDrawable(activity.getStepIcon(null));
        titleText.setText(activity.getLocalizedString(R.string.wizard_done));
        messageText.setText(activity.getLocalizedString(R.string.setupwizard_finished_msg));
        // With both navigation buttons hidden, the panel's button is the on-screen way out of this
        // step.
        wizardFragment.setNavVisibility(View.INVISIBLE, View.INVISIBLE);
        wizardFragment.showStep(1);
        // The activity is looked up again when the button is clicked, not taken from the local
        // variable above. RESULT_OK tells whoever started the wizard that setup finished.
        wizardFragment.setButton(1, 0, R.string.wizard_finish_label,
            v -> ((SetupWizardActivity) getActivity()).exitWizard(Activity.RESULT_OK));
    }

    /**
     * Steps that never call showStep, such as the welcome step, rely on this reset to get panel 0
     * back instead of this step's button panel.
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
