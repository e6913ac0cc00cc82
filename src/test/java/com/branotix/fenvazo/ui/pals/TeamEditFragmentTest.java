package com.branotix.fenvazo.ui.pals;

import static com.branotix.fenvazo.ui.pals.LoginFragmentTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.fragment.app.Fragment;

import com.branotix.fenvazo.R;
import com.branotix.ilib.net.v2.ApiClient;
import com.branotix.ilib.net.v2.ApiClient2;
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
 * The user's teams (QSportClubTeamManageActivity, then QSportClubMyTeamActivity), against the server replacement: a team she joined is listed and opened,
 * and leaving it from the menu takes the user off the team.
 */
@RunWith(RobolectricTestRunner.class)
public class TeamEditFragmentTest {

    private final PalServer server = new PalServer();
    private Context context;
    private long team;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        NetworkInit.init(context);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(NetworkInit.PREF_SERVER_URL, server.start(0)).commit();
        NetAccessToken.setCurrent(null);
        ApiClient2.bindThirdParty("cap@example.org", "secret", "Cap", GenderCode.MALE, null).sendSync();
        team = ApiClient.createTeam(true, 1, "TW", "Walkers", "Daily walks", new ApiClient.RosterEntry[0], null, null)
                .sendSync().getJson().getLong("teamid");
        NetAccessToken.setCurrent(null);
        ApiClient2.bindThirdParty("ann@example.org", "secret", "Ann", GenderCode.FEMALE, null).sendSync();
        ApiClient.joinTeam(team, null).sendSync();
        UserProfile me = new UserProfile();
        me.uid = String.valueOf(NetAccessToken.getCurrent().getUserId());
        me.name = "Ann";
        UserProfile.saveProfile(context, me);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private int members() throws Exception {
        return ApiClient.getTeamMembers(team, null).sendSync().getJson().getJSONArray("members").length();
    }

    @Test
    public void aMemberOpensHerTeamAndLeavesIt() throws Exception {
        QSportClubTeamManageActivity teams = Robolectric.buildActivity(QSportClubTeamManageActivity.class).setup().get();
        TeamListFragment mine = null;
        for (Fragment f : teams.getSupportFragmentManager().getFragments()) {
            if (f instanceof TeamListFragment) mine = (TeamListFragment) f;
        }
        TeamListFragment list = mine;
        waitFor(() -> list.getListAdapter() != null && list.getListAdapter().getCount() == 1);
        list.getListView().performItemClick(null, 0, 0);
        Intent open = shadowOf(teams).getNextStartedActivity();
        assertEquals(QSportClubMyTeamActivity.class.getName(), open.getComponent().getClassName());

        QSportClubMyTeamActivity activity = Robolectric.buildActivity(QSportClubMyTeamActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, members());
        shadowOf(activity).clickMenuItem(R.id.action_leave_team);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(activity::isFinishing);
        assertEquals(1, members());
    }
}
