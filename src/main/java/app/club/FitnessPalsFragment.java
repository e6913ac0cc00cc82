/*
 * Hosts the pals screen: it picks which child fragment fills the content area from the login state
 * and the team-mode flag, and keeps the action bar title, the team section and the friend or team
 * count in step with them. refreshPalsView is the central step; onCreateView and onResume call it,
 * the settings menu item calls it after flipping team mode, and a local broadcast receiver
 * triggers it or the count update. The broadcast receiver is registered in onCreate and
 * unregistered in onDestroy. The settings dialog's choices come back through onOptionSelected, and
 * onPause dismisses that dialog.
 */
package app.club;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.fitness.UserProfile;
import app.heartrate.MessageDialog;
import logging.Logger;
import app.util.AppUtils2;
import com.branotix.ilib.net.v2.NetAccessToken;
import com.branotix.fenvazo.R;
import com.branotix.fenvazo.ui.MainActivity;
import com.branotix.fenvazo.ui.OptionMenuDialog;
import com.branotix.fenvazo.ui.pals.FitnessPalsSettingsActivity;
import com.branotix.fenvazo.ui.pals.LoginFragment;
import com.branotix.fenvazo.ui.pals.PalsFragment2;
import com.branotix.fenvazo.ui.pals.PalsFragment3;
import com.branotix.fenvazo.ui.pals.PalsHelper;
import com.branotix.fenvazo.ui.pals.QSportClubAnnounceActivity;
import com.branotix.fenvazo.ui.pals.QSportClubTeamManageActivity;

