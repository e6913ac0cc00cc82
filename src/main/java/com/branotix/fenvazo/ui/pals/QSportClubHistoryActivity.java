/*
 * Opens a team's history by parsing the "teamInfo" extra into a team record and handing it, with
 * 0, to the team info fragment.
 */
package com.branotix.fenvazo.ui.pals;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

/** A team's past weeks (extra "teamInfo"). */
public class QSportClubHistoryActivity extends ClubActivity {

    @Override
    protected Fragment createFragment(Bundle extras) {
        return app.club.TeamInfoFragment.newInstance(0, QSportClubTeamInfo.fromJsonString(extras.getString("teamInfo")));
    }

    /**
     * Lets the hosted fragment set the action bar's back button and title.
     */
    public void updateTitle(boolean showBack, String title) {
        configureActionBar(showBack, title);
    }
}
