/*
 * Shows the power-check step of the setup wizard, choosing its animation, text and next step from
 * the activity's deviceReady flag each time the step is entered. onEnter loads one phase of the
 * shared monitor animation through SetupWizardActivity.loadAnimation and sets the forward step to
 * WizardStep_Scan or WizardStep_CheckStatus, with WizardStep_Welcome2 always as the previous one.
 * onExit stops whichever animation was loaded, and onDestroyView drops the references. The views
 * found in onCreateView must exist before onEnter uses them.
 */
package com.branotix.fenvazo.ui.setupwizard;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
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
 * Wizard step that asks the user to check the device's power.
 * 
 * The next step is WizardStep_Scan when the activity reports a ready device,
 * otherwise WizardStep_CheckStatus.
 */
public class WizardStep_CheckPower extends BaseWizardStep {
    private TextView statusText;
    private TextView detailText;
    private ImageView iconView;
    private static final String TAG = WizardStep_CheckPower.class.getSimpleName();
    /**
     * Phase 0 animation, set only when the device was ready on entry and cleared again in onExit.
     */
    private AnimationDrawable connectingAnimation;
    /**
     * Phase 1 animation, set only when the device was not ready on entry and cleared again in
     * onExit.
     */
    private AnimationDrawable idleAnimation;

    @Keep
    public WizardStep_CheckPower() {
    }

    @Override
    public void onEnter() {
        SetupWizardActivity activity = (SetupWizardActivity) getActivity();
        SetupWizardFragment fragment = (SetupWizardFragment) getFragment();

        Class next;

        fragment.setButtonsVisibility(View.INVISIBLE, View.INVISIBLE);
        fragment.setStepIndicator(0);

        // The flag is read only on entry, so a later change shows only when the step is entered
        // again.
        if(activity.deviceReady)
        {
            // first animation phase with the highlighted detail message
            connectingAnimation = activity.loadAnimation(
                R.drawable.monitor_animations_phases,
                null, 0, 2);

            connectingAnimation.start();

            // Both branches set the text and visibility of both views, because the same views are
            // reused when the step is re-entered in the other state.
            statusText.setVisibility(View.GONE);
            statusText.setText("");
            detailText.setVisibility(View.VISIBLE);
            detailText.setText(activity.getLocalizedString(R.string.setupwizard_attached_foundmonitor));
            detailText.setTextColor(Color.RED);
            detailText.setTypeface(null, Typeface.BOLD);
            iconView.setImageDrawable(connectingAnimation);
            next = WizardStep_Scan.class;
        }
        else{

            // Phase 1 starts after phase 0's frames. For example, frame counts "3,4" give start
            // 1+3=4 and count 4, so entries 4 to 7. The multiple 2 is passed to the sampled
            // drawable loader.
            idleAnimation = activity.loadAnimation(
                R.drawable.monitor_animations_phases,
                null, 1, 2
                );

            idleAnimation.start();

            statusText.setVisibility(View.VISIBLE);
            statusText.setText(activity.getLocalizedString(R.string.setupwizard_attached_msg));

            detailText.setVisibility(View.GONE);
            detailText.setText("");

            iconView.setImageDrawable(idleAnimation);

            next = WizardStep_CheckStatus.class;
        }

        // The forward step comes from the branch above.
        setSteps(
            WizardStep_Welcome2.class,
            next);
    }

    @Override
    public void onExit(int forward) {
        if (connectingAnimation != null) {
            connectingAnimation.stop();
            connectingAnimation = null;
        }

        if (idleAnimation != null) {
            idleAnimation.stop();
            idleAnimation = null;
        }

        // Detaches the stopped animation's frames from the image view.
        iconView.setImageDrawable(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle state) {
        View v = inflater.inflate(R.layout.activity_setup_wizard_checkpower, parent, false);

        statusText = v.findViewById(R.id.status_message);
        detailText = v.findViewById(R.id.detail_message);
        iconView = v.findViewById(R.id.step_Icon);

        return v;
    }

    // Release the image and the animation references.
    //
    @Override
    public void onDestroyView() {
        // The animations are only dropped here. Stopping them happens in onExit.
        iconView.setImageDrawable(null);

        if (connectingAnimation != null) {
            connectingAnimation = null;
        }

        if (idleAnimation != null) {
            idleAnimation = null;
        }

        super.onDestroyView();
    }
}
