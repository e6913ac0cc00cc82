/*
 * Settings screen with three buttons: emergency settings, account sync and account settings. The
 * sync and account buttons check login state first; if logged out, they start the login screen
 * with request code 1110 or 1111, and onActivityResult resumes the matching action once login
 * succeeds. Sync replaces this fragment with an account fragment through MainActivity. The linked
 * flag records whether that worked so onResume can retry it, and while linked holds, onResume
 * passes a stored sync-pending preference to the activity instead.
 */
package app.settings.ui;

import android.app.Activity;
import android.content.Intent;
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
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import app.heartrate.MessageDialog;
import com.branotix.fenvazo.R;
import com.branotix.fenvazo.ui.MainActivity;
import com.branotix.fenvazo.ui.pals.MAAccountSettingActivity;
import com.branotix.fenvazo.ui.pals.MALoginActivity;
import com.branotix.fenvazo.ui.settings.EmergencySettingActivity;

import ui.dialog.AccountUtils;

public class SettingsFragment extends Fragment implements MessageDialog.MessageDialogListener {
    private static final String TAG = SettingsFragment.class.getSimpleName();
    private LinearLayout contentLayout;
    private FrameLayout frameContainer;
    /**
     * Starts true so the first onResume does not attempt a replacement; only refreshAccount
     * changes it.
     */
    private boolean linked = true;
    private View rootView;

    private void handleAccountClick() {
        if (AccountUtils.isLoggedIn(getActivity())) {
            openAccountSettings();
        } else {
            startLogin(1111);
        }
    }

    private void handleSyncClick() {
        if (AccountUtils.isLoggedIn(getActivity())) {
            refreshAccount();
        } else {
            startLogin(1110);
        }
    }

    private void openAccountSettings() {
        Intent intent = new Intent(getActivity(), MAAccountSettingActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("flag", 1);
        bundle.putString("title", getString(R.string.my_account_title));
        intent.putExtras(bundle);
        // onActivityResult has no branch for 1113 or 1200, so returning from the account or
        // emergency screen triggers nothing here.
        startActivityForResult(intent, 1113);
    }

    private void openEmergencySettings() {
        startActivityForResult(new Intent(getActivity(), EmergencySettingActivity.class), 1200);
    }

    private void refreshAccount() {
        try {
            // If the host is not a MainActivity or the replacement throws, linked becomes false
            // so onResume() retries.
            this.linked = ((MainActivity) getActivity()).replaceFragmentWithBack(AccountUtils.createFragment());
        } catch (Exception unused) {
            this.linked = false;
        }
    }

    private void startLogin(int requestCode) {
        Intent intent = new Intent(getActivity(), MALoginActivity.class);
        startActivityForResult(intent, requestCode);
    }

    public static SettingsFragment newInstance() {
        SettingsFragment settingsFragment = new SettingsFragment();
        settingsFragment.setArguments(new Bundle());
        return settingsFragment;
    }

    @Override
    public void onDialogNegative(int id) {
    }

    @Override
    public void onDialogPositive(int id) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1110) {
            if (AccountUtils.isLoggedIn(getActivity())) {
                refreshAccount();
            }
        } else if (requestCode == 1111 && AccountUtils.isLoggedIn(getActivity())) {
            openAccountSettings();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation animation = super.onCreateAnimation(transit, enter, nextAnim);
        // nextAnim is loaded here only when the base class supplies no animation and a resource id
        // is given; the attached listener's methods are empty.
        if (animation == null && nextAnim != 0) {
            animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            if (animation != null) {
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }
                });
            }
        }
        return animation;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The item may be absent from this menu, so it is checked for null before being hidden.
        MenuItem goTodayItem = menu.findItem(R.id.mi_diary_go_today);
        if (goTodayItem != null) {
            goTodayItem.setVisible(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this, onCreateOptionsMenu is not called for this fragment and the item would
        // stay visible.
        setHasOptionsMenu(true);
        this.rootView = inflater.inflate(R.layout.fragment_settings, container, false);
        this.rootView.setFocusableInTouchMode(true);
        this.rootView.requestFocus();
        this.contentLayout = this.rootView.findViewById(R.id.layout_content);
        this.frameContainer = this.rootView.findViewById(R.id.frame_container);
        ((Button) this.rootView.findViewById(R.id.btn_emergency_settings)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SettingsFragment.this.openEmergencySettings();
            }
        });
        ((Button) this.rootView.findViewById(R.id.btn_ma_sync)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SettingsFragment.this.handleSyncClick();
            }
        });
        ((Button) this.rootView.findViewById(R.id.btn_my_account)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SettingsFragment.this.handleAccountClick();
            }
        });
        return this.rootView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    @Override
    public void onResume() {
        ((MainActivity) getActivity()).applyActionBarMode(false, "");
        getActivity().invalidateOptionsMenu();
        super.onResume();
        // A failed replacement is retried on every resume until it succeeds, and that resume skips
        // the sync-pending check.
        if (!this.linked) {
            refreshAccount();
            return;
        }
        boolean syncPending = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("MA_SYNC_PENDING", false);
        // Only a true value is forwarded; a false preference leaves the activity's state
        // untouched.
        if (syncPending) {
            ((MainActivity) getActivity()).setSyncPending(syncPending);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
