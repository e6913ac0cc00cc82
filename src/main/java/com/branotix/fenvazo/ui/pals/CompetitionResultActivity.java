/*
 * Opens the friends leaderboard for the past weeks named by the intent's "lastWeeks" extra.
 */
package com.branotix.fenvazo.ui.pals;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

/** The friends leaderboard of the last weeks (extra "lastWeeks"). */
public class CompetitionResultActivity extends ClubActivity {

    @Override
    protected Fragment createFragment(Bundle extras) {
        // A missing extra reads as 0 weeks, since extras is never null here.
        return FriendsLeaderboardFragment.newInstance(extras.getInt("lastWeeks"));
    }

    public void updateActionBar(boolean showBack, String title) {
        configureActionBar(showBack, title);
    }
}
