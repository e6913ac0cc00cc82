package com.branotix.fenvazo.ui.pals;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.branotix.fenvazo.R;

/**
 * The frame of the friends and teams screens: one fragment, made from the intent's extras, in a
 * container, with the action bar's title and back arrow, and fragments shown over it with back.
 */
public abstract class ClubActivity extends FragmentActivity {

    /** The screen's fragment, from the intent's extras; null for a screen of pages or one that loads first. */
    protected abstract Fragment createFragment(Bundle extras);

    /** The screen's layout: one that holds club_container. */
    protected int getLayoutId() {
        return R.layout.activity_club;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        configureActionBar(true, "");
        Bundle extras = getIntent().getExtras();
        Fragment fragment = createFragment(extras != null ? extras : new Bundle());
        if (savedInstanceState == null && fragment != null) {
            getSupportFragmentManager().beginTransaction().add(R.id.club_container, fragment).commit();
        }
    }

    /** Shows the back arrow when showBack is set, and the title when it is not empty. */
    public void configureActionBar(boolean showBack, String title) {
        ActionBar bar = getActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(showBack);
            if (title != null && title.length() > 0) {
                bar.setTitle(title);
            }
        }
    }

    /** Shows f over the current fragment; back returns to it. */
    public void showFragment(Fragment f) {
        getSupportFragmentManager().beginTransaction().replace(R.id.club_container, f)
                .addToBackStack(null).commit();
    }

    /** Back to the previous fragment, or out of the screen. */
    public void goBack() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
        } else {
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            goBack();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
