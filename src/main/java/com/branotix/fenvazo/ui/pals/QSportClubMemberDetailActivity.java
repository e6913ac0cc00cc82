package com.branotix.fenvazo.ui.pals;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

/** A member's details and achievements (extra "friend": the person as JSON). */
public class QSportClubMemberDetailActivity extends ClubActivity {

    @Override
    protected Fragment createFragment(Bundle extras) {
        return FriendAchievementFragment.newInstance(FriendItem.fromJson(extras.getString("friend")), null, null);
    }

    public void setTitleBar(boolean showBack, String title) {
        configureActionBar(showBack, title);
    }
}
