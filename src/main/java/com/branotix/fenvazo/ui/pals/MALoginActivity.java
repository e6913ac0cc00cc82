package com.branotix.fenvazo.ui.pals;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

/** Sign-in as a screen of its own; it closes with RESULT_OK once signed in. */
public class MALoginActivity extends ClubActivity {

    @Override
    protected Fragment createFragment(Bundle extras) {
        return LoginFragment.newInstance(true);
    }

    public void applyActionBarMode(boolean showBack, String title) {
        configureActionBar(showBack, title);
    }

    public void onLoginSuccess() {
        setResult(RESULT_OK);
        finish();
    }
}
