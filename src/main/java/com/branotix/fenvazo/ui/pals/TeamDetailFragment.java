/*
 * Shows one club team's details: it reads the team from the fragment arguments or saved state as
 * JSON, fills the header views, and fetches a fresh copy from the server when the network is up.
 * The fresh copy keeps the local rankings, is saved through ClubDataManager and is redrawn into
 * rating dots, rule text and notes. The join menu opens a confirmation dialog with id 0. Its
 * positive button then leads either to the coupon or serial-number dialogs, which end in
 * submitCoupon, or straight to joinFreeTeam. teamInfo and pendingRequest are shared by the
 * lifecycle callbacks and the request callbacks, and rootView must be inflated before any refresh
 * runs.
 */
package com.branotix.fenvazo.ui.pals;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.branotix.ilib.net.v2.ApiClient;
import com.branotix.ilib.net.v2.ApiError;
import com.branotix.ilib.net.v2.ApiRequest;
import com.branotix.ilib.net.v2.ApiResponse;
import com.branotix.ilib.net.v2.NetAccessToken;
import com.branotix.ilib.net.v2.RequestHandle;
import com.branotix.fenvazo.R;
import com.branotix.fenvazo.iLifeApp;
import com.branotix.fenvazo.ui.StreetViewUpdateReceiver.StreetViewUpdateListener;

