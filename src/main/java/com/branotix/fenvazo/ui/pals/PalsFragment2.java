/*
 * Hosts a two-page pager, with achievements at position 0 and the pals list at position 1. Its tab
 * titles change color and weight to follow the selected page, and a network-status banner shows
 * only while offline. The starting page comes from the "mCurPage" argument, which onCreate reads
 * before onCreateView builds the pager. A receiver registered in onCreateView calls
 * onStreetViewUpdate on connectivity or Wi-Fi changes, and the resumed flag set in onResume and
 * cleared in onPause limits banner changes to the visible fragment. The pals list reports its size
 * through onCountChanged, which first checks the access token, and activity results pass on to
 * every child fragment.
 */
package com.branotix.fenvazo.ui.pals;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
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
import android.widget.Toast;

import androidx.annotation.IdRes;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.util.List;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.club.FitnessPalsFragment;
import app.fitness.UserProfile;
import app.heartrate.TermOfUseDialog;
import logging.Logger;
import util.NetworkUtils;
import com.branotix.ilib.net.v2.NetAccessToken;
import com.branotix.fenvazo.R;
import com.branotix.fenvazo.ui.MainActivity;
import com.branotix.fenvazo.ui.OptionMenuDialog;
import com.branotix.fenvazo.ui.StreetViewUpdateReceiver;
import com.branotix.fenvazo.ui.ViewPagerEx;

