package com.branotix.fenvazo.ui.pals;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

/** One of the user's teams, to see or (as its captain) edit: extras "teamID", "title", "editMode". */
public class QSportClubMyTeamActivity extends ClubActivity {

    @Override
    protected Fragment createFragment(Bundle extras) {
        configureActionBar(true, extras.getString("title", ""));
        return TeamEditFragment.newInstance(extras.getInt("editMode"), extras.getString("teamID"));
    }

    public void setTeamTitle(String title) {
        configureActionBar(true, title);
    }
}
