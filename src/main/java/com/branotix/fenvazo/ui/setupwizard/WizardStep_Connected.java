/*
 * Fills the layout with the paired device's icon and name under the connected title, and leaves
 * only the next button showing.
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
 * Tells the user the band is paired, then leads on to the user's profile.
 */
public class WizardStep_Connected extends BaseWizardStep {
    /**
     * Bound in onCreateView. onEnter writes to them, so it needs the view to exist.
     */
    private ImageView deviceIcon;
    private TextView titleText;
    private TextView messageText;

    @Keep
    public WizardStep_Connected() {
    }

    @Override
    public void onEnter() {
        SetupWizardActivity activity = (SetupWizardActivity) getActivity();
        SetupWizardFragment wizardFragment = (SetupWizardFragment) getWizardFragment();
        // The icon is chosen by the device's model, as in the confirm step. The title is fixed
        // text and the device name goes in the message line.
        deviceIcon.setImageDrawable(activity.getStepIcon(activity.device.modelUuid));
        titleText.setText(activity.getLocalizedString(R.string.setupwizard_connected_title));
        messageText.setText(activity.device.getName());
        // INVISIBLE hides the back button but keeps its space in the layout. Next stays visible as
        // the way on.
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
