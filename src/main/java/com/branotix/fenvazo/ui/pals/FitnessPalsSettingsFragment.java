/*
 * Runs the fitness pals settings screen. It inflates a layout with the user's sticker image, name,
 * ID, stride and weight summary, four sharing-flag checkboxes and a choice of competition metric,
 * plus an account section whose content depends on the stored account type. Most edits open a
 * child dialog. Its callback builds a string array for an AccountDialogFragment request, and the
 * outcome comes back through onResult, which writes the freshly loaded UserProfile and refreshes
 * the views. A photo change runs through camera or gallery, then a crop activity, then a
 * CMD_UPDATE_PIC request. The temp file paths and any request deferred while paused survive
 * recreation through the saved instance state, and onResume replays the deferred request.
 */
package com.branotix.fenvazo.ui.pals;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.PermissionChecker;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.branotix.ilib.net.v2.NetAccessToken;
import com.branotix.ilib.net.v2.GenderTypes.GenderCode;
import com.branotix.fenvazo.R;
import com.branotix.fenvazo.ui.OptionMenuDialog;
import com.fenvazo.ui.workout.WorkoutFormatter;

import app.club.ClubDataManager;
import app.club.Leaderboard;
import app.heartrate.MessageDialog;
import display.DisplayUtils;
import app.fitness.AppSettings;
import app.fitness.FriendEntry;
import app.fitness.UserProfile;
import util.LinkUtils;
import logging.Logger;
import sns.AppContext;
import sns.SnsPlatform;
import app.util.AppUtils2;
import app.util.TextInputDialog;

import java.io.File;
import java.util.List;

/**
 * Results come back through onResult, onDialogPositive, onOptionSelected, onConfirmed and
 * onPasswordConfirmed. Each tells its cases apart by the request, message or menu id that was
 * passed when the matching dialog was created in this class.
 */
public class FitnessPalsSettingsFragment extends Fragment implements AccountDialogFragment.ResultListener, MessageDialog.MessageDialogListener, OptionMenuDialog.OptionSelectListener, TextInputDialog.TextInputListener, PasswordDialogFragment.PasswordDialogListener {

    private static final String TAG = FitnessPalsSettingsFragment.class.getSimpleName();

    /**
     * Set to true in onResume and to false in onPause. showPalsRequestDialog reads it to choose
     * between showing a request dialog at once and parking it in pendingRequestId and
     * pendingRequestArgs.
     */
    private boolean isResumed;
    /**
     * Cached profile, loaded in onCreateView and reloaded by setDisplayedMetric, toggleOptionFlag
     * and the CMD_UPDATE_PROFILE branch of onResult. Between those reloads, the comparisons in
     * onConfirmed and onOptionSelected work against this cached copy, not against storage.
     */
    private UserProfile userProfile;
    private Button primaryActionButton, secondaryActionButton, optionTwoButton, friendsButton, thirdPartyButton;
    private Button optionSixteenButton, optionFourButton, optionEightButton, removeFriendButton;
    private ImageView stickerImageView;
    private TextView nameTextView, statsTextView;
    private View rootView, photoOptionRow;
    private TextView primaryStatusText, emailTextView;
    /**
     * Path of the camera output file; an empty string means none has been created yet. It is saved
     * and restored across recreation, so onActivityResult can still locate the file when the
     * camera returns.
     */
    private String tmpPicFile = "";
    /**
     * Path of the crop output. After the crop returns, the same path is rewritten as a 256-pixel
     * JPEG, sent as slot 0 of the CMD_UPDATE_PIC request and read again by showStickerFromFile in
     * onResult, before both temp files are deleted.
     */
    private String tmpCropFile = "";
    /**
     * Request id parked while the fragment is not resumed; -1 at start. onResume replays it only
     * when it is greater than AccountDialogFragment.CMD_NONE, and then sets it to CMD_NONE.
     */
    private int pendingRequestId = -1;
    /**
     * Arguments that go with pendingRequestId. They can be null for requests such as CMD_LOGOUT
     * and CMD_DELETE_ACCOUNT.
     */
    private String[] pendingRequestArgs;
    private CheckBox optionTwoCheckBox, optionSixteenCheckBox, optionFourCheckBox, optionEightCheckBox;
    private CheckBox stepsCheckBox, distanceCheckBox, caloriesCheckBox;
    private Button stepsButton, distanceButton, caloriesButton;
    private Button changePasswordButton, deleteAccountButton;

