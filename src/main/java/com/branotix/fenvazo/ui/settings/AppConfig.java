/*
 * Shows a NumberPicker dialog for one brightness setting named by the "key" argument, set first to
 * the stored level. OK writes the picked level to AppSettings and then reports it to the parent
 * fragment.
 */
package com.branotix.fenvazo.ui.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.NumberPicker;

import androidx.fragment.app.DialogFragment;

import app.fitness.AppSettings;

import com.branotix.fenvazo.R;

/**
 * Picks one of the band's brightness levels (1 to 10): "BRIGHT_TIME" is the level within the
 * bright period, "BRIGHT_OTHER" the level outside it. OK keeps it and tells the parent, a
 * StorageConfig.
 */
public class AppConfig extends DialogFragment {
    static final int MIN_LEVEL = 1;
    static final int MAX_LEVEL = 10;

    public interface StorageConfig {
        void onValueChanged(int value, String key);
    }

    public static AppConfig newInstance(String key) {
        AppConfig dialog = new AppConfig();
        Bundle args = new Bundle();
        args.putString("key", key);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String key = requireArguments().getString("key");
        // The match ignores case, and any other key, null included, edits the bright-time level.
        boolean other = "BRIGHT_OTHER".equalsIgnoreCase(key);
        AppSettings settings = AppSettings.getInstance(requireContext());
        NumberPicker picker = new NumberPicker(requireContext());
        picker.setMinValue(MIN_LEVEL);
        picker.setMaxValue(MAX_LEVEL);
        picker.setValue(other ? settings.getBrightOtherValue() : settings.getBrightTimeValue());
        return new AlertDialog.Builder(requireActivity())
            .setTitle(R.string.pref_brightness)
            .setView(picker)
            .setPositiveButton(android.R.string.ok, (d, which) -> {
                // The level is saved only on OK; Cancel leaves the setting unchanged.
                int level = picker.getValue();
                if (other) {
                    settings.setBrightOtherLevel(level);
                } else {
                    settings.setBrightTimeLevel(level);
                }
                // The parent is told only when it implements StorageConfig, and it gets the key
                // exactly as passed in. When the dialog is shown from an activity, nothing is told
                // beyond the saved setting.
                if (getParentFragment() instanceof StorageConfig) {
                    ((StorageConfig) getParentFragment()).onValueChanged(level, key);
                }
            })
            .setNegativeButton(android.R.string.cancel, null)
            .create();
    }
}
