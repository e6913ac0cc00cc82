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
 * Picks the UV index from which the band alerts (REQ_UV_ALERT, extra "UV").
 */
public class SettingUvFragment extends DialogFragment implements DialogInterface.OnClickListener {
    public static final int REQ_UV_ALERT = 1241;
    private static final int[] UV_LEVELS = {3, 4, 5, 6, 7, 8, 9, 10, 11};

    public interface UvResultListener {
        void onResult(int requestCode, int resultCode, Intent resultData);
    }

    private UvResultListener listener;
    private NumberPicker picker;

    public static SettingUvFragment newInstance(int value) {
        SettingUvFragment f = new SettingUvFragment();
        Bundle args = new Bundle();
        args.putInt("request", REQ_UV_ALERT);
        args.putInt("value", value);
        f.setArguments(args);
        return f;
    }

    private int[] steps() {
        return UV_LEVELS;
    }

    private int scale() {
        return 1;
    }

    private String extra() {
        return "UV";
    }

    private int title() {
        return R.string.setting_uv_alert_prompt;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        listener = (UvResultListener) activity;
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
