/*
 * Runs the screen that edits the device's remote display profile: the sync switch, the repeat
 * switch and interval, per-item on/off states, and the item order on newer firmware. The working
 * copy lives in remoteSetting, and isModified records that it still has to be sent to the device.
 * That flag shows the config menu item and makes every way of leaving the screen ask whether to
 * sync first. Child fragments report back through the listener methods: the item list, the reorder
 * list, the wizard in fragment_sub_container, and the config, message and checklist dialogs.
 * onCreate loads or restores the settings and onCreateView builds the views; onResume registers
 * the status receiver and key listener, and onPause removes them.
 */
package ui.remotedisplay;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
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
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.util.BaseFragment;
import app.util.DashboardCallbacks;
import app.util.SyncStatusReceiver;
import app.util.AppUtils2;

import app.fitness.AppSettings;
import app.fitness.ItemState;
import app.fitness.ProfileSettings;

import app.heartrate.MessageDialog;
import app.picker.SyncPreferences;

import com.branotix.bluetooth.le.profile.commands.DeviceSettings;
import com.branotix.bluetooth.le.profile.jpod.JPodProfile;
import com.branotix.fenvazo.R;
import com.branotix.fenvazo.iLifeApp;
import com.branotix.fenvazo.ui.CheckListDialogFragment;
import com.branotix.fenvazo.ui.ConfigDialog;
import com.branotix.fenvazo.ui.MainActivity;

import java.util.ArrayList;
import java.util.List;

