package com.branotix.fenvazo.ui.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.NumberPicker;

import com.branotix.fenvazo.R;

/**
 * Picks an activity value for the band: the minutes of sitting before the move reminder
 * (REQ_MOVE_REMINDER, extra "move_time") or the daily step goal (REQ_GOAL_STEPS, extra "goal_steps").
 */
public class SettingActivityFragment extends DialogFragment implements DialogInterface.OnClickListener {
    public static final int REQ_MOVE_REMINDER = 1231;
    public static final int REQ_GOAL_STEPS = 1232;
    private static final int[] MOVE_MINUTES = {15, 30, 45, 60, 90, 120};
    private static final int[] GOAL_STEPS = {2000, 4000, 6000, 8000, 10000, 12000, 15000, 20000, 25000, 30000};

    public interface ActivityResultListener {
        void onResult(int requestCode, int resultCode, Intent resultData);
    }

    private ActivityResultListener listener;
    private NumberPicker picker;

    public static SettingActivityFragment newInstance(int request, int value) {
        SettingActivityFragment f = new SettingActivityFragment();
        Bundle args = new Bundle();
        args.putInt("request", request);
        args.putInt("value", value);
        f.setArguments(args);
        return f;
    }

    private boolean isMove() {
        return getArguments().getInt("request") == REQ_MOVE_REMINDER;
    }

    private int[] steps() {
        return isMove() ? MOVE_MINUTES : GOAL_STEPS;
    }

    private int scale() {
        return 1;
    }

    private String extra() {
        return isMove() ? "move_time" : "goal_steps";
    }

    private int title() {
        return isMove() ? R.string.setting_move_reminder_prompt : R.string.setting_goal_steps_prompt;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        listener = (ActivityResultListener) activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        picker = new NumberPicker(getActivity());
        picker.setMinValue(0);
        picker.setMaxValue(steps().length - 1);
        picker.setDisplayedValues(labels());
        picker.setWrapSelectorWheel(false);
        int value = getArguments().getInt("value");
        for (int i = 0; i < steps().length; i++) {
            if (steps()[i] <= value) picker.setValue(i);
        }
        return new AlertDialog.Builder(getActivity())
            .setTitle(title())
            .setView(picker)
            .setPositiveButton(android.R.string.ok, this)
            .setNegativeButton(android.R.string.cancel, null)
            .create();
    }

    private String[] labels() {
        String[] labels = new String[steps().length];
        for (int i = 0; i < labels.length; i++) labels[i] = String.valueOf(steps()[i] / scale());
        return labels;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent result = new Intent();
        result.putExtra(extra(), steps()[picker.getValue()]);
        listener.onResult(getArguments().getInt("request"), Activity.RESULT_OK, result);
    }
}
