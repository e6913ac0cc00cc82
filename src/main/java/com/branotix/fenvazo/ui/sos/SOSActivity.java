package com.branotix.fenvazo.ui.sos;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

/**
 * Opened by the SOS button held for three seconds, or by the band's SOS: shows SOSActivityFragment.
 */
public class SOSActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, new SOSActivityFragment()).commit();
        }
    }
}
