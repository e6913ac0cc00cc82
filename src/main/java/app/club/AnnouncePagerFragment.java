/*
 * Hosts a one-page ViewPager whose only page is an AnnounceListFragment created with the current
 * time in seconds, and highlights that page's title label. onCreateView inflates the layout, wires
 * the pager adapter through the child fragment manager, disables the previous-page button and
 * selects page 0. Page changes restyle the label through updateCurrentPage. Results arriving in
 * onActivityResult are passed to each child fragment. onResume casts the host to
 * QSportClubAnnounceActivity to start its refreshing state, so the fragment must be hosted by that
 * activity.
 */
package app.club;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import app.fitness.UserProfile;
import com.branotix.fenvazo.R;
import com.branotix.fenvazo.ui.StreetViewUpdateReceiver;
import com.branotix.fenvazo.ui.ViewPagerEx;
import com.branotix.fenvazo.ui.pals.QSportClubAnnounceActivity;

import java.util.List;

import logging.Logger;
import util.NetworkUtils;

public class AnnouncePagerFragment extends Fragment implements
    StreetViewUpdateReceiver.StreetViewUpdateListener {

    private AnnouncePagerAdapter pagerAdapter;
    private ViewPagerEx viewPager;
    private View rootView;

    private ViewGroup contentContainer;
    private LayoutTransition layoutTransition;

    private boolean connected;
    private UserProfile settings;

    static final private String TAG = AnnouncePagerFragment.class.getSimpleName();

    public static AnnouncePagerFragment newInstance() {
        AnnouncePagerFragment frag = new AnnouncePagerFragment();
        Bundle args = new Bundle();
        frag.setArguments(args);
        return frag;
    }

    /**
     * Installs a new LayoutTransition on the root container, so later child additions, removals
     * and visibility changes animate over 500 ms; each call replaces the previous transition.
     */
    private void setupLayoutTransition()
    {
        layoutTransition = new LayoutTransition();
        contentContainer.setLayoutTransition(layoutTransition);

        layoutTransition.setDuration(500);

    }

    /**
     * Colors the label of the given page orange and bold and every other label light and plain.
     * The id array holds one label per page, so with one page only index 0 exists, and any other
     * page number leaves that label plain.
     */
    private void updateCurrentPage(int page) {
        Logger.info(TAG, "updateCurrentPage -> " + page);
        Resources res = getActivity().getResources();

        int[] trackIDs = new int[1];
        trackIDs[0] = R.id.v_hint_page0;

        for ( int i = 0; i < trackIDs.length; i++) {
            TextView view = rootView.findViewById(trackIDs[i]);
            if ( view != null) {
                view.setTextColor( res.getColor( i == page ? R.color.orange : R.color.lightwhite));
                view.setTypeface(i == page ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            }
        }
    }

    @Override
    public void onStreetViewUpdate() {
        // Each network broadcast reinstalls the layout transition and records current
        // availability.
        setupLayoutTransition();

        connected = NetworkUtils.isNetworkAvailable(getActivity());
    }

    private int mCurPage;

    /**
     * Hands the result to each child fragment so the list page sees results of activities started
     * from it; an exception from one child is swallowed so the rest still receive it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        FragmentManager manager = getChildFragmentManager();
        List<Fragment> fragments = manager.getFragments(); // Child fragment in View Pager
        if (fragments != null) {
            for ( Fragment f : fragments ) {
                try {
                    f.onActivityResult(requestCode, resultCode, data);
                } catch (Exception ex) {
                }
            }
        }
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
    }

    @Override
    public void onCreate( @Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        settings = UserProfile.load(getActivity());

        Bundle args = getArguments();
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim)
    {
        Animation anim = super.onCreateAnimation(transit, enter, nextAnim);

        // When the framework supplies no animation but a resource id is given, the animation is
        // loaded from that id; a nextAnim of 0 means none, so null is returned.
        if ((anim == null) && (nextAnim != 0)) {
            anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);

            if (anim != null) {
                // The listener's callbacks are empty.
                anim.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationEnd(Animation animation) {
                    }
                    public void onAnimationRepeat(Animation animation) {
                    }
                    public void onAnimationStart(Animation animation) {
                    }
                });
            }
        }

        return anim;
    }

    @Override
    public void onCreateOptionsMenu( Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        setHasOptionsMenu(false);
        // Inflated without attaching, since the framework adds the returned view to the container.
        rootView = inflater.inflate(R.layout.purdueclub_pager, container, false);
        // Making the root focusable in touch mode and requesting focus lets it receive key events.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();

        contentContainer = (ViewGroup)rootView;

        // Using the child fragment manager makes the page fragments children of this fragment,
        // which is where onActivityResult finds them.
        pagerAdapter = new AnnouncePagerAdapter(getChildFragmentManager());

        // ViewPager and its adapters use support library fragments, so use getChildFragmentManager.
        viewPager = rootView.findViewById(R.id.pager);

        viewPager.setAdapter(pagerAdapter);
        // Keeps one page on each side of the current one alive.
        viewPager.setOffscreenPageLimit(1);

        getActivity();

        ViewPager.SimpleOnPageChangeListener listener = new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) { updateCurrentPage(position); }
        };

        // The listener fires only on page changes, so the first page is styled by the explicit
        // call below.
        viewPager.setOnPageChangeListener(listener);

        // disable previous page button
        Button prev = rootView.findViewById(R.id.page_previous_view);
        prev.setEnabled(false);

        TextView title = rootView.findViewById(R.id.v_hint_page0);
        // The label joins the two strings with " / ".
        title.setText( String.format("%s / %s", getString(R.string.Announcement), getString(R.string.FitnessDashboard)) );

        // Page 0 is selected and styled directly because selecting the page that is already
        // current does not call onPageSelected.
        mCurPage = 0;
        viewPager.setCurrentItem(mCurPage);
        updateCurrentPage(mCurPage);

        return rootView;
    }

    @Override
    public void onDestroy() {
        Logger.info(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item)
    {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        QSportClubAnnounceActivity activity = (QSportClubAnnounceActivity)getActivity();
        // Tells the host activity to show its refreshing state, passing true and an empty string.
        activity.setAnnounceRefreshing(true, "");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // save current page index
        outState.putInt("mCurPage", mCurPage);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
    }

    // Adapter for our view pager.
    public class AnnouncePagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
        public AnnouncePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 1;
        }

        /**
         * FragmentPagerAdapter calls this only when it has no fragment cached for the position, so
         * the start time is fixed when the page is first created, not on every visit.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment frag = null;

            switch (position) {
                case 0:
                    // Integer division drops the milliseconds; for example, 1234567 ms gives 1234
                    // seconds.
                    long vtime = System.currentTimeMillis() / 1000;
                    frag = AnnounceListFragment.newInstance(vtime);
                    break;
                default: break;
            }

            return frag;
        }
    }
}
