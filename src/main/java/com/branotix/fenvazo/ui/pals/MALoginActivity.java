package com.branotix.fenvazo.ui.pals;

import android.content.Intent;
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

    /** The Google or Facebook sign-in that the login screen started through this activity reports back to it. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onLoginSuccess() {
        setResult(RESULT_OK);
        finish();
    }
}
