/*
 * Runs a wizard step that hosts a SerialFragment in a child container, starts its sync and sets
 * the wizard's steps from the result the fragment reports. onEnter may clear the active device,
 * disables next, and adds the fragment at once if the step is resumed. If the step is not yet
 * resumed, onResume adds the fragment later because resumePending is set. The fragment reports
 * back through onStepFinished, which acts only while this step is current. onExit clears the
 * pending flag and, for result code 1 after a successful check, turns off the fragment's auto
 * sync.
 */
package com.branotix.fenvazo.ui.setupwizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Keep;
import androidx.fragment.app.Fragment;

import com.branotix.ilib.service.NotificationListener;
import com.branotix.fenvazo.R;
import wizard.BaseWizardStep;

public class WizardStep_SerialNo extends BaseWizardStep implements SerialFragment.StepListener {

    private static final String TAG = WizardStep_SerialNo.class.getSimpleName();

    /**
     * Last success value reported through onStepFinished; onExit reads it to decide whether to
     * turn off auto sync.
     */
    private boolean serialChecked;
    /**
     * True from onEnter until onExit, so onResume adds and starts the fragment only while this
     * step is active.
     */
    private boolean resumePending;

    @Keep
    public WizardStep_SerialNo() {
    }

    /**
     * Returns null both when the container is empty and when it holds another kind of fragment, so
     * callers treat either case as nothing added yet.
     */
    private SerialFragment getSyncFragment() {
        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.sync_fragment_host);
        return (fragment instanceof SerialFragment) ?
                (SerialFragment)fragment : null;
    }

    /**
     * On success the next step is WizardStep_Finished; on failure no next step is set. With the
     * notification listener already enabled the first step slot is empty and its view invisible;
     * otherwise the first slot is WizardStep_SetNotification and its view is shown.
     */
    private void finishStep(boolean success) {
        SetupWizardActivity activity =
                (SetupWizardActivity)getActivity();
        SetupWizardFragment wizardFragment =
                (SetupWizardFragment)getWizardFragment();

        activity.setNextEnabled(false);

        Class<?> nextStep = success ? WizardStep_Finished.class : null;
        if (NotificationListener.isListenerEnabled(activity)) {
            setSteps(null, nextStep);
            wizardFragment.setNavVisibility(View.INVISIBLE, View.VISIBLE);
        }
        else {
            setSteps(WizardStep_SetNotification.class, nextStep);
            wizardFragment.setNavVisibility(View.VISIBLE, View.VISIBLE);
        }
    }

    @Override
    public void onEnter() {
        SetupWizardActivity activity =
                (SetupWizardActivity)getActivity();

        resumePending = true;
        // The active device is cleared unless an old target exists and its address equals the
        // current device's address.
        if (activity.oldTarget == null ||
                !activity.device.getAddress().equals(
                        activity.oldTarget.address)) {
            activity.presenter.setActiveDevice(null);
        }

        // Passing false leaves next disabled and no next step set until the fragment reports
        // success.
        finishStep(false);

        SerialFragment fragment = getSyncFragment();
        // When the step is not resumed, nothing is added here; onResume does it because
        // resumePending is now true.
        if (fragment == null && isResumed()) {
            fragment = SerialFragment.newInstance();
            getChildFragmentManager().beginTransaction().replace(R.id.sync_fragment_host,
                    fragment).commitNow();
            // Looked up again after adding; commitNow has added it, so startSync runs here.
            fragment = getSyncFragment();
        }
        if (fragment != null) {
            fragment.startSync();
        }
    }

    @Override
    public void onExit(int resultCode) {
        SetupWizardFragment wizardFragment =
                (SetupWizardFragment)getWizardFragment();
        SerialFragment fragment = getSyncFragment();

        resumePending = false;
        // Auto sync is turned off only when leaving with result code 1 after the fragment reported
        // success.
        if (fragment != null &&
                resultCode == 1 &&
                serialChecked) {
            fragment.setAutoSync(false);
        }
    }

    @Override
    public void onStepFinished(String stepTag, boolean success) {
        // Results that arrive after the wizard moved to another step are ignored, so they cannot
        // change that step's navigation.
        if (getCurrentStep() == this) {
            finishStep(success);
            serialChecked = success;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.setup_wizard_host,
                container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The null check keeps onResume from adding a second fragment when onEnter already added
        // one.
        if (resumePending &&
                getSyncFragment() == null) {
            SerialFragment fragment = SerialFragment.newInstance();
            getChildFragmentManager().beginTransaction().replace(R.id.sync_fragment_host,
                    fragment).commitNow();

            fragment = getSyncFragment();
            if (fragment != null) {
                fragment.startSync();
            }
        }
    }
}
