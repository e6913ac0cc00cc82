/*
 * Fills only the title and message with the not-ready text and removes both navigation buttons, so
 * the screen offers no step forward or back.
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
 * The only step when Bluetooth LE is not ready: says so; the action bar's Cancel leaves.
 */
public class WizardStep_NoBLE extends BaseWizardStep {
    /**
     * deviceIcon is bound in onCreateView, but onEnter sets no image on it, so it shows whatever
     * the layout gives it.
     */
    private ImageView deviceIcon;
    private TextView titleText;
    private TextView messageText;

    @Keep
    public WizardStep_NoBLE() {
    }

    @Override
    public void onEnter() {
        // The casts assume SetupWizardActivity as host and SetupWizardFragment as the wizard
        // fragment.
        SetupWizardActivity activity = (SetupWizardActivity) getActivity();
        SetupWizardFragment wizardFragment = (SetupWizardFragment) getWizardFragment();
        // As in every step here, the texts come from the activity's getLocalizedString rather than
        // the fragment's getString.
        titleText.setText(activity.getLocalizedString(R.string.setupwizard_noble_title));
        messageText.setText(activity.getLocalizedString(R.string.setupwizard_noble_msg));
        // nowhere to go back or on to: the action bar's Cancel leaves
        wizardFragment.setNavVisibility(View.GONE, View.GONE);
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
