package com.branotix.fenvazo.ui.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.NumberPicker;

/**
 * The value picker the activity, calorie-goal and UV setting dialogs share: a wheel of the
 * subclass's steps (shown divided by its scale), the closest step at or below the given value
 * selected; OK hands the picked step back under the subclass's extra.
 */
abstract class SettingPickerFragment extends DialogFragment implements DialogInterface.OnClickListener {
    private NumberPicker picker;

    abstract int[] steps();

    abstract int scale();

    abstract String extra();

    abstract int title();

    abstract void deliver(int requestCode, int resultCode, Intent resultData);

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
        deliver(getArguments().getInt("request"), Activity.RESULT_OK, result);
    }
}