public class FitnessPalsFragment extends Fragment  implements MessageDialog.MessageDialogListener, OptionMenuDialog.OptionSelectListener
{
    private static final String logTag = FitnessPalsFragment.class.getSimpleName();
    private View rootView;
    private UserProfile palsAccount;
    /**
     * Reacts only to the action built from the app prefix plus "PALS_ACTION_COMMAND", the same
     * string onCreate registers. Work is skipped while the fragment is not resumed; onResume runs
     * refreshPalsView anyway, which also refreshes the count, so nothing is lost.
     */
    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ((context.getString(R.string.app_prefix_name) +
                    "PALS_ACTION_COMMAND").equals(action)) {
                final Bundle extras = intent.getExtras();
                // An intent with no extras carries no command key, so there is nothing to do.
                if(extras == null) return;

                // Either key only changes the counts, so a full view rebuild is not needed here.
                if(extras.containsKey("team_refresh") || extras.containsKey("pals_refresh")) {
                    if(isResumed()) {
                        updateFriendCount();
                    }
                }

                // An expired token may mean the user is no longer logged in, so the whole view is
                // rebuilt and may switch to the login child.
                if (extras.containsKey("Token_expired")) {
                    if (isResumed()) {
                        refreshPalsView();
                    }
                }
            }
        }
    };

    /*------------- View events -----------------------------*/
    private View.OnTouchListener touchEnabler  = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if((motionEvent.getAction()&0xff) == MotionEvent.ACTION_DOWN){
                view.setEnabled(true);
            }
            return false;
        }
    };

    /*-------------------------------------------------------*/
    public static FitnessPalsFragment newInstance()
    {
        FitnessPalsFragment fragment = new FitnessPalsFragment();

        // The arguments bundle is empty; it is set so getArguments is non-null after recreation.
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }
    public FitnessPalsFragment() {}
    /*-------------------------------------------------------*/
    private void setTeamSectionVisible(boolean visible)
    {
        // Needs rootView, so this may be called only after onCreateView has inflated it.
        ViewGroup teamSectionContainer = rootView.findViewById(R.id.team_section);
        teamSectionContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
    /*-------------------------------------------------------*/
    private void showSettingsMenu()
    {
        // Request code 0 routes the picked index to the requestCode 0 branch of onOptionSelected.
        String[] options = getResources().getStringArray(R.array.op_menu_settings);

        FragmentManager fragmentManager = getChildFragmentManager();
        // The tag check stops repeated taps from stacking several copies of the menu; onPause
        // looks the dialog up by the same tag to dismiss it.
        if (fragmentManager.findFragmentByTag("SETTINGS_MENU") == null) {
            DialogFragment menuDialog = OptionMenuDialog.newInstance(0,
                    getString(R.string.tz_mr_menu),
                    options, null, false);
            menuDialog.setCancelable(true);
            menuDialog.show(fragmentManager, "SETTINGS_MENU");
        }
    }
    /*-------------------------------------------------------*/
    public void refreshPalsView()
    {
        // Reloads the profile first so the login check below sees the current state, not the one
        // from onCreate.
        loadPalsAccount();
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        boolean teamMode = PalsHelper.isQsportClubActive(getContext());

        // Tracks whether a replace was queued, so the transaction is committed only when the child
        // really changes and an unchanged child is not recreated on every resume.
        boolean changed = false;
        // Three cases: logged out shows LoginFragment, logged in with team mode shows
        // PalsFragment2, and otherwise PalsFragment3. For example, logged in with team mode on
        // while PalsFragment3 is shown queues a replace with PalsFragment2 and sets the title to
        // team_manage.
        if( !palsAccount.isLoggedIn() ) {
            Fragment currentFragment = fragmentManager.findFragmentById(R.id.content_fragment);
            if (currentFragment == null || !(currentFragment instanceof LoginFragment)) {
                LoginFragment newFragment = LoginFragment.newInstance(false);
                fragmentTransaction.replace(R.id.content_fragment, newFragment);
                changed = true;
            }
            ((MainActivity) getActivity()).applyActionBarMode(false,
                    getString(R.string.pals_mode));

            setTeamSectionVisible(false);
        }
        else {
            if (teamMode) {
                Fragment currentFragment = fragmentManager.findFragmentById(R.id.content_fragment);
                if (currentFragment == null || !(currentFragment instanceof PalsFragment2)) {
                    PalsFragment2 newFragment2 = PalsFragment2.newInstance(0);
                    fragmentTransaction.replace(R.id.content_fragment, newFragment2);
                    changed = true;
                }
                ((MainActivity) getActivity()).applyActionBarMode(false,
                        getString(R.string.team_manage));
            } else {
                Fragment currentFragment = fragmentManager.findFragmentById(R.id.content_fragment);
                if (currentFragment == null || !(currentFragment instanceof PalsFragment3)) {
                    PalsFragment3 newFragment3 = PalsFragment3.newInstance(0);
                    fragmentTransaction.replace(R.id.content_fragment, newFragment3);
                    changed = true;
                }

                ((MainActivity) getActivity()).applyActionBarMode(false,
                        getString(R.string.pals_mode));
            }

            setTeamSectionVisible(true);
        }
        ((MainActivity) getActivity()).invalidateOptionsMenu();

        if(changed) {
            fragmentTransaction.commit();
        }

        // This check runs after the branches above, so outside the FenvaZo app the team section is
        // hidden even when logged in; inside it the count is filled in.
        if(!PalsHelper.isFenvaZoApp(getActivity())) {
            setTeamSectionVisible(false);
        }
        else {
            updateFriendCount();
        }
    }
    /*-------------------------------------------------------*/
    @Override
    public void onOptionCanceled(int requestCode, String tag) {}
    /*-------------------------------------------------------*/
    public void loadPalsAccount()
    {
        // palsAccount is shared with updateFriendCount, which reads it without reloading.
        palsAccount = UserProfile.load(getActivity());
        FriendCache.load(getActivity());
    }
    /*-------------------------------------------------------*/
    @Override
    public void onOptionSelected(int requestCode, int selection, String tag)
    {
        // Only the settings menu uses request code 0; any other code or selection index is
        // ignored.
        if(requestCode == 0) {
            Intent intent;
            Bundle extras;
            switch (selection) {
                case 0:
                    intent = new Intent(getActivity(), FitnessPalsSettingsActivity.class);
                    extras = new Bundle();
                    intent.putExtras(extras);
                    getActivity().startActivity(intent);
                    break;
                case 1: {
                    intent = new Intent(getActivity(), QSportClubTeamManageActivity.class);
                    Bundle bundle = new Bundle();
                    ClubDataManager manager = ClubDataManager.getInstance(getContext());
                    // The team screen opens on page 0 when at least one club is stored, else on
                    // page 1; with a count of 3 def_page is 0, with 0 it is 1.
                    bundle.putInt("def_page", (manager.getCount() > 0 ? 0 : 1));

                    intent.putExtras(bundle);
                    getActivity().startActivity(intent);
                }
                break;
            }
        }
    }
    /**
     * Does nothing when logged out, leaving the last shown count. It needs palsAccount loaded and
     * rootView inflated.
     */
    public void updateFriendCount() {
        boolean teamMode = PalsHelper.isQsportClubActive(getContext());
        if( palsAccount.isLoggedIn() )
        {
            // Team mode shows the club count with the team icon; otherwise it shows the number of
            // friends in the saved cache, read fresh from preferences.
            if(teamMode) {
                ImageView imageView = (ImageView) rootView.findViewById(R.id.friend_icon);
                imageView.setImageResource(R.drawable.attach_team_icon_gray);

                TextView textView = rootView.findViewById(R.id.friend_count);
                textView.setText(String.format("%d", ClubDataManager.getInstance(getContext()).getCount()));
            }
            else {
                ImageView imageView = (ImageView) rootView.findViewById(R.id.friend_icon);
                imageView.setImageResource(R.drawable.attach_friend_icon);

                TextView textView = rootView.findViewById(R.id.friend_count);
                textView.setText(String.format("%d", FriendCache.load(getContext()).size()));
            }
        }
    }
    
    @Override
    public void onDialogPositive(int requestCode) {}
    @Override
    public void onDialogNegative(int requestCode){}
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        /* pass to child fragments */
        if(getChildFragmentManager().getFragments() != null) {
            // Each child gets the result; an exception from one child is swallowed so the rest
            // still receive it.
            for (Fragment fragment : getChildFragmentManager().getFragments()) {
                try {
                    fragment.onActivityResult(requestCode, resultCode, data);
                }
                catch(Exception e){}
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Loaded before the receiver is registered, so a broadcast can never reach
        // updateFriendCount with palsAccount unset.
        palsAccount = UserProfile.load(getActivity());

        final String refreshFilter = getString(R.string.app_prefix_name) +
                "PALS_ACTION_COMMAND";
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(refreshFilter);

        // Paired with the unregister in onDestroy; both use the same receiver instance.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshReceiver, intentFilter);
    }
    @Override
    public Animation onCreateAnimation(final int transit, final boolean enter, final int nextAnim) {
        Animation anim = super.onCreateAnimation(transit, enter, nextAnim);

        // When the base class gives no animation but a resource id was passed, the animation is
        // loaded here so the fragment transition still plays.
        if (anim == null && nextAnim != 0) {
            anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            if (anim != null) {
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(final Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(final Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(final Animation animation) {

                    }
                });
            }
        }
        return anim;
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        boolean teamMode = PalsHelper.isQsportClubActive(getContext());

        // The icon reflects team mode, and onOptionsItemSelected flips that mode from this same
        // item.
        inflater.inflate(R.menu.pals, menu);
        MenuItem settingsMenuItem = menu.findItem(R.id.menu_item_settings);
        int icon = teamMode ? R.drawable.ic_accessory_team_white : R.drawable.ic_accessory_white;
        AppUtils2.setMenuIconScaled(getActivity(), settingsMenuItem, icon);
        settingsMenuItem.setTitle(getString(R.string.settings));

        NetAccessToken accessToken = NetAccessToken.current();
        // The item shows only when a current token exists, is valid and is not expired.
        settingsMenuItem.setVisible(accessToken != null && accessToken.isValid() && !accessToken.isExpired());

        MenuItem toggleActionBarItem = menu.findItem(R.id.menu_toggle_actionbar_mode);
        if(toggleActionBarItem != null){
            toggleActionBarItem.setVisible(false);
        }

        Activity activity = getActivity();
        if (activity instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) activity;
            // The item is disabled while the navigation drawer is open; this applies only when the
            // host is a MainActivity.
            settingsMenuItem.setEnabled(!mainActivity.isDrawerOpen());
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
        setHasOptionsMenu(true);
        // Assigned before refreshPalsView below, which reads rootView through
        // setTeamSectionVisible and updateFriendCount.
        rootView = inflater.inflate(R.layout.fragment_fitness_pals, container, false);

        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();

        Button teamButton = rootView.findViewById(R.id.btn_team);
        teamButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), QSportClubAnnounceActivity.class);
                Bundle bundle = new Bundle();
                intent.putExtras(bundle);
                getActivity().startActivity(intent);
            }
        });

        Button settingsButton = rootView.findViewById(R.id.btn_settings);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSettingsMenu();
            }
        });

        // Forces the stored team-mode flag off outside the FenvaZo app, so refreshPalsView below
        // never chooses PalsFragment2 there.
        if(!PalsHelper.isFenvaZoApp(getActivity())) {
            // not mfl app
            PalsHelper.setLastActiveQsportClub(getActivity(), false);
        }
        refreshPalsView();

        return rootView;
    }
    @Override
    public void onDestroy() {
        Logger.debug(logTag, "onDestroy");
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshReceiver);
        super.onDestroy();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.menu_item_settings:
                // Outside the FenvaZo app the item opens the settings screen; inside it the item
                // toggles team mode. For example, with team mode on the flag is stored as false,
                // and the refresh swaps PalsFragment2 for PalsFragment3.
                if(!PalsHelper.isFenvaZoApp(getActivity())) {
                    Intent intent = new Intent(getActivity(), FitnessPalsSettingsActivity.class);
                    Bundle extras = new Bundle();
                    intent.putExtras(extras);

                    getActivity().startActivity(intent);
                }
                else {
                    boolean teamMode = PalsHelper.isQsportClubActive(getContext());
                    PalsHelper.setLastActiveQsportClub(getContext(), !teamMode);

                    refreshPalsView();
                    // The menu is rebuilt so the icon follows the new mode.
                    getActivity().invalidateOptionsMenu();
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        FragmentManager fragmentManager = getChildFragmentManager();
        DialogFragment f = (DialogFragment) fragmentManager.findFragmentByTag("SETTINGS_MENU");

        if (f != null) {
            OptionMenuDialog menuDialog = (OptionMenuDialog) f;
            // Uses the state-loss variant because state may already be saved at this point, where
            // a plain dismiss could throw.
            menuDialog.dismissAllowingStateLoss();
        }
        super.onPause();
    }

    @Override
    public void onResume()
    {
        // Rebuilds on every resume, so changes made while the fragment was paused, such as a
        // logout, show up.
        refreshPalsView();
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
    }
}
