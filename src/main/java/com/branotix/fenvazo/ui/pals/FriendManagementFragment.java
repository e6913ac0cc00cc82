/*
 * Hosts the friends screen. onCreateView inflates the layout and adds a SportOptionsFragment and a
 * FitnessPalsFragment to the two containers in one transaction, but only for containers the child
 * fragment manager doesn't already fill. Option picks arrive at onOptionSelected(int), which asks
 * the host FriendManagementActivity to show the pals list or the pals host screen. The host must
 * be a FriendManagementActivity, since onResume and onOptionSelected cast getActivity() to it;
 * onResume also has it show a loading indicator. The dialog, share and indexed option callbacks do
 * nothing.
 */
package com.branotix.fenvazo.ui.pals;

import android.app.Activity;
import android.content.Intent;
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

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.club.FriendCache;
import app.club.SportOption;
import app.fitness.UserProfile;
import app.heartrate.MessageDialog;
import logging.Logger;

import com.branotix.fenvazo.R;
import com.branotix.fenvazo.ui.OptionMenuDialog;

public class FriendManagementFragment extends Fragment implements MessageDialog.MessageDialogListener,
        SportOptionsFragment.OptionSelectionListener, OptionMenuDialog.OptionSelectListener, TaskRequests.OnShareResultListener {
    private static final String TAG = FriendManagementFragment.class.getSimpleName();

    private FriendCache friendStore;

    private UserProfile user;

    private View rootView;

    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction() & MotionEvent.ACTION_MASK;
            if (action == MotionEvent.ACTION_DOWN) {
                v.setEnabled(true);
            }
            return false;
        }
    };

    @Override
    public void onDialogNegative(int type) {

    }

    @Override
    public void onDialogDismissed(int type) {

    }

    public void onDialogText(int type, String value) {

    }

    @Override
    public void onOptionSelected(int type, int index, String value) {
    }

    /**
     * Only OPTION_PALS_LIST and OPTION_PALS_HOST lead anywhere; any other type returns without a
     * change. A detached fragment (null activity) also returns, and activity is set in both
     * branches before it is used.
     */
    @Override
    public void onOptionSelected(int type) {
        FriendManagementActivity activity;
        Fragment f = null;
        if (type == SportOption.OPTION_PALS_LIST) {
            activity = (FriendManagementActivity)getActivity();
            if (activity == null)
                return;
            f = PalsListFragment.newInstance();
        }
        else if (type == SportOption.OPTION_PALS_HOST) {
            activity = (FriendManagementActivity)getActivity();
            if (activity == null)
                return;
            f = PalsHostFragment.newInstance();
        }
        else
            return;
        activity.showFragment(f);
    }

    @Override
    public void onShareResult(int type, int errorCode, Object result) {

    }

    public FriendManagementFragment() {
    }

    public static FriendManagementFragment newInstance() {
        FriendManagementFragment fragment = new FriendManagementFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Passes the result to each child fragment; an exception from one child is swallowed, so the
     * remaining children and the super call still run.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (getChildFragmentManager().getFragments() != null) {
            for (Fragment f : getChildFragmentManager().getFragments()) {
                try {
                    f.onActivityResult(requestCode, resultCode, data);
                } catch (Exception e) {
                }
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
        user = UserProfile.load(getActivity());
        friendStore = FriendCache.load(getActivity());
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation anim = super.onCreateAnimation(transit, enter, nextAnim);
        if (anim == null && nextAnim != 0) {
            anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            if (anim != null) {
                anim.setAnimationListener(new android.view.animation.Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(android.view.animation.Animation anim) {
                    }

                    @Override
                    public void onAnimationEnd(android.view.animation.Animation anim) {
                    }

                    @Override
                    public void onAnimationRepeat(android.view.animation.Animation anim) {
                    }
                });
            }
        }
        return anim;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
		// Hides the action_custom1 item from the menu being built, if that menu has it.
		MenuItem item = menu.findItem(R.id.action_custom1);
		if (item != null)
			item.setVisible(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set to true so onCreateOptionsMenu is called and can hide the custom item.
        setHasOptionsMenu(true);

        rootView = inflater.inflate(R.layout.fragment_friends, container, false);
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();

        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction trans = fm.beginTransaction();
        // After recreation the child manager restores the children, findFragmentById returns them
        // and nothing is replaced, which avoids duplicate children; the commit runs only when at
        // least one container was empty.
        boolean needTransaction = false;
        SportOptionsFragment optionsFragment = (SportOptionsFragment)
                fm.findFragmentById(R.id.fragment_container);
        if (optionsFragment == null) {
            trans.replace(R.id.fragment_container, SportOptionsFragment.newInstance());
            needTransaction = true;
        }
        FitnessPalsFragment palsFragment = (FitnessPalsFragment)
                fm.findFragmentById(R.id.fragment_container2);
        if (palsFragment == null) {
            trans.replace(R.id.fragment_container2, FitnessPalsFragment.newInstance());
            needTransaction = true;
        }
        if (needTransaction) {
            trans.commit();
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        Logger.debug(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        // Shows the loading text before super.onResume. Nothing in this class hides it again, and
        // the cast fails if the host is a different activity type.
        FriendManagementActivity activity = (FriendManagementActivity)getActivity();
        activity.showLoading(true, activity.getString(R.string.padded_loading_text));
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }
}