public class RemoteDisplayFragment extends BaseFragment implements MessageDialog.MessageDialogListener,
        StepHostFragment.StepHostListener, ConfigDialog.SyncListener, CheckListDialogFragment.CheckListActionListener,
        DashboardCallbacks.DashboardActionListener {
    private static final String TAG = RemoteDisplayFragment.class.getSimpleName();

    /**
     * Dialog ids are handed to MessageDialog and come back in onDialogPositive and
     * onDialogNegative, so the callbacks can tell which dialog was answered.
     */
    private static int OPTION_NONE = 0;
    private static int OPTION_ASK_SYNC = 1;
    private static int OPTION_REPEAT = 2;
    private static int OPTION_WRITE_ERROR_SYNC=3;
    public static int MODE_VIEW = 0;
    public static int MODE_EDIT = 1;
    public static int MODE_SYNC = 2;

    private View rootView;
    private ViewGroup container;
    /**
     * True while the in-memory settings hold changes not yet written to the device; it shows the
     * action_config menu item and makes back, home and navigation ask to sync first.
     */
    private boolean isModified;
    /**
     * Working copy of the settings, passed to child fragments and saved state as its toString form
     * and rebuilt with ProfileSettings.fromString.
     */
    private ProfileSettings remoteSetting;
    /**
     * Copy taken in onSettingsLoaded before the wizard previews other settings, and put back by
     * onSettingsSaved when the wizard is cancelled.
     */
    private ProfileSettings backupSetting;
    private SyncStatusReceiver statusReceiver;
    private CheckBox syncCheckBox;
    private Button syncButton;
    private CheckBox repeatCheckBox;
    private Button repeatButton;
    private TextView titleView;
    private ViewGroup groupFirst;
    private ViewGroup groupSecond;
    private ViewGroup groupThird;
    private Button editButton;
    /**
     * True while the reorder list (DetailFragment) fills list_area and the settings area is
     * hidden; toggled only by the edit button's handler.
     */
    private boolean editMode;
    /**
     * Set in onCreateView only when the firmware version passes the reorder check, and kept across
     * recreation; other code changes the edit button's visibility only when it is true.
     */
    private boolean reorderEnabled = false;
    /**
     * Firmware version from AppSettings; left null when there is no firmware info, and then
     * onCreateView skips the version check.
     */
    private String deviceVersion;
    private LayoutTransition editTransition;
    private LayoutTransition transitionFirst;
    private LayoutTransition transitionSecond;
    private LayoutTransition transitionThird;
    /**
     * Navigation position recorded by isActionEnabled when leaving is held back for the sync
     * question; kept in saved state.
     */
    private int backPosition= MainActivity.FUN_MAIN;

    /**
     * Sync Checkbox
     */
    private View.OnClickListener syncClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Both controls stay unclickable from a tap until the sync group's layout transition
            // ends, so rapid taps cannot toggle the preference twice while it animates.
            if (syncCheckBox.isClickable() && syncButton.isClickable()) {
                syncCheckBox.setClickable(false);
                syncButton.setClickable(false);
                SyncPreferences pref = SyncPreferences.get(getActivity());
                // The sync preference is saved at once, unlike the profile settings, which wait
                // for a sync.
                pref.syncEnabled = !pref.syncEnabled;
                SyncPreferences.save(getActivity(),pref);
                if(!pref.syncEnabled){
                    // Turning sync off while reordering goes through the edit button's handler, so
                    // the reordered settings are taken back from the reorder list before the views
                    // change.
                    if(editMode){
                        editButton.callOnClick();
                    }
                }
                updateSyncViews();
            }
        }

    };

    /**
     * Repeat Checkbox
     */
    private View.OnClickListener repeatClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The repeat controls are re-enabled by updateModifyViews, so each tap is
                    // handled once.
                    if (repeatCheckBox.isClickable() && repeatButton.isClickable()) {
                        repeatCheckBox.setClickable(false);
                        repeatButton.setClickable(false);
                        // The toggle is saved to the stored profile at once and also flagged as
                        // modified so it is later sent to the device.
                        remoteSetting.setActive(!remoteSetting.isActive());
                        ProfileSettings.save(getActivity(), remoteSetting);
                        isModified = true;
                        getActivity().invalidateOptionsMenu();
                        updateModifyViews();
                    }
                }
            };

    /**
     * Repeat Config
     */
    private View.OnClickListener repeatSecClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The interval picker opens only while repeat is active and no repeat toggle is still
            // being handled.
            if ((repeatCheckBox.isClickable()&&repeatButton.isClickable()) && remoteSetting.isActive() ) {
                ProfileSettings prof = ProfileSettings.load(getContext());
                float sec = 1.0f;
                int selected=1;
                int pos=0;
                String[] items = new String[5];
                // Builds the five labels 1.0, 1.5, 2.0, 2.5 and 3.0 seconds, with positions 0 to
                // 4.
                while(sec<=3.0f) {
                    // repeatValue is compared as a count of half seconds: a stored value of 4
                    // equals (int)(2.0*2) at position 2, so 2.0 sec is preselected; a value
                    // matching no label leaves position 1.
                    if((int)(sec*2.0f) == prof.repeatValue){
                        selected=pos;
                    }
                    items[pos] = String.format("%.1f %s", sec, getString(R.string.sec));
                    sec+=0.5f;
                    pos++;
                }
                FragmentManager fragment=getChildFragmentManager();
                // The tag lookup keeps a second picker from stacking on repeated taps or after
                // recreation.
                if (fragment.findFragmentByTag("SELECT_REPEAT_SEC") == null) {
                    // Type 0 is the id that onSelectDone checks for before applying the chosen
                    // interval.
                    DialogFragment dialog = DashboardCallbacks.newInstance(
                            0,
                            selected,
                            getString(R.string.rds_repeat),
                            null,
                            items);
                    // Not cancelable, so it closes only through a selection reported to
                    // onSelectDone.
                    dialog.setCancelable(false);
                    dialog.show(fragment, "SELECT_REPEAT_SEC");
                }
            }
        }
    };

    /**
     * Reorder
     */
    private void updateReorderFragment() {
        // Puts the right child into list_area: the reorder list in edit mode, the item list
        // otherwise.
        FragmentManager childFragmentManager = getChildFragmentManager();
        FragmentTransaction childTransaction = childFragmentManager.beginTransaction();
        Fragment fragment = childFragmentManager.findFragmentById(R.id.list_area);
        if (editMode) {
            if(reorderEnabled) {
                editButton.setVisibility(View.INVISIBLE);
            }
            // The reorder list is created only when list_area is empty or shows the item list, so
            // a reorder list already shown keeps its unsaved order.
            if (fragment == null || fragment instanceof ItemFragment) {
                //edit mode
                DetailFragment reorderFragment = DetailFragment.newInstance(remoteSetting.toString());
                childTransaction.replace(R.id.list_area, reorderFragment, "REORDER");
            }
        } else {
            //閲覧モード
            editButton.setText(R.string.bt_edit);
            if(reorderEnabled) {
                editButton.setVisibility(View.VISIBLE);
            }
            // Leaving edit mode, or finding list_area empty, builds a new item list from the
            // current settings.
            if (fragment == null || fragment instanceof DetailFragment) {
                ItemFragment itemFragment = ItemFragment.newInstance(remoteSetting.toString());
                childTransaction.replace(R.id.list_area, itemFragment);
            } else if (fragment instanceof ItemFragment){
                ItemFragment itemFragment=(ItemFragment)fragment;
                String setting=remoteSetting.toString();
                itemFragment.update(setting);
            }

        }
        // A transaction is committed even when nothing was added to it.
        childTransaction.commit();
    }

    /**
     * Empty argument bundle; all state comes from stored preferences or saved instance state.
     */
    public static RemoteDisplayFragment newInstance() {
        RemoteDisplayFragment f = new RemoteDisplayFragment();
        Bundle b = new Bundle();
        f.setArguments(b);
        return f;
    }

    /**
     * Asks whether the changed settings should be synced
     */
    private void showAskSyncDialog() {
        FragmentManager fragment = getChildFragmentManager();
        // Only one ask-sync dialog at a time: back, home and navigation can all call this.
        if ((MessageDialog) fragment.findFragmentByTag("DIALOG_ASK_SYNC_SETTING") == null) {
            // OK leads to onDialogPositive, which opens the config dialog; Cancel leads to
            // onDialogNegative, which saves locally, marks a sync pending and leaves the screen.
            MessageDialog dialog = MessageDialog.newInstance(
                    OPTION_ASK_SYNC,
                    R.drawable.big_warn,
                    getString(R.string.info),
                    getString(R.string.ask_sync_setting),
                    getString(android.R.string.ok),
                    getString(R.string.cancel));
            dialog.show(fragment, "DIALOG_ASK_SYNC_SETTING");
        }
    }

    /**
     * Status Receiver登録
     */
    private void registerStatusReceiver() {
        // The null check prevents a second registration; onPause unregisters it and clears the
        // field.
        if (statusReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(SyncStatusReceiver.ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.setPriority(100);
            statusReceiver = new SyncStatusReceiver(new SyncStatusReceiver.OptionsMenuCallback() {
                @Override
                public void onUpdate(int type) {
                    // Each status broadcast resets isModified from the activity's pending-sync
                    // flag, but only type 2 rebuilds the options menu.
                    isModified=((MainActivity)getActivity()).isSyncPending();
                    if(type==2) {
                        getActivity().invalidateOptionsMenu();
                    }
                }
            });
            getActivity().registerReceiver(statusReceiver, filter);
        }

    }

    /**
     * A new transition is set on each edit-button press, so hiding or showing the settings area
     * animates over 500 ms.
     */
    private void setupLayoutTransition() {
        editTransition = new LayoutTransition();
        container.setLayoutTransition(editTransition);
        editTransition.setDuration(500);
    }

    /**
     * RDSWizard起動
     */
    private void showRdsWizard() {
        // The wizard receives a serialized copy; its results come back through onSettingsLoaded
        // and onSettingsSaved.
        String info = remoteSetting.toString();
        StepHostFragment sub = StepHostFragment.newInstance(info);
        sub.showIn(this, R.id.fragment_sub_container, "RDSWIZARD");
    }

    /**
     * Config Dialog
     */
    private void showConfigDialog() {
        FragmentManager fragment = getChildFragmentManager();
        // The tag check stops repeated menu taps or dialog answers from opening a second config
        // dialog.
        if (fragment.findFragmentByTag("DIALOG_CONFIG") == null) {
            ConfigDialog fragm = ConfigDialog.newInstance(getActivity().getString(R.string.config));
            fragm.show(fragment, "DIALOG_CONFIG");
        }
    }

    /**
     * Whether remote display is enabled for the current app settings
     */
    private boolean isRdsEnabled() {
        // The result depends only on the current AppSettings and decides which frames
        // updateLayoutVisibility and updateSyncViews show.
        AppSettings app = AppSettings.get(getActivity());
        return ProfileSettings.isEnabled(app);
    }

    /**
     * Toggles the state of the item at the given index
     * @param index item index
     */
    private void toggleSetting(int index) {
        // Any state other than 0 becomes 0 and 0 becomes 1; getDeviceSettings counts any state of
        // 1 or more as enabled.
        ItemState state = remoteSetting.getItem(index);
        if (state.state == 0) {
            state.state = 1;
        } else {
            state.state = 0;
        }
        // While the wizard is previewing, the change is not flagged; onSettingsSaved decides
        // whether the result counts as modified.
        if (!previewing) {
            isModified = true;
            getActivity().invalidateOptionsMenu();
        }
    }


    @Override
    public void onDialogPositive(int index) {
        // OPTION_WRITE_ERROR_SYNC and any other id have no positive action.
        if (index == OPTION_NONE) {
            return;
        }
        if (index == OPTION_ASK_SYNC) {
            showConfigDialog();
        }else if (index == OPTION_REPEAT) {
            showConfigDialog();
        }
    }


    @Override
    public boolean onBackPressed() {
        // An open wizard handles back first; then edit mode is left; then unsynced changes raise
        // the sync question; returning false lets the activity go back.
        FragmentManager fragm=getChildFragmentManager();
        Fragment fragment=fragm.findFragmentByTag("RDSWIZARD");
        if (fragment instanceof BaseFragment) {
            BaseFragment baseFragment = (BaseFragment)fragment;
            return baseFragment.onBackPressed();
        }
        if(editMode){
            editButton.performClick();
            return true;
        }
        if (isModified) {
            //保存しますか？
            showAskSyncDialog();
            return true;
        }
        return false;
    }

    @Override
    public boolean isActionEnabled(int pos) {
        // Navigation is vetoed while changes are unsynced; the target position is kept and the
        // sync question shown instead.
        if (isModified) {
            //保存しますか？
            backPosition=pos;
            showAskSyncDialog();
            return false;
        }
        return true;
    }

    private void unregisterStatusReceiver() {
        // Safe to call when never registered; clearing the field lets registerStatusReceiver
        // register again on resume.
        if (statusReceiver != null) {
            getActivity().unregisterReceiver(statusReceiver);
            statusReceiver = null;
        }
    }

    /**
     * SettingChange Visibility
     */
    private void updateLayoutVisibility(){
        // With remote display enabled, the header and sync frame are hidden and only the remote
        // display frame shows; otherwise the item list is refreshed.
        boolean enabled = isRdsEnabled();
        RelativeLayout header = (RelativeLayout) rootView.findViewById(R.id.header_area);
        FrameLayout syncFrame = (FrameLayout) rootView.findViewById(R.id.frame_sync);
        FrameLayout rdsFrame = (FrameLayout) rootView.findViewById(R.id.frame_rds);
        header.setVisibility(enabled?View.GONE:View.VISIBLE);
        syncFrame.setVisibility(enabled?View.GONE:View.VISIBLE);
        rdsFrame.setVisibility(enabled?View.VISIBLE:View.GONE);
        if(!enabled){
            updateReorderFragment();
        }
    }

    /**
     * Sync Setting Status
     */
    private synchronized void updateSyncViews() {
        // The sync switch controls these groups: each is hidden while sync is on and shown while
        // it is off.
        SyncPreferences pref = SyncPreferences.get(getActivity());
        boolean enabled = pref.syncEnabled;
        final CheckBox syncCheck = (CheckBox) rootView.findViewById(R.id.sync_checkbox);
        syncCheck.setChecked(enabled);
        transitionFirst=new LayoutTransition();
        transitionFirst.addTransitionListener(new LayoutTransition.TransitionListener() {
            @Override
            public void startTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {
            }

            @Override
            public void endTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {
                // This is where the sync controls disabled in syncClickListener become clickable
                // again, once the first group's animation ends.
                syncCheckBox.setClickable(true);
                syncButton.setClickable(true);
            }
        });
        groupFirst.setLayoutTransition(transitionFirst);
        transitionFirst.setDuration(500);
        ViewGroup layout = (ViewGroup) rootView.findViewById(R.id.group_first);
        layout.setVisibility(enabled ? View.GONE : View.VISIBLE);
        // The listener captures enabled as it was when this method ran; returning true while sync
        // is off consumes touches that reach the group itself.
        layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return !enabled;
            }
        });

        transitionSecond = new LayoutTransition();
        transitionSecond.addTransitionListener(new LayoutTransition.TransitionListener() {
            @Override
            public void startTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {

            }

            @Override
            public void endTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {

            }
        });
        groupSecond.setLayoutTransition(transitionSecond);
        transitionSecond.setDuration(500);
        layout = (ViewGroup) rootView.findViewById(R.id.group_second);
        layout.setVisibility(enabled ? View.GONE : View.VISIBLE);
        layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                return !enabled;
            }
        });

        // The third group gets its transition and touch handling only when remote display is
        // enabled for the current app settings.
        if(isRdsEnabled()) {
            transitionThird = new LayoutTransition();
            transitionThird.addTransitionListener(new LayoutTransition.TransitionListener() {
                @Override
                public void startTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {

                }

                @Override
                public void endTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {

                }
            });
            groupThird.setLayoutTransition(transitionThird);
            transitionThird.setDuration(500);
            layout = (ViewGroup) rootView.findViewById(R.id.group_third);
            layout.setVisibility(enabled ? View.GONE : View.VISIBLE);
            layout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return !enabled;
                }
            });
        }
        // With reordering supported, the edit button shows only while sync is on.
        if(reorderEnabled) {
            editButton.setVisibility((enabled) ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Repeat Setting Status
     */
    private synchronized void updateModifyViews() {
        SyncPreferences.get(getActivity());
        ProfileSettings prof = ProfileSettings.load(getContext());
        // The checkbox and button reflect the stored profile, not remoteSetting; this also makes
        // the repeat controls clickable again after a repeat toggle.
        boolean enabled =prof.enabled;
        final CheckBox syncCheck = (CheckBox) rootView.findViewById(R.id.repeat_checkbox);
        syncCheck.setChecked(enabled);
        TextView textRepeatValue= (TextView) rootView.findViewById(R.id.repeat_value);
        // The interval text switches between two fixed colors for the enabled and disabled look.
        textRepeatValue.setTextColor(Color.parseColor(enabled?"#3F48CC" :"#AAAAAA"));
        repeatCheckBox.setClickable(true);
        repeatButton.setClickable(true);
        repeatButton.setEnabled(enabled);
    }

    /**
     * Repeat 文言
     */
    private void updateRepeatText(){
        TextView textRepeatValue= (TextView) rootView.findViewById(R.id.repeat_value);
        // Converts half-second units to seconds: a repeatValue of 5 shows "2.5 sec".
        textRepeatValue.setText(String.format("%.1f %s",(float)remoteSetting.repeatValue/2.0f, getString(R.string.sec)));
    }


    @Override
    public void onPositiveAction() {
        // The checklist's positive action opens the config dialog so the user can try the sync
        // again.
        showConfigDialog();
    }

    @Override
    public void onNegativeAction() {
    }

    /**
     * Repeat interval selected in the checklist
     * @param type dialog type
     * @param sel selected position
     */
    @Override
    public void onSelectDone(int type, int sel) {
        // Type 0 is the repeat picker opened from repeatSecClickListener; other types are ignored.
        if(type==0) {
            // Same order as the labels built in repeatSecClickListener, so sel 3 gives 2.5
            // seconds.
            float[] secVal={1.0f,1.5f,2.0f,2.5f,3.0f};
            // The new repeat goes into the saved profile and into the in-memory settings, which
            // keep their unsaved changes.
            ProfileSettings stored=ProfileSettings.load(getContext());
            stored.setRepeat(secVal[sel]);
            ProfileSettings.save(getContext(), stored);
            remoteSetting.setRepeat(secVal[sel]);
            isModified = true;
            getActivity().invalidateOptionsMenu();
            updateRepeatText();
        }
    }

    /**
     * ItemClicked-> Setting Change
     * @param index item index
     */
    @Override
    public void onToggleItem(int index) {
        toggleSetting(index);
    }

    @Override
    public void onSelectItem(int index) {
    }

    @Override
    public void onSyncResult(int result) {
        // Result 0 means the device accepted the settings: they are saved locally, the modified
        // flag and the activity's pending-sync flag are cleared, and the menu is refreshed.
        if (result==0) {
            ProfileSettings.save(getActivity(), remoteSetting);
            isModified = false;
            getActivity().invalidateOptionsMenu();
            ((MainActivity)getActivity()).setSyncPending(false);
        }else if (result==ConfigDialog.OPTION_SYNC_ERROR) {
            //同期エラー
            FragmentManager fragment = getChildFragmentManager();
            if ((MessageDialog) fragment.findFragmentByTag("DIALOG_WRITE_ERROR_IN_SYNC") == null) {
                MessageDialog dialog = MessageDialog.newInstance(
                        OPTION_WRITE_ERROR_SYNC,
                        R.drawable.big_warn,
                        getString(R.string.info),
                        getString(R.string.device_error_sync),
                        getString(android.R.string.ok),
                        null);
                dialog.show(fragment, "DIALOG_WRITE_ERROR_IN_SYNC");
            }
        }else{
            //エラー 一般
            FragmentManager fragment = getChildFragmentManager();
            // Any other failure lists possible causes in a checklist; the write-error result adds
            // one more line, so it shows four entries instead of three.
            if ((CheckListDialogFragment) fragment.findFragmentByTag("DIALOG_WRITE_ERROR") == null) {
                ArrayList<String> items = new ArrayList<>();
                items.add(AppUtils2.replaceDeviceName(getActivity(),getString(R.string.err_remote_display_settings)));
                items.add(getActivity().getString(R.string.err_common_not_connected));
                items.add(AppUtils2.replaceDeviceName(getActivity(),getString(R.string.err_write_powercycle)));
                if(result==ConfigDialog.OPTION_WRITE_ERROR) {
                    items.add(getActivity().getString(R.string.str_common_write_error));
                }
                CheckListDialogFragment dialog = CheckListDialogFragment.newInstance(
                        getActivity().getString(R.string.device_error),
                        items
                );
                dialog.show(fragment, "DIALOG_WRITE_ERROR");
            }
        }
    }

    @Override
    public DeviceSettings getDeviceSettings() {
        // Bit i of the mask is set when item i has a state of 1 or more: items 0 and 2 enabled and
        // item 1 off give 1 | 4 = 5.
        DeviceSettings settings = ((iLifeApp) getActivity().getApplication()).getAppComponent().getDeviceSettings();
        long mask = 0;
        for (int i = 0; i < remoteSetting.size(); i++) {
            ItemState state = remoteSetting.items.get(i);
            if (state.state >= 1) {
                // bit i marks item i as enabled
                mask |= (long) Math.pow(2, i);
            }
        }
        settings.setRsItemsMask(mask);
        return settings;
    }

    @Override
    public void onSettingsChanged(ProfileSettings settings) {
        // Replaces the working copy with the object the caller passes, without setting isModified.
        remoteSetting = settings;
    }


    /**
     * True from onSettingsLoaded to onSettingsSaved; it mutes the modified flag in toggleSetting,
     * skips the action bar update in onResume and swallows the back key.
     */
    private boolean previewing = false;


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes activity results on to every child fragment; an exception in one child is caught
        // so the rest still receive the result.
        FragmentManager fm = getChildFragmentManager();
        List<Fragment> fl = fm.getFragments();
        if (fl == null) {
            return;
        }
        for (Fragment f : fl) {
            try {
                f.onActivityResult(requestCode, resultCode, data);
            } catch (Exception e) {
            }
        }
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts from the activity's pending-sync flag; restored state then overrides it.
        isModified=((MainActivity)getActivity()).isSyncPending();
        if (savedInstanceState == null) {
            remoteSetting = ProfileSettings.load(getActivity());
            editMode = false;
            reorderEnabled = false;
        } else {
            // These keys must match those written in onSaveInstanceState.
            String settingString = savedInstanceState.getString("mRemoteDisplaySetting");
            remoteSetting = ProfileSettings.fromString(getContext(),settingString);
            isModified = savedInstanceState.getBoolean("mIsModify");
            backPosition = savedInstanceState.getInt("m_backPosition");
            editMode = savedInstanceState.getBoolean("mIsEditMode");
            reorderEnabled = savedInstanceState.getBoolean("mReorderEnable");
        }
        AppSettings appSettings = AppSettings.get(getContext());
        AppSettings.FirmwareInfo info = appSettings.getFirmwareInfo();
        // Without firmware info deviceVersion stays null, and onCreateView leaves the list area as
        // restored.
        if (info != null) {
            deviceVersion = info.version;
        }

    }



    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // When the base class supplies no animation, the nextAnim resource is loaded directly; its
        // listener does nothing.
        Animation outAnim = super.onCreateAnimation(transit, enter, nextAnim);
        if (outAnim == null && nextAnim != 0) {
            outAnim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            if (outAnim != null) {
                outAnim.setAnimationListener(new Animation.AnimationListener() {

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
        return outAnim;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The send item shows only with unsynced changes and is hidden whenever the wizard is
        // present.
        MenuItem item = menu.findItem(R.id.action_config);
        if (item != null) {
            item.setVisible(isModified);
        }
        FragmentManager fgm=getChildFragmentManager();
        Fragment wizardFragment = fgm.findFragmentByTag("RDSWIZARD");
        if (wizardFragment != null) {
            if (item != null) {
                item.setVisible(false);
            }
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        rootView = inflater.inflate(R.layout.fragment_remote_display, container, false);
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();

        this.container = (ViewGroup) rootView.findViewById(R.id.container);
        titleView=(TextView)rootView.findViewById(R.id.title);
        titleView.setText(AppUtils2.replaceDeviceName(getActivity() , getString(R.string.title_remote_display)));
        syncCheckBox = (CheckBox) rootView.findViewById(R.id.sync_checkbox);
        syncButton = (Button) rootView.findViewById(R.id.sync_button);
        repeatCheckBox = (CheckBox) rootView.findViewById(R.id.repeat_checkbox);
        repeatButton = (Button) rootView.findViewById(R.id.repeat_button);
        syncButton.setOnClickListener(syncClickListener);
        syncCheckBox.setOnClickListener(syncClickListener);
        repeatCheckBox.setOnClickListener(repeatClickListener);
        repeatButton.setOnClickListener(repeatSecClickListener);
        groupFirst=(ViewGroup)rootView.findViewById(R.id.frame_sync);
        groupSecond=(ViewGroup)rootView.findViewById(R.id.frame_list);
        groupThird=(ViewGroup)rootView.findViewById(R.id.frame_rds);
        editButton = (Button) rootView.findViewById(R.id.edit_button);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving edit mode takes the order from the reorder list before the list is
                // rebuilt; a null result keeps the previous settings.
                editMode = !editMode;
                ViewGroup settingsArea=(ViewGroup)rootView.findViewById(R.id.layout_settings);
                setupLayoutTransition();
                settingsArea.setVisibility(editMode?View.GONE:View.VISIBLE);
                FragmentManager childFragmentManager=getChildFragmentManager();
                Fragment fragment =childFragmentManager.findFragmentByTag("REORDER");
                // editmode　→　view
                if(!editMode && fragment instanceof DetailFragment){
                    DetailFragment detailFragment=(DetailFragment)fragment;
                    ProfileSettings settings=detailFragment.getSettings();
                    if(settings!=null){
                        remoteSetting=settings;
                    }
                }
                updateReorderFragment();
            }
        });
        // These run before the version check, so the first updateSyncViews call sees
        // reorderEnabled only as restored from saved state.
        updateSyncViews();
        updateModifyViews();
        FrameLayout mainArea=(FrameLayout) rootView.findViewById(R.id.frame_list);
        String version=deviceVersion;
        // With no list area or unknown version nothing is hidden here and reorderEnabled keeps its
        // earlier value.
        if(mainArea!=null && version!=null){
            // reordering is only available on firmware newer than 1.0.1610.10P
            if(JPodProfile.compareVersions(version, "1.0.1610.10P")>0)
            {
                reorderEnabled=true;
            }else{
                mainArea.setVisibility(View.GONE);
                TextView text=(TextView) rootView.findViewById(R.id.calix_desc);
                text.setVisibility(View.GONE);
                editButton.setVisibility(View.GONE);
                editMode=false;
            }
        }
        updateRepeatText();
        Button rdsWizardButton=(Button) rootView.findViewById(R.id.fornt_button);
        rdsWizardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRdsWizard();

            }
        });
        // Runs after the version check, so any rebuild of the list uses the final editMode.
        updateLayoutVisibility();
        SyncPreferences pref = SyncPreferences.get(getActivity());
        // The edit button is hidden while sync is off, matching updateSyncViews.
        if(!pref.syncEnabled){
            editButton.setVisibility(View.INVISIBLE);
        }

        return rootView;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // An open wizard gets the first chance at every menu item.
        FragmentManager fgm = getChildFragmentManager();
        Fragment fragment = fgm.findFragmentByTag("RDSWIZARD");
        if (fragment != null){
            if(fragment.onOptionsItemSelected(item)){
                return true;
            }
        }
        // Home is handled like back: leave edit mode first, then ask about unsynced changes;
        // otherwise the base class handles it.
        if (item.getItemId() == android.R.id.home) {
            if(editMode){
                editButton.performClick();
                return true;
            }
            if (isModified) {
                showAskSyncDialog();
                return true;
            }
        } else if (item.getItemId() == R.id.action_config) {
            //送信しますか？
            showConfigDialog();
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onPause() {
        // Paired with onResume, so no broadcast or key event reaches this fragment while paused.
        unregisterStatusReceiver();
        rootView.setOnKeyListener(null);
        super.onPause();
    }



    @Override
    public void onResume() {
        // While previewing, the action bar is left unchanged.
        if (!previewing) {
            ((MainActivity) getActivity()).applyActionBarMode(true, getString(R.string.rds_remote_display));
        }
        registerStatusReceiver();
        // The key listener is attached 300 ms after resume, so key events arriving just after
        // resume are not handled here.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                rootView.setOnKeyListener(keyListener);
            }
        }, 300);
        super.onResume();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate; the settings travel as their string form.
        outState.putBoolean("mIsModify", isModified);
        outState.putInt("m_backPosition",backPosition);
        outState.putString("mRemoteDisplaySetting", remoteSetting.toString());
        outState.putBoolean("mIsEditMode", editMode);
        outState.putBoolean("mReorderEnable",reorderEnabled);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    private View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Only key releases count; in edit mode any released key, not only back, leaves edit
            // mode.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                if(editMode){
                    editButton.performClick();
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // During the wizard preview back is swallowed, so the screen cannot be left
                    // mid-preview.
                    if (previewing) {
                        return true;
                    }
                    if (isModified) {
                        showAskSyncDialog();
                        return true;
                    }
                }
            }
            return false;
        }
    };
    public void onSelectionChanged(int position) {
    }

    @Override
    public void onDialogNegative(int action) {
        // Declining to sync keeps the changes locally, marks a sync as pending in the activity and
        // leaves the screen.
        if(action==OPTION_ASK_SYNC) {
            ProfileSettings.save(getActivity(), remoteSetting);
            ((MainActivity)getActivity()).setSyncPending(true);
            ((MainActivity)getActivity()).popBackStack();
        }
    }

    @Override
    public void onSettingsSaved(ProfileSettings settings, boolean cancel) {
        // Cancel restores the settings copied when the wizard started; saving adopts the wizard's
        // settings and marks them modified.
        if (cancel) {
            remoteSetting = backupSetting;
        } else {
            remoteSetting = settings;
            isModified = true;
            getActivity().invalidateOptionsMenu();
        }
        backupSetting = null;
        previewing = false;
        // Shows the switch layout that onSettingsLoaded hid.
        View switchLayout = getView().findViewById(R.id.layout_switch);
        switchLayout.setVisibility(View.VISIBLE);
        getActivity().invalidateOptionsMenu();
    }


    @Override
    public void onSettingsLoaded(ProfileSettings settings) {
        // The backup is rebuilt from the string form, so changes made while previewing do not
        // reach it.
        backupSetting = ProfileSettings.fromString(getContext(), remoteSetting.toString());
        previewing = true;
        remoteSetting = settings;
        View switchLayout = getView().findViewById(R.id.layout_switch);
        switchLayout.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onTapItem(int item) {
        // Tapping an item toggles it exactly as onToggleItem does.
        toggleSetting(item);
    }

}
