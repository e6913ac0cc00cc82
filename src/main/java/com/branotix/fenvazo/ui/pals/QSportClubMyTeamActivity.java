package com.branotix.fenvazo.ui.pals;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.branotix.fenvazo.R;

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

    /**
     * The team editor starts the friend picker (308) from this activity, not from itself: the
     * picks are the editor's. Its own requests reach it directly.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment editor = getSupportFragmentManager().findFragmentById(R.id.club_container);
        if (requestCode == 308 && editor != null) editor.onActivityResult(requestCode, resultCode, data);
    }
}
