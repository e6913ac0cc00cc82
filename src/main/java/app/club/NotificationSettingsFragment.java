/*
 * Shows the notification setting, which is stored as an int in the default shared preferences, and
 * embeds the authorization list as a child fragment. A click handler flips the stored value; when
 * notifications are being turned on and notification access is not granted, it asks the user to
 * open the system listener settings. The dialog's positive button opens those settings, and its
 * negative button turns the setting back off. After each change, updateNotificationState redraws
 * the checkbox and options group with a layout transition, and the end of that transition makes
 * the two controls clickable again.
 */
package app.club;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.heartrate.MessageDialog;
import com.branotix.ilib.service.NotificationListener;
import com.branotix.fenvazo.R;
import com.branotix.fenvazo.ui.pals.AuthorizationListFragment;

public class NotificationSettingsFragment extends Fragment  implements MessageDialog.MessageDialogListener
{
    private static final String logTag = NotificationSettingsFragment.class.getSimpleName();
    /*-------------------------------------------------------*/
    private View rootView;
    private ViewGroup container;
    private CheckBox notifyCheckBox;
    private Button toggleButton;
    private LayoutTransition layoutTransition;
    /**
     * Clicks are ignored while either control is unclickable, so a second tap during the running
     * transition cannot flip the value twice.
     */
    private View.OnClickListener checkListener = new View.OnClickListener() {
        @Override
        public void onClick(View view)
        {
            if(!notifyCheckBox.isClickable() || !toggleButton.isClickable()) {
                return;
            }

            notifyCheckBox.setClickable(false);
            toggleButton.setClickable(false);
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
            int enableNotifications = settings.getInt("MA_KEY_NOTIFICATIONS_ENABLE_SETTING", 0);
            // Flips between 0 and 1; a stored 0 becomes 1, and any other stored value becomes 0.
            enableNotifications = (enableNotifications == 0) ? 1 : 0;

            //check notification access state
            if(!NotificationListener.isListenerEnabled(getActivity())){
                // The dialog is shown only when turning on without notification access; the value
                // 1 is still saved below, and the negative button resets it to 0.
                if(enableNotifications >= 1) {
                    // show a dialog telling user to setup
                    showAskAcsDialog();
                }
            }

            settings.edit().putInt("MA_KEY_NOTIFICATIONS_ENABLE_SETTING", enableNotifications).commit();
            updateNotificationState();
        }
    };
    /*-------------------------------------------------------*/
    private void showAskAcsDialog()
    {
        final int requestCode = 0;

        FragmentManager fragmentManager = getChildFragmentManager();
        // The tag lookup keeps a second dialog from being stacked while one is already showing.
        MessageDialog mgrDialog = (MessageDialog)fragmentManager.findFragmentByTag(
                "DIALOG_ASK_ACS_SETTING");

        if (mgrDialog == null) {
            // Request code 0 is the one onDialogPositive checks before opening the listener
            // settings.
            mgrDialog = MessageDialog.newInstance(requestCode,
                    R.drawable.issue,
                    getString(R.string.ask_noti_service),
                    getString(R.string.dialog_confirm),
                    getString(android.R.string.ok),
                    getString(android.R.string.cancel));

            mgrDialog.show(fragmentManager, "DIALOG_ASK_ACS_SETTING");
        }
    }
    /*-------------------------------------------------------*/
    public static NotificationSettingsFragment newInstance()
    {
        NotificationSettingsFragment fragment = new NotificationSettingsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }
    public NotificationSettingsFragment() {

    }
    /*-------------------------------------------------------*/
    private void updateNotificationState()
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        int enableNotifications = settings.getInt("MA_KEY_NOTIFICATIONS_ENABLE_SETTING", 0);

        CheckBox checkBox = (CheckBox) rootView.findViewById(R.id.toggleCheckBox);
        // Any value of 1 or more counts as enabled.
        checkBox.setChecked(enableNotifications >= 1);

        // A new transition is built on every call; its end handler is the point that makes both
        // controls clickable again after a click disabled them.
        layoutTransition = new LayoutTransition();
        layoutTransition.addTransitionListener(new LayoutTransition.TransitionListener() {
            @Override
            public void startTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType){}
            @Override
            public void endTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType){
                notifyCheckBox.setClickable(true);
                toggleButton.setClickable(true);
            }
        });
        // The transition is set before the visibility change below, so that change can be
        // animated.
        container.setLayoutTransition(layoutTransition);
        layoutTransition.setDuration(500);

        ViewGroup viewGroup = (ViewGroup) rootView.findViewById(R.id.prefs_options);
        // With the setting at 0 the options group is visible; at 1 or more it is hidden. For
        // example, turning notifications on hides the group.
        viewGroup.setVisibility( (enableNotifications >= 1 ) ? View.GONE : View.VISIBLE);

        final boolean disableTouchForThisView = (enableNotifications >= 1);

        // With the setting at 0 the listener returns true and consumes touches that reach the
        // group itself; at 1 or more it returns false and passes them on.
        viewGroup.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // disable touch if not apply settings (must click toggle to apply setting)
                return !disableTouchForThisView;
            }
        });
    }
    /*-------------------------------------------------------*/
    @Override
    public void onDialogPositive(int requestCode) {
        if(requestCode == 0)
        {
            // The value 0 is passed to openListenerSettings as its integer argument.
            NotificationListener.openListenerSettings(getActivity(), 0);
        }
    }
    @Override
    public void onDialogNegative(int requestCode) {
        // Disable notifications when declined.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Runs for any request code, writing 0 so the setting matches the declined access.
        settings.edit().putInt("MA_KEY_NOTIFICATIONS_ENABLE_SETTING", 0).commit();
        updateNotificationState();
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public Animation onCreateAnimation(final int transit, final boolean enter, final int nextAnim) {
        Animation anim = super.onCreateAnimation(transit, enter, nextAnim);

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
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_settings_pals_share, container, false);
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();

        // Kept as the container that updateNotificationState installs the layout transition on.
        this.container = (ViewGroup) rootView.findViewById(R.id.prefs_fragment);
        return rootView;
    }
    @Override
    public void onResume()
    {
        super.onResume();
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        AuthorizationListFragment authFragment =
                (AuthorizationListFragment)fragmentManager.findFragmentById(R.id.auth_fragment);

        // The child is added only when none is found, since after recreation the child fragment
        // manager already restores it and adding again would duplicate it.
        if(authFragment == null) {
            authFragment = AuthorizationListFragment.newInstance();
            fragmentTransaction.replace(R.id.auth_fragment, authFragment);
            fragmentTransaction.commit();
        }

        super.onViewCreated(view, savedInstanceState);
    }
}
