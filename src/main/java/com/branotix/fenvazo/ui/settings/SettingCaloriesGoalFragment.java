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
 * Picks the daily calorie goal (REQ_GOAL_CALORIES, extra "goal_calories", in calories: kcal times 1000).
 */
public class SettingCaloriesGoalFragment extends DialogFragment implements DialogInterface.OnClickListener {
    public static final int REQ_GOAL_CALORIES = 1233;
    private static final int[] GOAL_CALORIES = {1000000, 1500000, 2000000, 2500000, 3000000, 3500000, 4000000};

    public interface CaloriesGoalResultListener {
        void onResult(int requestCode, int resultCode, Intent resultData);
    }

    private CaloriesGoalResultListener listener;
    private NumberPicker picker;

    public static SettingCaloriesGoalFragment newInstance(int value) {
        SettingCaloriesGoalFragment f = new SettingCaloriesGoalFragment();
        Bundle args = new Bundle();
        args.putInt("request", REQ_GOAL_CALORIES);
        args.putInt("value", value);
        f.setArguments(args);
        return f;
    }

    private int[] steps() {
        return GOAL_CALORIES;
    }

    private int scale() {
        return 1000;
    }

    private String extra() {
        return "goal_calories";
    }

    private int title() {
        return R.string.setting_goal_calories_prompt;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        listener = (CaloriesGoalResultListener) activity;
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
