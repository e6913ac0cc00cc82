/*
 * Hosts three pages in a ViewPager instead of a single fragment: the user's teams, a team search
 * started with an empty query, and the event list. The pager is made visible here, and "def_page"
 * selects the opening page.
 */
package com.branotix.fenvazo.ui.pals;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.branotix.fenvazo.R;

/**
 * The teams: the user's teams, the team search and the invitations, as pages; extra "def_page"
 * picks the first one shown.
 */
public class QSportClubTeamManageActivity extends ClubActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewPager pager = findViewById(R.id.club_pager);
        pager.setVisibility(View.VISIBLE);
        // With this behavior only the page on screen is resumed; its neighbours stay started.
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(),
                FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                return position == 0 ? TeamListFragment.newInstance()
                        : position == 1 ? TeamSearchFragment.newInstance("") : EventListFragment.newInstance();
            }

            @Override
            public int getCount() {
                return 3;
            }
        });
        // The page is set only on first creation, so a restored pager keeps the page the user was
        // on.
        if (savedInstanceState == null) {
            pager.setCurrentItem(getIntent().getIntExtra("def_page", 0));
        }
    }

    @Override
    protected Fragment createFragment(Bundle extras) {
        return null;
    }
}
