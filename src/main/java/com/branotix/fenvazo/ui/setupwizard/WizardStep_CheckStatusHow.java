/*
 * Shows HTML-formatted instructions for checking the device status, refilling the body text each
 * time the step is entered.
 */
package com.branotix.fenvazo.ui.setupwizard;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Keep;

import com.branotix.fenvazo.R;

import wizard.BaseWizardStep;

/**
 * Wizard step that shows, as HTML formatted text, how to check the device's
 * status.
 */
public class WizardStep_CheckStatusHow extends BaseWizardStep {
    private TextView bodyText;

    @Keep
    public WizardStep_CheckStatusHow() {
    }

    @Override
    public void onEnter() {
        SetupWizardActivity activity = (SetupWizardActivity) getActivity();
        // getLocalizedString swaps the default model name for the current model's name before the
        // HTML is parsed.
        String raw = activity.getLocalizedString(R.string.setupwizard_checkstatus_how_msg);

        bodyText.setText(Html.fromHtml(raw));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle state) {
        // The layout must contain a status_message view, which holds the instruction text.
        View v = inflater.inflate(R.layout.activity_setupwizard_resetbody, parent, false);
        bodyText = v.findViewById(R.id.status_message);
        return v;
    }
}
