package com.branotix.fenvazo.ui.pals;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

/** Notification settings and the third-party apps allowed to read the user's data. */
public class ThirdPartySettingsActivity extends ClubActivity {

    @Override
    protected Fragment createFragment(Bundle extras) {
        return app.club.NotificationSettingsFragment.newInstance();
    }
}
