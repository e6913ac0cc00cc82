/*
 * Drives a login screen with four paths: email and password, two social sign-ins (Facebook- and
 * Google-labelled buttons) and a quick login. Each path records its type in loginType, stops to
 * show the terms dialog until the terms preference is set, and then clears pals data. It then
 * opens one child dialog fragment that does the request. Results return through the listener
 * callbacks: a social profile result saves name, id, gender and photo and then opens a one-step
 * login, and a login result fills the shared UserProfile, saves it, starts syncs and marks first
 * login done. The session profile, loginType and inputType are shared across these callbacks, and
 * the two ints and asActivity survive recreation.
 */
package com.branotix.fenvazo.ui.pals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Patterns;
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
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.club.FitnessPalsFragment;
import display.DisplayUtils;
import app.fitness.AccountSync;
import app.fitness.AppSettings;
import app.fitness.PreferenceKeys;
import app.fitness.UserProfile;
import app.heartrate.MessageDialog;
import app.heartrate.TermOfUseDialog;
import logging.Logger;
import app.training.EventRecord;
import app.util.AppUtils2;
import app.util.TextInputDialog;

import com.branotix.ilib.net.v2.NetAccessToken;
import com.branotix.ilib.service.EventLoggerService;
import com.branotix.ilib.share.sns.SnsRequest;
import com.branotix.fenvazo.R;
import com.branotix.fenvazo.ui.MainActivity;

/**
 * Acts as the listener for each dialog it opens: text input, the two social profile requests,
 * account requests and the terms dialog, so every result comes back to this one instance.
 */
public class LoginFragment extends Fragment implements TextInputDialog.TextInputListener, TaskRequests.OnShareResultListener, FriendSyncDialogFragment.ResultCallback, AccountDialogFragment.ResultListener, TermOfUseDialog.TermOfUseListener {

    private static final String LOG_TAG = LoginFragment.class.getSimpleName();
    /**
     * True when shown in its own login activity; it sets the action bar mode and decides whether
     * onLoginSuccess is called on the host.
     */
    private boolean asActivity;
    private Button facebookLoginButton;
    private Button googleLoginButton;
    private Button thirdLoginButton;
    private Button submitButton;
    private TextView emailField;
    private TextView passwordField;
    private TextView forgotPasswordView;
    private View rootView;

    private Context context = null;
    /**
     * Profile loaded in onCreate, edited by the input dialogs and result callbacks, and saved back
     * after each change; successful logins reload it from storage before filling it.
     */
    private UserProfile session;
    /**
     * Login path last started (0 Facebook, 1 Google, 2 email, 3 quick), so onDialogResult can run
     * it again.
     */
    private int loginType;
    /**
     * Which field the shared text input dialog is editing (0 email, 1 password, 2 email before a
     * password reset); onConfirmed switches on it rather than on the request id.
     */
    private int inputType = 0;
    private boolean resumed;

    /**
     * The flag goes into the arguments under "activity", which onCreate reads back.
     */
    public static LoginFragment newInstance(boolean asActivity) {

        LoginFragment fragment = new LoginFragment();

        Bundle args = new Bundle();
        args.putBoolean("activity", asActivity);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
    }

