package com.branotix.fenvazo.ui.pals;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

/** A friend's details (extra "friend": the person as JSON). */
public class FriendDetailsActivity extends ClubActivity {

    @Override
    protected Fragment createFragment(Bundle extras) {
        return FriendDetailFragment.newInstance(FriendItem.fromJson(extras.getString("friend")), extras.getString("title", ""),
                extras.getLong("start"), extras.getLong("end"));
    }
}