public class PalsFragment2 extends Fragment implements OptionMenuDialog.OptionSelectListener, PalsListFragment.PalsCountListener,
        StreetViewUpdateReceiver.StreetViewUpdateListener, TermOfUseDialog.TermOfUseListener {
    private static final String TAG = PalsFragment2.class.getSimpleName();
    private PalsPagerAdapter pagerAdapter;
    private ViewPagerEx viewPager;
    /**
     * Page index, 0 or 1, shared by the argument, the tab buttons and the first setCurrentItem
     * call; swiping does not update it.
     */
    private int currentPage;
    private View rootView;
    private ViewGroup rootGroup;
    private LayoutTransition layoutTransition;
    /**
     * Non-null only between registerNetworkReceiver and unregisterNetworkReceiver; the null checks
     * there turn a repeated call into a no-op.
     */
    private StreetViewUpdateReceiver networkReceiver;
    /**
     * Last known connectivity; onStreetViewUpdate compares against it so the banner changes only
     * when the state actually flips.
     */
    private boolean networkOnline;
    /**
     * True between onResume and onPause; broadcasts arriving while paused are ignored, and
     * onResume re-reads connectivity to catch up.
     */
    private boolean resumed;
    private UserProfile appSettings;

    /**
     * The page goes into the arguments bundle so it is still there when the fragment is recreated;
     * onCreate reads it back.
     */
    public static PalsFragment2 newInstance(int page) {
        PalsFragment2 f = new PalsFragment2();
        Bundle args = new Bundle();
        args.putInt("mCurPage", page);
        f.setArguments(args);
        return f;
    }

    /**
     * Needs an attached activity, since the receiver is registered on getActivity(); it listens
     * for both connectivity and Wi-Fi state actions.
     */
    private void registerNetworkReceiver() {
        if (networkReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            networkReceiver = new StreetViewUpdateReceiver(this);
            getActivity().registerReceiver(networkReceiver, filter);
        }
    }

    /**
     * Builds a fresh transition on each call, 500 ms per animation, so the banner's show or hide
     * is animated on the root group.
     */
    private void enableLayoutTransition() {
        layoutTransition = new LayoutTransition();
        rootGroup.setLayoutTransition(layoutTransition);
        layoutTransition.setDuration(500);
    }

    /**
     * Ids not found in the layout are ignored; hidden views use GONE, so the banner takes no space
     * when online.
     */
    private void setViewVisibility(boolean visible, @IdRes int id) {
        ViewGroup group = rootView.findViewById(id);
        if (group != null) {
            group.setVisibility(visible? View.VISIBLE : View.GONE);
        }
    }

    private void unregisterNetworkReceiver() {
        if (networkReceiver != null) {
            getActivity().unregisterReceiver(networkReceiver);
            networkReceiver = null;
        }
    }

    /**
     * The ids order must match the pager positions. For example, index 1 makes tv_pals bold in the
     * selected color and leaves tv_achievement plain and unselected; an index outside 0..1 leaves
     * both unselected.
     */
    private void updateTabHighlight(int index) {
        Logger.log(TAG, "updateCurrentPage -> " + index);
        @IdRes int[] ids = { R.id.tv_achievement, R.id.tv_pals };
        Resources res = getActivity().getResources();
        for (int i = 0; i < ids.length; i++) {
            TextView tv = rootView.findViewById(ids[i]);
            tv.setTextColor(res.getColor(i == index ? R.color.tab_title_selected : R.color.tab_title_unselected));
            tv.setTypeface(i == index? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        }
    }

    @Override
    public void onOptionCanceled(int friendsCount, String event) {
    }

    @Override
    public void onOptionSelected(int id, int index, String tag) {
        // Index 0 opens friend management; index 1 pushes the pal team list with back navigation;
        // other indices do nothing.
        if (index == 0) {
            Intent intent = new Intent(getActivity(), FriendManagementActivity.class);
            Bundle bundle = new Bundle();
            intent.putExtras(bundle);
            // The result returns to this fragment's onActivityResult, which hands it to each child
            // fragment.
            startActivityForResult(intent, 301);
        } else if (index == 1) {
            // Assumes the host is MainActivity; the null check covers a fragment that is no longer
            // attached.
            MainActivity activity = (MainActivity) getActivity();
            if (activity != null) {
                activity.replaceFragmentWithBack(PalTeamListFragment.newInstance());
            }
        }
    }
    @Override
    public void onStreetViewUpdate() {
        // Example: while resumed and previously online, a broadcast that finds no network sets
        // networkOnline to false and shows the banner with animation; a repeat broadcast with the
        // same state changes nothing.
        boolean online = NetworkUtils.isNetworkConnected(getActivity());
        if (resumed && online != networkOnline) {
            networkOnline = online;
            enableLayoutTransition();
            setViewVisibility(!networkOnline, R.id.ll_network_status);
        }
    }

    @Override
    public void onCountChanged(int count) {
        // The token check runs before any view work, so an expired or missing token leaves the
        // console's visibility as it was.
        NetAccessToken token = NetAccessToken.getCurrent();
        boolean invalid = token == null || token.isExpired();
        if (invalid) {
            // Tell the activity the token has expired and ask the user to log in again
            Context context = this.getActivity();
            if (context != null) {
                // Receivers must listen for the same action string: the resource prefix plus this
                // fixed suffix.
                String action = getString(R.string.global_action_prefix) + "PALS_ACTION_COMMAND";
                Intent intent = new Intent(action);
                intent.putExtra("Token_expired", true);
                LocalBroadcastManager.getInstance(this.getActivity()).sendBroadcast(intent);
                Toast.makeText(context, context.getString(R.string.pq_user_is_not_logged_in), Toast.LENGTH_SHORT).show();
            }
            return;
        }

        // A count of 0 or 1 means only the user; for example, count 1 shows the console and count
        // 3 hides it.
        boolean hasOnlyYou = (count <= 1);
        ViewGroup gr = rootView.findViewById(R.id.console);
        if (gr != null) {
            gr.setVisibility(hasOnlyYou? View.VISIBLE: View.GONE);
        }
        if (hasOnlyYou) {
            gr.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(getContext(), "Not implement yet!", Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    @Override
    public void onDialogResult(int familysize, boolean noToken) {
        // Only a family size of zero goes on; any other value returns at once.
        if (familysize != 0) {
            return;
        }

        Fragment fg = getParentFragment();
        if (!noToken) {
            NetAccessToken.getCurrent();
            // Clearing the current token and then asking a FitnessPalsFragment parent to refresh
            // lets it redraw without a token.
            NetAccessToken.setCurrent(null);
            if (fg instanceof FitnessPalsFragment) {
                ((FitnessPalsFragment) fg).refreshPalsView();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each child receives the same request code, result and data; an exception thrown by one
        // child is caught so the rest still receive the result.
        List<Fragment> fms = getChildFragmentManager().getFragments();
        if (fms != null) {
            for (Fragment f : fms) {
                try {
                    f.onActivityResult(requestCode, resultCode, data);
                } catch (java.lang.Exception ex) {
                }
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched once per creation and needs the activity, so it cannot run before attachment.
        appSettings = UserProfile.getInstance(getActivity());

        // Without arguments, currentPage keeps its default of 0, the achievements page.
        Bundle arg = this.getArguments();
        if (arg != null) {
            currentPage = arg.getInt("mCurPage");
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation result = super.onCreateAnimation(transit, enter, nextAnim);
        // Loads the nextAnim resource only when the superclass supplies no animation and a
        // resource id was given; the attached listener does nothing.
        if (result == null && nextAnim != 0) {
            result = AnimationUtils.loadAnimation(this.getActivity(), nextAnim);
            if (result != null) {
                result.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }
                });
            }
        }
        return result;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(false);

        // Not attached to the container here, because the fragment manager adds it; the root must
        // be a ViewGroup for the cast and the layout transition.
        rootView = inflater.inflate(R.layout.fragment_pals, container, false);
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootGroup = (ViewGroup) rootView;

        pagerAdapter = new PalsPagerAdapter(getChildFragmentManager());
        viewPager = rootView.findViewById(R.id.pagers);
        viewPager.setAdapter(pagerAdapter);
        // With two pages, a limit of 2 keeps both fragments alive, so switching tabs does not
        // recreate them.
        viewPager.setOffscreenPageLimit(2);

        getActivity();
        // Swipes reach updateTabHighlight through onPageSelected; tab clicks also call it directly
        // after setCurrentItem.
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateTabHighlight(position);
            }
        });

        Button btn;
        btn = rootView.findViewById(R.id.tabPage1);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentPage = 0;
                viewPager.setCurrentItem(currentPage);
                updateTabHighlight(currentPage);
            }
        });

        btn = rootView.findViewById(R.id.tabPage2);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentPage = 1;
                viewPager.setCurrentItem(currentPage);
                updateTabHighlight(currentPage);
            }
        });

        // Applies the page from the arguments, then registers the receiver and records the
        // starting connectivity that the first broadcast compares against.
        viewPager.setCurrentItem(currentPage);
        updateTabHighlight(currentPage);
        registerNetworkReceiver();
        networkOnline = NetworkUtils.isNetworkConnected(getActivity());
        return rootView;
    }

    @Override
    public void onDestroy() {
        Logger.log(TAG, "onDestroy");
        // The receiver is registered in onCreateView but removed only here, so it stays registered
        // across view recreation.
        unregisterNetworkReceiver();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set before the connectivity read so broadcasts after this point are handled.
        resumed = true;
        MainActivity activity = (MainActivity) getActivity();
        // Assumes the host is MainActivity.
        activity.applyActionBarMode(false, "");

        // Catches any change missed while paused; the banner is set directly, and it animates only
        // if an earlier update already installed a transition.
        networkOnline = NetworkUtils.isNetworkConnected(getActivity());
        setViewVisibility(!networkOnline, R.id.ll_network_status);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Fragments come from the child fragment manager, and the page mapping must match the title
     * order in updateTabHighlight.
     */
    public class PalsPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
        public PalsPagerAdapter(androidx.fragment.app.FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                return AchievementFragment.newInstance();
            }
            if (position == 1) {
                return PalsListFragment.newInstance();
            }
            // Positions other than 0 and 1 yield null; getCount reports 2, matching the two branches
            // above.
            return null;
        }

        @Override
        public int getCount() {
            // Two pages, matching the two branches of getItem and the two tab titles.
            return 2;
        }
    }
}
