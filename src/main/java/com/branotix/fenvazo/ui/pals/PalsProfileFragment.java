/*
 * Shows and edits the signed-in user's fitness-pals profile: avatar, name, account or
 * quick-account credentials, linked Google or Facebook identity, a height and weight summary, and
 * the sync and location switches. User actions open child dialogs (text input, password, option
 * menu, message, AccountDialogFragment), and their answers come back through the listener
 * interfaces this class implements. onResult then applies server replies to the stored UserProfile
 * and to the views. An avatar change runs as a chain of activity results: camera or gallery, then
 * a crop activity, then an upload dialog, with the temp file paths kept in fields and in saved
 * state between steps. Account dialogs requested while the fragment is not resumed are parked in
 * pendingRequestId and pendingRequestArgs and shown by onResume.
 */
package com.branotix.fenvazo.ui.pals;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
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
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.PermissionChecker;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.branotix.ilib.net.v2.NetAccessToken;
import com.branotix.ilib.net.v2.GenderTypes.GenderCode;
import com.branotix.ilib.share.sns.SnsRequest;
import com.branotix.fenvazo.R;
import com.branotix.fenvazo.ui.OptionMenuDialog;
import com.fenvazo.ui.workout.WorkoutFormatter;
import app.heartrate.MessageDialog;
import app.util.AppUtils2;
import app.util.MapUtils;
import app.util.TextInputDialog;
import app.fitness.AppSettings;
import app.fitness.UserProfile;
import app.club.ClubDataManager;
import sns.AppContext;
import sns.SnsPlatform;
import util.LinkUtils;
import display.DisplayUtils;
import common.ArrayUtils;
import logging.Logger;

import java.io.File;
import java.util.List;

/**
 * The host must be an MAAccountSettingActivity, because onResume casts getActivity() to that type.
 */
