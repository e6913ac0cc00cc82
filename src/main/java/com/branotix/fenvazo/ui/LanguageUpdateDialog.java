/*
 * Builds an OK/Cancel dialog that names the phone's current language; OK stores that locale's tag
 * in the default shared preferences and, when newInstance was given sync, opens a ConfigDialog on
 * the same fragment manager to send it to the band.
 */
package com.branotix.fenvazo.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.fragment.app.DialogFragment;

import com.branotix.fenvazo.R;

import java.util.Locale;

/**
 * Sets the band's menu language to the phone's: OK keeps it (setting_device_language) and, with
 * sync set, sends it to the band at once through ConfigDialog.
 */
public class LanguageUpdateDialog extends DialogFragment {
    public static final String KEY_DEVICE_LANGUAGE = "setting_device_language";

    public static LanguageUpdateDialog newInstance(boolean sync) {
        LanguageUpdateDialog dialog = new LanguageUpdateDialog();
        Bundle args = new Bundle();
        args.putBoolean("sync", sync);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The display name is only for the message, for example "English" for en-US, while the
        // stored value is the language tag.
        String language = Locale.getDefault().getDisplayLanguage();
        return new AlertDialog.Builder(requireActivity())
            .setTitle(R.string.language_update_title)
            .setMessage(getString(R.string.language_update_msg, language))
            .setPositiveButton(android.R.string.ok, (d, which) -> {
                PreferenceManager.getDefaultSharedPreferences(requireContext()).edit()
                    .putString(KEY_DEVICE_LANGUAGE, Locale.getDefault().toLanguageTag()).apply();
                // Without sync only the stored preference changes here; nothing is sent to the
                // band.
                if (requireArguments().getBoolean("sync")) {
                    ConfigDialog.newInstance(getString(R.string.language_update_title))
                        .show(getParentFragmentManager(), "DIALOG_CONFIG");
                }
            })
            .setNegativeButton(android.R.string.cancel, null)
            .create();
    }
}
