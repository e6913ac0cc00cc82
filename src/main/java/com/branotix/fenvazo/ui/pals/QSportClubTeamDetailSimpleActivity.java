package com.branotix.fenvazo.ui.pals;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

/** A team found in a search, to read and join (extra "teamInfo"). */
public class QSportClubTeamDetailSimpleActivity extends ClubActivity {

    @Override
    protected Fragment createFragment(Bundle extras) {
        return TeamDetailFragment.newInstance(QSportClubTeamInfo.fromJsonString(extras.getString("teamInfo")));
    }

    public void updateActionBar(boolean showBack, String title) {
        configureActionBar(showBack, title);
    }
}
