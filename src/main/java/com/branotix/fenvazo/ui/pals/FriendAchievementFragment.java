/*
 * Shows a friend's fitness profile and achievement totals, and lets the viewer message, request,
 * or report that friend through child dialogs. The friend, their stats and an optional icon travel
 * as JSON strings and a Bitmap in the arguments; onCreate restores them, and onCreateView builds
 * and fills the layout through bindAchievement. Menu choices come back through onOptionSelected
 * and lead to messaging, a pal request dialog or an abuse confirmation. A friend request that
 * succeeds returns through onResult and opens a send-message dialog. The network call in
 * sendPalRequest shows a wait dialog, maps failures to messages in showResultMessage, and is
 * cancelled in onDestroyView.
 */
package com.branotix.fenvazo.ui.pals;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.branotix.ilib.net.v2.ApiClient;
import com.branotix.ilib.net.v2.ApiError;
import com.branotix.ilib.net.v2.ApiRequest;
import com.branotix.ilib.net.v2.ApiRequestHandle;
import com.branotix.ilib.net.v2.ApiResponse;
import com.branotix.ilib.net.v2.NetAccessToken;
import com.branotix.fenvazo.R;
import com.branotix.fenvazo.ui.OptionMenuDialog;
import com.fenvazo.ui.workout.WorkoutFormatter;

import app.heartrate.MessageDialog;
import app.heartrate.WaitDialog;
import app.club.FriendCache;
import util.LinkUtils;
import util.NetworkUtils;
import app.fitness.AppSettings;
import app.fitness.UserProfile;
import app.util.AppUtils2;
import app.util.ChoiceDialog;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives callbacks from the child dialogs it opens: message confirmations, options menu picks,
 * quick message choices and account dialog results.
 */
