package com.branotix.fenvazo.ui.pals;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.club.ClubDataManager;

/** Friends to invite to a team: extras "team_id", "inviteMode", "memberList". */
public class QSportClubFindTeamMemberActivity extends ClubActivity {

    @Override
    protected Fragment createFragment(Bundle extras) {
        QSportClubTeamInfo team = ClubDataManager.getTeamInfo(this, extras.getString("team_id", ""));
        if (team == null) {
            team = new QSportClubTeamInfo();
            team.teamId = extras.getString("team_id", "0");
        }
        return MemberListFragment.newInstance(team, extras.getBoolean("inviteMode") ? 1 : 0);
    }
}
