package com.branotix.fenvazo.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.branotix.bluetooth.le.profile.commands.DeviceSettings;
import com.branotix.fenvazo.R;

/**
 * Tells the user that the server offers a newer firmware for the band (the weekly check). Moving
 * the firmware onto the band is the band's own update mode, which this program does not run, so
 * the dialog reports -2 (put off) when it closes; the host then stamps the check time.
 */
public class FirmwareUpdateDialog extends DialogFragment {

    /** The host of the dialog: the band's settings and the outcome (-2 put off, 0 updated). */
    public interface UpdateResultListener {
        DeviceSettings getDeviceSettings();

        void onFirmwareUpdateResult(int result);
    }

    /** force: the dialog can't be closed with the back key. */
    public static FirmwareUpdateDialog newInstance(boolean force) {
        FirmwareUpdateDialog dialog = new FirmwareUpdateDialog();
        Bundle args = new Bundle();
        args.putBoolean("force", force);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setCancelable(!requireArguments().getBoolean("force"));
        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.setupwizard_dfu_asking_title)
                .setMessage(R.string.setupwizard_dfu_asking_msg)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (getActivity() instanceof UpdateResultListener) {
            ((UpdateResultListener) getActivity()).onFirmwareUpdateResult(-2);
        }
    }
}
