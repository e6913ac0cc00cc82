package com.branotix.fenvazo.ui.setupwizard;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import base.WizardFragment;

import ble.BleEnvironment;

import com.branotix.fenvazo.R;

import wizard.WizardFlow;

/**
 * Wizard fragment that defines the flow of the setup wizard steps and
 * manages the step panels and buttons.
 */
public class SetupWizardFragment
    extends WizardFragment {

    // Locally cache some buttons so they can be easily manipulated in various
    // ways
    private Button[] primaryButtons;
    private Button[] secondaryButtons;

    /**
     * Without Bluetooth ready, the flow holds only WizardStep_NoBLE and the buttons are set GONE
     * rather than INVISIBLE.
     */
    @Override
    public WizardFlow createFlow() {
        WizardFlow.Builder builder;

        // Bluetooth readiness is checked only when the flow is built.
        if (BleEnvironment.isBluetoothReady()) {
            setButtonsVisibility(View.INVISIBLE, View.INVISIBLE);
            builder = new WizardFlow.Builder();
            builder.add(WizardStep_Welcome2.class, null, null);
            builder.add(WizardStep_CheckPower.class, null, null)
                .add(WizardStep_CheckStatus.class, WizardStep_CheckPower.class,
                    WizardStep_Reset.class)
                .add(WizardStep_CheckStatusHow.class, WizardStep_CheckStatus.class,
                    WizardStep_Reset.class)
                .add(WizardStep_Reset.class, null,
                    WizardStep_Scan.class)
                .add(WizardStep_Scan.class, null,
                    null)
                .add(WizardStep_ScanProblem.class, null,
                    null)
                .add(WizardStep_Confirm.class, WizardStep_Scan.class,
                    null)
                .add(WizardStep_Connected.class, null,
                    WizardStep_UserInfo.class)
                .add(WizardStep_UserInfo.class, null,
                    null)
                .add(WizardStep_SetDevice.class, null,
                    null)
                .add(WizardStep_SetDeviceRetry.class, null,
                    WizardStep_SetDevice.class)
                .add(WizardStep_AuthFailed.class, null,
                    null)
                .add(WizardStep_DfuAsking.class, null,
                    null)
                .add(WizardStep_Dfu.class, null,
                    null)
                .add(WizardStep_DfuFailed.class, null,
                    null)
                .add(WizardStep_SetNotification.class, null,
                    null)
                .add(WizardStep_SerialNo.class, WizardStep_SetNotification.class,
                    WizardStep_Finished.class)
                .add(WizardStep_Finished.class, null,
                    null);
        }

        else {
            // GONE also frees the buttons' space; the ready flow uses INVISIBLE, which keeps the
            // layout in place.
            setButtonsVisibility(View.GONE, View.GONE);
            builder = new WizardFlow.Builder()
                .add(WizardStep_NoBLE.class, null,null);
        }

        return builder.build();
    }

    /**
     * Shows one of the three step panels and hides the others.
     * @param type The panel to show (0, 1 or 2); other values change nothing
     *             but the redraw.
     */
    public void showStep(int type) {

        switch (type) {

            // Show the init panel
            case 0:
                rootView.findViewById(R.id.setupwizard_init)
                    .setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.setupwizard_scan)
                    .setVisibility(View.GONE);
                rootView.findViewById(R.id.setupwizard_confirm)
                    .setVisibility(View.GONE);
                break;

            // Show the scan panel
            case 1:
                rootView.findViewById(R.id.setupwizard_init)
                    .setVisibility(View.GONE);
                rootView.findViewById(R.id.setupwizard_scan)
                    .setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.setupwizard_confirm)
                    .setVisibility(View.GONE);
                break;

            // Show the confirm panel
            case 2:
                rootView.findViewById(R.id.setupwizard_init)
                    .setVisibility(View.GONE);
                rootView.findViewById(R.id.setupwizard_scan)
                    .setVisibility(View.GONE);
                rootView.findViewById(R.id.setupwizard_confirm)
                    .setVisibility(View.VISIBLE);
                break;
        }

        // Redraw the root view to reflect the changes
        rootView.invalidate();
    }

    // Show/Hide individual primary/secondary buttons, if we need a different
    // configuration than originally inflated from XML. If the text is -1 and
    // there is no listener, the button is hidden
    //
    public void setButton(int which, int button, int value, View.OnClickListener listener) {
        // which is 1 for the primary buttons and 2 for the secondary ones; any other value does
        // nothing.
        Button[] buttons = null;
        switch (which) {

            // primary buttons
            case 1:
                buttons = primaryButtons;
                break;

            // secondary buttons
            case 2:
                buttons = secondaryButtons;
                break;
        }

        // Do nothing for an unknown button group
        if (buttons == null) {
            return;
        }

        // Only primary index 0 and secondary indexes 0 and 1 hold buttons (see onViewCreated()).
        Button target = buttons[button];
        // A text id with a null listener shows a button that does nothing on click.
        if (value != -1 || listener != null) {
            target.setVisibility(View.VISIBLE);
            target.setText(value);
            target.setOnClickListener(listener);
        } else {
            // INVISIBLE keeps the button's space so the other buttons do not shift.
            target.setVisibility(View.INVISIBLE);
        }
    }

    /** Shows or hides the primary and the secondary buttons (not the wizard's back and next). */
    public void setButtonsVisibility(int primary, int secondary) {
        rootView.findViewById(R.id.setupwizard_primary_button0).setVisibility(primary);
        rootView.findViewById(R.id.setupwizard_secondary_button0).setVisibility(secondary);
        rootView.findViewById(R.id.setupwizard_secondary_button1).setVisibility(secondary);
    }

    @Override
    public void onBackPressed() {
        // Back leaves the whole wizard with RESULT_OK, not RESULT_CANCELED, so finishWizard()
        // stores the selected device.
        super.onBackPressed();

        ((SetupWizardActivity)getActivity()).exitWizard(Activity.RESULT_OK);
    }

    @Override
    public void onViewCreated(View view, Bundle savedBundle) {
        super.onViewCreated(view, savedBundle);
        // Until this runs, setButton() finds null arrays and does nothing.
        primaryButtons = new Button[2];
        primaryButtons[0] = view.findViewById(R.id.setupwizard_primary_button0);

        secondaryButtons = new Button[2];
        secondaryButtons[0] =
            view.findViewById(R.id.setupwizard_secondary_button0);
        secondaryButtons[1] =
            view.findViewById(R.id.setupwizard_secondary_button1);
    }
}