    /**
     * Shown by onRequestPermissionsResult after a denial for which the system reports that no
     * rationale should be shown. The dialog cannot be cancelled, so the user must press OK. From
     * API 23 on, OK opens this app's details page in system settings; on older versions it only
     * closes the dialog.
     */
    @SuppressLint("ValidFragment")
    public static class PermissionRationaleDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Wrapping the activity in a ContextThemeWrapper gives the builder the device-default
            // light alert theme, whatever theme the host activity uses.
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), android.R.style.Theme_DeviceDefault_Light_Dialog_Alert));
            return builder.setIcon(R.drawable.ic_permission)
                    .setTitle(R.string.permission)
                    .setMessage(String.format(getString(R.string.open_app_preference_format), getString(R.string.app_name)))
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                // The "package:" URI scheme with this app's package name tells the
                                // settings screen which app's details page to open.
                                Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getActivity().getPackageName()));
                                startActivity(i);
                            }
                        }
                    })
                    .create();
        }
    }

    /**
     * Attached to every interactive view built in onCreateView. The listener only resets the other
     * views; it never consumes the event.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // A view that gets this listener must also be in this list, or it will not be reset
            // when another control is touched. IDs missing from the layout are skipped, because
            // findViewById returns null for them.
            int[] viewIdAry = {
                    R.id.friendsButton,
                    R.id.removeFriendButton,
                    R.id.thirdPartyButton,
                    R.id.optionSixteenButton,
                    R.id.optionSixteenCheckBox,
                    R.id.optionFourButton,
                    R.id.optionFourCheckBox,
                    R.id.stepsButton,
                    R.id.distanceButton,
                    R.id.caloriesButton,
                    R.id.stepsCheckBox,
                    R.id.distanceCheckBox,
                    R.id.caloriesCheckBox,
                    R.id.optionEightButton,
                    R.id.optionEightCheckBox,
                    R.id.optionTwoButton,
                    R.id.optionTwoCheckBox,
                    R.id.primaryActionButton,
                    R.id.secondaryActionButton,
                    R.id.photoOptionRow,
                    R.id.changePasswordButton,
                    R.id.deleteAccountButton,
                    R.id.stickerImageView,
                    R.id.nameTextView
            };

            // On touch down, clear the focus of every other control
            if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
                for (int i = 0; i < viewIdAry.length; i++) {
                    int rid = viewIdAry[i];
                    // The lookup runs against rootView on every touch-down, so rootView must
                    // already be assigned by onCreateView. That holds for any view that can
                    // receive a touch.
                    View vv = rootView.findViewById(rid);
                    if (vv != view) {
                        if (vv != null) {
                            DisplayUtils.resetView(vv);
                        }
                    }
                }
            }
            // Returning false lets the touch continue to the view's own click handling, so the
            // onClick listeners still fire.
            return false;
        }
    };

    /**
     * Callers pass "" for name and weblink, GenderCode.UNKNOWN and -1 to mean "leave unchanged".
     * onResult skips an empty name, an UNKNOWN gender, an empty weblink and a flag of -1.
     * The remaining profile fields are copied from the cached userProfile, and an empty avatar id
     * falls back to the default one.
     */
    private void sendProfileUpdate(String displayName, GenderCode gender, String weblink, int flags) {
        // Needs a loaded userProfile whose region is non-null. The nickname, whatsup and
        // personalUrl values are taken from the cached profile, not from storage.
        showUpdateProfileDialog(displayName, gender, weblink, flags, userProfile.nickname, userProfile.whatsup, userProfile.personalUrl, userProfile.region.isEmpty() ? LinkUtils.getDefaultAvatarId(getContext()) : userProfile.region);
    }

    /**
     * The array order is a contract with onResult, which reads slot 0 as the name, 1
     * gender, 2 weblink, 3 flags, 4 zoneUse, 5 brief, 6 socialUrl and 7 avatar id. Reordering or
     * inserting a slot here needs the same change there.
     */
    private void showUpdateProfileDialog(String displayName, GenderCode gender, String weblink, int flags, String zoneUse, String brief, String socialUrl, String avatarId) {
        // The weblink is Base64-encoded here and stays encoded in slot 2 when onResult reads it.
        // Flags travel as text: for example, a flags value of 22 becomes "22", and onResult turns
        // it back into 22 with Integer.valueOf.
        String[] ary = {
                displayName,
                String.valueOf(gender),
                AppUtils2.encodeBase64(weblink),
                String.valueOf(flags),
                zoneUse,
                brief,
                socialUrl,
                avatarId,
        };
        FragmentManager fm = getChildFragmentManager();
        // The tag check stops a second update dialog from stacking on an open one. A request made
        // while one is showing is dropped, not queued.
        if (fm.findFragmentByTag("DIALOG_UPDATE_PROFILE") == null) {
            AccountDialogFragment.newInstance(AccountDialogFragment.CMD_UPDATE_PROFILE, ary).show(fm, "DIALOG_UPDATE_PROFILE");
        }
    }

    /**
     * The result arrives in onActivityResult under request code 302. Any exception, such as having
     * no camera activity or FileProvider rejecting the path, is turned into the internal-error
     * toast.
     */
    private void launchCamera() {
        try {
            Intent pickIntent = new Intent("android.media.action.IMAGE_CAPTURE");
            boolean useExternal = Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
            tmpPicFile = PalsHelper.tempPathWithFlag(getActivity(), "png", useExternal);
            File infoFile = new File(tmpPicFile);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                uri = FileProvider.getUriForFile(getActivity(), "com.branotix.fenvazo.provider", infoFile);
                pickIntent.putExtra("output", uri);
                pickIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // Write permission on the content URI is granted to each package that can handle
                // the capture intent, so whichever camera app is chosen can write the photo to it.
                List<ResolveInfo> resInfoList = getActivity().getPackageManager().queryIntentActivities(pickIntent, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    getActivity().grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
            } else {
                uri = Uri.fromFile(infoFile);
                pickIntent.putExtra("output", uri);
            }
            // 302 is the code onActivityResult matches to rebuild the URI from tmpPicFile and pass
            // it to cropImage.
            startActivityForResult(pickIntent, 302);
        } catch (Exception ex) {
            Toast.makeText(getActivity(), getString(R.string.app_internal_err), Toast.LENGTH_LONG).show();
        }
    }

    private void showEditPasswordDialog() {
        // The tag check prevents a second password dialog. Its outcome arrives in
        // onPasswordConfirmed or onPasswordCancelled.
        FragmentManager fm = getChildFragmentManager();
        if (fm.findFragmentByTag("EDIT_PWD") == null) {
            DialogFragment fr = PasswordDialogFragment.newInstance();
            fr.show(fm, "EDIT_PWD");
            fr.setCancelable(true);
        }
    }

    /**
     * Builds the photo-source menu from two parallel resource arrays. The menu is created with id
     * 0, so onOptionSelected treats index 0 as camera and index 1 as gallery.
     */
    private void showOptionMenu() {
        String[] titles = getResources().getStringArray(R.array.pals_profile_photo_options);
        TypedArray icon_ids = getResources().obtainTypedArray(R.array.pals_profile_photo_icons);
        int[] icons = new int[icon_ids.length()];
        for (int i = 0; i < icon_ids.length(); i++) {
            // A missing or non-reference entry yields resource id 0, which is the default passed
            // to getResourceId.
            icons[i] = icon_ids.getResourceId(i, 0);
        }
        // The TypedArray must be recycled after its ids have been copied out, and before the menu
        // is built.
        icon_ids.recycle();
        FragmentManager fm = getChildFragmentManager();
        if (fm.findFragmentByTag("OPTION_MENU") == null) {
            OptionMenuDialog.newInstance(0, null, titles, icons, false).show(fm, "OPTION_MENU");
        }
    }

    /**
     * The arguments bundle is empty, and nothing in this class reads it.
     */
    public static FitnessPalsSettingsFragment newInstance() {
        FitnessPalsSettingsFragment fragment = new FitnessPalsSettingsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Decodes the file into a bitmap bounded by 256 by 256, shows it, and stores it with
     * PalsHelper under the uid of a freshly loaded profile. A null decode only produces a toast,
     * and nothing is saved. onResult calls this before it deletes tmpCropFile, so the file still
     * exists at that point.
     */
    private void showStickerFromFile(String fName) {
        Bitmap iconV2Bmp = null;
        iconV2Bmp = AppUtils2.decodeSampledBitmap(fName, 256, 256);
        if (iconV2Bmp != null) {
            stickerImageView.setImageBitmap(iconV2Bmp);
            UserProfile profile = UserProfile.load(getActivity());
            PalsHelper.saveStickerBitmap(getActivity(), iconV2Bmp, profile.uid, false);
        } else {
            Toast.makeText(getActivity(), "Failed to create photo sticker", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * There is a single pending slot, so a second call made while paused overwrites the first.
     * onActivityResult can run before onResume; in that case the CMD_UPDATE_PIC request from the
     * crop result is parked here and shown once onResume runs.
     */
    private void showPalsRequestDialog(int reqId, String[] reqDataAry) {
        if (isResumed) {
            FragmentManager fm = getChildFragmentManager();
            if (fm.findFragmentByTag("DIALOG_FITNESS_PALS_REQUEST") == null) {
                AccountDialogFragment.newInstance(reqId, reqDataAry).show(fm, "DIALOG_FITNESS_PALS_REQUEST");
            }
        } else {
            pendingRequestId = reqId;
            pendingRequestArgs = reqDataAry;
        }
    }

    /**
     * msgId is the id onDialogPositive later receives: 2 for the delete-account confirmation and 1
     * for the message after a successful bind. Without showCancel, the dialog has no cancel button
     * and cannot be cancelled.
     */
    private void showMessageDialog(int msgId, int iconId, String message, boolean showCancel) {
        FragmentManager fm = getChildFragmentManager();
        // If a message dialog is already showing, the new message is dropped.
        MessageDialog fr = (MessageDialog) fm.findFragmentByTag("DIALOG_MSG");
        if (fr == null) {
            String cancelText = null;
            if (showCancel) {
                cancelText = getString(android.R.string.cancel);
            }
            DialogFragment dialog = MessageDialog.newInstance(msgId, iconId, getString(R.string.msg_title), message,
                    getString(android.R.string.ok), cancelText);
            dialog.setCancelable(showCancel);
            dialog.show(fm, "DIALOG_MSG");
        }
    }

    /**
     * Sends the crop activity a square aspect ratio and an output URI pointing at a new
     * tmpCropFile. The result comes back under request code 304. If starting the activity fails,
     * nothing happens; exceptions thrown earlier, for example by FileProvider, go up to the catch
     * blocks in onActivityResult.
     */
    private void cropImage(Uri source) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(source, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputFormat", "JPEG");
        intent.putExtra("return-data", false);

        boolean useExternal = Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
        // Each call replaces tmpCropFile with a new path, so only the latest crop output is
        // tracked.
        tmpCropFile = PalsHelper.tempPathWithFlag(getActivity(), "png", useExternal);
        File cropFile = new File(tmpCropFile);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            uri = FileProvider.getUriForFile(getActivity(), "com.branotix.fenvazo.provider", cropFile);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // Unlike launchCamera, the crop handlers get both read and write permission, because
            // they must read the source image as well as write the output.
            List<ResolveInfo> resInfoList = getActivity().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY); for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                getActivity().grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION| Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        } else {
            uri = Uri.fromFile(cropFile);
        }
        intent.putExtra("output", uri);
        try {
            startActivityForResult(intent, 304);
        } catch (Exception ex) {
        }
        return;
    }

    /**
     * The picked item returns under request code 303. If no activity can handle the pick, the
     * internal-error toast is shown.
     */
    private void pickImage() {
        try {
            Intent pickIntent = new Intent("android.intent.action.PICK");
            pickIntent.setType("image/*");
            startActivityForResult(pickIntent, 303);
        } catch (Exception ex) {
            Toast.makeText(getActivity(), getString(R.string.app_internal_err), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Loads the profile fresh. Only when the metric differs from the stored one are anchors 1 and
     * 2 reset and the saved leaderboard cleared. The profile is saved either way.
     */
    private void setDisplayedMetric(String metric) {
        userProfile = UserProfile.load(getActivity());
        if (!userProfile.competitionType.equals(metric)) {
            userProfile.competitionType = metric;
            UserProfile.Anchor.reset(getActivity(), 1);
            UserProfile.Anchor.reset(getActivity(), 2);
            Leaderboard.clearSaved(getActivity());
        }
        UserProfile.save(getActivity(), userProfile);
        // A CheckBox flips its own state before onClick runs. These lines force exactly one box
        // checked: clicking the already-checked steps box unchecks it, and then it is checked
        // again here.
        stepsCheckBox.setChecked(metric.equals("steps"));
        distanceCheckBox.setChecked(metric.equals("distance"));
        caloriesCheckBox.setChecked(metric.equals("calories"));
    }

    /**
     * Flips one bit of the freshly loaded sharingPermission and opens the update dialog with the
     * result. For example, stored flags 6 with flag 4 gives 6 & ~4 = 2 and returns false; flag 16
     * gives 6 | 16 = 22 and returns true. The return value is the requested state. The stored
     * flags change only when onResult receives RESULT_OK.
     */
    private boolean toggleOptionFlag(int flag) {
        boolean enabled = false;
        userProfile = UserProfile.load(getActivity());
        int oldFlags = userProfile.sharingPermission, newFlags = 0;
        if ((oldFlags & flag) == flag) {
            newFlags = oldFlags & (~flag);
            enabled = false;
        } else {
            newFlags = oldFlags | flag;
            enabled = true;
        }
        sendProfileUpdate("", GenderCode.UNKNOWN, "", newFlags);
        return enabled;
    }

    /**
     * Maps bits 2, 16, 4 and 8 to the four option boxes; other bits are ignored. For example,
     * flags 18 checks the two and sixteen boxes and clears the others.
     */
    private void updateOptionChecks(int flags) {
        optionTwoCheckBox.setChecked((flags & 2) == 2);
        optionSixteenCheckBox.setChecked((flags & 16) == 16);
        optionFourCheckBox.setChecked((flags & 4) == 4);
        optionEightCheckBox.setChecked((flags & 8) == 8);
    }

    public void onMessageButton(int btn, String txt) {}

    /**
     * Id 1 comes from the message shown after a successful CMD_THIRD_PARTY_BIND. It resets the
     * profile, clears the access token and closes the activity. Id 2 is the delete-account
     * confirmation and opens the CMD_DELETE_ACCOUNT request with no arguments. Other ids are
     * ignored.
     */
    @Override
    public void onDialogPositive(int id) {
        if (id == 1) {
            UserProfile.resetProfile(getActivity(), true);
            NetAccessToken.setCurrent(null);
            getActivity().finish();
        } else if (id == 2) {
            showPalsRequestDialog(AccountDialogFragment.CMD_DELETE_ACCOUNT, null);
        }
    }

    @Override
    public void onOptionSelected(int menuId, int idx, String txt) {
        // Menu 0 is the photo-source menu built by showOptionMenu. Menu 1 chooses a default
        // sticker, and idx must be a valid index into fitness_pals_default_sticker_array.
        if (menuId == 0) {
            if (idx == 0) {
                /* Capture photo */
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && PermissionChecker.checkSelfPermission(getActivity(), "android.permission.CAMERA") != PermissionChecker.PERMISSION_GRANTED) {
                    // 110 is the request code onRequestPermissionsResult treats as the camera
                    // request. If permission is granted there, it calls launchCamera.
                    getActivity().requestPermissions(new String[]{"android.permission.CAMERA"}, 110);
                } else {
                    launchCamera();
                }
            } else {
                if (1 == idx) {
                    /* select image from gallery */
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        String permission = "android.permission.READ_EXTERNAL_STORAGE";
                        // From API 33 on, image access is requested as READ_MEDIA_IMAGES instead
                        // of READ_EXTERNAL_STORAGE. onRequestPermissionsResult repeats the same
                        // choice.
                        if (Build.VERSION.SDK_INT >= 33) {
                            permission = "android.permission.READ_MEDIA_IMAGES";
                        }
                        // 0 is PermissionChecker.PERMISSION_GRANTED. A missing grant triggers
                        // request code 107, and onRequestPermissionsResult continues into
                        // pickImage on success.
                        if (PermissionChecker.checkSelfPermission(getActivity(), permission) != 0) {
                            getActivity().requestPermissions(new String[]{permission}, 107);
                            return;
                        }
                    }
                    pickImage();
                }
                // An index other than 0 or 1 does nothing.
                return;
            }
        } else if (menuId == 1) {
            String[] stickerAry = getResources().getStringArray(R.array.fitness_pals_default_sticker_array);
            String currentStciker = stickerAry[idx];
            // The sticker id travels in the avatar slot (slot 7). Empty name and weblink, UNKNOWN
            // gender and -1 flags leave those fields unchanged, and choosing the current sticker
            // sends nothing.
            if (!userProfile.region.equals(currentStciker)) {
                showUpdateProfileDialog("", GenderCode.UNKNOWN, "", -1, userProfile.nickname, userProfile.whatsup, userProfile.personalUrl, currentStciker);
            }
        }
    }

    @Override
    public void onOptionCanceled(int menuId, String tag) {
    }

    @Override
    public void onCancelled(int reason) {
    }

    /**
     * Each branch sends an update only when the value differs from the cached profile. Id 0 is the
     * name, sent through sendProfileUpdate. Id 1 only changes primaryStatusText, and only for
     * account types other than 1. Id 2 sends the value as weblink for types 1 and 4. Ids 3, 4 and
     * 5 replace nickname, whatsup and personalUrl, and carry the other two fields over from the
     * cache.
     */
    @Override
    public void onConfirmed(int requestId, String data) {
        if (requestId == 0) {
            if (!userProfile.name.equals(data)) {
                sendProfileUpdate(data, GenderCode.UNKNOWN, "", -1);
            }
        } else if (requestId == 1) {
            if (userProfile.accountType != 1) {
                primaryStatusText.setText(data);
            }
        } else if (requestId == 2) {
            if (userProfile.accountType == 1 || userProfile.accountType == 4) {
                sendProfileUpdate("", GenderCode.UNKNOWN, data, -1);
            }
        } else if (requestId == 3) {
            if (!userProfile.nickname.equals(data)) {
                GenderCode gender = GenderCode.UNKNOWN;
                // Repeats sendProfileUpdate's fallback: an empty stored region is replaced by the
                // default avatar id before it goes into slot 7.
                String currentStciker = userProfile.region.isEmpty() ? LinkUtils.getDefaultAvatarId(getContext()) : userProfile.region;
                showUpdateProfileDialog("", gender, "", -1, data, userProfile.whatsup, userProfile.personalUrl, currentStciker);
            }
        } else if (requestId == 4) {
            if (!userProfile.whatsup.equals(data)) {
                GenderCode gender = GenderCode.UNKNOWN;
                String currentStciker = userProfile.region.isEmpty() ? LinkUtils.getDefaultAvatarId(getContext()) : userProfile.region;
                showUpdateProfileDialog("", gender, "", -1, userProfile.nickname, data, userProfile.personalUrl, currentStciker);
            }
        } else if (requestId == 5) {
            if (!userProfile.personalUrl.equals(data)) {
                GenderCode gender = GenderCode.UNKNOWN;
                String currentStciker = userProfile.region.isEmpty() ? LinkUtils.getDefaultAvatarId(getContext()) : userProfile.region;
                showUpdateProfileDialog("", gender, "", -1, userProfile.nickname, userProfile.whatsup, data, currentStciker);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            FragmentActivity activity = getActivity();
            if (requestCode == 302) { /* Capture photo */
                final File file = new File(tmpPicFile);
                Uri uri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // The URI is rebuilt from tmpPicFile rather than read from data, because the
                    // photo was written to the output URI set in launchCamera.
                    uri = FileProvider.getUriForFile(getActivity(), "com.branotix.fenvazo.provider", file);
                } else {
                    uri = Uri.fromFile(file);
                }
                try {
                    // The return skips the super call when the crop was started. An exception,
                    // such as FileProvider rejecting the path, shows a toast and then falls
                    // through to super.
                    cropImage(uri);
                    return;
                } catch (Exception ex) {
                    String errMsg = "Failed to create photo sticker.\n" + ex.toString();
                    Toast.makeText(activity, errMsg, Toast.LENGTH_SHORT).show();
                }
            } else if (requestCode == 304) {
                // The crop output must be decoded before it is deleted. The bitmap, bounded by 256
                // by 256, is then re-encoded as JPEG at the same path.
                Bitmap bMap = AppUtils2.decodeRotatedBitmap(tmpCropFile, 256, 256);
                final File temp = new File(tmpCropFile);
                if (temp.exists()) {
                    temp.delete();
                }
                AppUtils2.saveBitmapAsJpeg(tmpCropFile, bMap);
                String[] ary = {
                        tmpCropFile,
                };
                // The path goes as slot 0. If the fragment is not resumed yet, the request is
                // parked and replayed by onResume.
                showPalsRequestDialog(AccountDialogFragment.CMD_UPDATE_PIC, ary);
                return;
            } else if (requestCode == 303) {
                if (data != null && data.getData() != null) {
                    Uri u;
                    Uri selectedImage = data.getData();
                    String[] v = new String[1];
                    v[0] = MediaStore.Images.Media.DATA;
                    // Asks MediaStore for the DATA column of the picked item. path stays null when
                    // the cursor is null, the column is missing or there are no rows.
                    Cursor cursor = getActivity().getContentResolver().query(selectedImage, v, null, null, null);
                    String path = null;
                    if (cursor != null) {
                        int col = cursor.getColumnIndex(v[0]);
                        if (col >= 0 && cursor.moveToFirst()) {
                            path = cursor.getString(col);
                        }
                        cursor.close();
                    }
                    if (!TextUtils.isEmpty(path)) {
                        File imageFile = new File(path);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // FileProvider throws for a path outside its configured roots. The
                            // catch below turns that into a toast.
                            u = FileProvider.getUriForFile(getActivity(), "com.branotix.fenvazo.provider", imageFile);
                        } else {
                            u = Uri.fromFile(imageFile);
                        }
                    } else {
                        u = selectedImage;
                    }
                    try {
                        cropImage(u);
                        return;
                    } catch (Exception ex) {
                        String errMsg = String.format("%s", activity.getString(R.string.app_internal_err)) + "(" + ex.toString() + ")";
                        Toast.makeText(getActivity(), errMsg, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        } else {
            // On cancel or failure, both temp files are removed if they exist. The path strings
            // are kept, and errors during deletion are ignored.
            if (!tmpPicFile.isEmpty()) {
                try {
                    File picFile = new File(tmpPicFile);
                    if (picFile.exists()) {
                        picFile.delete();
                    }
                } catch (Exception ex) {
                }
            }
            if (!tmpCropFile.isEmpty()) {
                try {
                    File cropFile = new File(tmpCropFile);
                    if (cropFile.exists()) {
                        cropFile.delete();
                    }
                } catch (Exception ex) {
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the temp paths and the pending request saved by onSaveInstanceState. The keys
        // must match those written there.
        if (savedInstanceState != null) {
            tmpPicFile = savedInstanceState.getString("m_tmpPicFile");
            tmpCropFile = savedInstanceState.getString("m_tmpCropFile");
            pendingRequestId = savedInstanceState.getInt("m_waitReqId");
            pendingRequestArgs = savedInstanceState.getStringArray("m_waitReqDataAry");
        }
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
    public void onPause() {
        super.onPause();
        // From here until the next onResume, showPalsRequestDialog defers new requests instead of
        // showing them.
        isResumed = false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Everything that onActivityResult and the pending-request replay rely on is saved here,
        // because the camera or crop activity can outlive this fragment instance.
        outState.putString("m_tmpPicFile", tmpPicFile);
        outState.putString("m_tmpCropFile", tmpCropFile);
        outState.putInt("m_waitReqId", pendingRequestId);
        outState.putStringArray("m_waitReqDataAry", pendingRequestArgs);
        super.onSaveInstanceState(outState);
    }

    /**
     * An empty result array, as after an interrupted request, is ignored. Only the first result is
     * checked, because each request asks for one permission. After a denial, if the system would
     * still show a rationale, the method returns quietly. Otherwise it shows
     * PermissionRationaleDialog, which points to the app settings page.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults.length <= 0) {
            return;
        }
        DialogFragment fr = null;
        if (requestCode == 110) { /* Camera */
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                launchCamera();
            } else {
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), "android.permission.CAMERA")) {
                    return;
                }
                fr = new PermissionRationaleDialog();
            }
        } else if (requestCode == 107) { /* Photo Library */
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                pickImage();
            } else {
                // This must choose the same permission as onOptionSelected, or the rationale check
                // would ask about a different permission.
                String permission = "android.permission.READ_EXTERNAL_STORAGE";
                if (Build.VERSION.SDK_INT >= 33) {
                    permission = "android.permission.READ_MEDIA_IMAGES";
                }
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permission)) {
                    return;
                }
                fr = new PermissionRationaleDialog();
            }
        } else {
            return;
        }
        if (fr != null) {
            fr.show(getChildFragmentManager(), "ASK_PERMISSION");
        }
    }

    @Override
    public void onResume() {
        // The cast requires the host to be a FitnessPalsSettingsActivity.
        super.onResume();
        isResumed = true;
        ((FitnessPalsSettingsActivity) getActivity()).configureActionBar(true, getString(R.string.pals_settings));
        // The replay runs after isResumed is set, so showPalsRequestDialog shows the dialog
        // instead of parking it again.
        if (pendingRequestId > AccountDialogFragment.CMD_NONE) {
            showPalsRequestDialog(pendingRequestId, pendingRequestArgs);
            pendingRequestId = AccountDialogFragment.CMD_NONE;
        }

        NetAccessToken socialToken = NetAccessToken.getCurrent();
        // With no current token, or an expired one, the host activity is asked to pop this
        // fragment.
        if (socialToken == null || socialToken.isExpired()) {
            FragmentActivity activity = getActivity();
            if (activity instanceof FitnessPalsSettingsActivity) {
                ((FitnessPalsSettingsActivity) activity).popFragmentIfPresent();
            }
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation a = super.onCreateAnimation(transit, enter, nextAnim);
        // Loads the nextAnim resource only when the superclass supplies no animation and a
        // resource id is given. The listener attached to it does nothing.
        if (a == null && nextAnim != 0) {
            a = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            if (a != null) {
                a.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationEnd(Animation a) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation a) {
                    }

                    @Override
                    public void onAnimationStart(Animation a) {
                    }
                });
            }
        }
        return a;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Logger.debug(TAG, "onCreateOptionsMenu");
        super.onCreateOptionsMenu(menu, inflater);
        // Hides the action_settings item when the menu has one. This callback depends on the
        // setHasOptionsMenu(true) call in onCreateView.
        MenuItem item = menu.findItem(R.id.action_settings);
        if (item != null) {
            item.setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // No item is handled here; every selection goes to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views, listeners and initial check states are all set up from the profile loaded here.
        // The branches on accountType decide which fields are assigned: primaryActionButton and
        // secondaryActionButton stay null for types 2 and 3, and thirdPartyButton stays null when
        // no FriendEntry is stored.
        this.setHasOptionsMenu(true);

        userProfile = UserProfile.load(getActivity());
        rootView = inflater.inflate(R.layout.fragment_fitness_pals_settings, container, false);

        // The root view takes focus so that its key listener receives events. The listener returns
        // false for every key, including Back, so normal handling goes on.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener( new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return false;
                } else {
                    return false;
                }
            }
        });

        changePasswordButton = (Button) rootView.findViewById(R.id.changePasswordButton);
        changePasswordButton.setOnTouchListener(touchListener);
        changePasswordButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Opens the CMD_LOGOUT request, whose outcome is handled in the first branch of
                // onResult.
                showPalsRequestDialog(AccountDialogFragment.CMD_LOGOUT, null);
            }
        });

        deleteAccountButton = (Button) rootView.findViewById(R.id.deleteAccountButton);
        deleteAccountButton.setOnTouchListener(touchListener);
        deleteAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String message = getString(R.string.confirm_delete_account);
                // Message id 2 routes a positive answer to onDialogPositive, which then opens the
                // CMD_DELETE_ACCOUNT request.
                showMessageDialog(2, R.drawable.ic_warning_gray, message, true);
            }
        });

        // With no stored FriendEntry, the third-party group is hidden and thirdPartyButton is
        // never assigned.
        if (FriendEntry.getAll(getContext()).size() <= 0) {
            ViewGroup group = (ViewGroup) rootView.findViewById(R.id.thirdPartyGroup);
            if (group != null) {
                group.setVisibility(View.GONE);
            }
        } else {
            thirdPartyButton = (Button) rootView.findViewById(R.id.thirdPartyButton);
            thirdPartyButton.setOnTouchListener(touchListener);
            thirdPartyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), ThirdPartySettingsActivity.class);
                    Bundle bundle = new Bundle();
                    intent.putExtras(bundle);
                    getActivity().startActivity(intent);
                }
            });
        }

        stickerImageView = (ImageView) rootView.findViewById(R.id.stickerImageView);
        stickerImageView.setOnTouchListener(touchListener);
        stickerImageView.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                showOptionMenu();
            }
        });
        FragmentActivity activity = getActivity();
        // The initial sticker is looked up by the profile's uid and gender.
        Bitmap iconV2Bmp = PalsHelper.loadSticker(activity,userProfile.uid, userProfile.gender);
        stickerImageView.setImageBitmap(iconV2Bmp);

        nameTextView = (TextView) rootView.findViewById(R.id.nameTextView);
        nameTextView.setOnTouchListener(touchListener);
        nameTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UserProfile profile = UserProfile.load(getActivity());
                FragmentManager fm = getChildFragmentManager();
                if (fm.findFragmentByTag("EDIT_NAME") == null) {
                    // Request id 0 is handled by the first branch of onConfirmed. Input is
                    // capped at 64 characters.
                    DialogFragment fr = TextInputDialog.newInstance(0, 1, getString(R.string.change_name), profile.name, 64, 1, true);
                    fr.show(fm, "EDIT_NAME");
                    fr.setCancelable(true);
                }
            }
        });

        AppSettings settings = AppSettings.getInstance(getActivity());
        final String nameToUse;
        // An empty stored name is shown as PalsHelper's default name.
        if (!TextUtils.isEmpty(userProfile.name)) {
            nameToUse = userProfile.name;
        } else {
            nameToUse = PalsHelper.getDefaultName(getActivity());
        }
        nameTextView.setText(nameToUse);
        TextView fitnessIDTextView = (TextView) rootView.findViewById(R.id.fitnessIDTextView);
        fitnessIDTextView.setText(String.format("ID: %s", userProfile.uid));

        friendsButton = (Button) rootView.findViewById(R.id.friendsButton);
        friendsButton.setOnTouchListener(touchListener);
        friendsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), FriendManagementActivity.class);
                Bundle bundle = new Bundle();
                intent.putExtras(bundle);
                // Request codes 301 and 307 have no branch in onActivityResult, so these results
                // only reach super; a result that is not RESULT_OK also deletes any temp photo
                // files.
                startActivityForResult(intent, 301);
            }
        });

        removeFriendButton = (Button) rootView.findViewById(R.id.removeFriendButton);
        removeFriendButton.setOnTouchListener(touchListener);
        removeFriendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), RemoveFriendActivity.class);
                Bundle bundle = new Bundle();
                intent.putExtras(bundle);
                startActivityForResult(intent, 307);
            }
        });

        // Each option uses the same pattern. The button toggles the flag and sets its checkbox
        // from the returned state. The checkbox has already flipped itself when clicked, so its
        // listener only toggles. If the update is not confirmed, onResult resets all four boxes
        // from the stored flags.
        optionTwoButton = (Button) rootView.findViewById(R.id.optionTwoButton);
        optionTwoButton.setOnTouchListener(touchListener);
        optionTwoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean isChecked = toggleOptionFlag(2);
                optionTwoCheckBox.setChecked(isChecked);
            }
        });

        optionTwoCheckBox = (CheckBox) rootView.findViewById(R.id.optionTwoCheckBox);
        optionTwoCheckBox.setOnTouchListener(touchListener);
        optionTwoCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleOptionFlag(2);
            }
        });
        // Initial state comes from bit 2 of the stored sharing permission.
        optionTwoCheckBox.setChecked(userProfile.hasSharingPermission(2));

        stepsButton = (Button) rootView.findViewById(R.id.stepsButton);
        stepsButton.setOnTouchListener(touchListener);
        stepsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The text button and the checkbox for each metric both call setDisplayedMetric,
                // which keeps the three boxes mutually exclusive.
                setDisplayedMetric("steps");
            }
        });

        stepsCheckBox = (CheckBox) rootView.findViewById(R.id.stepsCheckBox);
        stepsCheckBox.setOnTouchListener(touchListener);
        stepsCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setDisplayedMetric("steps");
            }
        });
        stepsCheckBox.setChecked(userProfile.competitionType.equals("steps"));

        distanceButton = (Button) rootView.findViewById(R.id.distanceButton);
        distanceButton.setOnTouchListener(touchListener);
        distanceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setDisplayedMetric("distance");
            }
        });

        distanceCheckBox = (CheckBox) rootView.findViewById(R.id.distanceCheckBox);
        distanceCheckBox.setOnTouchListener(touchListener);
        distanceCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setDisplayedMetric("distance");
            }
        });
        distanceCheckBox.setChecked(userProfile.competitionType.equals("distance"));

        caloriesButton = (Button) rootView.findViewById(R.id.caloriesButton);
        caloriesButton.setOnTouchListener(touchListener);
        caloriesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setDisplayedMetric("calories");
            }
        });

        caloriesCheckBox = (CheckBox) rootView.findViewById(R.id.caloriesCheckBox);
        caloriesCheckBox.setOnTouchListener(touchListener);
        caloriesCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setDisplayedMetric("calories");
            }
        });
        caloriesCheckBox.setChecked(userProfile.competitionType.equals("calories"));

        optionSixteenButton = (Button) rootView.findViewById(R.id.optionSixteenButton);
        optionSixteenButton.setOnTouchListener(touchListener);
        optionSixteenButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean isChecked = toggleOptionFlag(16);
                optionSixteenCheckBox.setChecked(isChecked);
            }
        });

        optionSixteenCheckBox = (CheckBox) rootView.findViewById(R.id.optionSixteenCheckBox);
        optionSixteenCheckBox.setOnTouchListener(touchListener);
        optionSixteenCheckBox.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleOptionFlag(16);
            }
        });
        optionSixteenCheckBox.setChecked(userProfile.hasSharingPermission(16));

        optionFourButton = (Button) rootView.findViewById(R.id.optionFourButton);
        optionFourButton.setOnTouchListener(touchListener);
        optionFourButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean isChecked = toggleOptionFlag(4);
                optionFourCheckBox.setChecked(isChecked);
            }
        });

        optionFourCheckBox = (CheckBox) rootView.findViewById(R.id.optionFourCheckBox);
        optionFourCheckBox.setOnTouchListener(touchListener);
        optionFourCheckBox.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleOptionFlag(4);
            }
        });
        optionFourCheckBox.setChecked(userProfile.hasSharingPermission(4));

        optionEightButton = (Button) rootView.findViewById(R.id.optionEightButton);
        optionEightButton.setOnTouchListener(touchListener);
        optionEightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean isChecked = toggleOptionFlag(8);
                optionEightCheckBox.setChecked(isChecked);
            }
        });

        optionEightCheckBox = (CheckBox) rootView.findViewById(R.id.optionEightCheckBox);
        optionEightCheckBox.setOnTouchListener(touchListener);
        optionEightCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleOptionFlag(8);
            }
        });
        optionEightCheckBox.setChecked(userProfile.hasSharingPermission(8));

        // Account type 1 shows the email in primaryStatusText, wires the secondary button to the
        // password dialog and hides the third-party view group. Any type other than 1 and 4 takes
        // the next branch, with types 2 and 3 choosing the logo and login text. Type 4 takes the
        // last branch.
        if (userProfile.accountType == 1) {
            primaryActionButton = (Button) rootView.findViewById(R.id.primaryActionButton);
            primaryStatusText = (TextView) rootView.findViewById(R.id.primaryStatusText);
            secondaryActionButton = (Button) rootView.findViewById(R.id.secondaryActionButton);
            secondaryActionButton.setOnTouchListener(touchListener);
            secondaryActionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showEditPasswordDialog();
                }
            });
            emailTextView = (TextView) rootView.findViewById(R.id.emailTextView);

            ViewGroup viewGroup = (ViewGroup) rootView.findViewById(R.id.thirdPartyViewGroup);
            viewGroup.setVisibility(View.GONE);
            primaryStatusText.setText(userProfile.email);
        } else if (userProfile.accountType != 4) {

            // Signed in with Google or Facebook
            ImageView fitappIdLogo = (ImageView) rootView.findViewById(R.id.fitappIdLogo);
            if (userProfile.accountType == 2) {
                fitappIdLogo.setImageResource(R.drawable.sns_logo_short_facebook);
            } else if (userProfile.accountType == 3) {
                fitappIdLogo.setImageResource(R.drawable.sns_logo_short_google);
            }

            photoOptionRow = rootView.findViewById(R.id.photoOptionRow);
            // photoOptionRow is assigned only in this branch. Elsewhere the touch listener still
            // finds the row through findViewById.
            photoOptionRow.setEnabled(false);
            TextView loginAsTextView = (TextView) rootView.findViewById(R.id.loginAsTextView);
            if (!userProfile.email.isEmpty()) {
                photoOptionRow.setEnabled(false);
                loginAsTextView.setTextColor(this.getActivity().getResources().getColor(R.color.logGray));
                loginAsTextView.setText(userProfile.email);
            } else {
                if (userProfile.accountType == 3) {
                    loginAsTextView.setText(getString(R.string.sns_login_origin_google));
                } else if (userProfile.accountType == 2) {
                    loginAsTextView.setText(getString(R.string.sns_login_origin_facebook));
                }
            }

            ImageView infoImageView = (ImageView) rootView.findViewById(R.id.infoImageView);
            infoImageView.setVisibility(View.INVISIBLE);

            ViewGroup viewGroup = (ViewGroup) rootView.findViewById(R.id.secondaryActionLayout);
            viewGroup.setVisibility(View.GONE);

            TextView loginAtTextView = (TextView) rootView.findViewById(R.id.loginAtTextView);
            loginAtTextView.setVisibility(View.INVISIBLE);
        } else {

            // Signed in through a third-party app
            primaryActionButton = (Button) rootView.findViewById(R.id.primaryActionButton);
            primaryStatusText = (TextView) rootView.findViewById(R.id.primaryStatusText);
            TextView loginSourceTextView = (TextView) rootView.findViewById(R.id.loginSourceTextView);
            String localeName = getString(R.string.locale_name);

            // Locales whose locale_name resource is rCN or rTW get a full-width colon after the
            // label; every other locale gets an ASCII colon.
            if (localeName.equalsIgnoreCase("rCN") || localeName.equalsIgnoreCase("rTW")) {
                loginSourceTextView.setText(String.format("%s\uff1a", getString(R.string.sns_login_origin)));
            } else {
                loginSourceTextView.setText(String.format("%s:", getString(R.string.sns_login_origin)));
            }

            secondaryActionButton = (Button) rootView.findViewById(R.id.secondaryActionButton);
            secondaryActionButton.setOnTouchListener(touchListener);
            // For type 4 the secondary button keeps only the touch listener. Clicks are removed,
            // and the button is disabled.
            secondaryActionButton.setOnClickListener(null);
            secondaryActionButton.setClickable(false);
            secondaryActionButton.setEnabled(false);
            ImageView infoImageView = (ImageView) rootView.findViewById(R.id.secondaryActionIcon);
            infoImageView.setVisibility(View.GONE);

            emailTextView = (TextView) rootView.findViewById(R.id.emailTextView);
            // Shows quickPwd after the "login as" label. onResult rebuilds this text whenever a
            // type-4 profile update is confirmed.
            String fullEmailName = String.format("%s %s", getString(R.string.sns_login_as), userProfile.quickPwd);
            emailTextView.setText(fullEmailName);

            ViewGroup vg = (ViewGroup) rootView.findViewById(R.id.thirdPartyViewGroup);
            vg.setVisibility(View.GONE);
            primaryStatusText.setText(userProfile.quickAccount);
        }
        // For types 1 and 4 the primary action is stripped of listeners, disabled and its layout
        // hidden. Both branches above assign primaryActionButton, so it is non-null here.
        if (userProfile.accountType == 1 || userProfile.accountType == 4) {
            primaryActionButton.setOnTouchListener(null);
            primaryActionButton.setOnClickListener(null);
            primaryActionButton.setEnabled(false);
            primaryActionButton.setClickable(false);
            ViewGroup layout = (ViewGroup) rootView.findViewById(R.id.primaryActionLayout);
            layout.setVisibility(View.GONE);
        }

        String zoneUseStr = String.format("%s %s", getContext().getString(R.string.zone_in_use), PalsHelper.getRegionName(getActivity(), userProfile.region));

        statsTextView = (TextView) rootView.findViewById(R.id.statsTextView);
        float stride = settings.getStride();
        float weight = settings.getWeight();
        WorkoutFormatter workoutFormatter = new WorkoutFormatter(getActivity());

        if (workoutFormatter.isMetric()) {
            // Metric units show stride in cm and weight in kg, each to one decimal place.
            statsTextView.setText(String.format("%.1f %s - %.1f %s", stride, getString(R.string.cm_unit), weight, getString(R.string.kg_unit)));
        } else {
            float strideInches = AppUtils2.cmToInches(stride);
            // Feet and inches are both truncated, not rounded. For example, if cmToInches returns
            // 30.9, feet is 2 and inches is (int)(30.9 - 24.0) = 6.
            int feet = (int) (strideInches / 12);
            int inches = (int) (strideInches - feet * 12.0);
            float pounds = AppUtils2.kgToPounds(weight);
            statsTextView.setText(String.format("%d %s %d %s - %.1f %s", feet, getString(R.string.ft_unit), inches, getString(R.string.in_unit), pounds, getString(R.string.lb_unit)));
        }
        return rootView;
    }

    @Override
    public void onPasswordConfirmed(String pwd) {
        // The new password travels in the weblink slot and is Base64-encoded by
        // showUpdateProfileDialog. onResult stores it as password and, for type 4, decodes it into
        // quickPwd. Other account types send nothing.
        if (userProfile.accountType == 1 || userProfile.accountType == 4) {
            sendProfileUpdate("", GenderCode.UNKNOWN, pwd, -1);
        }
    }

    @Override
    public void onResult(int resId, int btn, Object data) {
        // On OK, Google (type 3) or Facebook (type 2) is signed out, the terms-agreement
        // preference is reset and the active-club flag is cleared. After a non-OK result, logout
        // stops, and delete-account stops only on RESULT_CANCEL. Any other button on
        // delete-account skips the sign-out and goes straight to the reset below.
        if (resId == AccountDialogFragment.CMD_LOGOUT || resId == AccountDialogFragment.CMD_DELETE_ACCOUNT) {
            if (btn == AccountDialogFragment.RESULT_OK) {
                SnsPlatform platform;
                if (userProfile.accountType == 3) {
                    platform = SnsPlatform.GOOGLE;
                    AppContext.forPlatform(platform).getAuth().logout(getActivity());
                } else if (userProfile.accountType == 2) {
                    platform = SnsPlatform.FACEBOOK;
                    AppContext.forPlatform(platform).getAuth().logout(getActivity());
                }
                PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putBoolean("MA_AGREE_TERM_OF_USED", false).commit();
                PalsHelper.setLastActiveQsportClub(getActivity(), false);
            } else {
                if (resId != AccountDialogFragment.CMD_DELETE_ACCOUNT || btn == AccountDialogFragment.RESULT_CANCEL) {
                    return;
                }
            }
            // The shared end of logout and delete: the pals data is reset, the current token
            // cleared and the activity closed.
            PalsHelper.resetPalsData(getActivity());
            NetAccessToken.setCurrent(null);
            getActivity().finish();
        } else if (resId == AccountDialogFragment.CMD_UPDATE_PROFILE) {
            // The profile is reloaded so that changes are applied to the stored copy. The fields
            // this branch does not touch keep their stored values.
            userProfile = UserProfile.load(getActivity());
            if (btn == AccountDialogFragment.RESULT_OK) {
                String[] userInputAry = (String[]) data;
                String displayName = userInputAry[0];
                GenderCode gender = GenderCode.fromString(userInputAry[1]);
                String weblink = userInputAry[2];
                // Slot 3 must hold an integer string. -1 means the flags are left unchanged.
                int flag = Integer.valueOf(userInputAry[3]);
                String zoneUse = userInputAry[4];
                String brief = userInputAry[5];
                String personalUrl = userInputAry[6];
                String currentSticker = userInputAry[7];
                // Only name, gender, weblink and flags are written back here; each is skipped when
                // it holds its "leave unchanged" value. ClubDataManager then gets the uid, name
                // and nickname of the saved profile.
                if (!TextUtils.isEmpty(displayName)) {
                    nameTextView.setText(displayName);

                    userProfile.name = displayName;
                }
                if (gender != GenderCode.UNKNOWN) {
                    userProfile.gender = PalsHelper.genderToInt(gender);
                }
                if (!TextUtils.isEmpty(weblink)) {
                    userProfile.password = weblink;
                    if (userProfile.accountType == 4) {
                        userProfile.quickPwd = AppUtils2.decodeBase64(weblink);
                    }
                }
                if (flag != -1) {
                    userProfile.sharingPermission = flag;
                    updateOptionChecks(flag);
                }

                if (userProfile.accountType == 4) {
                    String fullEmailName = String.format("%s %s", getString(R.string.sns_login_as), userProfile.quickPwd);
                    emailTextView.setText(fullEmailName);
                }
                UserProfile.save(getActivity(), userProfile);
                ClubDataManager.updateMember(getActivity(), userProfile.uid, userProfile.name, userProfile.nickname);
                Toast.makeText(getActivity(), getString(R.string.profile_sent), Toast.LENGTH_SHORT).show();
            } else {
                // On a result that is not OK, the checkboxes return to the stored flags, undoing
                // the change already shown by toggleOptionFlag's caller or by the checkbox's own
                // toggle.
                updateOptionChecks(userProfile.sharingPermission);
            }
        } else if (resId == AccountDialogFragment.CMD_UPDATE_PIC) {
            if (btn == AccountDialogFragment.RESULT_OK) {
                // On OK, the sticker is shown from tmpCropFile, and picUrl is taken from slot 0 of
                // the returned array. Both temp files are deleted afterwards whatever button was
                // pressed.
                this.showStickerFromFile(tmpCropFile);
                Toast.makeText(getActivity(), getString(R.string.profile_sent), Toast.LENGTH_SHORT).show();
                String[] dataAry = (String[]) data;
                UserProfile profile = UserProfile.load(getContext());
                profile.picUrl = dataAry[0];
                UserProfile.save(getContext(), profile);

            }
            try {
                final File temp = new File(tmpPicFile);
                if (temp.exists()) {
                    temp.delete();
                }
            } catch (Exception ex) {

            }
            try {
                final File cropFile = new File(tmpCropFile);
                if (cropFile.exists()) {
                    cropFile.delete();
                }
            } catch (Exception ex) {

            }
        } else if (resId == AccountDialogFragment.CMD_THIRD_PARTY_BIND) {
            // On OK, the profile becomes account type 1 with slot 0 of the returned array as its
            // email. The message uses id 1 and cannot be cancelled, so pressing OK leads
            // onDialogPositive to reset the profile and close the activity.
            if (btn == AccountDialogFragment.RESULT_OK) {
                String seconds = getString(R.string.update_pwd_success);
                String[] merged = (String[]) data;
                String info = merged[0];
                UserProfile profile = UserProfile.load(getActivity());
                profile.accountType = 1;
                profile.email = info;
                UserProfile.save(getActivity(), profile);
                String dialogTitle = seconds;
                showMessageDialog(1, R.drawable.accept_32, dialogTitle, false);
            }
        }
    }

    @Override
    public void onPasswordCancelled() {
    }
}