    /**
     * Passes the result to each child fragment so the login dialogs hosted there get it; an
     * exception from one child is swallowed so the rest are still called.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (getChildFragmentManager().getFragments() != null) {
            for (Fragment f : getChildFragmentManager().getFragments()) {
                try {
                    f.onActivityResult(requestCode, resultCode, data);
                } catch (Exception ignore) {
                }
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Loaded before the view is built, because onCreateView reads accountType, email and
        // password from it to prefill the fields.
        session = UserProfile.load(getActivity());
        asActivity = getArguments().getBoolean("activity");

        // Saved state is read after the arguments, so a restored asActivity overrides the argument
        // value.
        if (savedInstanceState != null) {
            loginType = savedInstanceState.getInt("m_loginType");
            inputType = savedInstanceState.getInt("m_curInputType");
            asActivity = savedInstanceState.getBoolean("m_asActivity");
        }

        // Cached for the social result callbacks, which save the profile and sticker through it.
        this.context = getActivity();
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {

        // When the superclass gives no animation, the nextAnim resource is loaded instead; the
        // attached listener does nothing.
        Animation animation = super.onCreateAnimation(transit, enter, nextAnim);

        if (animation == null
            && nextAnim != 0) {

            animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);

            if (animation != null) {
                animation.setAnimationListener(new Animation.AnimationListener() {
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

        return animation;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);

        // Hides the profile and search actions while the login screen is shown; a missing item is
        // skipped.
        MenuItem menuItem = menu.findItem(R.id.action_profile);
        if (menuItem != null) {
            menuItem.setVisible(false);
        }

        menuItem = menu.findItem(R.id.action_search);
        if (menuItem != null) {
            menuItem.setVisible(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        setHasOptionsMenu(true);

        rootView = inflater.inflate(R.layout.fragment_login, container, false);

        // Makes the root view take focus when the screen opens.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        getChildFragmentManager();

        facebookLoginButton = (Button) rootView.findViewById(R.id.btn_login_facebook);
        facebookLoginButton.setOnTouchListener(touchListener);
        facebookLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startFacebookLogin();
            }
        });

        googleLoginButton = (Button) rootView.findViewById(R.id.btn_login_google);
        googleLoginButton.setOnTouchListener(touchListener);
        googleLoginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                startGoogleLogin();
            }
        });

        thirdLoginButton = (Button) rootView.findViewById(R.id.btn_login_mobile);
        thirdLoginButton.setOnTouchListener(touchListener);
        thirdLoginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                startThirdLogin();
            }
        });

        // The group of other login buttons is shown when the layout has it.
        ViewGroup otherLoginGroup = (ViewGroup) rootView.findViewById(R.id.vg_otherLogin);
        if (otherLoginGroup != null) {
            otherLoginGroup.setVisibility(View.VISIBLE);
        }

        submitButton = (Button) rootView.findViewById(R.id.btn_submit);
        // Stays disabled until updateSubmitState sees both fields filled.
        submitButton.setEnabled(false);
        submitButton.setOnTouchListener(touchListener);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitLogin();
            }
        });

        emailField = rootView.findViewById(R.id.tx_email);
        emailField.setOnTouchListener(touchListener);
        // The email field is filled only through the input dialog (type 0), which writes the
        // result back in onConfirmed.
        emailField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showInputDialog(0, getString(R.string.account_security_active_step_step_1_hint));
            }
        });

        // Account type 1 is the email account, so only then are its saved email and password
        // shown.
        if (session.accountType == 1) {
            emailField.setText(session.email);
        }

        passwordField = rootView.findViewById(R.id.tx_password);
        passwordField.setOnTouchListener(touchListener);
        passwordField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPasswordDialog();
            }
        });

        if (session.accountType == 1) {
            // The profile keeps the password Base64-encoded (see submitLogin), so it is decoded
            // before display.
            passwordField.setText(AppUtils2.decodeBase64(session.password));
        }

        forgotPasswordView = (TextView) rootView.findViewById(R.id.tx_forgot_pwd);
        forgotPasswordView.setOnTouchListener(touchListener);
        forgotPasswordView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showForgotPasswordDialog();
            }
        });

        // Sets the submit button from the prefilled values at once, so a saved email account can
        // submit without editing.
        updateSubmitState();

        return rootView;
    }

    @Override
    public void onDestroy() {

        Logger.debug(LOG_TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {

        resumed = false;
        super.onPause();
    }

    @Override
    public void onResume() {

        FragmentActivity activity = getActivity();

        // Only these two host types get their action bar mode set; any other host is left
        // unchanged.
        if (activity instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) getActivity();
            mainActivity.applyActionBarMode(asActivity, "");
        } else if (activity instanceof MALoginActivity) {
            ((MALoginActivity) getActivity()).applyActionBarMode(asActivity, "");
        }

        resumed = true;
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // These keys must match the ones onCreate reads back.
        outState.putInt("m_curInputType", inputType);
        outState.putInt("m_loginType", loginType);
        outState.putBoolean("m_asActivity", asActivity);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onConfirmed(int requestId, String text) {

        // For type 1 only the password field changes; the session password is set from that field
        // later in submitLogin.
        switch (inputType) {
            case 0:
                emailField.setText(text);
                session.email = text;
                break;
            // Type 2 comes from the forgot-password path with an empty email, so the reset request
            // starts as soon as an address is entered; it uses its own tag so it does not clash
            // with the input dialog's tag.
            case 2:
                emailField.setText(text);
                session.email = text;

                FragmentManager fm = getChildFragmentManager();
                String tag = "FP_REQUEST_ID_MA_FORGOT_PWD";
                Fragment fragment = fm.findFragmentByTag(tag);
                if (fragment == null) {
                    AccountDialogFragment
                        .newInstance(AccountDialogFragment.CMD_FORGOT_PASSWORD, emailField.getText().toString())
                        .show(fm, tag);
                }
                break;
            case 1:
                passwordField.setText(text);
                break;
            default:
                break;
        }

        // Saves the profile and refreshes the submit button for every input type, including
        // password.
        UserProfile.saveProfile(getActivity(), session);
        updateSubmitState();
    }

    /**
     * Handles the Google-labelled profile request: on success it stores the profile as account
     * type 3 and opens a one-step login with {"google", id, gender}.
     */
    @Override
    public void onRequestResult(int requestId, int succeeded, Object result) {

        if (requestId == FriendSyncDialogFragment.CMD_ABOUT_ME) {

            if (succeeded == FriendSyncDialogFragment.CMD_SUCCESS) {

                SnsRequest.PersonResponse response = (SnsRequest.PersonResponse) result;

                session.name = response.person.name;
                session.accountType = 3;
                session.thirdPartyId = response.person.id;
                session.gender = PalsHelper.getGenderCode(getActivity(), response.person.gender);

                UserProfile.saveProfile(context, session);
                UserProfile.LoginSource picSource =
                    new UserProfile.LoginSource(response.person.id, 3, response.person.photo);
                PalsHelper.saveSticker(context, picSource);

                // The gender is passed as the raw value from the response, while the session keeps
                // the converted code.
                String[] args = new String[]{"google", response.person.id, String.valueOf(response.person.gender)};

                FragmentManager fm = getChildFragmentManager();
                String tag = "FP_REQUEST_ID_3RD_LOGIN";
                Fragment fragment = fm.findFragmentByTag(tag);
                // Skips the one-step dialog if one is already shown under this tag.
                if (fragment == null) {
                    AccountDialogFragment.newInstance(AccountDialogFragment.CMD_ONE_STEP_LOGIN, args).show(fm, tag);
                }
            } else {
                // login fail
                PreferenceManager.getDefaultSharedPreferences(getContext())
                    .edit().putBoolean("MA_AGREE_TERM_OF_USED", false).commit();
                // On failure the terms agreement is cleared, so the next attempt shows the terms
                // dialog again.
                PalsHelper.setLastActiveQsportClub(getActivity(), false);
            }
        }
    }

