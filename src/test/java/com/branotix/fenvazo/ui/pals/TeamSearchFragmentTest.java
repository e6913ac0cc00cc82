/*
 * Tests joining a team from the search page of QSportClubTeamManageActivity against a local
 * PalServer. setUp has a captain create a team, gives it the coupon C0DE through PalServer, then
 * binds a second account with region TW, the same string the team was created with, and saves it
 * as the profile. Each join walks three dialogs in turn, a confirmation, a serial number prompt
 * and a coupon prompt, and answer fills and confirms each one.
 */
package com.branotix.fenvazo.ui.pals;

import static com.branotix.fenvazo.ui.pals.LoginFragmentTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import com.branotix.fenvazo.R;
import com.branotix.ilib.net.v2.ApiClient;
import com.branotix.ilib.net.v2.GenderTypes.GenderCode;
import com.branotix.ilib.net.v2.NetAccessToken;
import com.branotix.ilib.net.v2.NetworkInit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.fitness.UserProfile;
import palserver.PalServer;

/**
 * The team search page of the teams screen (QSportClubTeamManageActivity), against the server
 * replacement: a team that asks for a coupon is found and joined with its code; a wrong code on
 * the team's page is told not to exist.
 */
@RunWith(RobolectricTestRunner.class)
public class TeamSearchFragmentTest {

    private final PalServer server = new PalServer();
    private Context context;
    /**
     * Server id of the team the search must find.
     */
    private long team;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        NetworkInit.init(context);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(NetworkInit.PREF_SERVER_URL, server.start(0)).commit();
        NetAccessToken.setCurrent(null);
        ApiClient.bindThirdParty("cap@example.org", "secret", "Cap", GenderCode.MALE, null).sendSync();
        team = ApiClient.createTeam(true, 1, "TW", "Walkers", "", new ApiClient.RosterEntry[0], null, null)
                .sendSync().getJson().getLong("teamid");
        // The join flow below asks for this code.
        server.setCoupon(team, "C0DE");
        NetAccessToken.setCurrent(null);
        ApiClient.bindThirdParty("ann@example.org", "secret", "Ann", GenderCode.FEMALE, null).sendSync();
        UserProfile me = new UserProfile();
        me.uid = String.valueOf(NetAccessToken.getCurrent().getUserId());
        me.name = "Ann";
        me.region = "TW";
        UserProfile.saveProfile(context, me);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Types into the latest dialog's own input and presses OK. */
    private static void answer(String text) {
        // Idles first so the dialog is shown; null presses OK without typing, and any text is set
        // on the dialog's view cast to EditText.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (text != null) {
            ((EditText) shadowOf(dialog).getView()).setText(text);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The teams screen's search page, its team found. */
    private TeamSearchFragment searchPage() throws Exception {
        QSportClubTeamManageActivity activity = Robolectric.buildActivity(QSportClubTeamManageActivity.class,
                new Intent().putExtra("def_page", 1)).setup().get();
        TeamSearchFragment page = TeamEditFragmentTest.find(activity.getSupportFragmentManager().getFragments(),
                TeamSearchFragment.class);
        // Waits until the search lists exactly one team.
        waitFor(() -> page.getListAdapter() != null && page.getListAdapter().getCount() == 1);
        return page;
    }

    @Test
    public void findsATeamAndJoinsItWithTheCoupon() throws Exception {
        TeamSearchFragment page = searchPage();
        // Builds row 0's view from the adapter to reach the join control inside it; a tap on the
        // row itself opens the team's page, as the next test does.
        View row = page.getListAdapter().getView(0, null, page.getListView());
        row.findViewById(R.id.team_info_layout).performClick();
        answer(null);           // join Walkers?
        answer("SN-0001");      // no band token: the serial number first
        answer("C0DE");         // then the team's coupon
        // A failing call counts as not yet, so waitFor keeps polling.
        waitFor(() -> {
            try {
                return ApiClient.getTeamMembers(team, null).sendSync().getJson().getJSONArray("members").length() == 2;
            } catch (Exception e) {
                return false;
            }
        });
        // The joined team is still listed.
        assertEquals(1, page.getListAdapter().getCount());
    }

    @Test
    public void aWrongCouponOnTheTeamsPageIsToldItDoesNotExist() throws Exception {
        TeamSearchFragment page = searchPage();
        page.getListView().performItemClick(null, 0, 0);
        // The row tap records the team page's intent; it is built from that intent below.
        Intent next = shadowOf(page.requireActivity()).getNextStartedActivity();
        QSportClubTeamDetailSimpleActivity detail = Robolectric.buildActivity(QSportClubTeamDetailSimpleActivity.class,
                next).setup().get();
        // The join item of the team page's menu starts the same three dialogs.
        shadowOf(detail).clickMenuItem(R.id.action_team_join);
        answer(null);           // join Walkers?
        answer("SN-0002");      // no band account: the serial number first
        answer("0000");         // a coupon the team does not have
        // getMessage gives a CharSequence, so String.valueOf turns it into text to compare.
        waitFor(() -> context.getString(R.string.coupon_not_exist).equals(
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // Still only the captain: the wrong coupon joined no one.
        assertEquals(1, ApiClient.getTeamMembers(team, null).sendSync().getJson().getJSONArray("members").length());
    }
}
