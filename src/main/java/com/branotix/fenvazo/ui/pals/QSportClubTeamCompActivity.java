/*
 * Builds the competition page by parsing the "teamInfo" extra into a team and passing it, with 0
 * as the first argument, to TeamInfoFragment; updateActionBar lets the page retitle the bar.
 */
package com.branotix.fenvazo.ui.pals;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

/** A team's competition: its header and rankings (extra "teamInfo"). */
public class QSportClubTeamCompActivity extends ClubActivity {

    @Override
    protected Fragment createFragment(Bundle extras) {
        return TeamInfoFragment.newInstance(0, QSportClubTeamInfo.fromJsonString(extras.getString("teamInfo")));
    }

    public void updateActionBar(boolean showBack, String title) {
        configureActionBar(showBack, title);
    }
}
