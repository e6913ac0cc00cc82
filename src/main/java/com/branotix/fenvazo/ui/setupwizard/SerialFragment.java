package com.branotix.fenvazo.ui.setupwizard;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.fitness.AppSettings;

import com.branotix.fenvazo.R;

/**
 * The serial number check of the pairing wizard, a child of WizardStep_SerialNo: shows the serial
 * number the band reported while it was set up and tells the step (a StepListener) whether there
 * is one. While auto sync is on, the check runs again each time the fragment resumes.
 */
public class SerialFragment extends Fragment {
    static final String STEP_TAG = "serial";

    public interface StepListener {
        void onStepFinished(String stepTag, boolean success);
    }

    private boolean autoSync = true;
    private TextView statusText;

    public static SerialFragment newInstance() {
        return new SerialFragment();
    }

    public void setAutoSync(boolean on) {
        autoSync = on;
    }

    /** Checks the band's serial number and reports the result to the hosting step. */
    public void startSync() {
        if (getContext() == null) return;
        AppSettings.FirmwareInfo info = AppSettings.getInstance(getContext()).getFirmwareInfo();
        String serial = info != null ? info.serialNumber : null;
        boolean found = !TextUtils.isEmpty(serial);
        if (statusText != null) {
            statusText.setText(found ? getString(R.string.serial_number_value, serial) : getString(R.string.serial_number_missing));
        }
        if (getParentFragment() instanceof StepListener) {
            ((StepListener) getParentFragment()).onStepFinished(STEP_TAG, found);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.setup_wizard_retry, container, false);
        ((TextView) view.findViewById(R.id.status_text)).setText(R.string.serial_number_title);
        statusText = view.findViewById(R.id.message_text);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (autoSync) startSync();
    }
}