public class PalsProfileFragment extends Fragment implements AccountDialogFragment.ResultListener,
        MessageDialog.MessageDialogListener, OptionMenuDialog.OptionSelectListener,
        TextInputDialog.TextInputListener, PasswordDialogFragment.PasswordDialogListener,
        TaskRequests.OnShareResultListener, FriendSyncDialogFragment.ResultCallback {
    private final static String TAG = PalsProfileFragment.class.getSimpleName();
    /**
     * Path the camera writes its photo to. It is set by launchCamera and read when request 302
     * returns. It is empty until a capture starts, and the cancel path in onActivityResult deletes
     * it only when it is non-empty.
     */
    private String tmpPicFile = "";
    /**
     * Path the crop activity writes to, set by cropImage. The 304 result re-encodes it in place,
     * and it is uploaded and then deleted in onResult for CMD_UPDATE_PIC.
     */
    private String tmpCropFile = "";
    /**
     * Account dialog requested while the fragment is not resumed, or -1 before any. onResume shows
     * it and sets it back to CMD_NONE. A second deferred call overwrites the first, so only the
     * latest request is kept.
     */
    private int pendingRequestId = -1;
    private String[] pendingRequestArgs;
    /**
     * True between onResume and onPause. showAccountDialog uses it to choose between showing a
     * dialog now and deferring it.
     */
    private boolean resumed;

    private View rootView;
    private Button syncButton;
    private CheckBox syncCheckBox;
    private View linkButton;
    private Button deleteAccountButton;
    private Button logoutButton;
    private Button changeButton;
    private Button passwordButton;
    private TextView workoutGoalText;

    private UserProfile userProfile;
    private ImageView avatarImage;
    private TextView nameText;
    private TextView accountText;
    private TextView passwordText;
    private CheckBox locationCheckBox;
    private Button locationButton;
    /**
     * Bit 0 (value 1) decides whether the location row is shown in onCreateView. The value comes
     * from the arguments or from saved state.
     */
    private int flag = 0;
    /**
     * applySharingPermissions returns early while sharingProfileCheckBox is null.
     */
    private CheckBox sharingProfileCheckBox;
    private CheckBox sharingWorkoutCheckBox;
    private CheckBox sharingRecordCheckBox;
    private CheckBox sharingFriendCheckBox;
    /**
     * Title bar text. onResume falls back to the fitness_pals string when it is null or empty.
     */
    private String title = "";

    // Resets the pressed state of every other button when one is touched.
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // The list mixes raw integers with R.id constants. Each one is resolved against
            // rootView, so an id not present in this layout yields null and is skipped below.
            int [] btnAry = {
                    2131230912, 2131231002, 2131231030, 2131230999, 2131232083, 2131231025, 2131232085, 2131230878,
                    2131230880, 2131230879, 2131232073, 2131232075, 2131232074, 2131231027, 2131232086, 2131231014,
                    2131232084, R.id.change_button, R.id.password_button, R.id.link_button, R.id.logout_button,
                    R.id.delete_button, R.id.avatar_image, R.id.name_text, R.id.sync_button, R.id.location_button,
                    R.id.location_button
            };
            int action = motionEvent.getAction();

            // Masking with ACTION_MASK drops the pointer-index bits, so ACTION_POINTER_DOWN from a
            // second finger does not match. Only the first finger going down resets the other
            // views.
            if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
                for (int index=0; index < btnAry.length; ++index) {
                    int btnId = btnAry[index];
                    View targetView = rootView.findViewById(btnId);
                    // The touched view keeps its state. The identity comparison works because
                    // findViewById returns the same View instance that received the touch.
                    if (targetView == view) {
                        continue;
                    }
                    if (targetView != null) {
                        DisplayUtils.resetView(targetView);
                    }
                }
            }
            // Returning false leaves the event unconsumed, so the view's own pressed state and
            // click listener still run.
            return false;
        }
    };

    @Override
    public void onDialogPositive(int which) {
        if (which == 1) {
            // A bind changes the account type, so the local profile is reset and the current token
            // cleared before the host activity closes.
            UserProfile.resetProfile(getActivity(), true);
            NetAccessToken.setCurrent(null);
            getActivity().finish();
        } else if (which == 2) {
            showAccountDialog(AccountDialogFragment.CMD_DELETE_ACCOUNT, null);
        } else if (which == 3) {
            showGoogleLinkDialog();
        } else if (which == 4) {
            showFacebookLinkDialog();
        }  else if (which == 5) {
            // onResult has already reloaded userProfile with the new account type, so the summary
            // reflects the linked identity.
            showProfileSummary();
        }
    }

    @Override
    public void onPasswordConfirmed(String data) {
        if (userProfile.accountType == 1 || userProfile.accountType == 4) {
            updateRemoteProfile("", GenderCode.UNKNOWN, data, -1);
        }
    }

    /**
     * flag and title travel in the arguments Bundle so they survive fragment recreation; onCreate
     * reads them back.
     */
    public static PalsProfileFragment newInstance(int flag, String title) {
        PalsProfileFragment fragment = new PalsProfileFragment();
        Bundle args = new Bundle();
        args.putInt("flag", flag);
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework needs a public no-argument constructor to recreate the fragment, so flag and
     * title must be passed through newInstance and not through a constructor.
     */
    public PalsProfileFragment() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Checked before resultCode, so the location permission is re-read whatever the settings
        // screen returns. This path can only tick the box, never clear it.
        if (requestCode == 109) {
            if (MapUtils.checkLocationPermission(getActivity(), false)) {
                locationCheckBox.setChecked(true);
            }
        } else if (resultCode == Activity.RESULT_OK) {
            Uri uri = null;
            if (requestCode == 302) {
                //生成目的地图片的file
                File file = new File(tmpPicFile);
                // On API 23 and up the file is shared through the app's FileProvider content URI.
                // Older releases get a plain file URI.
                if (Build.VERSION.SDK_INT >= 23) {
                    uri = FileProvider.getUriForFile(
                            getActivity(),
                            "com.branotix.fenvazo.provider",
                            file);
                } else {
                    uri = Uri.fromFile(file);
                }
                try {
                    cropImage(uri);
                    // Returning skips the child-fragment forwarding at the end. Only a failed crop
                    // launch falls through to it, after the toast.
                    return;
                } catch (Exception e) {
                    Toast.makeText(getActivity(), "Failed to create photo sticker.\n" + e.toString(), Toast.LENGTH_SHORT).show();
                }
            } else if (requestCode == 304) {
                // Decodes the crop output with a 256x256 target through the rotation-aware helper.
                // It then deletes the file and writes the bitmap back as JPEG under the same path,
                // so the upload step reads the re-encoded file.
                Bitmap bitmap = AppUtils2.decodeRotatedBitmap(tmpCropFile, 256, 256);
                File out = new File(tmpCropFile);
                if ( out.exists() ) {
                    out.delete();
                }
                AppUtils2.saveBitmapAsJpeg(tmpCropFile, bitmap);
                String [] data2 = {tmpCropFile};
                // The upload runs in an AccountDialogFragment. Its CMD_UPDATE_PIC result sets the
                // avatar and removes both temp files.
                showAccountDialog(AccountDialogFragment.CMD_UPDATE_PIC, data2);
                return;
            }
            else if (requestCode == 303) {
                if (data != null && data.getData() != null) {
                    uri = data.getData();
                    // Asks the content resolver for the file path of the picked image. If there is
                    // no row, no such column or no value, imagePath stays null and the content URI
                    // from the picker goes to the crop step unchanged.
                    String [] proj = {MediaStore.Images.Media.DATA};
                    Cursor cursor = getActivity().getContentResolver().query(uri, proj, null, null, null);
                    String imagePath = null;
                    if (cursor != null) {
                        try {
                            if (cursor.moveToFirst()) {
                                int columnIndex = cursor.getColumnIndex(proj[0]);
                                if (columnIndex >= 0) {
                                    imagePath = cursor.getString(columnIndex);
                                }
                            }
                        } finally {
                            cursor.close();
                        }
                    }
                    // A found path is wrapped the same way as the camera file, so the crop
                    // activity receives a FileProvider URI on API 23 and up.
                    if (!TextUtils.isEmpty(imagePath)) {
                        File file = new File(imagePath);
                        if (Build.VERSION.SDK_INT >= 23) {
                            uri = FileProvider.getUriForFile(
                                    getActivity(),
                                    "com.branotix.fenvazo.provider",
                                    file);
                        } else {
                            uri = Uri.fromFile(file);
                        }
                    }
                    try {
                        cropImage(uri);
                        return;
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), String.format("%s", getActivity().getString(R.string.err_capturing_photo)) + "(" + e.toString() + ")", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        } else {
            // Any result other than OK removes whichever temp files were created. Delete errors
            // are ignored. Request 109 never reaches this branch because it is handled first.
            if (!tmpPicFile.isEmpty()) {
                try {
                    File out = new File(tmpPicFile);
                    if ( out.exists() ) {
                        out.delete();
                    }
                } catch (Exception e) {
                }
            }
            if (!tmpCropFile.isEmpty()) {
                try {
                    File out = new File(tmpCropFile);
                    if ( out.exists() ) {
                        out.delete();
                    }
                } catch (Exception e) {
                }
            }
        }
        // Every child fragment receives the result too, whatever the request code. An exception
        // thrown by one child is swallowed, so the others still get the result.
        if (getChildFragmentManager().getFragments() != null) {
            for (Fragment fragment : getChildFragmentManager().getFragments()) {
                try {
                    fragment.onActivityResult(requestCode, resultCode, data);
                } catch (Exception e) {
                }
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
        // Restores the avatar-chain paths and any deferred account request, so a recreation
        // between the camera, crop and upload steps keeps the paths the next step reads.
        if (savedInstanceState != null) {
            tmpPicFile = savedInstanceState.getString("m_tmpPicFile");
            tmpCropFile = savedInstanceState.getString("m_tmpCropFile");
            pendingRequestId = savedInstanceState.getInt("m_waitReqId");
            pendingRequestArgs = savedInstanceState.getStringArray("m_waitReqDataAry");
            flag = savedInstanceState.getInt("flag");
            title = savedInstanceState.getString("title");
        }
        // Arguments are read after the saved state, so flag and title from newInstance win over
        // the saved copies whenever arguments exist.
        Bundle args = getArguments();
        if (args != null) {
            flag = args.getInt("flag");
            title = args.getString("title");
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation anim = super.onCreateAnimation(transit, enter, nextAnim);
        // An animation is loaded here only when the base class supplies none and a non-zero
        // resource id was given.
        if (anim == null && nextAnim != 0) {
            anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            if (anim != null) {
                anim.setAnimationListener(new Animation.AnimationListener() {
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
        return anim;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Logger.debug(TAG, "onCreateOptionsMenu");

        super.onCreateOptionsMenu(menu, inflater);
        // findItem returns null when the host menu has no add item, so hiding it is skipped in
        // that case.
        MenuItem item = menu.findItem(R.id.menu_add);
        if (item != null) {
            item.setVisible(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Registering for the options menu is what makes onCreateOptionsMenu run and hide the add
        // item.
        setHasOptionsMenu(true);
        // userProfile is loaded before any view is bound. The account-type branches below read it,
        // and so do the click handlers later.
        userProfile = UserProfile.load(getActivity());

        rootView = inflater.inflate(R.layout.fragment_pals_profile, container,
                false);
        // The root is made focusable and focused so its key listener can receive events. The
        // listener returns false, leaving every key to the default handling.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return false;
            }
        });

        logoutButton =  (Button)rootView.findViewById(R.id.logout_button);
        logoutButton.setOnTouchListener(touchListener);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAccountDialog(AccountDialogFragment.CMD_LOGOUT, null);
            }
        });
        deleteAccountButton =  (Button)rootView.findViewById(R.id.delete_button);
        deleteAccountButton.setOnTouchListener(touchListener);
        deleteAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String mesg = getString(R.string.delete_account_prompt);
                // Request id 2: confirming this prompt makes onDialogPositive open the
                // delete-account dialog.
                showMessageDialog(2, R.drawable.ver_question_icon, mesg, true);
            }
        });

        avatarImage =  (ImageView)rootView.findViewById(R.id.avatar_image);
        avatarImage.setOnTouchListener(touchListener);
        avatarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAvatarOptions();
            }
        });
        Bitmap sticker;
        sticker = PalsHelper.loadSticker(getActivity(), userProfile.uid, userProfile.gender);
        avatarImage.setImageBitmap(sticker);

        nameText = (TextView)rootView.findViewById(R.id.name_text);
        nameText.setOnTouchListener(touchListener);
        nameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UserProfile profile = UserProfile.load(getActivity());
                FragmentManager fm = getChildFragmentManager();
                // The tag lookup keeps a second tap from stacking another name dialog. Request
                // type 0 routes the confirmed text to the name branch of onConfirmed, and input is
                // limited to 64 characters.
                Fragment fragment = fm.findFragmentByTag("EDIT_NAME");
                if (fragment == null) {
                    DialogFragment dialog = TextInputDialog.newInstance(0, 1, getString(R.string.text_edit_your_name_title), profile.name, 64, InputType.TYPE_CLASS_TEXT, true);
                    dialog.show(fm, "EDIT_NAME");
                    dialog.setCancelable(true);
                }
            }
        });

        AppSettings settings = AppSettings.getInstance(getActivity());
        // A profile with an empty name shows the default name instead.
        String username = TextUtils.isEmpty(userProfile.name) ? PalsHelper.getDefaultName(getActivity()) : userProfile.name;
        nameText.setText(username);
        TextView accountIDText = (TextView)rootView.findViewById(R.id.id_text);
        accountIDText.setText(String.format("ID: %s", userProfile.uid));
        // The account type picks the layout. Type 1 gets an editable password row. Type 4 (quick
        // account) shows its ID and plain password and offers Google or Facebook linking. Every
        // other type gets the linked-identity summary.
        if (userProfile.accountType == 1) {
            changeButton =  (Button)rootView.findViewById(R.id.change_button);
            accountText = (TextView)rootView.findViewById(R.id.account_text);
            passwordButton =  (Button)rootView.findViewById(R.id.password_button);
            passwordButton.setOnTouchListener(touchListener);
            passwordButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showPasswordDialog();
                }
            });
            passwordText = (TextView)rootView.findViewById(R.id.password_text);

            ViewGroup accountBox = (ViewGroup)rootView.findViewById(R.id.account_box);
            accountBox.setVisibility(View.GONE);

            accountText.setText(userProfile.email);
            // The change button is made inert for this type: its listeners are removed and it is
            // neither enabled nor clickable.
            changeButton.setOnTouchListener(null);
            changeButton.setOnClickListener(null);
            changeButton.setEnabled(false);
            changeButton.setClickable(false);
            ViewGroup identityBox = (ViewGroup)rootView.findViewById(R.id.identity_box);
            identityBox.setVisibility(View.GONE);
        } else if (userProfile.accountType == 4) {
            ViewGroup passwordBox = (ViewGroup)rootView.findViewById(R.id.password_box);
            passwordBox.setVisibility(View.VISIBLE);
            changeButton =  (Button)rootView.findViewById(R.id.change_button);
            accountText = (TextView)rootView.findViewById(R.id.account_text);
            TextView acctLabel = (TextView)rootView.findViewById(R.id.passwd_label);

            String lang = getString(R.string.sel_lang);
            String id = String.format("%s:", getString(R.string.text_id));
            // When sel_lang is rTW or rCN, the ID label ends in a full-width colon; every other
            // value gets an ASCII colon.
            if (lang.equalsIgnoreCase("rTW") || lang.equalsIgnoreCase("rCN")) {
                id = String.format("%s：", getString(R.string.text_id));
            }

            acctLabel.setText(id);
            passwordButton =  (Button)rootView.findViewById(R.id.password_button);
            passwordButton.setOnTouchListener(touchListener);
            // For quick accounts the password is only displayed, not edited. The button is inert
            // and its arrow is hidden.
            passwordButton.setOnClickListener(null);
            passwordButton.setClickable(false);
            passwordButton.setEnabled(false);
            ImageView passwordArrow = (ImageView)rootView.findViewById(R.id.password_arrow);
            passwordArrow.setVisibility(View.GONE);
            passwordText = (TextView)rootView.findViewById(R.id.password_text);
            // quickPwd holds the plain password. onResult updates it and this text whenever a new
            // password is saved.
            String pwdHint = String.format("%s %s", getString(R.string.hint_password), userProfile.quickPwd);
            passwordText.setText(pwdHint);
            ViewGroup accountBox = (ViewGroup)rootView.findViewById(R.id.account_box);
            accountBox.setVisibility(View.GONE);
            accountText.setText(userProfile.quickAccount);
            changeButton.setOnTouchListener(null);
            changeButton.setOnClickListener(null);
            changeButton.setEnabled(false);
            changeButton.setClickable(false);

            ViewGroup identityBox = (ViewGroup)rootView.findViewById(R.id.identity_box);
            identityBox.setVisibility(View.GONE);

            LinearLayout googleLinkButton = (LinearLayout)rootView.findViewById(R.id.google_link_button);
            googleLinkButton.setOnTouchListener(touchListener);
            googleLinkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Message request 3 leads onDialogPositive to showGoogleLinkDialog; request 4
                    // below leads to showFacebookLinkDialog.
                    String mesg = String.format(getString(R.string.friend_sync_enable_prompt_x), "Google");
                    showMessageDialog(3, R.drawable.ver_question_icon, mesg, true);
                }
            });

            LinearLayout facebookLinkButton = (LinearLayout)rootView.findViewById(R.id.facebook_link_button);
            facebookLinkButton.setOnTouchListener(touchListener);
            facebookLinkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String mesg = String.format(getString(R.string.friend_sync_enable_prompt_x), "Facebook");
                    showMessageDialog(4, R.drawable.ver_question_icon, mesg, true);
                }
            });
        } else {
            showProfileSummary();
        }


        LinkUtils.getDefaultRegion(getContext());
        workoutGoalText = (TextView)rootView.findViewById(R.id.workout_goal_text);

        float height = settings.getHeight();
        float weight = settings.getWeight();

        WorkoutFormatter formatter = new WorkoutFormatter(getActivity());
        // Metric units show centimetres and kilograms with one decimal. Otherwise height is split
        // into whole feet and whole inches, and weight is shown in pounds.
        if (formatter.isMetric()) {
            workoutGoalText.setText(String.format("%.1f %s - %.1f %s", height, getString(R.string.text_cm), weight, getString(R.string.text_kg)));
        } else {
            float inches = AppUtils2.cmToInches(height);
            // Example: if cmToInches gives 70.9, feet is (int)(70.9 / 12) = 5 and the inch part is
            // (int)(70.9 - 60) = 10, so the text reads 5 ft 10 in. The fraction is dropped, not
            // rounded.
            int feet = (int) (inches / 12.0f);
            float pounds = AppUtils2.kgToPounds(weight);
            workoutGoalText.setText(String.format("%d %s %d %s - %.1f %s", feet, getString(R.string.unit_feet), (int) (inches - feet * 12.0), getString(R.string.unit_inch), pounds, getString(R.string.text_lb)));
        }

        syncButton = (Button)rootView.findViewById(R.id.sync_button);
        syncButton.setOnTouchListener(touchListener);
        syncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row button only toggles the box. The box's own listener does the storing.
                syncCheckBox.setChecked(!syncCheckBox.isChecked());
            }
        });

        locationButton = (Button)rootView.findViewById(R.id.location_button);
        locationButton.setOnTouchListener(touchListener);
        locationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                locationCheckBox.setChecked(!locationCheckBox.isChecked());
            }
        });

        AppSettings appSettings = AppSettings.getInstance(getContext());
        syncCheckBox = (CheckBox)rootView.findViewById(R.id.sync_check_box);
        // The initial state is set before the listener is attached, so loading the view does not
        // rewrite the stored time. A stored -1 means off, and ticking stores the current Unix time
        // in seconds.
        syncCheckBox.setChecked(appSettings.getSyncTime() >= 0);
        syncCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppSettings.getInstance(getContext()).setSyncTime(isChecked ? (System.currentTimeMillis() / 1000L) : -1);
            }
        });

        locationCheckBox = (CheckBox)rootView.findViewById(R.id.location_check_box);
        locationCheckBox.setChecked((appSettings.getLocationTime() >=0));
        locationCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Ticking also calls checkLocationPermission with true. A denied
                // ACCESS_FINE_LOCATION result under request 109 unticks the box again in
                // onRequestPermissionsResult.
                AppSettings.getInstance(getContext()).setLocationTime(isChecked ? (System.currentTimeMillis() / 1000L) : -1);
                if (isChecked) {
                    MapUtils.checkLocationPermission(PalsProfileFragment.this.getActivity(), true);
                }
            }
        });

        // Example: flag 2 has bit 0 clear, so the location row is hidden. Flag 3 keeps the row
        // and, if location was already on, checks the permission at once.
        if ((flag & 1) == 0) {
            ViewGroup locationBox = (ViewGroup)rootView.findViewById(R.id.location_box);
            if (locationBox != null) {
                locationBox.setVisibility(View.GONE);
            }
        } else {
            long locUpdateTime = appSettings.getLocationTime();
            if (locUpdateTime >= 0) {
                MapUtils.checkLocationPermission(getActivity(), true);
            }
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults.length <= 0) {
            return;
        }
        int permIndex;
        if (requestCode == 110) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                launchCamera();
                return;
            }  else {
                // If the system would still show a rationale, the user only declined this time and
                // nothing more happens. Otherwise the denial is handled as permanent, and a dialog
                // pointing to the app settings is shown.
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {
                    return;
                }
            }
            PermissionRationaleDialog dialog = new PermissionRationaleDialog();
            dialog.show(getChildFragmentManager(), "ASK_PERMISSION");

        } else if (requestCode == 107) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                pickImage();
                return;
            } else {
                // The permission checked here matches the one requested in onOptionSelected:
                // READ_MEDIA_IMAGES from API 33, READ_EXTERNAL_STORAGE before that.
                String permission = Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permission)) {
                    return;
                }
            }
            PermissionRationaleDialog dialog = new PermissionRationaleDialog();
            dialog.show(getChildFragmentManager(), "ASK_PERMISSION");

        } else if (requestCode == 109) {
            // Fine location is looked up by name, because the grant array follows the order of the
            // permissions array.
            permIndex = ArrayUtils.indexOf(permissions, Manifest.permission.ACCESS_FINE_LOCATION);
            if (grantResults[permIndex] != PackageManager.PERMISSION_GRANTED) {
                locationCheckBox.setChecked(false);
                ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(), permissions[permIndex]);
                // The alert cannot be cancelled and has only OK, because no negative listener is
                // passed. OK opens the app's settings page.
                showAlert(R.drawable.ver_warning_icon,
                        getText(R.string.permission_rationale_header),
                        String.format(getString(R.string.permission_rationale_title), getString(R.string.app_name)),
                        (dialog, id) -> openAppSettings(dialog, id), null);
            }
        }
    }

    /**
     * Started for result with code 109, so onActivityResult re-reads the location permission when
     * the user comes back.
     */
    private void openAppSettings(DialogInterface dialog, int which) {
        Intent appSettingIntent = new Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + requireContext().getPackageName()));
        startActivityForResult(appSettingIntent, 109);
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;

        // The cast throws ClassCastException if the host is any other activity type.
        MAAccountSettingActivity ba = (MAAccountSettingActivity)getActivity();
        ba.updateTitleBar(true, this.title != null && this.title.length() > 0 ? this.title : getString(R.string.fitness_pals));

        // Replays an account dialog deferred while the fragment was paused, then clears it so it
        // is shown only once.
        if (pendingRequestId > AccountDialogFragment.CMD_NONE) {
            showAccountDialog(pendingRequestId, pendingRequestArgs);
            pendingRequestId = AccountDialogFragment.CMD_NONE;
        }

        NetAccessToken at = NetAccessToken.getCurrent();


        // A missing or expired token asks the host to log in again. Only a host that is a
        // FitnessPalsSettingsActivity is asked.
        if (at == null || at.isExpired()) {
            Activity ownerActivity = getActivity();
            if (ownerActivity instanceof FitnessPalsSettingsActivity) {
                ((FitnessPalsSettingsActivity)ownerActivity).requestLogin();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        // The keys match the ones read back in onCreate.
        state.putString("m_tmpPicFile", tmpPicFile);
        state.putString("m_tmpCropFile", tmpCropFile);
        state.putInt("m_waitReqId", pendingRequestId);
        state.putStringArray("m_waitReqDataAry", pendingRequestArgs);
        state.putInt("flag", flag);
        state.putString("title", title);

        super.onSaveInstanceState(state);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onCancelled(int requestType) {

    }

    @Override
    public void onConfirmed(int requestType, String text) {
        if (requestType == 0) {
            if (!userProfile.name.equals(text)) {
                updateRemoteProfile(text, GenderCode.UNKNOWN, "", -1);
            }
        } else if (requestType == 3) {
            if (!userProfile.nickname.equals(text)) {
                showUpdateProfileDialog("", GenderCode.UNKNOWN, "", -1, text, userProfile.whatsup,
                        userProfile.personalUrl,
                        userProfile.region.isEmpty() ? LinkUtils.getDefaultRegion(getContext()) : userProfile.region);
            }
        } else if (requestType == 4) {
            if (!userProfile.whatsup.equals(text)) {
                showUpdateProfileDialog("", GenderCode.UNKNOWN, "", -1, userProfile.nickname, text,
                        userProfile.personalUrl,
                        userProfile.region.isEmpty() ? LinkUtils.getDefaultRegion(getContext()) : userProfile.region);
            }
        } else if (requestType == 5) {
            if (!userProfile.personalUrl.equals(text)) {
                showUpdateProfileDialog("", GenderCode.UNKNOWN, "", -1, userProfile.nickname, userProfile.whatsup,
                        text,
                        userProfile.region.isEmpty() ? LinkUtils.getDefaultRegion(getContext()) : userProfile.region);
            }
        } else if (requestType == 1) {
            if (userProfile.accountType != 1) {
                // For account types other than 1 the text is only shown in accountText; nothing is
                // sent or saved.
                accountText.setText(text);
            }
        } else if (requestType == 2) {
            if (userProfile.accountType == 1 || userProfile.accountType == 4) {
                updateRemoteProfile("", GenderCode.UNKNOWN, text, -1);
            }
        }
    }

    /**
     * Sends name, gender, password or sharing on their own. Nickname, whatsup and URL are copied
     * from userProfile so they go out unchanged, and an empty region is replaced by the default
     * region.
     */
    private void updateRemoteProfile(String name, GenderCode gender, String pwd, int sharing) {
        showUpdateProfileDialog(name, gender, pwd, sharing, userProfile.nickname, userProfile.whatsup,
                userProfile.personalUrl, userProfile.region.isEmpty() ? LinkUtils.getDefaultRegion(getContext()) : userProfile.region);
    }

    /**
     * Every profile update sends all eight slots, and onResult reads them back by the same
     * index: 0 name, 1 gender, 2 encoded password, 3 sharing bits, 4 nickname, 5 whatsup, 6
     * personal URL, 7 region. An empty name or password, GenderCode.UNKNOWN or sharing -1 is left
     * unchanged by the result handler, so callers pass those to change only the other fields.
     */
    private void showUpdateProfileDialog(String name, GenderCode gender, String pwd, int sharing,
                                         String nickname, String whatsup, String personalUrl, String region) {
        String [] dataAry = new String[8];
        dataAry[0] = name;
        dataAry[1] = String.valueOf(gender);
        // The password is sent Base64-encoded. onResult stores this encoded form in
        // userProfile.password and decodes it for quickPwd.
        dataAry[2] = AppUtils2.encodeBase64(pwd);
        dataAry[3] = String.valueOf(sharing);
        dataAry[4] = nickname;
        dataAry[5] = whatsup;
        dataAry[6] = personalUrl;
        dataAry[7] = region;

        FragmentManager fm = getChildFragmentManager();
        Fragment fragment = fm.findFragmentByTag("DIALOG_UPDATE_PROFILE");
        // If an update dialog is already open under this tag, the new request is dropped, not
        // queued.
        if (fragment == null) {
            AccountDialogFragment dialog = AccountDialogFragment.newInstance(AccountDialogFragment.CMD_UPDATE_PROFILE, dataAry);
            dialog.show(fm, "DIALOG_UPDATE_PROFILE");
        }
    }

    @Override
    public void onDialogNegative(int requestType) {

    }

    @Override
    public void onOptionCanceled(int requestType, String tag) {

    }

    @Override
    public void onPasswordCancelled() {

    }

    @Override
    public void onOptionSelected(int tagId, int index, String text) {
        if (tagId == 0) {
            if (index == 0) {
                // Runtime permissions exist from API 23; below that the camera starts directly.
                // Code 110 is the one onRequestPermissionsResult handles for the camera.
                if (Build.VERSION.SDK_INT >= 23 && PermissionChecker.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PermissionChecker.PERMISSION_GRANTED) {
                    getActivity().requestPermissions(new String [] {Manifest.permission.CAMERA}, 110);
                } else {
                    launchCamera();
                }
            } else if (1 == index) {
                if (Build.VERSION.SDK_INT >= 23) {
                    String permission = Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;
                    if (PermissionChecker.checkSelfPermission(getActivity(), permission) != PermissionChecker.PERMISSION_GRANTED) {
                        getActivity().requestPermissions(new String[]{permission}, 107);
                        return;
                    }
                }
                pickImage();
            }
        } else if (tagId == 1) {
            String [] regions = getResources().getStringArray(R.array.region_list);
            // There is no bounds check, so index must come from a menu built from the same
            // region_list array.
            String newRegion = regions[index];
            if (!userProfile.region.equals(newRegion)) {
                showUpdateProfileDialog("", GenderCode.UNKNOWN, "", -1, userProfile.nickname, userProfile.whatsup,
                        userProfile.personalUrl, newRegion);
            }
        }
    }


    private void launchCamera() {
        try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Each capture gets a new temp path, with the helper's flag true only below API 23.
            // The camera result comes back as request 302.
            tmpPicFile = PalsHelper.tempPathWithFlag(getActivity(), "png", Build.VERSION.SDK_INT >= 23 ? false : true);
            File file = new File(tmpPicFile);
            if (Build.VERSION.SDK_INT >= 23) {
                Uri fileuri = FileProvider.getUriForFile(
                        getActivity(),
                        "com.branotix.fenvazo.provider", file);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, fileuri);
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // Every activity that can handle the capture intent is granted write access to the
                // content URI, in addition to the flags set on the intent.
                List<ResolveInfo> resInfoList=getActivity().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    getActivity().grantUriPermission(packageName, fileuri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
            } else {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
            }
            startActivityForResult(intent, 302);
        } catch (Exception e) {
            // Any failure, such as no activity to handle the intent, ends in a toast. tmpPicFile
            // may already hold the new path by then.
            Toast.makeText(getActivity(), getString(R.string.err_capturing_photo), Toast.LENGTH_LONG).show();
        }
    }

    private void showPasswordDialog() {
        FragmentManager fm = getChildFragmentManager();
        Fragment fragment = fm.findFragmentByTag("EDIT_PWD");
        // The tag check prevents a second password dialog; a confirmed password arrives in
        // onPasswordConfirmed.
        if (fragment == null) {
            DialogFragment dialog = PasswordDialogFragment.newInstance();
            dialog.show(fm, "EDIT_PWD");
            dialog.setCancelable(true);
        }
    }

    private void applySharingPermissions(int currentPermissions) {
        // Only the first box is null-checked, so the other three must be bound whenever the first
        // one is.
        if (sharingProfileCheckBox == null) {
            return;
        }
        // Bit 0x02 is profile, 0x10 workouts, 0x04 records and 0x08 friends. Example: 0x12 ticks
        // profile and workouts and clears records and friends.
        sharingProfileCheckBox.setChecked((currentPermissions & 0x02) == 0x02);
        sharingWorkoutCheckBox.setChecked((currentPermissions & 0x10) == 0x10);
        sharingRecordCheckBox.setChecked((currentPermissions & 0x04) == 0x04);
        sharingFriendCheckBox.setChecked((currentPermissions & 0x08) == 0x08);
    }

    /**
     * Used for account types other than 1 and 4, and after a successful link. It shows the
     * identity row instead of the password row, and hides the link row and the password title.
     */
    private void showProfileSummary() {
        ViewGroup passwordBox = (ViewGroup)rootView.findViewById(R.id.password_box);
        passwordBox.setVisibility(View.GONE);
        ViewGroup accountBox = (ViewGroup)rootView.findViewById(R.id.account_box);
        accountBox.setVisibility(View.VISIBLE);
        ImageView iconImage = (ImageView)rootView.findViewById(R.id.identity_icon);
        // Only types 2 and 3 set an icon; any other type keeps the one from the layout.
        if (userProfile.accountType == 2) {
            iconImage.setImageResource(R.drawable.fb_side_menu_icon);
        } else if (userProfile.accountType == 3) {
            iconImage.setImageResource(R.drawable.google_plus_side_menu_icon);
        }
        linkButton = rootView.findViewById(R.id.link_button);
        linkButton.setEnabled(false);

        TextView identityTitle = (TextView)rootView.findViewById(R.id.identity_id_text);
        // A stored email is shown in light gray. Without one, a "signed in with" text is chosen
        // for types 2 and 3, and other types keep the title from the layout.
        if (!userProfile.email.isEmpty()) {
            linkButton.setEnabled(false);
            identityTitle.setTextColor(getActivity().getResources().getColor(R.color.light_gray));
            identityTitle.setText(userProfile.email);
        } else {
            if (userProfile.accountType == 3) { // Google
                identityTitle.setText(getString(R.string.text_signed_in_with_google));
            } else if (userProfile.accountType == 2) { // Facebook
                identityTitle.setText(getString(R.string.text_signed_in_with_facebook));
            }
        }

        ImageView identityArrow = (ImageView)rootView.findViewById(R.id.identity_arrow);
        identityArrow.setVisibility(View.INVISIBLE);
        ViewGroup linkBox = (ViewGroup)rootView.findViewById(R.id.link_box);
        linkBox.setVisibility(View.GONE);
        TextView passwordTitle = (TextView)rootView.findViewById(R.id.passwd_text);
        passwordTitle.setVisibility(View.INVISIBLE);
    }

    private void showAccountDialog(int requestId, String[] dataAry) {
        // DialogFragment.show commits a fragment transaction, which can fail once state is saved.
        // A request made while not resumed is therefore stored and replayed in onResume. If a
        // dialog is already open under the tag, the new request is dropped.
        if (resumed) {
            FragmentManager fm = getChildFragmentManager();
            Fragment fragment = fm.findFragmentByTag("DIALOG_FITNESS_PALS_REQUEST");
            if (fragment == null) {
                AccountDialogFragment dialog = AccountDialogFragment.newInstance(requestId, dataAry);
                dialog.show(fm, "DIALOG_FITNESS_PALS_REQUEST");
            }
        } else {
            pendingRequestId = requestId;
            pendingRequestArgs = dataAry;
        }
    }

    /**
     * Builds a light alert that cannot be cancelled. The icon is skipped when it is 0 and the
     * title when it is empty. A Cancel button appears only when a negative listener is given.
     */
    private void showAlert(int iconId, CharSequence title, CharSequence message,
                           DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(requireContext(), android.R.style.Theme_DeviceDefault_Light_Dialog_Alert));
        if (iconId != 0) {
            builder.setIcon(iconId);
        }
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        builder.setMessage(message);
        builder.setCancelable(false);
        if (negativeListener != null) {
            builder.setNegativeButton(android.R.string.cancel, negativeListener);
        }
        builder.setPositiveButton(android.R.string.ok, positiveListener);
        builder.show();
    }

    /**
     * Only one message dialog exists at a time; while one is open, a new message is dropped.
     * Cancelable messages get a Cancel button, and the rest offer only OK.
     */
    private void showMessageDialog(int requestId, int iconId, String textMsg, boolean isCancelable) {
        FragmentManager fm = getChildFragmentManager();
        MessageDialog dialog = (MessageDialog) fm.findFragmentByTag("DIALOG_MSG");
        if (dialog == null) {
            DialogFragment newDialog = MessageDialog.newInstance(
                    requestId,
                    iconId,
                    getString(R.string.app_name),
                    textMsg,
                    getString(android.R.string.ok),
                    isCancelable ? getString(android.R.string.cancel) : null);
            newDialog.setCancelable(isCancelable);
            newDialog.show(fm, "DIALOG_MSG");
        }
    }

    private void showFacebookLinkDialog() {
        FragmentManager fm = getChildFragmentManager();
        // Facebook linking runs through TaskRequests, and its answer arrives in onShareResult.
        Fragment fragment = fm.findFragmentByTag("LINK_FACEKBOOK");
        if (fragment == null) {
            TaskRequests aboutMeDlg = TaskRequests.newInstance(TaskRequests.CMD_ABOUT_ME, "");
            aboutMeDlg.show(fm, "LINK_FACEKBOOK");
        }
    }

    private void showGoogleLinkDialog() {
        FragmentManager fm = getChildFragmentManager();
        Fragment fragment = fm.findFragmentByTag("LINK_GOOGLE");
        if (fragment == null) {
            // Google linking runs through FriendSyncDialogFragment, and its answer arrives in
            // onRequestResult.
            FriendSyncDialogFragment aboutMeDlg = FriendSyncDialogFragment.newInstance(FriendSyncDialogFragment.CMD_ABOUT_ME);
            aboutMeDlg.show(fm, "LINK_GOOGLE");
        }
    }

    @Override
    public void onShareResult(int requestType, int status, Object data) {
        // On success, the Facebook person id is sent with the type string "fb" as a link request.
        // onResult maps every type string other than "google" to account type 2.
        if ((requestType == TaskRequests.CMD_ABOUT_ME)
                && status == TaskRequests.RESULT_OK) {
            SnsRequest.PersonResponse resp = (SnsRequest.PersonResponse)data;
            String[] fpStrAry = new String[2];
            fpStrAry[0] = "fb";
            fpStrAry[1] = String.valueOf(resp.person.id);
            FragmentManager fm = getChildFragmentManager();
            // Both link flows use this tag, so only one link request dialog is open at a time.
            Fragment fragment = fm.findFragmentByTag("FP_REQUEST_ID_3RD_LINK_QUICK_ACC");
            if (fragment == null) {
                AccountDialogFragment dialog = AccountDialogFragment.newInstance(AccountDialogFragment.CMD_THIRD_PARTY_LINK, fpStrAry);
                dialog.show(fm, "FP_REQUEST_ID_3RD_LINK_QUICK_ACC");
            }
        }
    }

    private void setProfilePicture(String path) {
        // Decodes with a 256x256 target. On success the picture is shown and stored as this uid's
        // sticker; a failed decode only shows a toast.
        Bitmap picture = AppUtils2.decodeSampledBitmap(path, 256, 256);
        if (picture != null) {
            avatarImage.setImageBitmap(picture);
            UserProfile profile = UserProfile.load(getActivity());
            PalsHelper.saveStickerBitmap(getActivity(), picture, profile.uid, false);
        } else {
            Toast.makeText(getActivity(), "Failed to create photo sticker", Toast.LENGTH_SHORT).show();
        }
    }

    private void showAvatarOptions() {
        // Titles and icons come from parallel resource arrays, and an entry without a resource
        // reads as 0. The TypedArray is recycled after the ids are copied out, since it must not
        // be used afterwards.
        String [] strAry = getResources().getStringArray(R.array.avatar_options);
        TypedArray imgs = getResources().obtainTypedArray(R.array.avatar_option_images);
        int [] imgIds = new int[imgs.length()];
        for (int i = 0; i < imgs.length(); i++) {
            imgIds[i] = imgs.getResourceId(i, 0);
        }
        imgs.recycle();
        FragmentManager fm = getChildFragmentManager();
        if (fm.findFragmentByTag("OPTION_MENU") == null) {
            // Option menu id 0 routes the choice to the avatar branch of onOptionSelected.
            OptionMenuDialog.newInstance(0, null, strAry, imgIds, false).show(fm, "OPTION_MENU");
        }
    }

    @Override
    public void onRequestResult(int requestType, int resultCode, Object data) {
        // Mirrors onShareResult for Google, using the type string "google", which onResult maps to
        // account type 3.
        if ((requestType == FriendSyncDialogFragment.CMD_ABOUT_ME) && (resultCode == FriendSyncDialogFragment.CMD_SUCCESS)) {
            SnsRequest.PersonResponse resp = (SnsRequest.PersonResponse)data;
            String[] fpStrAry = new String[2];
            fpStrAry[0] = "google";
            fpStrAry[1] = String.valueOf(resp.person.id);
            FragmentManager fm = getChildFragmentManager();
            Fragment fragment = fm.findFragmentByTag("FP_REQUEST_ID_3RD_LINK_QUICK_ACC");
            if (fragment == null) {
                AccountDialogFragment dialog = AccountDialogFragment.newInstance(AccountDialogFragment.CMD_THIRD_PARTY_LINK, fpStrAry);
                dialog.show(fm, "FP_REQUEST_ID_3RD_LINK_QUICK_ACC");
            }
        }
    }

    @Override
    public void onResult(int requestId, int resultCode, Object data) {
        if (requestId == AccountDialogFragment.CMD_LOGOUT || requestId == AccountDialogFragment.CMD_DELETE_ACCOUNT) {
            // On success, any Google or Facebook session is signed out, the terms-of-use agreement
            // flag is cleared and the active club flag is reset. The shared cleanup below then
            // runs.
            if (resultCode == AccountDialogFragment.RESULT_OK) {
                if (userProfile.accountType == 3) {
                    AppContext.forPlatform(SnsPlatform.GOOGLE).getAuth().logout(getActivity());
                } else if (userProfile.accountType == 2) {
                    AppContext.forPlatform(SnsPlatform.FACEBOOK).getAuth().logout(getActivity());
                }
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
                pref.edit().putBoolean("MA_AGREE_TERM_OF_USED", false).commit();
                PalsHelper.setLastActiveQsportClub(getActivity(), false);
            } else if (requestId != AccountDialogFragment.CMD_DELETE_ACCOUNT || AccountDialogFragment.RESULT_NO_NETWORK == resultCode) {
                return;
            }

            // Clears local pals data and the current token, then closes the host activity.
            PalsHelper.resetPalsData(getActivity());
            NetAccessToken.setCurrent(null);
            getActivity().finish();
        } else if (requestId == AccountDialogFragment.CMD_UPDATE_PROFILE) {
            // Reloaded from storage before the reply is applied, so the stored copy is what gets
            // merged and written back.
            userProfile = UserProfile.load(getActivity());
            if (resultCode == AccountDialogFragment.RESULT_OK) {
                // Reads the eight slots in the order showUpdateProfileDialog filled them.
                String [] dataAry = (String [])data;
                String newName = dataAry[0];
                GenderCode gender = GenderCode.fromString(dataAry[1]);
                String newPwd = dataAry[2];
                int sharingState = Integer.valueOf(dataAry[3]);
                String newNickname = dataAry[4];
                String newWhatup = dataAry[5];
                String newPersonUrl = dataAry[6];
                String newRegion = dataAry[7];

                if (!TextUtils.isEmpty(newName)) {
                    nameText.setText(newName);
                    userProfile.name = newName;
                }

                if (gender != GenderCode.UNKNOWN) {
                    userProfile.gender = PalsHelper.genderToInt(gender);
                }

                if (!TextUtils.isEmpty(newPwd)) {
                    userProfile.password = newPwd;
                    // newPwd is the Base64 form; quick accounts also keep the decoded text for
                    // display in passwordText.
                    if (userProfile.accountType == 4) {
                        userProfile.quickPwd = AppUtils2.decodeBase64(newPwd);
                    }
                }

                if (sharingState != -1) {
                    userProfile.sharingPermission = sharingState;
                    applySharingPermissions(sharingState);
                }

                if (!TextUtils.isEmpty(newRegion)) {
                    userProfile.region = newRegion;
                    String.format("%s %s", getContext().getString(R.string.account_region_x), PalsHelper.getRegionName(getActivity(), userProfile.region));
                }

                if (userProfile.accountType == 4) {
                    String pwdHint = String.format("%s %s", getString(R.string.hint_password), userProfile.quickPwd);
                    passwordText.setText(pwdHint);
                }

                // The profile is saved locally, then the club member entry receives the new name
                // and nickname.
                UserProfile.save(getActivity(), userProfile);
                ClubDataManager.updateMember(getActivity(), userProfile.uid, userProfile.name, userProfile.nickname);
                Toast.makeText(getActivity(), getString(R.string.text_local_save_under_confirm), Toast.LENGTH_SHORT).show();

            } else {    // Canceled
                // On cancel or failure, the check boxes go back to the stored sharing bits.
                applySharingPermissions(userProfile.sharingPermission);
            }
        } else if (AccountDialogFragment.CMD_UPDATE_PIC == requestId) {
            if (resultCode == AccountDialogFragment.RESULT_OK) {
                // tmpCropFile still names the uploaded file here. Slot 0 of the reply, the picture
                // URL, is saved in a freshly loaded profile.
                setProfilePicture(tmpCropFile);
                Toast.makeText(getActivity(), getString(R.string.text_local_save_under_confirm), Toast.LENGTH_SHORT).show();
                String [] dataAry = (String [])data;
                UserProfile profile = UserProfile.load(getContext());
                profile.picUrl = dataAry[0];
                UserProfile.save(getContext(), profile);
            }
            // Both temp files are removed whatever the result code, and delete errors are ignored.
            try {
                File out = new File(tmpPicFile);
                if ( out.exists() ) {
                    out.delete();
                }
            } catch (Exception e) {
            }
            try {
                File out = new File(tmpCropFile);
                if ( out.exists() ) {
                    out.delete();
                }
            } catch (Exception e) {
            }
        } else if (AccountDialogFragment.CMD_THIRD_PARTY_BIND == requestId) {
            if (resultCode == AccountDialogFragment.RESULT_OK) {
                String [] dataAry = (String [])data;
                String sucText = getString(R.string.text_after_login_linked);
                UserProfile profile = UserProfile.load(getActivity());
                // A bind makes the account type 1 with the returned email. Message 1 then leads
                // onDialogPositive to reset the profile and close the screen.
                profile.accountType = 1;
                profile.email = dataAry[0];
                UserProfile.save(getActivity(), profile);
                showMessageDialog(1, R.drawable.ver_info_icon, sucText, false);
            }
        } else if (AccountDialogFragment.CMD_THIRD_PARTY_LINK == requestId && resultCode == AccountDialogFragment.RESULT_OK) {
            String [] dataAry = (String [])data;
            String sucText = getString(R.string.text_link_account);
            userProfile = UserProfile.load(getActivity());
            // Example: slot 0 "google" gives type 3, and "fb" gives 2. The email is cleared, so
            // showProfileSummary, triggered by message 5, shows the "signed in with" text.
            userProfile.accountType = dataAry[0].equalsIgnoreCase("google") ? 3 : 2;
            userProfile.thirdPartyId = dataAry[1];
            userProfile.email = "";
            UserProfile.save(getActivity(), userProfile);
            showMessageDialog(5, R.drawable.ver_info_icon, sucText, false);
        }
    }

    private void pickImage() {
        try {
            // Opens a gallery pick; the result arrives as request 303, and a failure to start
            // shows a toast.
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            startActivityForResult(intent, 303);
        } catch (Exception e) {
            Toast.makeText(getActivity(), getString(R.string.err_capturing_photo), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks a crop activity for a square (1:1) crop written to a new tmpCropFile, not returned as
     * data. If no activity can take the request, the exception is passed on to the caller.
     */
    private void cropImage(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputFormat", "JPEG");
        intent.putExtra("return-data", false);
        // A new path is made for each crop and stored before the activity starts, so the 304
        // result and the later upload read this file.
        tmpCropFile = PalsHelper.tempPathWithFlag(getActivity(), "png", Build.VERSION.SDK_INT >= 23 ? false : true);
        File file = new File(tmpCropFile);
        Uri outputUri = null;
        if (Build.VERSION.SDK_INT >= 23) {
            outputUri = FileProvider.getUriForFile(
                    getActivity(),
                    "com.branotix.fenvazo.provider", file);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // Grants write access to every activity that matches the crop intent, the same way
            // launchCamera does for the camera.
            List<ResolveInfo> resInfoList=getActivity().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                getActivity().grantUriPermission(packageName, outputUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
        } else {
            outputUri = Uri.fromFile(file);
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
        startActivityForResult(intent, 304);
    }

    @SuppressLint("ValidFragment")
    public static class PermissionRationaleDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    new ContextThemeWrapper(getActivity(), android.R.style.Theme_DeviceDefault_Light_Dialog_Alert));
            builder.setIcon(R.drawable.ver_warning_icon);
            builder.setTitle(R.string.permission_rationale_header);
            builder.setMessage(
                    String.format(
                            getString(R.string.permission_rationale_body),
                            getString(R.string.app_name)));

            // Not cancelable, so OK is the only way to close it.
            builder.setCancelable(false);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // Below API 23, OK only closes the dialog, because permissions there are
                    // granted at install time.
                    if (Build.VERSION.SDK_INT >= 23) {
                        Intent appSettingIntent = new Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + getActivity().getPackageName()));
                        startActivity(appSettingIntent);
                    }
                }
            });

            return builder.create();
        }

    }
}
