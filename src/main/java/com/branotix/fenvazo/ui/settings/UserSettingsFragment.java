package com.branotix.fenvazo.ui.settings;

import android.content.Intent;

/**
 * The user's profile form of the pairing wizard (WizardStep_UserInfo's settings, added under the
 * tag "UserSettings"): a result for REQUEST_CODE (the birthday picked in SettingProfileFragment)
 * reaches it through SetupWizardActivity.
 */
public final class UserSettingsFragment {
    public static final int REQUEST_CODE = SettingProfileFragment.REQ_AGE;

    public interface ActivityResultListener {
        void handleActivityResult(int requestCode, int resultCode, Intent data);
    }

    private UserSettingsFragment() {
    }
}
