/*
 * Hosts two pages in a view pager, with two buttons that switch between them and restyle the tab
 * labels. When its view is created it shows a terms-of-use dialog unless the agreement flag is
 * saved in preferences, and it registers a receiver for connectivity and Wi-Fi changes that stays
 * registered until onDestroy. The connection state is tracked between onResume and onPause and
 * decides whether a banner is shown. Results from the terms dialog and the account dialog either
 * clear the current access token and ask a FitnessPalsFragment parent to refresh, or start account
 * verification and save a default region.
 */
package com.branotix.fenvazo.ui.pals;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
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

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.branotix.ilib.net.v2.NetAccessToken;
import com.branotix.fenvazo.R;
import com.branotix.fenvazo.ui.MainActivity;
import com.branotix.fenvazo.ui.OptionMenuDialog;
import com.branotix.fenvazo.ui.StreetViewUpdateReceiver;
import com.branotix.fenvazo.ui.ViewPagerEx;

import app.fitness.UserProfile;
import app.heartrate.TermOfUseDialog;
import app.club.FitnessPalsFragment;
import util.LinkUtils;
import logging.Logger;
import util.NetworkUtils;

// The container fragment: hosts the two pals pages in a view pager
public class PalsFragment3 extends Fragment implements OptionMenuDialog.OptionSelectListener,
        PalsListFragment.PalsCountListener,
        StreetViewUpdateReceiver.StreetViewUpdateListener,
        TermOfUseDialog.TermOfUseListener,
        AccountDialogFragment.ResultListener
{
    /**
     * Tag passed to Logger for this fragment's log lines.
     */
    private static final String logTag = PalsFragment3.class.getSimpleName();

    private View rootView;
    private ViewGroup rootContainer;
    private LayoutTransition layoutTransition;

    /**
     * Non-null exactly while the receiver is registered, so the register and unregister helpers
     * can be called more than once without registering twice or unregistering an unknown receiver.
     */
    private StreetViewUpdateReceiver connectivityReceiver;

    private UserProfile settings;
    /**
     * True between onResume and onPause; connectivity callbacks that arrive while paused are
     * ignored, and onResume reads the state again instead.
     */
    private boolean isResumed;
    /**
     * Last connection state acted on, so the banner only changes when the state actually flips.
     */
    private boolean isConnected;
    private PalsPagerAdapter pagerAdapter;
    private ViewPagerEx viewPager;
    /**
     * Page to show: read from the arguments in onCreate (0 when there are none) and set by the two
     * buttons; swiping only restyles the tabs and leaves this value as it was.
     */
    private int currentPage;

    /**
     * The page goes into the "mCurPage" argument, which onCreate reads back; position 0 is
     * AchievementFragment and 1 is PalsListFragment.
     */
    public static PalsFragment3 newInstance(int page) {
        PalsFragment3 f = new PalsFragment3();

        Bundle args = new Bundle();

        args.putInt("mCurPage", page);
        f.setArguments(args);

        return f;
    }
    /**
     * Defaults to false, so the terms dialog appears until the same key passed to TermOfUseDialog
     * has been stored as true.
     */
    private boolean hasAgreedTerms() {
        Context context = getContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        return prefs.getBoolean("MA_AGREE_TERM_OF_USED", false);
    }

    /**
     * Registers on the activity rather than the view, so the receiver outlives view re-creation
     * and is removed only in onDestroy.
     */
    private void registerConnectivityReceiver() {
        if(connectivityReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            connectivityReceiver = new StreetViewUpdateReceiver(this);
            this.getActivity().registerReceiver(connectivityReceiver, filter);
        }

    }

    /**
     * A new 500 ms transition is installed before each banner change so the show or hide is
     * animated.
     */
    private void setupLayoutTransition() {
        layoutTransition = new LayoutTransition();
        rootContainer.setLayoutTransition(layoutTransition);
        layoutTransition.setDuration(500);
    }

    private void showTermOfUseDialog() {
        // The asset path is filled with a string resource, so the terms page can differ per
        // localized build.
        String url = String.format("file:///android_asset/term_of_used/term_of_used_fenvazo_%s.html", getString(R.string.web_page_url_abbrevation));
        FragmentManager fm = getChildFragmentManager();
        Fragment f = fm.findFragmentByTag("DIALOG_TERM_OF_USED");
        // Looking up the tag first keeps a second dialog off screen, for example when the child
        // fragment manager has already restored one.
        if (f == null) {
            DialogFragment dlg = TermOfUseDialog.newInstance(0, getString(R.string.i_term_of_use_address), url, "MA_AGREE_TERM_OF_USED");
            dlg.setCancelable(true);
            dlg.show(fm, "DIALOG_TERM_OF_USED");
        }
    }

    /**
     * Hides with GONE so the layout collapses around the view; does nothing if the id is not in
     * this layout.
     */
    private void setViewVisibility(boolean visible, int viewID) {

        ViewGroup parent = (ViewGroup)rootView.findViewById(viewID);

        if (parent != null) {
            parent.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private void unregisterConnectivityReceiver() {
        if(connectivityReceiver != null) {
            this.getActivity().unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        }
    }

    @Override
    public void onOptionCanceled(int dialogId, String dialogAction) {
    }

    @Override
    public void onOptionSelected(int dialogId, int index, String value) {
        // Index 0 opens FriendManagementActivity with request code 301; because it is started from
        // this fragment, the result comes back through onActivityResult, which passes it on to the
        // child fragments.
        if(index == 0) {
            Intent intent = new Intent(this.getActivity(), FriendManagementActivity.class);
            Bundle bundle = new Bundle();
            intent.putExtras(bundle);

            this.startActivityForResult(intent, 301);
        } else if(index == 1) {
            MainActivity activity = (MainActivity) getActivity();
            // getActivity() returns null when the fragment is detached, so the settings fragment
            // is only handed over while attached.
            if(activity != null) {
                activity.replaceFragmentWithBack(FitnessPalsSettingsFragment.newInstance());
            }
        }
    }

    /**
     * Example: page 1 gives the follow-me label light grey normal text and the my-friends label
     * blue bold text; a page outside 0..1 leaves both grey.
     */
    private void updateTabStyles(int page) {
        Logger.log(logTag, "updateCurrentPage -> " + page);
        int[] textIds = {R.id.pals_nav_follow_me, R.id.pals_nav_my_friends};

        Resources res = getActivity().getResources();
        for(int n = 0; n < 2; n++) {
            TextView tv = (TextView) rootView.findViewById(textIds[n]);
            tv.setTextColor(res.getColor(n == page ? R.color.roy_blue : R.color.light_grey));
            tv.setTypeface(n == page ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        }
    }

    @Override
    public void onStreetViewUpdate() {
        boolean connected = NetworkUtils.isConnected(this.getActivity());
        // Example: isConnected is true and a callback finds no connection, so isConnected becomes
        // false and the banner is shown; further callbacks with the same state change nothing.
        if(isResumed && connected != isConnected) {
            isConnected = connected;
            setupLayoutTransition();
            setViewVisibility(!isConnected, R.id.bluetooth_banner);
        }
    }

    /**
     * The parameter is used as a count: when the token is missing or expired it broadcasts the
     * expiry and shows a toast without touching the banner; otherwise it sets the banner's
     * visibility from the value.
     */
    @Override
    public void onCountChanged(int dialogId) {
        NetAccessToken token = NetAccessToken.getCurrent();
        boolean hide = true;
        if (token == null || token.isExpired()) {
            Context context = getActivity();
            if (context != null) {
                // broadcast that the access token has expired
                String intent_name = getString(R.string.value_adj_intent) + "PALS_ACTION_COMMAND";
                Intent intent = new Intent(intent_name);
                intent.putExtra("Token_expired", true);
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

                Toast.makeText(context, context.getString(R.string.pals_token_expired), Toast.LENGTH_SHORT).show();
            }

        }else {

            // Example: 2 hides the banner, while 0 or 1 shows it.
            hide = dialogId > 1;
            ViewGroup ilBanner = (ViewGroup) rootView.findViewById(R.id.ilmyfitlog_banner);
            if (ilBanner != null) {
                ilBanner.setVisibility(hide ? View.GONE : View.VISIBLE);
            }

            // The click listener is reattached each time the banner becomes visible; tapping it
            // opens friend management with -1 and no extra data.
            if(!hide) {
                ilBanner.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PalsHelper.openFriendManagement(getActivity(), -1, null);
                    }
                });
            }
        }
    }

    @Override
    public void onDialogResult(int dialogID, boolean result) {

        if(dialogID == 0) {
            // Declining the terms clears the current token and asks a FitnessPalsFragment parent to
            // rebuild the pals view.
            if(!result) {
                NetAccessToken.getCurrent();
                NetAccessToken.setCurrent(null);

                //refresh the palsView
                Fragment fragment = getParentFragment();
                if(fragment instanceof  FitnessPalsFragment) {
                    ((FitnessPalsFragment) fragment).refreshPalsView();
                }

            } else {
                // Accepting the terms leads to account verification only when PalsHelper reports
                // this app; the dialog's outcome comes back through onResult with
                // CMD_VERIFY_ACCOUNT.
                if(PalsHelper.isFenvaZoApp(getContext())) {
                    FragmentManager fm = getChildFragmentManager();
                    Fragment f = fm.findFragmentByTag("JOIN_QSPORTS");
                    if(f == null) {
                        AccountDialogFragment.newInstance(AccountDialogFragment.CMD_VERIFY_ACCOUNT).show(fm, "JOIN_QSPORTS");
                    }
                }
            }
        }
    }

    /**
     * Hands the result to every child fragment, pager pages and dialogs alike; an exception thrown
     * by one child does not stop delivery to the others.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(getChildFragmentManager().getFragments() != null ) {
            for(Fragment f : getChildFragmentManager().getFragments()) {
                try
                {
                    f.onActivityResult(requestCode, resultCode, data);
                }
                catch(Exception ex) {
                }
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }


    /**
     * With no arguments, currentPage keeps its default of 0.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = UserProfile.load(this.getActivity());
        Bundle args = getArguments();
        if (null != args) {
            currentPage = args.getInt("mCurPage");
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation a = super.onCreateAnimation(transit, enter, nextAnim);
        if (a == null && nextAnim != 0) {
            a = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            if (a != null) {
                a.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
            }
        }
        return a;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * rootView must be assigned before updateTabStyles runs, since that method looks up the tab
     * labels through it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(false);
        rootView  = inflater.inflate(R.layout.f_pals_manage, container, false);
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootContainer =(ViewGroup) rootView;

        // Pages live in the child fragment manager, which is why onActivityResult can reach them
        // through getChildFragmentManager().
        pagerAdapter = new PalsPagerAdapter(this.getChildFragmentManager());
        viewPager = (ViewPagerEx) rootView.findViewById(R.id.pals_viewpager);

        viewPager.setAdapter(pagerAdapter);
        // A limit of 2 covers both pages, so switching never destroys and rebuilds either one.
        viewPager.setOffscreenPageLimit(2);

        getActivity();

        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateTabStyles(position);
            }
        });

        Button follow_me = (Button) rootView.findViewById(R.id.btn_follow_me);
        follow_me.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentPage = 0;
                viewPager.setCurrentItem(currentPage);
                updateTabStyles(currentPage);
            }
        });

        Button my_friends = (Button) rootView.findViewById(R.id.btn_my_friends);
        my_friends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentPage = 1;
                viewPager.setCurrentItem(currentPage);
                updateTabStyles(currentPage);
            }
        });

        // Shows the page from the arguments and styles the tabs to match, because onPageSelected
        // may not fire for the first page.
        viewPager.setCurrentItem(currentPage);
        updateTabStyles(currentPage);

        // Runs on every view creation, but the tag check in showTermOfUseDialog stops a duplicate
        // dialog.
        if(!hasAgreedTerms()) showTermOfUseDialog();

        registerConnectivityReceiver();

        return rootView;
    }


    @Override
    public void onDestroy() {
        Logger.log(logTag, "onDestroy");

        // Unregistering here rather than in onDestroyView matches registration, which the null
        // guard limits to once per fragment instance.
        unregisterConnectivityReceiver();

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        isResumed = false;
    }

    /**
     * Re-reads connectivity here because changes reported while paused were ignored, then sets the
     * banner directly without an animated transition.
     */
    @Override
    public void onResume() {
        super.onResume();
        isResumed = true;

        ((MainActivity) getActivity()).applyActionBarMode(false, "");
        isConnected = NetworkUtils.isConnected(this.getActivity());
        setViewVisibility(!isConnected, R.id.bluetooth_banner);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * On a successful verification the profile is reloaded, given the default region and saved;
     * any other result clears the token and refreshes the parent, as declining the terms does.
     */
    @Override
    public void onResult(int cmd, int resultCode, Object output) {

        if (cmd == AccountDialogFragment.CMD_VERIFY_ACCOUNT ) {
            if (resultCode == AccountDialogFragment.RESULT_OK ) {
                UserProfile settings = UserProfile.load(getContext());
                settings.region = LinkUtils.getDefaultRegion(getContext());
                UserProfile.saveProfile(getContext(), settings);
            }
            else
            {
                NetAccessToken.getCurrent();
                NetAccessToken.setCurrent(null);

                //refresh the palsView by parent
                Fragment fragment = getParentFragment();
                if(fragment instanceof  FitnessPalsFragment) {
                    ((FitnessPalsFragment) fragment).refreshPalsView();
                }

            }
        }
    }

    /**
     * A fixed two-page adapter: position 0 is AchievementFragment and position 1 is
     * PalsListFragment, matching the indexes used by the buttons and updateTabStyles.
     */
    public class PalsPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
        public PalsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                return AchievementFragment.newInstance();
            } else if (position == 1) {
                return PalsListFragment.newInstance();
            }
            return null;
        }
    }


}
