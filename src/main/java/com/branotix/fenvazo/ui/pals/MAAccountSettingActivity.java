package com.branotix.fenvazo.ui.pals;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

/** The account of the friends service: extras "flag" and "title". */
public class MAAccountSettingActivity extends ClubActivity {

    @Override
    protected Fragment createFragment(Bundle extras) {
        return PalsProfileFragment.newInstance(extras.getInt("flag"), extras.getString("title"));
    }

    public void updateTitleBar(boolean showBack, String title) {
        configureActionBar(showBack, title);
    }
}
