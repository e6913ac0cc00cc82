package com.branotix.fenvazo.ui.pals;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

/** The friends settings: profile, photo, password, sharing, sign-out. */
public class FitnessPalsSettingsActivity extends ClubActivity {

    @Override
    protected Fragment createFragment(Bundle extras) {
        return FitnessPalsSettingsFragment.newInstance();
    }

    /** Shows the sign-in screen over the settings. */
    public void requestLogin() {
        showFragment(LoginFragment.newInstance(false));
    }

    /** Leaves a fragment shown over the settings, if there is one. */
    public void popFragmentIfPresent() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        }
    }
}
