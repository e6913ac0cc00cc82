package com.branotix.fenvazo.ui.settings;

/**
 * A list row that opened a SettingSeekBarStep picker as its value dialog: told how the picker
 * closed (1 after OK, 0 otherwise).
 */
public interface SettingListPreferenceStep {
    void onValueDialogClosed(int result);
}
