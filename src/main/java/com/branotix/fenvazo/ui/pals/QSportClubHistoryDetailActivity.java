package com.branotix.fenvazo.ui.pals;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

/** The ranking of one past week of a team: extras "teamInfo" and "time". */
public class QSportClubHistoryDetailActivity extends ClubActivity {

    @Override
    protected Fragment createFragment(Bundle extras) {
        return TeamRankFragment.newInstance(QSportClubTeamInfo.fromJsonString(extras.getString("teamInfo")),
                extras.getLong("time"));
    }
}