    @Override
    public void onCancelled(int requestId) {

        // Re-checks the fields after a cancelled input dialog, in case they were already changed.
        updateSubmitState();
    }

    /**
     * On confirmation this reruns the login path stored in loginType; each start method stores its
     * type before the terms check, so a login stopped by that check can go on from here.
     */
    @Override
    public void onDialogResult(int requestId, boolean confirmed) {

        if (confirmed) {
            switch (loginType) {
                case 0:
                    startFacebookLogin();
                    break;
                case 1:
                    startGoogleLogin();
                    break;
                case 2:
                    submitLogin();
                    break;
                case 3:
                    startThirdLogin();
                default:
                    break;
            }
        }
    }

    /**
     * Same flow as onRequestResult for the Facebook-labelled request, but it stores account type 2
     * and sends "fb" to the one-step login.
     */
    @Override
    public void onShareResult(int taskCode, int succeeded, Object result) {

        if (taskCode == TaskRequests.CMD_ABOUT_ME) {

            if (succeeded == TaskRequests.RESULT_OK) {

                SnsRequest.PersonResponse response = (SnsRequest.PersonResponse) result;

                session.name = response.person.name;
                session.accountType = 2;
                session.thirdPartyId = response.person.id;
                session.gender = PalsHelper.getGenderCode(getActivity(), response.person.gender);

                UserProfile.saveProfile(context, session);

                UserProfile.LoginSource picSource =
                    new UserProfile.LoginSource(response.person.id, 2, response.person.photo);
                PalsHelper.saveSticker(context, picSource);

                String[] args = new String[]{"fb", response.person.id, String.valueOf(response.person.gender)};

                FragmentManager fm = getChildFragmentManager();
                String tag = "FP_REQUEST_ID_3RD_LOGIN";
                Fragment fragment = fm.findFragmentByTag(tag);
                if (fragment == null) {
                    AccountDialogFragment.newInstance(AccountDialogFragment.CMD_ONE_STEP_LOGIN, args).show(fm, tag);
                }
            } else {
                // login fail
                PreferenceManager.getDefaultSharedPreferences(getContext())
                    .edit()
                    .putBoolean("MA_AGREE_TERM_OF_USED", false)
                    .commit();
                PalsHelper.setLastActiveQsportClub(getActivity(), false);
            }
        }
    }