import app.club.ClubDataManager;
import app.heartrate.CouponDialog;
import app.heartrate.MessageDialog;
import app.heartrate.SerialNumberDialog;
import app.heartrate.WaitDialog;
import display.DisplayUtils;
import logging.Logger;
import util.NetworkUtils;
import app.fitness.AppSettings;
import app.fitness.UserProfile;
import app.util.AppUtils2;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TeamDetailFragment extends Fragment implements MessageDialog.MessageDialogListener, CouponDialog.CouponInputListener
        , SerialNumberDialog.SerialNumberInputListener, StreetViewUpdateListener {
    private static final String TAG = TeamDetailFragment.class.getSimpleName();

    /**
     * Inflated in onCreateView; every view lookup goes through it, so refreshViews, showSummary
     * and showNotes must not run before onCreateView.
     */
    private View rootView;
    /**
     * Set from the arguments in onCreate, overridden by saved state, and replaced by the server
     * copy in reloadTeam.
     */
    private QSportClubTeamInfo teamInfo;
    /**
     * Icon URL last handed to logo loading; refreshViews starts a download only when
     * teamInfo.iconUrl differs from it, so repeated refreshes do not fetch the same image again.
     */
    private String lastPhotoUrl = "";
    /**
     * True between onResume and onPause; onStreetViewUpdate acts only while it is set.
     */
    private boolean resumed;
    /**
     * Connectivity as last seen; onStreetViewUpdate compares the current state against it to
     * detect a change rather than react to every update.
     */
    private boolean networkAvailable;
    /**
     * Profile loaded in onCreateView; its uid is compared with the team's captainId to decide
     * whether the join menu appears.
     */
    private UserProfile settingsStore;
    /**
     * Handle of the in-flight server request; each response callback clears it, onResume skips its
     * refresh while it is set, and onDestroy cancels it.
     */
    private RequestHandle pendingRequest;

    /**
     * Defers updateRating until the first layout pass, because populateDots divides by the dots
     * container's width, which is only known after layout.
     */
    private void addLayoutListener() {
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first, so later layout passes do not rebuild the
                // dots again.
                rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                updateRating();
            }
        });
    }

    /**
     * Builds five rating slots: num full dots, an optional half dot, then empty dots, each 10dp
     * square with a 3dp left gap except the first. It then wraps them into rows. Example: num 3
     * with showHalf makes three full dots, a half dot with a 3dp gap, and one empty dot, five in
     * total.
     */
    private void populateDots(int num, boolean showHalf) {
        ViewGroup containerV = (ViewGroup) rootView.findViewById(R.id.dots_container);
        // Clears earlier dots so a refresh replaces the rows instead of appending to them.
        if (containerV.getChildCount() > 0)
            containerV.removeAllViews();

        int width = containerV.getWidth();
        // Dots per row from the container width, ignoring the margins; for example a 300px
        // container with 10dp equal to 30px gives 10 columns. A laid-out container with a nonzero
        // width is needed here.
        int columns = width / (int) DisplayUtils.dpToPx(10, getContext());
        ImageView iv;
        ArrayList<View> dots = new ArrayList<>();
        // Counts the slots of five still unfilled; every full dot decrements it, so after three
        // full dots it is 2.
        int remain = 5;
        for (int i = 0; i < num; i++, remain--) {
            iv = new ImageView(getContext());
            iv.setImageResource(R.drawable.ic_rating_full);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int)DisplayUtils.dpToPx(10, getContext())
                    , (int)DisplayUtils.dpToPx(10, getContext()));
            lp.setMargins((int)DisplayUtils.dpToPx(i == 0 ? 0.0f : 3.0f, getContext()), 0, 0, 0);
            iv.setLayoutParams(lp);
            dots.add(iv);
        }

        if (showHalf) {
            iv = new ImageView(getContext());
            iv.setImageResource(R.drawable.ic_rating_half);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int)DisplayUtils.dpToPx(10, getContext())
                    , (int)DisplayUtils.dpToPx(10, getContext()));
            // The half dot gets no left gap only when no full dot precedes it, that is when remain
            // is still 5.
            lp.setMargins((int)DisplayUtils.dpToPx(remain == 5 ? 0.0f : 3.0f, getContext()), 0, 0, 0);
            iv.setLayoutParams(lp);
            dots.add(iv);
            remain--;
        }
        // left counts down alongside the empty-dot loop; it equals 5 only when no full or half dot
        // came first, which gives that first empty dot no gap.
        int left = remain;
        for (int i = 0; i < remain; i++, left--) {
            iv = new ImageView(getContext());
            iv.setImageResource(R.drawable.ic_rating_empty);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int)DisplayUtils.dpToPx(10, getContext())
                    , (int)DisplayUtils.dpToPx(10, getContext()));
            lp.setMargins((int)DisplayUtils.dpToPx(left == 5 ? 0.0f : 3.0f, getContext()), 0, 0, 0);
            iv.setLayoutParams(lp);
            dots.add(iv);
        }
        // wrap the dots into horizontal rows that fit the container width
        ArrayList<LinearLayout> linearsList = new ArrayList<>();
        LinearLayout line = null;
        for (int i = 0; i < dots.size(); i++) {
            // Starts a new horizontal row every columns dots; with 4 columns, five dots become a
            // row of four and a row of one.
            if ((i % columns) == 0) {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT
                        , LinearLayout.LayoutParams.WRAP_CONTENT);
                line = new LinearLayout(getContext());
                line.setOrientation(LinearLayout.HORIZONTAL);
                line.setLayoutParams(lp);
                linearsList.add(line);
            }
            line.addView(dots.get(i));
        }
        for (int i = 0; i < linearsList.size(); i++)
            containerV.addView(linearsList.get(i));
    }

    /**
     * Joins the formatted rules into one text, separated by CRLF; a rule that formats to an empty
     * string is skipped. A separator is added after every entry except the one at the last index,
     * and an empty list yields an empty string.
     */
    private String buildDetailText(ArrayList<QSportClubTeamInfo.TeamRule> rules) {
        String text = "";
        QSportClubTeamInfo.TeamRule rule;
        String ruleText;
        for (int i = 0; i < rules.size(); i++) {
            rule = rules.get(i);
            ruleText = formatStat(rule);
            if (ruleText.length() > 0) {
                if (i < (rules.size() - 1))
                    ruleText = ruleText + "\r\n";
                text += ruleText;
            }
        }

        return text;
    }

    /**
     * Turns one rule into a sentence from team_rule_pattern with five arguments: indicator,
     * threshold, unit, points and an optional minimum clause. A condition of -1 or an unknown type
     * gives an empty string, so buildDetailText leaves that rule out.
     */
    private String formatStat(QSportClubTeamInfo.TeamRule rule) {
        // The integer formatter groups thousands, so 12345 prints as 12,345; the second keeps at
        // most one decimal and drops a trailing zero, so 1.5 stays 1.5 and 5.0 prints as 5.
        DecimalFormat kmFormatter = new DecimalFormat("###,###,###");
        DecimalFormat timeFormatter = new DecimalFormat("###,###,###.#");
        boolean metric = AppSettings.getInstance(getActivity()).isMetric();
        if (rule.condition == -1)
            return "";

        if (rule.type == QSportClubTeamInfo.TeamRule.TYPE_BASIC) {
            String indicator = getString(R.string.team_best_num_count);
            // A condition of zero or less leaves the threshold blank instead of printing 0; points
            // and minimum below follow the same rule.
            String kmStr = String.format("%s", rule.condition > 0 ? kmFormatter.format(rule.condition) : "");
            String pointsUnit = getString(R.string.team_points);
            String pointsStr = String.format("%s", rule.points > 0 ? kmFormatter.format(rule.points) : "");
            String minumumStr = String.format("%s", rule.minimum > 0 ? kmFormatter.format(rule.minimum) : "");
            // The minimum clause is added only when minimum is positive, built from
            // team_min_duration with the amount and the unit.
            String statPart = (rule.minimum > 0) ? String.format(getString(R.string.team_min_duration), minumumStr, pointsUnit) : "";
            String statDetail = String.format(getString(R.string.team_rule_pattern), indicator, kmStr, pointsUnit, pointsStr, statPart);
            return statDetail;
        } else if (rule.type == QSportClubTeamInfo.TeamRule.TYPE_BONUS) {
            String indicator = getString(R.string.team_best_walking_distance);
            // The raw value is divided by 1000 and labelled in kilometres, or converted to miles
            // when the setting is not metric; for example 2500 shows as 2.5 km.
            double km = rule.condition / 1000.0;
            if(! metric)
                km = AppUtils2.kmToMiles(km);

            // The positive check uses the raw condition, while the printed number is the converted
            // distance.
            String kmStr = String.format("%s", rule.condition > 0 ? timeFormatter.format(km) : "");
            String unitStr = getString(metric ? R.string.team_km : R.string.team_mile);
            String pointsStr = String.format("%s", rule.points > 0 ? kmFormatter.format(rule.points) : "");
            // The minimum goes through the same division and mile conversion as the threshold.
            km = rule.minimum / 1000.0;
            if(! metric)
                km = AppUtils2.kmToMiles(km);

            String minumumStr = String.format("%s", rule.minimum > 0 ? timeFormatter.format(km) : "");
            String statPart = (rule.minimum > 0) ? String.format(getString(R.string.team_min_duration), minumumStr, unitStr) : "";
            String statDetail = String.format(getString(R.string.team_rule_pattern), indicator, kmStr, unitStr, pointsStr, statPart);
            return statDetail;
        } else if (rule.type == QSportClubTeamInfo.TeamRule.TYPE_EXTRA) {
            // This type labels both the threshold and the minimum in minutes.
            String indicator = getString(R.string.team_best_minutes);
            String kmStr = String.format("%s", rule.condition > 0 ? kmFormatter.format(rule.condition) : "");
            String pointsUnit = getString(R.string.team_minutes);
            String pointsStr = String.format("%s", rule.points > 0 ? kmFormatter.format(rule.points) : "");
            String minumumStr = String.format("%s", rule.minimum > 0 ? kmFormatter.format(rule.minimum) : "");
            String statPart = (rule.minimum > 0) ? String.format(getString(R.string.team_min_duration), minumumStr, pointsUnit) : "";
            String statDetail = String.format(getString(R.string.team_rule_pattern), indicator, kmStr, pointsUnit, pointsStr, statPart);
            return statDetail;
        }

        return "";
    }

    /**
     * Sends the coupon join request. A response result of 0 shows a success toast, while any other
     * result, or a transport error code, goes to showErrorDialog. When no request can be built,
     * the code depends on the current token: 10 if it is valid, which shows the generic message
     * with (10), otherwise 6.
     */
    private void submitCoupon(long team_id, String who, String coupon_code) {
        ApiRequest request = ApiClient.joinTeamWithCoupon(team_id, who, coupon_code, new ApiRequest.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response) {
                // The wait dialog is dismissed first, so it closes on every response path,
                // including a JSON parse failure.
                toggleWaitDialog(false);
                ApiError error = response.getError();
                if (error == null) {
                    JSONObject jObject = response.getJson();
                    try {
                        long result = jObject.getLong("result");
                        if (result == 0L)
                            Toast.makeText(getContext(), getString(R.string.coupon_active_msg), Toast.LENGTH_LONG).show();
                        else
                            showErrorDialog((int) result);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    showErrorDialog(error.code);
                }

                // Cleared after handling, so onResume may refresh again and onDestroy has nothing
                // to cancel.
                pendingRequest = null;
            }
        });

        if (request != null) {
            // The wait dialog is shown only when a request was actually built.
            toggleWaitDialog(true);
            pendingRequest = request.execute();
        } else {
            NetAccessToken token = NetAccessToken.getCurrent();
            int err = (token != null && token.isValid()) ? 10 : 6;
            showErrorDialog(err);
        }
    }

    /**
     * Joins a team without a coupon. On result 0 it shows a notice and sends a local broadcast so
     * that local receivers of that action can refresh. Failures go through showErrorDialog, with
     * the same 10 or 6 fallback as submitCoupon when no request can be built.
     */
    private void joinFreeTeam(long team_id) {

        ApiRequest request = ApiClient.joinTeam(team_id, new ApiRequest.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response) {
                toggleWaitDialog(false);
                ApiError error = response.getError();
                if (error == null) {
                    JSONObject jObject = response.getJson();
                    try {
                        long result = jObject.getLong("result");
                        if (result == 0L) {
                            Toast.makeText(getContext(), getString(R.string.open_team_join_notice), Toast.LENGTH_LONG).show();
                            // The action name is the app_domain string resource followed by
                            // PALS_ACTION_COMMAND, and it carries pending_event_refresh set to
                            // true.
                            String actionStr = getString(R.string.app_domain) + "PALS_ACTION_COMMAND";
                            Intent srIntent = new Intent(actionStr);
                            srIntent.putExtra("pending_event_refresh", true);
                            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(srIntent);
                        } else
                            showErrorDialog((int) result);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    showErrorDialog(error.code);
                }

                pendingRequest = null;
            }
        });

        if (request != null) {
            pendingRequest = request.execute();
            toggleWaitDialog(true);
        } else {
            NetAccessToken token = NetAccessToken.getCurrent();
            int err = (token != null && token.isValid()) ? 10 : 6;
            showErrorDialog(err);
        }
    }

    /**
     * Fetches the current team by id. It keeps the local weekly and monthly rankings, saves the
     * merged team and redraws if the fragment is resumed. A nonzero result leaves teamInfo
     * unchanged and shows no dialog.
     */
    private void reloadTeam() {
        ApiRequest request = ApiClient.getTeam(Long.valueOf(teamInfo.teamId), new ApiRequest.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response) {
                ApiError error = response.getError();
                if (error == null) {
                    JSONObject jObject = response.getJson();
                    try {
                        long result = jObject.getLong("result");
                        if (result == 0L) {
                            QSportClubTeamInfo team = QSportClubTeamInfo.fromJson(jObject);
                            if (team != null) {
                                // A parsed team whose id is zero or negative is reported as error
                                // 3 instead of replacing the shown team.
                                if (Long.valueOf(team.teamId) <= 0) {
                                    showErrorDialog(3);
                                    return;
                                }

                                // rankings are not part of the response, keep the local ones
                                int oldRank = teamInfo.weekRanking;
                                int oldRankL = teamInfo.monthRanking;
                                teamInfo = team;
                                teamInfo.weekRanking = oldRank;
                                teamInfo.monthRanking = oldRankL;
                                // The merged copy, with the old rankings, is persisted through
                                // ClubDataManager.
                                ClubDataManager.saveTeam(getActivity(), teamInfo);

                                // When the fragment is not resumed, the next onResume redraws
                                // instead, because pendingRequest is null by then.
                                if(isResumed())
                                    refreshViews();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    showErrorDialog(error.code);
                }

                pendingRequest = null;
            }
        });


        if (request != null) {
            pendingRequest = request.execute();
        } else {
            NetAccessToken token = NetAccessToken.getCurrent();
            int err = (token != null && token.isValid()) ? 10 : 6;
            showErrorDialog(err);
        }
    }

    /**
     * The team travels as a JSON string under the teamInfo key of the arguments Bundle, and
     * onCreate parses it back.
     */
    public static TeamDetailFragment newInstance(QSportClubTeamInfo team) {
        TeamDetailFragment fragment = new TeamDetailFragment();
        Bundle args = new Bundle();
        String jsonString = team.toJsonString();
        args.putString("teamInfo", jsonString);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Maps known error codes to messages; any other code gets the generic fetch-error text with
     * the code appended, such as "(10)". While resumed it shows one MessageDialog tagged
     * DIALOG_MSG, with id -1 so onDialogPositive ignores it. Otherwise it shows a toast, which
     * needs no fragment transaction.
     */
    private void showErrorDialog(int nError) {
        String errMsg = String.format("%s (%d)", getString(R.string.exercise_data_fetch_error), nError);
        switch (nError) {
            case 2:
                errMsg = getString(R.string.team_join_covered);
                break;

            case 3:
                errMsg = getString(R.string.team_id_not_valid);
                break;

            case 5:
                errMsg = getString(R.string.no_network_connected);
                break;

            case 6:
                errMsg = getString(R.string.temp_error);
                // Besides the message, code 6 passes null to NetAccessToken.setCurrent.
                NetAccessToken.setCurrent(null);
                break;

            case 7:
                errMsg = getString(R.string.team_covered);
                break;

            case 18:
                errMsg = getString(R.string.coupon_locked);
                break;

            case 20:
                errMsg = getString(R.string.coupon_already_exchanged);
                break;

            case 21:
                errMsg = getString(R.string.coupon_not_exist);
                break;

            default:
                break;
        }

        // When there is no network, the no-network notice replaces whatever message the code
        // selected.
        if (!NetworkUtils.isNetworkAvailable(getActivity()))
            errMsg = getString(R.string.no_network_notice);

        if (isResumed()) {
            FragmentManager fm = getChildFragmentManager();
            DialogFragment dialog = (MessageDialog) fm.findFragmentByTag("DIALOG_MSG");
            // The tag lookup keeps a second error from stacking another dialog over one already
            // shown.
            if (dialog == null) {
                dialog = MessageDialog.newInstance(-1, R.drawable.ic_small_bulb
                        , getString(R.string.global_notice_title), errMsg, getString(android.R.string.ok), null);
                dialog.setCancelable(true);
                dialog.show(fm, "DIALOG_MSG");
            }
        } else {
            Toast.makeText(getContext(), errMsg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the spinner dialog only when none exists and the fragment is resumed, and dismisses an
     * existing one on false. It returns true only when it changed something.
     * dismissAllowingStateLoss lets a response callback close it even after state has been saved.
     */
    private boolean toggleWaitDialog(boolean bShow) {
        DialogFragment dialog = (WaitDialog) getChildFragmentManager().findFragmentByTag("DIALOG_WAIT");
        if (dialog == null && bShow && isResumed()) {
            dialog = WaitDialog.newInstance();
            dialog.show(getChildFragmentManager(), "DIALOG_WAIT");
            return true;
        } else if (dialog != null && (!bShow)) {
            dialog.dismissAllowingStateLoss();
            return true;
        }

        return false;
    }

    /**
     * Splits the rating into whole dots and a half dot: 3.4 gives three full, one half and one
     * empty; 3.7 rounds to four full and one empty; 3.0 gives three full and two empty.
     */
    private void updateRating() {
        int rating = (int)teamInfo.rating;
        // a fraction up to one half shows a half dot, a larger one rounds up
        double more = teamInfo.rating - rating;
        boolean showHalfDot = false;
        if(more > 0 && more <= 0.5)
            showHalfDot = true;
        else if(more > 0.5)
            rating++;

        populateDots(rating, showHalfDot);
    }

    /**
     * Rebinds every view from teamInfo after a reload or on resume. It shows memberCount plus one
     * as the member count and decides whether the join menu appears.
     */
    private void refreshViews() {
        ImageView logoView = (ImageView) rootView.findViewById(R.id.cover_image);
        // A new download starts only for a non-empty icon URL that differs from the last one
        // loaded.
        if (teamInfo.iconUrl.length() > 0 && (! teamInfo.iconUrl.equals(lastPhotoUrl))) {
            lastPhotoUrl = teamInfo.iconUrl;
            PalsHelper.TeamLogoLoadTask loadTask = new PalsHelper.TeamLogoLoadTask(getContext(), Long.valueOf(teamInfo.teamId), logoView, true, null);
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    new String[]{teamInfo.iconUrl});
        }

        TextView headView = (TextView) rootView.findViewById(R.id.team_name);
        headView.setText(teamInfo.name);

        TextView statView = (TextView) rootView.findViewById(R.id.team_capt_id);
        statView.setText(teamInfo.getDisplayName());

        statView = (TextView) rootView.findViewById(R.id.team_privacy);
        statView.setText(getString(teamInfo.privacy == QSportClubTeamInfo.PRIVACY_HIDDEN ? R.string.team_privacy_hidden : R.string.team_privacy_visible));

        statView = (TextView) rootView.findViewById(R.id.count_member);
        statView.setText(String.format(getString(R.string.team_member_fmt), teamInfo.memberCount + 1));

        ViewGroup share = (ViewGroup) rootView.findViewById(R.id.dots_container);
        // Dots are redrawn here only when they already exist, which means the container has been
        // laid out; before that, the layout listener draws them.
        if (share.getChildCount() > 0)
            updateRating();

        String detailStr = buildDetailText(teamInfo.rules);
        showSummary(detailStr);
        showNotes(teamInfo.description);

        // the join menu is offered only for visible teams the user does not captain
        setHasOptionsMenu(teamInfo.privacy == QSportClubTeamInfo.PRIVACY_VISIBLE
                && (!settingsStore.uid.equalsIgnoreCase(teamInfo.captainId)));

        // Invalidating makes the host rebuild its menu, so onCreateOptionsMenu runs under the new
        // setting.
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Runs on each connectivity or update broadcast. Only a change while resumed counts: going
     * from offline to online triggers reloadTeam, and going online to offline just records the new
     * state.
     */
    @Override
    public void onStreetViewUpdate() {
        boolean bNetwork = NetworkUtils.isNetworkAvailable(getActivity());
        if (resumed && (bNetwork != networkAvailable)) {
            if (bNetwork)
                reloadTeam();

            networkAvailable = bNetwork;
        }
    }

    /**
     * Acts only for the join confirmation, dialog id 0, and stops with a toast if the team is
     * already among the joined teams. TYPE_OPEN teams go through the coupon dialog when an account
     * id exists, or through the serial-number dialog first when it does not; every other type
     * joins directly.
     */
    @Override
    public void onDialogPositive(int dialogId) {
        if (dialogId == 0) {
            ArrayList<QSportClubTeamInfo> joinedTeams = ClubDataManager.getInstance(getContext()).getJoinedTeams();
            for (int i = 0; i < joinedTeams.size(); i++) {
                if (joinedTeams.get(i).teamId.equalsIgnoreCase(teamInfo.teamId)) {
                    Toast.makeText(getContext(), getString(R.string.team_join_covered), Toast.LENGTH_LONG).show();
                    return;
                }
            }

            if (teamInfo.teamType == QSportClubTeamInfo.TYPE_OPEN) {
                String coupon_id = ((iLifeApp) getActivity().getApplication()).getAppComponent().getAccountId();
                if (coupon_id != null && coupon_id.length() > 0) {
                    FragmentManager fm = getChildFragmentManager();
                    // The tag check keeps repeated confirmations from stacking a second input
                    // dialog.
                    if (fm.findFragmentByTag("INPUT_COUPON_CODE") != null)
                        return;

                    DialogFragment dlg = CouponDialog.newInstance();
                    dlg.show(fm, "INPUT_COUPON_CODE");
                    dlg.setCancelable(true);
                }
                else {
                    FragmentManager fm = getChildFragmentManager();
                    if (fm.findFragmentByTag("DIALOG_INPUT_SN") != null)
                        return;

                    DialogFragment dlg = SerialNumberDialog.newInstance(getString(R.string.team_serial_number_request));
                    dlg.show(fm, "DIALOG_INPUT_SN");
                    dlg.setCancelable(true);
                }
            } else {
                joinFreeTeam(Long.valueOf(teamInfo.teamId));
            }
        }
    }

    @Override
    public void onDialogsDismissed() {

    }

    /**
     * An empty summary keeps the spinner visible and hides the rule text; a non-empty one hides
     * the spinner and shows the text.
     */
    public void showSummary(String data) {
        boolean bShow = data != null && data.length() > 0;
        ProgressBar progress = (ProgressBar) rootView.findViewById(R.id.team_stats_progress);
        progress.setVisibility(bShow ? View.GONE : View.VISIBLE);
        TextView ruleView = (TextView) rootView.findViewById(R.id.team_rule_summary);
        if (ruleView != null) {
            ruleView.setText(data.length() > 0 ? data : getString(R.string.evt_no_desc));
        }
        ruleView.setVisibility(bShow ? View.VISIBLE : View.GONE);
    }

    /**
     * Unlike showSummary, always hides the spinner and shows the text, falling back to evt_no_desc
     * for empty content.
     */
    public void showNotes(String content) {
        ProgressBar progress = (ProgressBar) rootView.findViewById(R.id.team_notes_progress);
        progress.setVisibility(View.GONE);
        TextView notesView = (TextView) rootView.findViewById(R.id.team_description);
        if (notesView != null) {
            notesView.setText(content.length() > 0 ? content : getString(R.string.evt_no_desc));
        }
        notesView.setVisibility(View.VISIBLE);
    }

    /**
     * The CouponDialog callback: the entered code is submitted with the account id and the current
     * team id.
     */
    @Override
    public void onInputCoupon(String serialNumber) {
        String who = ((iLifeApp) getActivity().getApplication()).getAppComponent().getAccountId();
        submitCoupon(Long.valueOf(teamInfo.teamId), who, serialNumber);
    }

    @Override
    public void onSerialDialogCancelled(int return_type) {

    }

    /**
     * After a serial number is confirmed, the coupon dialog opens unless one is already showing; a
     * cancel does nothing.
     */
    @Override
    public void onSerialNumberEntered(String coupon_id, boolean canceled) {
        if (canceled)
            return;

        FragmentManager fm = getChildFragmentManager();
        if (fm.findFragmentByTag("INPUT_COUPON_CODE") == null) {
            DialogFragment dlg = CouponDialog.newInstance();
            dlg.show(fm, "INPUT_COUPON_CODE");
            dlg.setCancelable(true);
        }
    }

    /**
     * Forwards activity results to every child fragment, such as the dialogs opened here; an
     * exception in one child is swallowed so the remaining children still receive the result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        List<Fragment> fragList = getChildFragmentManager().getFragments();
        if (fragList != null) {
            List<Fragment> const_list = fragList;
            for (Fragment next : const_list) {
                try {
                    next.onActivityResult(requestCode, resultCode, data);
                } catch (Exception e) {
                }
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Saved state is read after the arguments, so on recreation the last saved team, possibly the
     * one refreshed by reloadTeam, wins over the original argument copy.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            String jsonString = args.getString("teamInfo");
            teamInfo = QSportClubTeamInfo.fromJsonString(jsonString);
        }

        if (savedInstanceState != null) {
            String jsonString = savedInstanceState.getString("teamInfo");
            teamInfo = QSportClubTeamInfo.fromJsonString(jsonString);
        }
    }

    /**
     * When the framework supplies no animation but a resource id is given, loads that animation
     * and attaches an empty listener; otherwise returns the framework's result.
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation superAni = super.onCreateAnimation(transit, enter, nextAnim);
        if (superAni == null && nextAnim != 0) {
            Animation animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            if (animation != null) {
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationStart(Animation animation) {

                    }
                });
            }
            return animation;
        } else
            return superAni;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.team_menu, menu);
        // The quit action from the shared menu resource is hidden, leaving the join action.
        MenuItem item = menu.findItem(R.id.action_quit);
        if (item != null)
            item.setVisible(false);
    }

    /**
     * Builds the view from local data first: it shows the cached logo, or the default logo plus a
     * background download, fills the header, and shows spinners for the rules and notes. It then
     * reloads from the server when online; offline, it warns and renders the local copy.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        settingsStore = UserProfile.load(getContext());
        // The menu stays off until refreshViews decides from privacy and captain.
        setHasOptionsMenu(false);
        rootView = inflater.inflate(R.layout.team_scoreboard_circle_layout, container, false);
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();

        ImageView logoView = rootView.findViewById(R.id.cover_image);
        logoView.setImageBitmap(PalsHelper.defaultTeamLogo(getContext()));
        // Recording the URL here stops the first refreshViews from downloading the same icon
        // again.
        lastPhotoUrl = teamInfo.iconUrl;
        if (PalsHelper.hasTeamLogo(getContext(), teamInfo.teamId)) {
            Bitmap bmp = PalsHelper.loadTeamLogo(getContext(), teamInfo.teamId);
            logoView.setImageBitmap(bmp);
        } else if(teamInfo.iconUrl.length() > 0) {
            Bitmap bmp = PalsHelper.defaultTeamLogo(getContext());
            logoView.setImageBitmap(bmp);
            PalsHelper.TeamLogoLoadTask loadTask = new PalsHelper.TeamLogoLoadTask(getContext(), Long.valueOf(teamInfo.teamId), logoView, false, null);
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    new String[]{teamInfo.iconUrl});
        }

        TextView headView = rootView.findViewById(R.id.team_name);
        headView.setText(teamInfo.name);

        TextView statView = rootView.findViewById(R.id.count_member);
        statView.setText(String.format(getString(R.string.team_member_fmt), teamInfo.memberCount + 1));

        statView = rootView.findViewById(R.id.team_capt_id);
        statView.setText(teamInfo.getDisplayName());

        statView = rootView.findViewById(R.id.team_privacy);
        statView.setText(getString(teamInfo.privacy == QSportClubTeamInfo.PRIVACY_HIDDEN ? R.string.team_privacy_hidden : R.string.team_privacy_visible));

        statView = rootView.findViewById(R.id.team_description);
        statView.setText("");

        statView = rootView.findViewById(R.id.team_rule_summary);
        statView.setText("");

        ProgressBar progress = rootView.findViewById(R.id.team_notes_progress);
        progress.setVisibility(View.VISIBLE);
        progress = rootView.findViewById(R.id.team_stats_progress);
        progress.setVisibility(View.VISIBLE);

        // Must be registered before the first layout so the rating dots are drawn once the width
        // is known.
        addLayoutListener();

        networkAvailable = NetworkUtils.isNetworkAvailable(getActivity());
        if (networkAvailable)
            reloadTeam();
        else {
            Toast.makeText(getContext(), getString(R.string.no_network_notice),Toast.LENGTH_LONG).show();
            refreshViews();
        }

        return rootView;
    }


    /**
     * Cancels any in-flight request so its callback does not run against a destroyed fragment.
     */
    @Override
    public void onDestroy() {
        Logger.debug(TAG, "onDestroy");
        if(pendingRequest != null)
            pendingRequest.cancel(true);

        super.onDestroy();
    }

    /**
     * For the join action, an already-joined team gets an information dialog with id -1. Otherwise
     * a confirmation with id 0 is shown, whose positive button reaches onDialogPositive. Dialog
     * tags keep each from opening twice.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_team_join) {
            ArrayList<QSportClubTeamInfo> joinedTeams = ClubDataManager.getInstance(getContext()).getJoinedTeams();
            for (int i = 0; i < joinedTeams.size(); i++) {
                if (joinedTeams.get(i).teamId.equalsIgnoreCase(teamInfo.teamId)) {
                    FragmentManager fm = getChildFragmentManager();
                    DialogFragment dialog = (MessageDialog) fm.findFragmentByTag("DIALOG_ALREADY");
                    if (dialog == null) {
                        dialog = MessageDialog.newInstance(-1, R.drawable.ic_small_bulb
                                , getString(R.string.global_notice_title), getString(R.string.team_join_covered), getString(android.R.string.ok), null);
                        dialog.setCancelable(true);
                        dialog.show(fm, "DIALOG_ALREADY");
                        return true;
                    }
                }
            }

            String promptMsg = String.format(getString(R.string.request_join_team), teamInfo.name);
            FragmentManager fm = getChildFragmentManager();
            DialogFragment dialog = (MessageDialog) fm.findFragmentByTag("DIALOG_ASK_JOIN");
            if (dialog == null) {
                dialog = MessageDialog.newInstance(0, R.drawable.ic_info_circle
                        , getString(R.string.global_notice_title), promptMsg, getString(android.R.string.ok), getString(android.R.string.cancel));
                dialog.setCancelable(true);
                dialog.show(fm, "DIALOG_ASK_JOIN");
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        resumed = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        // Assumes the host is QSportClubTeamDetailSimpleActivity; any other host would fail this
        // cast.
        QSportClubTeamDetailSimpleActivity activity = (QSportClubTeamDetailSimpleActivity) getActivity();
        activity.updateActionBar(true, "");

        resumed = true;
        // Resets the connectivity baseline, so a change that happened while paused does not
        // trigger a reload; later changes are compared against this value.
        networkAvailable = NetworkUtils.isNetworkAvailable(getActivity());
        // While a request is in flight, its callback does the redraw, so refreshing here would
        // only show the older data.
        if(pendingRequest == null)
            refreshViews();

        super.onResume();
    }

    /**
     * Stores the current team, including any server refresh, under the same key onCreate reads.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (teamInfo != null)
            outState.putString("teamInfo", teamInfo.toJsonString());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
