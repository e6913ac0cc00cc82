package com.branotix.fenvazo.ui.pals;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * Friend management: the options of finding friends, the friend requests and the invitations.
 * With a received message (extra "message") it opens on the friend requests.
 */
public class FriendManagementActivity extends ClubActivity {

    @Override
    protected Fragment createFragment(Bundle extras) {
        return extras.containsKey("message") ? PalsListFragment.newInstance() : FriendManagementFragment.newInstance();
    }

    public void setHeader(boolean showBack, String title) {
        configureActionBar(showBack, title);
    }

    public void updateActionBar(boolean showBack, String title) {
        configureActionBar(showBack, title);
    }

    /** Shows in the title that the friends are being loaded. */
    public void showLoading(boolean loading, String title) {
        setProgressBarIndeterminateVisibility(loading);
        configureActionBar(true, title);
    }

    /** Back to the first page of the screen. */
    public void selectPage(long page) {
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }
}