    @Override
    public void onResult(int requestId, int returnCode, Object payload) {

        // Forgot-password result: a message is shown only for RESULT_OK or RESULT_FAILED; any
        // other code leaves msg empty and shows nothing.
        if (requestId == AccountDialogFragment.CMD_FORGOT_PASSWORD) {

            String msg = "";

            if (returnCode == AccountDialogFragment.RESULT_OK) {
                msg = getString(R.string.pals_profile_edit_reset_password_succeed_message);
            } else if (returnCode == AccountDialogFragment.RESULT_FAILED) {
                msg = getString(R.string.pals_profile_edit_reset_password_error_message);
            }

            if (!msg.isEmpty()) {

                FragmentManager fm = getChildFragmentManager();

                MessageDialog dlg = (MessageDialog) fm.findFragmentByTag("DIALOG_MSG");

                // Shows no second message dialog while one is still open.
                if (dlg == null) {

                    MessageDialog.newInstance(0, R.drawable.img_alert, getString(R.string.app_name), msg,
                        getString(android.R.string.ok), null).show(fm, "DIALOG_MSG");
                }
            }

        } else if (requestId == AccountDialogFragment.CMD_LOGIN) {
            // Email login succeeded: the token is reset and the profile reloaded so the email and
            // encoded password saved by submitLogin are used.
            if (returnCode == AccountDialogFragment.RESULT_OK) {

                AppSettings appSettings = AppSettings.getInstance(getActivity());
                FriendItem f = (FriendItem) payload;

                NetAccessToken.reset();
                session = UserProfile.load(getActivity());

                String uid = "";
                uid = String.valueOf(f.uid);

                session.uid = uid;
                session.name = TextUtils.isEmpty(f.name) ? PalsHelper.getTeamName(getActivity()) : f.name;
                session.picUrl = f.iconUrl;

                // Server types 2 and 3 are kept and the email cleared; otherwise the type is 1 for
                // a valid email and 4 for any other login name, e.g. "runner42" (no @) gives 4.
                if (f.accountType == 2 || f.accountType == 3) {
                    session.accountType = f.accountType;
                    session.email = "";
                } else {
                    session.accountType =
                        isValidEmail(session.email) ? 1 : 4;
                }
                // A type-4 login keeps its name and decoded password as the quick-login
                // credentials.
                if (session.accountType == 4) {
                    session.quickAccount = session.email;
                    session.quickPwd = AppUtils2.decodeBase64(session.password);
                }
                session.sharingPermission = f.sharingPermission;

                // Gender comes from the app settings, not the server: "male" in any case gives 1,
                // anything else 0.
                int perferGender = appSettings.getGenderString().equalsIgnoreCase("male") ? 1 : 0;
                session.gender = perferGender;
                session.region = f.region;
                session.nickname = f.alias;
                session.whatsup = f.intro;
                session.personalUrl = f.blogUrl;

                UserProfile.saveProfile(getActivity(), session);

                // Tells an enclosing pals fragment to redraw with the new profile.
                Fragment pf = getParentFragment();
                if (pf instanceof FitnessPalsFragment) {
                    ((FitnessPalsFragment) pf).refreshPalsView();
                }

                // Starts the step and activity syncs, then clears the pals notification.
                PalsHelper.syncStepsTask(getActivity());
                PalsHelper.syncActivityTask(getActivity());

                PalsHelper.cancelNotification(getActivity());

                // Only a standalone MALoginActivity host is told that login succeeded; when
                // embedded, the parent refresh is the only signal.
                if (asActivity) {
                    FragmentActivity activity = getActivity();

                    if (activity != null && activity instanceof MALoginActivity) {
                        ((MALoginActivity) getActivity()).onLoginSuccess();
                    }
                }

                // Marks first login done; the success branches of the other login types do the
                // same, then start sync and log event type 99.
                PreferenceManager.getDefaultSharedPreferences(getContext())
                    .edit()
                    .putBoolean(PreferenceKeys.KEY_FIRST_LOGIN, false)
                    .apply();

                UserProfile.startSync(getContext());

                EventRecord log = new EventRecord();
                log.setType(99L);
                EventLoggerService.logEvent(getContext(), log);
            } else if (returnCode == 13) {
                passwordField.setText("");
                session.password = "";

                UserProfile.saveProfile(getActivity(), session);

                PreferenceManager.getDefaultSharedPreferences(getContext())
                    .edit()
                    .putBoolean("MA_AGREE_TERM_OF_USED", false)
                    .commit();
            }

        } else if (requestId == AccountDialogFragment.CMD_ONE_STEP_LOGIN) {

            // One-step login after a social profile: only the server fields are copied, so
            // accountType, thirdPartyId and gender from the social handler stay as set.
            if (returnCode == AccountDialogFragment.RESULT_OK) {

                FriendItem f = (FriendItem) payload;

                NetAccessToken.reset();
                session = UserProfile.load(getActivity());

                session.name = TextUtils.isEmpty(f.name) ? PalsHelper.getTeamName(getActivity()) : f.name;
                session.uid = String.valueOf(f.uid);
                session.picUrl = f.iconUrl;
                session.sharingPermission = f.sharingPermission;
                session.region = f.region;
                session.nickname = f.alias;
                session.whatsup = f.intro;
                session.personalUrl = f.blogUrl;

                UserProfile.saveProfile(getActivity(), session);

                Fragment pf = getParentFragment();
                if (pf instanceof FitnessPalsFragment) {
                    ((FitnessPalsFragment) pf).refreshPalsView();
                }

                PalsHelper.syncStepsTask(getActivity());
                PalsHelper.syncActivityTask(getActivity());
                PalsHelper.cancelNotification(getActivity());

                if (asActivity) {
                    FragmentActivity activity = getActivity();

                    if (activity != null && activity instanceof MALoginActivity) {
                        ((MALoginActivity) getActivity()).onLoginSuccess();
                    }
                }
                PreferenceManager.getDefaultSharedPreferences(getContext())
                    .edit()
                    .putBoolean(PreferenceKeys.KEY_FIRST_LOGIN, false)
                    .apply();
                UserProfile.startSync(getContext());

                EventRecord log = new EventRecord();
                log.setType(99L);
                EventLoggerService.logEvent(getContext(), log);
            }
        } else if (requestId == AccountDialogFragment.CMD_QUICK_LOGIN) {
            // Quick login takes its account type and third-party id from the server, keeps value1
            // and value2 as the quick credentials, and clears the email.
            if (returnCode == AccountDialogFragment.RESULT_OK) {
                AppSettings appSettings = AppSettings.getInstance(getActivity());
                FriendItem f = (FriendItem) payload;

                NetAccessToken.reset();

                session = UserProfile.load(getActivity());

                String uid = "";
                uid = String.valueOf(f.uid);

                session.uid = uid;
                session.name = TextUtils.isEmpty(f.name) ? PalsHelper.getTeamName(getActivity()) : f.name;
                session.picUrl = f.iconUrl;
                session.accountType = f.accountType;
                session.thirdPartyId = f.appUserId;
                session.sharingPermission = f.sharingPermission;
                int perferGender = appSettings.getGenderString().equalsIgnoreCase("male") ? 1 : 0;
                session.gender = perferGender;
                session.region = f.region;
                session.nickname = f.alias;
                session.whatsup = f.intro;
                session.personalUrl = f.blogUrl;
                session.quickAccount = f.value1;
                session.quickPwd = f.value2;
                session.email = "";
                UserProfile.saveProfile(getActivity(), session);

                Fragment pf = getParentFragment();
                if (pf instanceof FitnessPalsFragment) {
                    ((FitnessPalsFragment) pf).refreshPalsView();
                }
                PalsHelper.syncStepsTask(getActivity());
                PalsHelper.syncActivityTask(getActivity());
                PalsHelper.cancelNotification(getActivity());
                if (asActivity) {
                    FragmentActivity activity = getActivity();

                    if (activity != null && activity instanceof MALoginActivity) {
                        ((MALoginActivity) getActivity()).onLoginSuccess();
                    }
                }

                PreferenceManager.getDefaultSharedPreferences(getContext())
                    .edit()
                    .putBoolean(PreferenceKeys.KEY_FIRST_LOGIN, false)
                    .apply();
                UserProfile.startSync(getContext());

                EventRecord log = new EventRecord();
                log.setType(99L);
                EventLoggerService.logEvent(getContext(), log);
            } else if (returnCode == 13) {
                passwordField.setText("");
                session.password = "";

                UserProfile.saveProfile(getActivity(), session);
            }
        }
    }

