package com.branotix.fenvazo.ui.setupwizard;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Keep;

import com.branotix.fenvazo.R;

import wizard.BaseWizardStep;

/**
 * Wizard step shown when authentication fails.
 * It displays an error message and a button that opens the support link and
 * leaves the wizard.
 */
public class WizardStep_AuthFailed extends BaseWizardStep {
    private TextView titleView;
    private TextView messageView;

    @Keep
    public WizardStep_AuthFailed() {
    }

    /**
     * Called when the step is entered. Sets the text of the title and message views based on the localized strings
     * of the current device and shows the support button.
     */
    @Override
    public void onEnter() {
        SetupWizardActivity activity = ((SetupWizardActivity) getActivity());
        SetupWizardFragment fragment = (SetupWizardFragment) getFragment();

        titleView.setText(activity.getLocalizedString(R.string.setupwizard_auth_failed_title));
        messageView.setText(activity.getLocalizedString(R.string.setupwizard_auth_failed_message));

        // Panel 1 is the scan panel; onExit() switches back to panel 0.
        fragment.showStep(1);

        // Primary button 0 opens the support link, then cancels the wizard so the previous target
        // is restored or cleared.
        fragment.setButton(1, 0, R.string.setupwizard_contact_customer_service, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(getString(R.string.url_toll_free_line)));
                // The browser intent is sent before exitWizard() finishes this activity.
                startActivity(browserIntent);

                ((SetupWizardActivity) getActivity()).exitWizard(Activity.RESULT_CANCELED);
            }
        });
    }

    /**
     * Called when the step is exited. Shows the first step panel again.
     */
    @Override
    public void onExit(int forward) {
        SetupWizardFragment fragment = (SetupWizardFragment) getFragment();
        fragment.showStep(0);
    }

    /**
     * Creates and returns the view for this step.
     * @param inflater The layout inflater.
     * @param parent The parent view.
     * @param state The saved state.
     * @return The view for this step.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle state) {
        View view = inflater.inflate(R.layout.activity_setup_wizard_error, parent, false);
        titleView = view.findViewById(R.id.setup_wizard_error_title);
        messageView = view.findViewById(R.id.status_message);
        return view;
    }
}
