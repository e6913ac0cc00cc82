/*
 * Lets the user choose between an estimated maximum heart rate and a manually picked one, then
 * reports the bpm and the mode. onCreateDialog loads AppSettings, estimates the maximum from
 * gender and age, and sets the mode and heartRate from the stored settings. Two buttons and two
 * checked options call selectAutomatic or selectManual. Both go through setMode to keep the
 * checkmarks and the automatic field in step, and scrolling the picker also switches to manual. OK
 * passes heartRate and automatic to a HeartRateListener on the parent fragment or the activity,
 * and Cancel reports a cancel.
 */
package app.picker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.branotix.ilib.service.WorkoutTracker;

import app.fitness.AppSettings;

public class HeartRatePickerDialogFragment extends DialogFragment {

    static final private String tag = HeartRatePickerDialogFragment.class.getSimpleName();

    private View dialogView;
    private AlertDialog dialog;
    private NumberPicker manualPicker;
    private CheckedTextView automaticOption;
    private CheckedTextView manualOption;
    private AppSettings profile;
    /**
     * The value reported on OK: maxHeartRate in automatic mode, the picker value in manual mode.
     */
    private int heartRate;
    /**
     * The current mode. setMode keeps it equal to the checked state of automaticOption.
     */
    private boolean automatic;
    private int maxHeartRate;

    /**
     * setRetainInstance is not called, so onCreateDialog rebuilds all state from AppSettings each
     * time it runs.
     */
    public HeartRatePickerDialogFragment() {
    }

    /**
     * The parent fragment is tried before the activity. Without a HeartRateListener the cancel is
     * not reported.
     */
    private void notifyCancel() {
        HeartRateListener listener = null;

        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof HeartRateListener)
            listener = (HeartRateListener) parentFragment;
        else {
            Activity parentActivity = getActivity();

            if (parentActivity instanceof HeartRateListener) {
                listener = (HeartRateListener) parentActivity;
            }
        }

        if (listener == null)
            return;

        listener.onHeartRateCancel();
    }

    /**
     * Uses the same lookup as notifyCancel and sends the current heartRate and mode as they stand
     * when OK is pressed.
     */
    private void notifyConfirm() {
        HeartRateListener listener = null;

        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof HeartRateListener)
            listener = (HeartRateListener) parentFragment;
        else {
            Activity parentActivity = getActivity();

            if (parentActivity instanceof HeartRateListener) {
                listener = (HeartRateListener) parentActivity;
            }
        }

        if (listener == null)
            return;

        listener.onConfirm(heartRate, automatic);
    }

    /**
     * Needs profile to be set. Any gender string other than "male", ignoring case, counts as not
     * male. The three birth date parts go to calculateAge in array order, and the resulting age
     * goes to WorkoutTracker.getMaxHeartRate.
     */
    private int estimateMaxHeartRate() {
        boolean male = profile.getGender().equalsIgnoreCase("male");

        int birthDate[] = profile.getBirthDate();

        int age = AppSettings.calculateAge(birthDate[0], birthDate[1], birthDate[2]);

        return WorkoutTracker.getMaxHeartRate(age, male);
    }

    /**
     * No arguments are read; the empty bundle only gives the fragment an arguments object.
     */
    public static HeartRatePickerDialogFragment newInstance() {
        HeartRatePickerDialogFragment fragment = new HeartRatePickerDialogFragment();

        Bundle b = new Bundle();

        fragment.setArguments(b);

        return fragment;
    }

    /**
     * Does nothing if manual is already checked. Otherwise it switches mode and takes the picker's
     * current value, so heartRate matches what the picker shows.
     */
    private void selectManual() {
        if (!manualOption.isChecked()) {
            setMode(false);

            heartRate = manualPicker.getValue();
        }
    }

    /**
     * Uses the same guard. Switching to automatic resets heartRate to the estimate and replaces
     * any manual pick until manual is selected again or the picker moves.
     */
    private void selectAutomatic() {
        if (!automaticOption.isChecked()) {
            setMode(true);

            heartRate = maxHeartRate;
        }
    }

    /**
     * The one place that keeps the two checkmarks mutually exclusive and the automatic field in
     * step with them.
     */
    private void setMode(boolean automatic) {
        automaticOption.setChecked(automatic);
        manualOption.setChecked(!automatic);

        this.automatic = automatic;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getActivity();

        PreferenceManager.getDefaultSharedPreferences(context);

        profile = AppSettings.getInstance(context);

        // In automatic mode the stored heart rate does not become the result, but it is still used
        // to position the manual picker below.
        automatic = profile.isAutoMaxHeartRate();
        maxHeartRate = estimateMaxHeartRate();

        int hr = profile.getHeartRate();

        if (automatic)
            heartRate = maxHeartRate;
        else
            heartRate = hr;

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context).
                setTitle(R.string.app_support_heart_rate_external).
                setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        notifyConfirm();
                    }
                }).
                setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        notifyCancel();
                    }
                });

        dialog = dialogBuilder.create();

        LayoutInflater inflater = (LayoutInflater) getActivity().getLayoutInflater();

        dialogView = inflater.inflate(R.layout.dialog_heart_rate, null);

        TextView maxHeartRateText = dialogView.findViewById(R.id.maxHeartRateText);
        maxHeartRateText.setText(String.format("%d %s", maxHeartRate, getString(R.string.more_profile_bpm)));

        Button automaticButton = dialogView.findViewById(R.id.automaticButton);
        automaticButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectAutomatic();
            }
        });

        Button manualButton = dialogView.findViewById(R.id.manualButton);
        manualButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectManual();
            }
        });

        automaticOption = dialogView.findViewById(R.id.automaticOption);
        automaticOption.setChecked(automatic);
        automaticOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectAutomatic();
            }
        });

        manualOption = dialogView.findViewById(R.id.manualOption);
        manualOption.setChecked(!automatic);
        manualOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectManual();
            }
        });

        // The range runs from 0.9 times the estimate, rounded, to the estimate plus 50, capped at
        // 254. For example, an estimate of 190 gives 171..240.
        int start = (int) (maxHeartRate * 0.9f + 0.5f);
        int end = maxHeartRate+50 > 254 ? 254 : maxHeartRate+50;

        manualPicker = (NumberPicker) dialogView.findViewById(R.id.manualValuePicker);
        manualPicker.setMinValue(start);
        manualPicker.setMaxValue(end);
        // hr may lie outside start..end. Reading the value back afterwards makes the manual
        // heartRate equal what the picker actually holds.
        manualPicker.setValue(hr);
        if (!automatic)
            heartRate = manualPicker.getValue();
        manualPicker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        manualPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldHeartRate, int newHeartRate) {
                // Any scroll switches to manual mode, even when automatic was checked, and takes
                // the new value.
                setMode(false);

                heartRate = newHeartRate;
            }
        });

        dialog.setView(dialogView);
        dialog.getWindow().getAttributes().windowAnimations = android.R.style.Animation_Translucent;

        return dialog;
    }

    /**
     * The host implements this. onConfirm receives the bpm and whether the automatic estimate was
     * chosen.
     */
    public interface HeartRateListener {
        void onHeartRateCancel();

        void onConfirm(int bpm, boolean automatic);
    }
}