public class FriendAchievementFragment extends Fragment
        implements MessageDialog.MessageDialogListener, OptionMenuDialog.OptionSelectListener,
        ChoiceDialog.ChoiceListener, AccountDialogFragment.ResultListener {

    private static final String TAG = FriendAchievementFragment.class.getSimpleName();

    /**
     * Restored in onCreate from the arguments or the saved state; the view code assumes it is
     * non-null.
     */
    private FriendItem friend;
    /**
     * Holds the stats shown in the layout; it is written back out in onSaveInstanceState so a
     * rebuilt fragment shows the same data.
     */
    private PalInfo achievement = null;
    /**
     * Optional icon passed in by the caller, used only when no thumbnail needs downloading or when
     * the thumbnail matches the friend's icon URL.
     */
    private Bitmap userIcon;
    private View rootView;

    /**
     * Kept so onDestroyView can cancel an icon download still running after the view is gone.
     */
    private PalsHelper.StickerLoadTask imageTask;
    /**
     * Non-null only while a pal request is in flight; the response callback clears it, and
     * onDestroyView cancels it.
     */
    private ApiRequestHandle netRequest;

    /**
     * Set in onCreateView from the local friend cache and only for other users; it picks the
     * options menu arrays and the branch taken in onOptionSelected.
     */
    private boolean isPalMember = false;

    /**
     * Both model objects go into the Bundle as JSON strings, so friend and achievement must be
     * non-null; the icon key is left out when there is no icon, and onCreate tests for that key.
     */
    public static FriendAchievementFragment newInstance(FriendItem friend,
                                                        PalInfo achievement,
                                                        Bitmap icon) {
        FriendAchievementFragment fragment = new FriendAchievementFragment();
        Bundle args = new Bundle();
        args.putString("friend", friend.toJson());
        args.putString("achievement", achievement.toJson());
        if (icon != null)
            args.putParcelable("userIcon", icon);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCancelled() {
        // do nothing
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are read first so a fresh instance has its data.
        Bundle args = getArguments();
        if (args != null) {
            friend = FriendItem.fromJson(args.getString("friend"));
            achievement = PalInfo.fromJsonString(args.getString("achievement"));
            if (args.containsKey("userIcon"))
                userIcon = (Bitmap) args.getParcelable("userIcon");
        }

        // Saved state is read after the arguments and replaces them, so values saved before
        // recreation take precedence.
        if (savedInstanceState != null) {
            friend = FriendItem.fromJson(savedInstanceState.getString("friend"));
            achievement = PalInfo.fromJsonString(savedInstanceState.getString("achievement"));
            if (savedInstanceState.containsKey("userIcon"))
                userIcon = (Bitmap) savedInstanceState.getParcelable("userIcon");
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // A custom animation is built only when the superclass gives none and a resource id was
        // supplied; a zero nextAnim returns null and the transition runs without animation.
        Animation anim = super.onCreateAnimation(transit, enter, nextAnim);

        if (anim == null && nextAnim != 0) {
            anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            if (anim != null) {
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // do nothing
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                        // do nothing
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // do nothing
                    }
                });
            }
        }

        return anim;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The overflow icon is rescaled through the helper, and the friend request action is
        // hidden because that request is reached through the options menu instead.
        inflater.inflate(R.menu.menu_achievement_detail, menu);

        MenuItem menuItem;
        menuItem = menu.findItem(R.id.action_buddy_options);
        AppUtils2.setMenuIconScaled(getActivity(), menuItem,
                R.drawable.ic_action_content_overflow_dark_theme);

        menuItem = menu.findItem(R.id.action_friend_request);
        if (menuItem != null)
            menuItem.setVisible(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Viewing your own profile turns the options menu off, since messaging, requesting or
        // reporting yourself has no meaning, and the membership lookup is skipped.
        UserProfile userProfile = UserProfile.load(getActivity());
        boolean hasOptionsMenu = true;

        if (TextUtils.equals(String.valueOf(friend.uid), userProfile.uid)) {
            hasOptionsMenu = false;
        } else {
            // Membership means the friend's id is found in the cached friend list.
            isPalMember = FriendCache.load(getActivity()).findFriendById(friend.uid) != null;
        }
        setHasOptionsMenu(hasOptionsMenu);

        // Taking focus in touch mode lets the root view get focus as soon as the layout is shown.
        rootView = inflater.inflate(R.layout.fragment_friend_tgt_achievement, container, false);
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();

        ImageView userIconView = (ImageView) rootView.findViewById(R.id.user_icon);
        // A generated sticker based on uid and gender is set first as a placeholder, so the view
        // shows something while the real icon loads or when none exists.
        userIconView.setImageBitmap(PalsHelper.stickerBitmap(getActivity(),
                friend.uid, friend.gender));

        // The passed icon is reused only when the thumbnail URL equals the friend's icon URL; a
        // changed thumbnail is downloaded instead so a stale bitmap is not shown.
        if (userIcon != null && achievement.thumbUrl.equals(friend.iconUrl)) {
            userIconView.setImageBitmap(userIcon);
        } else {
            // An empty thumbnail URL skips the download and falls back to the passed icon if there
            // is one, otherwise the placeholder stays.
            if (achievement.thumbUrl.length() > 0) {
                PalsHelper.StickerLoadTask task
                        = new PalsHelper.StickerLoadTask(getActivity(), Long.valueOf(achievement.uid),
                        userIconView, true);
                // The thread pool executor lets this download run alongside other AsyncTasks
                // instead of waiting in the serial queue.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, achievement.thumbUrl);
                imageTask = task;
            } else if (userIcon != null) {
                userIconView.setImageBitmap(userIcon);
            }
        }

        TextView userNameView = (TextView) rootView.findViewById(R.id.userName);
        userNameView.setText(achievement.userName);

        TextView userAliasView = (TextView) rootView.findViewById(R.id.userAlias);
        userAliasView.setText(achievement.alias);
        // Empty alias, intro and blog fields show the shared "none" string instead of a blank
        // line.
        if (achievement.alias.length() <= 0)
            userAliasView.setText(getString(R.string.none));

        TextView userIntroView = (TextView) rootView.findViewById(R.id.userIntro);
        userIntroView.setText(achievement.intro);
        if (achievement.intro.length() <= 0)
            userIntroView.setText(getString(R.string.none));

        TextView userBlogView = (TextView) rootView.findViewById(R.id.userBlog);
        userBlogView.setText(achievement.blogUrl);
        if (achievement.blogUrl.length() <= 0)
            userBlogView.setText(getString(R.string.none));
        // Tapping the blog entry opens the URL in a browser only after its scheme is normalised
        // and LinkUtils accepts it; any exception is ignored, so a bad URL does nothing.
        userBlogView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    String url = achievement.blogUrl;
                    if (url.length() <= 0)
                        return;

                    // Normalize the scheme to lower case
                    String[] protocols = {"https", "http"};
                    for (int i = 0; i < protocols.length; i++) {
                        // A URL shorter than the protocol name makes substring throw; the
                        // surrounding catch absorbs it and nothing is opened.
                        String p = url.substring(0, protocols[i].length());
                        if (protocols[i].equalsIgnoreCase(p)) {
                            url = protocols[i]
                                    + url.substring(protocols[i].length(), url.length());
                            break;
                        }
                    }

                    if (LinkUtils.isAllowedUri(Uri.parse(url))) {
                        Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(webIntent);
                    }
                } catch (Exception ex) {
                    // ignore
                }
            }
        });

        TextView aerobDetailView = (TextView) rootView.findViewById(R.id.aerobDetail);
        // Each label is built as "title(qualifier)" from two string resources, with the qualifier
        // in parentheses.
        aerobDetailView.setText(String.format("%s(%s)",
                getString(R.string.aerobicTimeAccumulated),
                getString(R.string.inStepCounter)));

        AppSettings appSettings = AppSettings.getInstance(getContext());
        // The mode text follows the local app setting, not anything in the friend's data.
        int resId = appSettings.isPrecisionMode() ?
                R.string.inPrecisionMode : R.string.inNormalMode;

        TextView detailDescrView = (TextView) rootView.findViewById(R.id.detailDescr);
        detailDescrView.setText(String.format("%s(%s)",
                getString(R.string.workingMode),
                getString(resId)));

        ViewGroup contentView = (ViewGroup) rootView.findViewById(R.id.achiev1);
        // The three achievement sections open the same help page with different section values,
        // and each passes the localized language string as a query value.
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int langId = R.string.language;

                String url = String.format("http://help.example/app/aerobic.html?sec=aerobic&language=%s",
                        getString(langId));

                Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(webIntent);
            }
        });

        contentView = (ViewGroup) rootView.findViewById(R.id.achiev2);
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int langId = R.string.language;

                String url = String.format("http://help.example/app/aerobic.html?sec=hpoint&language=%s",
                        getString(langId));

                Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(webIntent);
            }
        });

        contentView = (ViewGroup) rootView.findViewById(R.id.achiev3);
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int langId = R.string.language;

                String url = String.format("http://help.example/app/aerobic.html?sec=qrank&language=%s",
                        getString(langId));

                Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(webIntent);
            }
        });

        // Called last, once the static labels and click listeners are set, to fill in the date and
        // numeric fields from the achievement data.
        bindAchievement(achievement);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Cancelling here ties the background work to the view's lifetime, so callbacks do not
        // touch views that have been destroyed.
        if (imageTask != null)
            imageTask.cancel(true);
        if (netRequest != null)
            netRequest.cancel(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the overflow action is handled here; every other item goes to the superclass.
        switch (item.getItemId()) {
            case R.id.action_buddy_options:
                showOptionsMenu();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        // The host must be this activity type; any other host makes the cast throw when the
        // fragment resumes.
        QSportClubMemberDetailActivity clubMemberDetailActivity
                = (QSportClubMemberDetailActivity) getActivity();
        clubMemberDetailActivity.setTitleBar(true, "");

        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved in the same keys and format as the arguments so that onCreate can read either
        // source with the same code.
        outState.putString("friend", friend.toJson());
        outState.putString("achievement", achievement.toJson());
        if (userIcon != null) {
            outState.putParcelable("userIcon", userIcon);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        // Results are handed to every child fragment because dialogs started from this fragment
        // live in the child manager; each call sits in its own try so one failing child does not
        // stop the rest.
        List<Fragment> fragments = getChildFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment f : getChildFragmentManager().getFragments()) {
                try {
                    f.onActivityResult(requestCode, resultCode, data);
                } catch (Exception ex) {
                    // ignore
                }
            }
        }
    }

    @Override
    public void onDialogPositive(int button) {
        // do nothing
    }

    @Override
    public void onOptionCanceled(int requestCode, String tag) {
        // do nothing
    }

    @Override
    public void onItemSelected(String text, int preDef) {
        // A preset message picked in a choice dialog goes straight to the send-message dialog with
        // its preset index.
        showQuickMessageDialog(text, preDef);
    }

    @Override
    public void onWriteSelected() {
        // Writing a free-form message opens the full messaging screen rather than the quick
        // dialog.
        openFriendMessage();
    }

    @Override
    public void onOptionSelected(int id, int which, String tag) {
        // Only id 0 is handled. Choice 0 opens messaging for an existing member or a pal
        // request for a non-member. Choice 1 asks to confirm an abuse report in both cases.
        if (id == 0 && isPalMember) {
            if (which == 0) {
                onMessageAction();
            } else if (which == 1) {
                FragmentManager fm = getChildFragmentManager();
                MessageDialog dlg
                        = (MessageDialog) fm.findFragmentByTag("DIALOG_ASK_REPORT_ABUSE");
                if (dlg == null) {
                    int iconResId = R.drawable.ic_action_alert_error_dark_theme;
                    String title = getString(R.string.alert);
                    String checkMsg = getString(R.string.checkReportAbuse);
                    String yes = getString(android.R.string.ok);
                    String no = getString(android.R.string.cancel);

                    // Request code 1 marks this confirmation; onDialogPositive ignores the button,
                    // so confirming takes no further action here.
                    MessageDialog.newInstance(1, iconResId, title,
                            checkMsg, yes, no).show(fm, "DIALOG_ASK_REPORT_ABUSE");
                }
            }
        } else if (id == 0 && !isPalMember) {
            if (which == 0) {
                showPalRequestDialog();
            } else if (which == 1) {
                FragmentManager fm = getChildFragmentManager();
                MessageDialog dlg
                        = (MessageDialog) fm.findFragmentByTag("DIALOG_ASK_REPORT_ABUSE");
                if (dlg == null) {
                    int iconResId = R.drawable.ic_action_alert_error_dark_theme;
                    String title = getString(R.string.alert);
                    String checkMsg = getString(R.string.checkReportAbuse);
                    String yes = getString(android.R.string.ok);
                    String no = getString(android.R.string.cancel);

                    MessageDialog.newInstance(1, iconResId, title,
                            checkMsg, yes, no).show(fm, "DIALOG_ASK_REPORT_ABUSE");
                }
            }
        }
    }

    @Override
    public void onResult(int requestCode, int resultCode, Object param) {
        // An already-handled request counts as success, so the user still gets the congratulation
        // and the offer to send a greeting.
        if (requestCode == AccountDialogFragment.CMD_REQUEST_FRIEND
                && (resultCode == AccountDialogFragment.RESULT_OK
                || resultCode == AccountDialogFragment.RESULT_ALREADY_DONE)) {
            int tid = R.string.congrateYouGotFriend;
            Toast.makeText(getActivity(), getString(tid), Toast.LENGTH_LONG).show();

            tid = R.string.nowWeAreFriend;
            String text = getString(tid);
            UserProfile userProfile = UserProfile.load(getActivity());
            // The local user is passed as sender and the friend's uid as owner, and the action
            // string marks the message for opening the friend management screen.
            showSendMessageDialog(
                    userProfile.uid,
                    String.valueOf(friend.uid),
                    userProfile.name,
                    userProfile.picUrl, userProfile.gender,
                    text,
                    "BUTTON_ACTION_OPEN_FRIEND_MGT_ACT");
        }
    }

    public void onPalAction(int action) {
        // Only action 1 sends a request; any other value is ignored.
        if (action == 1)
            sendPalRequest(friend.uid);
    }

    private boolean setWaitDialogShown(boolean show) {
        FragmentManager fm = getChildFragmentManager();
        WaitDialog waitDialog = (WaitDialog) fm.findFragmentByTag("DIALOG_WAIT");
        // A new wait dialog is shown only if none exists and the fragment is resumed, which avoids
        // showing a dialog after state has been saved; the return value is true only when a dialog
        // was shown or dismissed.
        if (waitDialog == null && show && isResumed()) {
            WaitDialog.newInstance().show(getChildFragmentManager(), "DIALOG_WAIT");
            return true;
        } else if (waitDialog != null && !show) {
            waitDialog.dismissAllowingStateLoss();
            return true;
        }

        return false;
    }

    private void bindAchievement(PalInfo achievement) {
        TextView joinDateView = (TextView) rootView.findViewById(R.id.joinDate);
        ViewGroup dataCleansedView = (ViewGroup) rootView.findViewById(R.id.dataCleansed);

        // Timestamps are in seconds, so they are multiplied by 1000 for Date; zero or negative
        // values show the "no exercise" text instead of a date.
        long time = achievement.since;
        joinDateView.setVisibility(View.VISIBLE);
        String text;
        if (time > 0) {
            // The pattern uses the device's default locale for month names.
            Date d = new Date(time * 1000L);
            SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d, y");
            text = String.format("%s - %s",
                    getString(R.string.memberSince),
                    dateFormat.format(d));
        } else {
            text = String.format("%s - %s",
                    getString(R.string.memberSince),
                    getString(R.string.noExercise));
        }
        joinDateView.setText(text);

        TextView rawDataView = (TextView) rootView.findViewById(R.id.rawData);
        time = achievement.latestSync;
        dataCleansedView.setVisibility(View.VISIBLE);
        if (time > 0) {
            Date d = new Date(time * 1000L);
            // Fields are assembled by hand from the deprecated Date getters, giving a four-digit
            // year and two-digit month, day and time parts in the default time zone.
            text = String.format("%02d/%02d/%02d %02d:%02d:%02d",
                    d.getYear() + 1900, d.getMonth() + 1, d.getDate(),
                    d.getHours(), d.getMinutes(), d.getSeconds());
        } else {
            text = getString(R.string.noExercise);
        }
        rawDataView.setText(text);

        // Integer counts use grouping separators, for example 1234567 steps shows as "1,234,567".
        DecimalFormat df = new DecimalFormat("###,###,###,###,###");

        TextView valueView = (TextView) rootView.findViewById(R.id.step_count_value);
        valueView.setText(df.format(achievement.steps));

        valueView = (TextView) rootView.findViewById(R.id.calorie_value);
        // Calories are divided by 1000 with integer division, so 25400 shows as "25" and any
        // remainder is dropped.
        valueView.setText(df.format(achievement.calories / 1000L));

        valueView = (TextView) rootView.findViewById(R.id.distance_value);
        WorkoutFormatter workoutFormatter = new WorkoutFormatter(getContext());
        df = new DecimalFormat("###,###,###,###,###.##");
        // The stored distance divided by 1000 is treated as kilometres and converted to miles when
        // the formatter is not metric; for example 12340 gives 12.34 km, shown with at most two
        // decimals.
        double distance = achievement.distance / 1000.0;
        if (!workoutFormatter.isMetric())
            distance = AppUtils2.kmToMiles(distance);
        valueView.setText(df.format(distance));

        valueView = (TextView) rootView.findViewById(R.id.cardio_day_value);
        // The pattern goes back to whole numbers for days, score, ranking and total.
        df = new DecimalFormat("###,###,###,###,###");
        valueView.setText(df.format(achievement.aerobicDays));

        valueView = (TextView) rootView.findViewById(R.id.qScore);
        valueView.setText(df.format(achievement.qscore));

        valueView = (TextView) rootView.findViewById(R.id.ranking);
        valueView.setText(df.format(achievement.ranking));

        valueView = (TextView) rootView.findViewById(R.id.total);
        valueView.setText(df.format(achievement.total));
        // Totals below 10 hide the numeric total and show the alternative total2 view instead;
        // from 10 up it is the other way round.
        valueView.setVisibility((achievement.total < 10L) ? View.GONE : View.VISIBLE);
        valueView = (TextView) rootView.findViewById(R.id.total2);
        valueView.setVisibility((achievement.total >= 10L) ? View.GONE : View.VISIBLE);

        final int[] viewIds = new int[]{
                R.id.gold_value,
                R.id.silver_value,
                R.id.bronze_value,
        };

        // Every medal count starts at "0" so that ranks missing from the list still show a value.
        for (int i = 0; i < viewIds.length; i++) {
            valueView = (TextView) rootView.findViewById(viewIds[i]);
            valueView.setText("0");
        }

        for (int i = 0; i < achievement.achievements.size(); i++) {
            PalInfo.PalAchievement achievementLevel
                    = achievement.achievements.get(i);
            // Ranks 1 to 3 map to gold, silver and bronze by index rank minus one, so rank 2
            // writes to the silver view; other ranks are skipped to stay within the array.
            if (achievementLevel.rank >= 1 && achievementLevel.rank <= 3) {
                valueView = (TextView) rootView.findViewById(viewIds[achievementLevel.rank - 1]);
                valueView.setText(df.format(achievementLevel.count));
            }
        }
    }

    private void showQuickMessageDialog(String message, int preDef) {
        UserProfile user = UserProfile.load(getActivity());
        UserProfile.PushMessage2 pushMessage = new UserProfile.PushMessage2(
                System.currentTimeMillis() / 1000L,
                user.uid,
                String.valueOf(friend.uid),
                user.name,
                user.picUrl, user.gender, message,
                "BUTTON_ACTION_OPEN_MSG_ACT"
        );
        // A preDef of -1 means free text, so no preset index is attached.
        if (preDef != -1)
            pushMessage.setPreDef(preDef);

        FragmentManager fragmentManager = getChildFragmentManager();
        Fragment dialog = fragmentManager.
                findFragmentByTag("DIALOG_SEND_MSG");
        // The tag check keeps a second send dialog from stacking on top of one already open, for
        // example after a double tap.
        if (dialog == null) {
            AccountDialogFragment.newInstance(
                    AccountDialogFragment.CMD_SEND_MESSAGE,
                    pushMessage.toFullJsonString()).show(fragmentManager,
                    "DIALOG_SEND_MSG");
        }
    }

    private void sendPalRequest(long uid) {
        // The callback is created before the request so the wait dialog and result handling are
        // wired up before execute runs.
        ApiRequest request
                = ApiClient.requestFriend(uid, 1, new ApiRequest.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response) {
                // The wait dialog is closed first so that any result dialog shown next appears on
                // its own.
                setWaitDialogShown(false);

                ApiError error = response.getError();
                if (error == null) {
                    JSONObject retData = response.getData();
                    try {
                        // A missing or non-numeric "result" field throws JSONException, which is
                        // only printed, so the user sees no message in that case.
                        long resultCode = retData.getLong("result");
                        // OK
                        if (resultCode == 0L) {
                            int msgId = R.string.yourRequestIsApplied;
                            Toast.makeText(getContext(), getString(msgId),
                                    Toast.LENGTH_LONG).show();
                        }
                        // Report (resultCode)
                        else {
                            // Non-zero server results go through the same code-to-message mapping
                            // as transport errors.
                            showResultMessage((int) resultCode);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    showResultMessage(error.code);
                }

                // Cleared after handling so that onDestroyView does not cancel a request that has
                // already finished.
                netRequest = null;
            }
        });

        // A null request means the client refused to build it; the code then reports 10 if a valid
        // token exists and 6 otherwise, which shows the expired-token message.
        if (request != null) {
            setWaitDialogShown(true);
            netRequest = request.execute();
        } else {
            NetAccessToken accessToken = NetAccessToken.getCurrent();
            int errorCode = (accessToken != null && accessToken.isValid()) ? 10 : 6;
            showResultMessage(errorCode);
        }
    }

    private void showResultMessage(int resultCode) {
        String errMsg = String.format("%s (%d)",
                getString(R.string.operationFailed),
                resultCode);

        // Unknown codes keep the generic "operation failed (code)" text, for example "… (42)".
        switch (resultCode) {
            case 20:
                errMsg = getString(R.string.alreadyBecameFriend);
                break;
            case 21:
                errMsg = getString(R.string.SomeoneAlreadyRequestFriend);
                break;
            case 6:
                errMsg = String.format("%s",
                        getString(R.string.tokenIsExpired));
                // Code 6 also clears the current token, so later requests are built without it.
                NetAccessToken.setCurrent(null);
                break;
        }

        // When the network is down, this message replaces any code-specific text.
        boolean networkAvailable = NetworkUtils.isNetworkAvailable(getActivity());
        if (!networkAvailable)
            errMsg = getString(R.string.networkNotAvailable);

        // A dialog is shown only when the fragment is resumed and none is open; when it is not
        // resumed, a toast carries the message so it is not lost.
        if (isResumed()) {
            FragmentManager fm = getChildFragmentManager();
            MessageDialog dlg
                    = (MessageDialog) fm.findFragmentByTag("DIALOG_MSG");
            if (dlg == null) {
                DialogFragment msgDialog = MessageDialog.newInstance(
                        -1,
                        R.drawable.ic_action_alert_warning_dark_theme,
                        getString(R.string.alert),
                        errMsg,
                        getString(android.R.string.ok),
                        null);
                msgDialog.setCancelable(true);
                msgDialog.show(fm, "DIALOG_MSG");
            }
        } else {
            Toast.makeText(getContext(), errMsg,
                    Toast.LENGTH_LONG).show();
        }
    }

    private void showSendMessageDialog(
            String uid, String owner,
            String userName, String userPicUrl, int gender,
            String message,
            String action) {
        FragmentManager fragmentManager = getChildFragmentManager();
        Fragment msgDialog = fragmentManager.
                findFragmentByTag("DIALOG_SEND_MSG");
        // Same duplicate-dialog guard as showQuickMessageDialog, but the message is only built
        // when a dialog will actually be shown.
        if (msgDialog == null) {
            UserProfile.PushMessage2 pushMessage
                    = new UserProfile.PushMessage2(
                    System.currentTimeMillis() / 1000L,
                    uid, owner, userName, userPicUrl, gender,
                    message,
                    action);
            AccountDialogFragment.newInstance(
                    AccountDialogFragment.CMD_SEND_MESSAGE,
                    pushMessage.toFullJsonString()
            ).show(fragmentManager, "DIALOG_SEND_MSG");
        }
    }

    private void openFriendMessage() {
        Intent intent = new Intent(getActivity(), FriendMessageActivity.class);

        Bundle args = new Bundle();
        // The messaging screen receives the uid as a string and the display name through intent
        // extras.
        args.putString("uid", String.valueOf(friend.uid));
        args.putString("name", friend.name);
        intent.putExtras(args);

        startActivity(intent);
    }

    private void showOptionsMenu() {
        final String[] menuItems;
        TypedArray typedArray;
        // Members and non-members get different menu arrays, and their order must match the which
        // values handled in onOptionSelected.
        if (isPalMember) {
            menuItems = getResources()
                    .getStringArray(R.array.options_menu_fitness_pals2);
            typedArray = getResources()
                    .obtainTypedArray(
                            R.array.options_icons_fitness_pals2);
        } else {
            menuItems = getResources()
                    .getStringArray(R.array.options_menu_fitness_pals3);
            typedArray = getResources()
                    .obtainTypedArray(
                            R.array.options_icons_fitness_pals3);
        }
        // Each icon id is read from the typed array, with 0 for an entry that is not a resource,
        // and the array is recycled afterwards as TypedArray requires.
        final int[] iconIds = new int[typedArray.length()];
        for (int i = 0; i < typedArray.length(); i++)
            iconIds[i] = typedArray.getResourceId(i, 0);
        typedArray.recycle();

        FragmentManager fragmentManager = getChildFragmentManager();
        Fragment menuDialog = fragmentManager.findFragmentByTag("OPTIONS_MENU");
        // Id 0 is the value onOptionSelected checks for, and the tag check stops a second menu
        // from opening.
        if (menuDialog == null) {
            menuDialog = OptionMenuDialog.newInstance(
                    0,
                    getString(R.string.alert),
                    menuItems,
                    iconIds,
                    true);
            ((OptionMenuDialog) menuDialog).show(fragmentManager,
                    "OPTIONS_MENU");
        }
    }

    private void onMessageAction() {
        // Members open the messaging screen directly, with the same intent as a free-form write.
        openFriendMessage();
    }

    private void showPalRequestDialog() {
        FragmentManager fm = getChildFragmentManager();
        Fragment dlg = fm.findFragmentByTag("DIALOG_FITNESS_PALS_REQUEST");
        // The account dialog receives the friend's uid as a string and reports back through
        // onResult with CMD_REQUEST_FRIEND.
        if (dlg == null) {
            AccountDialogFragment.newInstance(
                    AccountDialogFragment.CMD_REQUEST_FRIEND,
                    String.valueOf(friend.uid)).show(fm,
                    "DIALOG_FITNESS_PALS_REQUEST");
        }
    }

}
