package com.branotix.fenvazo.ui.pals;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

/** The announcements of the user's teams. */
public class QSportClubAnnounceActivity extends ClubActivity {

    @Override
    protected Fragment createFragment(Bundle extras) {
        return app.club.AnnouncePagerFragment.newInstance();
    }

    /** Shows in the title that the announcements are being loaded. */
    public void setAnnounceRefreshing(boolean refreshing, String title) {
        setProgressBarIndeterminateVisibility(refreshing);
        configureActionBar(true, title);
    }
}