    /**
     * Returns false when the key has never been written, so a fresh install always sees the terms
     * dialog first.
     */
    private boolean isTermsAgreed() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
        return sharedPref.getBoolean("MA_AGREE_TERM_OF_USED", false);
    }

    /**
     * All dialogs share the "SINGLE_TAG" tag, so nothing opens while another is shown; inputType
     * is recorded only when the dialog really opens.
     */
    private void showInputDialog(int inputType, String hint) {

        FragmentManager fm = getChildFragmentManager();
        Fragment f = fm.findFragmentByTag("SINGLE_TAG");
        DialogFragment dlg;

        if (f == null) {
            // The current email text is the starting value; in the forgot-password case (type 2)
            // it is empty.
            dlg = TextInputDialog.newInstance(inputType, InputType.TYPE_CLASS_TEXT, hint, emailField.getText().toString(), 64, 3, true);

            dlg.show(fm, "SINGLE_TAG");
            // Made non-cancelable, so the dialog closes only through its own buttons.
            dlg.setCancelable(false);

            this.inputType = inputType;
        }
    }

    private void showPasswordDialog() {

        FragmentManager fm = getChildFragmentManager();
        Fragment f = fm.findFragmentByTag("SINGLE_TAG");
        DialogFragment dlg;

        if (f == null) {
            // Same single-dialog rule as showInputDialog, but with masked text and the current
            // password as the starting value.
            dlg = TextInputDialog.newInstance(1, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,
                getString(R.string.password), passwordField.getText().toString(), 16, 6, true);

            dlg.show(fm, "SINGLE_TAG");
            dlg.setCancelable(false);

            this.inputType = 1;
        }
    }

    private void showForgotPasswordDialog() {
        // With no email, it asks for one first (type 2) and onConfirmed then starts the reset;
        // otherwise it clears pals data and starts the reset at once.
        if (TextUtils.isEmpty(emailField.getText().toString())) {
            showInputDialog(2, getString(R.string.dialog_email_verification_hint));
        } else {
            PalsHelper.resetPalsData(getContext());

            FragmentManager fm = getChildFragmentManager();
            String tag = "SINGLE_TAG";
            Fragment fragment = fm.findFragmentByTag(tag);
            if (fragment == null) {
                AccountDialogFragment
                    .newInstance(AccountDialogFragment.CMD_FORGOT_PASSWORD, emailField.getText().toString())
                    .show(fm, tag);
            }
        }
    }

    private void showTermOfUseDialog() {
        final String URL = "file:///android_asset/term_of_used/term_of_used_fenvazo_%s.html";
        // The asset path is built by putting a localized file name string into the pattern, so
        // each language can have its own terms page.
        String fileName = String.format(URL, getString(R.string.system_term_of_used_file_name));

        FragmentManager fm = getChildFragmentManager();
        if (fm.findFragmentByTag("DIALOG_TERM_OF_USED") == null) {
            // The terms dialog gets the same preference key that isTermsAgreed reads.
            DialogFragment dialog = TermOfUseDialog.newInstance(0, getString(R.string.term_of_used), fileName, "MA_AGREE_TERM_OF_USED");
            dialog.setCancelable(true);
            dialog.show(fm, "DIALOG_TERM_OF_USED");
        }
    }

    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {

            // Every touchable control on the screen; a press on one resets the look of all the
            // others.
            final int buttonIds[] = {
                R.id.btn_login_facebook,
                R.id.btn_login_google,
                R.id.btn_submit,
                R.id.btn_login_mobile,
                R.id.tx_email,
                R.id.tx_password,
                R.id.tx_forgot_pwd,
            };

            switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:

                    for (int i = 0; i < buttonIds.length; i++) {
                        // The touched view itself is skipped, so only the other controls are
                        // reset.
                        View v = rootView.findViewById(buttonIds[i]);
                        if (v != view) {
                            DisplayUtils.resetView(v);
                        }
                    }

                    break;
                case MotionEvent.ACTION_MOVE:
                    break;
                default:
                    break;
            }

            // Returns false so the event still reaches the view's click handling.
            return false;
        }
    };

    /**
     * The email comes from the session and the password from the field. Missing values open their
     * dialogs before anything else, so loginType is set to 2 only once both exist; e.g. an empty
     * password opens the password dialog and leaves loginType unchanged.
     */
    private void submitLogin() {

        String email = session.email;

        if (email == null || email.isEmpty()) {
            showInputDialog(0, getString(R.string.account_security_active_step_step_1_hint));
            return;
        }

        String password = passwordField.getText().toString();

        if (password.isEmpty()) {
            showPasswordDialog();
            return;
        }else{
            loginType = 2;
        }

        if(!isTermsAgreed()){
            showTermOfUseDialog();
            return;
        }

        PalsHelper.resetPalsData(getContext());

        // The password is saved Base64-encoded before the request, because the CMD_LOGIN result
        // reloads the profile from storage.
        session.password = AppUtils2.encodeBase64(passwordField.getText().toString());
        UserProfile.saveProfile(getActivity(), session);

        FragmentManager fm = getChildFragmentManager();
        String tag = "SINGLE_TAG";
        Fragment fragment = fm.findFragmentByTag(tag);
        if (fragment == null) {
            // Does nothing if another dialog is open under the shared tag.
            AccountDialogFragment.newInstance(AccountDialogFragment.CMD_LOGIN).show(fm, tag);
        }
    }

    private void updateSubmitState() {

        // Submit is enabled only when both fields are non-empty; no email format check is made
        // here.
        boolean enableSubmit =
            !TextUtils.isEmpty(emailField.getText()) && !TextUtils.isEmpty(passwordField.getText());

        submitButton.setEnabled(enableSubmit);
    }

    private void startFacebookLogin() {
        // The type is stored before the terms check so onDialogResult can start this login again.
        loginType = 0;

        if(!isTermsAgreed()){
            showTermOfUseDialog();
            return;
        }

        // Pals data is cleared only once the terms are agreed, just before the request.
        PalsHelper.resetPalsData(getContext());

        FragmentManager fm = getChildFragmentManager();
        String tag = "SINGLE_TAG";
        Fragment fragment = fm.findFragmentByTag(tag);
        if (fragment == null) {
            // The Facebook-labelled request; its answer comes back through onShareResult.
            TaskRequests.newInstance(TaskRequests.CMD_ABOUT_ME, "").show(fm, tag);
        }
    }

    private void startGoogleLogin() {
        loginType = 1;

        if(!isTermsAgreed()){
            showTermOfUseDialog();
            return;
        }

        PalsHelper.resetPalsData(getContext());

        FragmentManager fm = getChildFragmentManager();
        String tag = "SINGLE_TAG";
        Fragment fragment = fm.findFragmentByTag(tag);
        if (fragment == null) {
            // The Google-labelled request; its answer comes back through onRequestResult.
            FriendSyncDialogFragment.newInstance(FriendSyncDialogFragment.CMD_ABOUT_ME).show(fm, tag);
        }
    }

    private void  startThirdLogin(){

        loginType = 3;

        if(!isTermsAgreed()){
            showTermOfUseDialog();
            return;
        }

        PalsHelper.resetPalsData(getContext());

        FragmentManager fm = getChildFragmentManager();
        String tag = "SINGLE_TAG";
        Fragment fragment = fm.findFragmentByTag(tag);
        if (fragment == null) {
            // Quick login goes straight to the account request with no social profile step; its
            // result is the CMD_QUICK_LOGIN branch of onResult.
            AccountDialogFragment.newInstance(AccountDialogFragment.CMD_QUICK_LOGIN).show(fm, tag);
        }
    }

    public boolean isValidEmail(String email) {

        // Null and empty strings are rejected before the pattern is tried; the address must match
        // the platform email pattern and contain '@'.
        boolean valid =
            email != null
                && email.length() > 0
                && Patterns.EMAIL_ADDRESS.matcher(email).matches()
                && email.indexOf("@") >= 0;

        return valid != false;
    }
}
