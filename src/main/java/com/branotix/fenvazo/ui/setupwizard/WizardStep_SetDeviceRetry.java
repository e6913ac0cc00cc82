/*
 * Shows an error screen that offers a retry. onEnter writes the error title and try-again message,
 * sets the first navigation view to GONE and the second to VISIBLE, and labels submit as retry.
 * onExit hides both navigation views and sets the submit label to finish. onCreateView stores the
 * views that both callbacks use, so it has to run before either of them.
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

public class WizardStep_SetDeviceRetry extends BaseWizardStep {

    private ImageView deviceIcon;
    private TextView titleText;
    private TextView messageText;

    @Keep
    public WizardStep_SetDeviceRetry() {
    }

    @Override
    public void onEnter() {
        SetupWizardActivity activity =
                (SetupWizardActivity)getActivity();
        SetupWizardFragment wizardFragment =
                (SetupWizardFragment)getWizardFragment();

        titleText.setText(activity.getLocalizedString(
                R.string.wizard_error_text));
        messageText.setText(activity.getLocalizedString(
                R.string.wizard_try_again_text));
        wizardFragment.setNavVisibility(View.GONE, View.VISIBLE);
        wizardFragment.setSubmitLabel(R.string.wizard_retry_label);
    }

    @Override
    public void onExit(int resultCode) {
        SetupWizardFragment wizardFragment =
                (SetupWizardFragment)getWizardFragment();

        wizardFragment.setNavVisibility(View.INVISIBLE,
                View.INVISIBLE);
        wizardFragment.setSubmitLabel(
                R.string.wizard_finish_label);
        // The icon is never set here, only cleared, so the drawable is not kept while the step is
        // gone.
        deviceIcon.setImageDrawable(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View view;

        view = inflater.inflate(R.layout.setup_wizard_retry,
                container, false);
        // The title is shown in the view whose id is status_text.
        titleText = view.findViewById(R.id.status_text);
        messageText = view.findViewById(R.id.message_text);
        deviceIcon = view.findViewById(R.id.device_icon);

        return view;
    }
}
