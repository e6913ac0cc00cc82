package com.branotix.fenvazo.ui.pals;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.branotix.fenvazo.R;

import java.util.ArrayList;

/**
 * A member's details and achievements (extra "friend": the person as JSON). The openers pass only
 * the person: the achievements are fetched (PalListTask) and then shown.
 */
public class QSportClubMemberDetailActivity extends ClubActivity implements PalListTask.PalListCallback {

    private FriendItem friend;

    @Override
    protected Fragment createFragment(Bundle extras) {
        friend = FriendItem.fromJson(extras.getString("friend"));
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A rotation before the achievements came back left no page to restore: fetch them again.
        if (getSupportFragmentManager().findFragmentById(R.id.club_container) == null) {
            new PalListTask(this, this).execute(String.valueOf(friend.uid));
        }
    }

    @Override
    public void onResult(long result, ArrayList<PalInfo> profiles) {
        if (profiles == null || profiles.isEmpty()) {
            finish();
        } else if (!isFinishing()) {
            getSupportFragmentManager().beginTransaction().add(R.id.club_container,
                    FriendAchievementFragment.newInstance(friend, profiles.get(0), null)).commitAllowingStateLoss();
        }
    }

    public void setTitleBar(boolean showBack, String title) {
        configureActionBar(showBack, title);
    }
}
