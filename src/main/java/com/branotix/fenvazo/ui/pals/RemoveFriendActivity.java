/*
 * Shows the user's own friend list by supplying MyFriendListFragment as the ClubActivity's page.
 */
package com.branotix.fenvazo.ui.pals;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

/** The user's friends, to unfriend. */
public class RemoveFriendActivity extends ClubActivity {

    @Override
    protected Fragment createFragment(Bundle extras) {
        return MyFriendListFragment.newInstance();
    }
}
