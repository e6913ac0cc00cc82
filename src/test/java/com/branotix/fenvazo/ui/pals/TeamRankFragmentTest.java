/*
 * Checks the team ranking and team history screens against a local PalServer. setUp has a captain
 * create a team and upload 3000 steps for today, then a second account join it and upload 7000,
 * saves that account as the profile, and keeps the team as a QSportClubTeamInfo read back from the
 * server. Screens receive the team as the toJsonString text in the teamInfo extra, and loads are
 * awaited with waitFor.
 */
package com.branotix.fenvazo.ui.pals;

import static com.branotix.fenvazo.ui.pals.LoginFragmentTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.ListView;

import com.branotix.fenvazo.R;
import com.branotix.ilib.net.v2.ApiClient;
import com.branotix.ilib.net.v2.GenderTypes.GenderCode;
import com.branotix.ilib.net.v2.NetAccessToken;
import com.branotix.ilib.net.v2.NetworkInit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.club.TeamHistoryFragment;
import app.fitness.UserProfile;
import palserver.PalServer;

/**
 * A team's ranking of a week (QSportClubHistoryDetailActivity), against the server replacement:
 * the members are ranked by the steps they uploaded, the most first; the team's past weeks open
 * from its page and each opens its week's ranking.
 */
@RunWith(RobolectricTestRunner.class)
public class TeamRankFragmentTest {

    private final PalServer server = new PalServer();
    private Context context;
    /**
     * The team as the server returns it, passed to each screen through its teamInfo extra.
     */
    private QSportClubTeamInfo team;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        NetworkInit.init(context);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(NetworkInit.PREF_SERVER_URL, server.start(0)).commit();
        // Start of today in epoch seconds, so both uploads fall on the same day.
        long today = PalsHelper.getTodayRange()[0].getTime() / 1000;
        NetAccessToken.setCurrent(null);
        ApiClient.bindThirdParty("cap@example.org", "secret", "Cap", GenderCode.MALE, null).sendSync();
        long id = ApiClient.createTeam(true, 1, "TW", "Walkers", "", new ApiClient.RosterEntry[0], null, null)
                .sendSync().getJson().getLong("teamid");
        // Uploads run as the current token, so this row belongs to the captain.
        upload(today, 3000);
        NetAccessToken.setCurrent(null);
        ApiClient.bindThirdParty("ann@example.org", "secret", "Ann", GenderCode.FEMALE, null).sendSync();
        ApiClient.joinTeam(id, null).sendSync();
        upload(today, 7000);
        UserProfile me = new UserProfile();
        me.uid = String.valueOf(NetAccessToken.getCurrent().getUserId());
        me.name = "Ann";
        UserProfile.saveProfile(context, me);
        team = QSportClubTeamInfo.fromJson(ApiClient.getTeam(id, null).sendSync().getJson());
    }

    private static void upload(long day, int steps) throws Exception {
        // One row for the day: end is begin + 86399, calories steps / 20 and distance steps * 3 /
        // 4; for 7000 steps that gives 350 and 5250, for 3000 it gives 150 and 2250.
        ApiClient.uploadDailyStats(new JSONArray().put(new JSONObject().put("begin", day).put("end", day + 86399)
                .put("steps", steps).put("calories", steps / 20).put("distance", steps * 3 / 4)), null).sendSync();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void membersAreRankedByTheirSteps() throws Exception {
        QSportClubHistoryDetailActivity activity = Robolectric.buildActivity(QSportClubHistoryDetailActivity.class,
                new Intent().putExtra("teamInfo", team.toJsonString()).putExtra("time", System.currentTimeMillis() / 1000)).setup().get();
        TeamRankFragment ranking = (TeamRankFragment) activity.getSupportFragmentManager().findFragmentById(R.id.club_container);
        // Two rows, one for each member.
        waitFor(() -> ranking.getListAdapter() != null && ranking.getListAdapter().getCount() == 2);
        QSportClubRankInfo first = (QSportClubRankInfo) ranking.getListAdapter().getItem(0);
        // The first row is the member with 7000 steps, above the captain's 3000.
        assertEquals(UserProfile.load(context).uid, first.uid);
        assertEquals(7000, first.steps);
    }

    @Test
    public void theTeamsPastWeeksOpenFromItsPage() throws Exception {
        // Backdates the team on the server so past weeks exist; with 15 the history holds two.
        server.backdateTeam(Long.parseLong(team.teamId), 15);
        QSportClubTeamCompActivity page = Robolectric.buildActivity(QSportClubTeamCompActivity.class,
                new Intent().putExtra("teamInfo", team.toJsonString())).setup().get();
        // The team-info menu item starts the history activity, which is then built from that
        // intent.
        shadowOf(page).clickMenuItem(R.id.action_team_info);
        Intent next = shadowOf(page).getNextStartedActivity();
        QSportClubHistoryActivity history = Robolectric.buildActivity(QSportClubHistoryActivity.class, next).setup().get();
        TeamHistoryFragment weeks = TeamEditFragmentTest.find(history.getSupportFragmentManager().getFragments(),
                TeamHistoryFragment.class);
        waitFor(() -> weeks.getListAdapter() != null && weeks.getListAdapter().getCount() == 2);
        // Row 0's week ranks both members.
        QSportClubHistoryInfo last = (QSportClubHistoryInfo) weeks.getListAdapter().getItem(0);
        assertEquals(2, last.rankList.size());

        weeks.getListView().performItemClick(null, 0, 0);
        Intent detail = shadowOf(history).getNextStartedActivity();
        assertEquals(QSportClubHistoryDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The detail intent carries that week's time as its time extra.
        assertEquals(last.time, detail.getLongExtra("time", 0));
    }

    @Test
    public void aTapOnTheFooterWhileMoreWeeksLoadOpensNothing() throws Exception {
        // With 36 the history has more weeks than the first load of three shows; five are present
        // after the next load.
        server.backdateTeam(Long.parseLong(team.teamId), 36);
        QSportClubTeamCompActivity page = Robolectric.buildActivity(QSportClubTeamCompActivity.class,
                new Intent().putExtra("teamInfo", team.toJsonString())).setup().get();
        shadowOf(page).clickMenuItem(R.id.action_team_info);
        QSportClubHistoryActivity history = Robolectric.buildActivity(QSportClubHistoryActivity.class,
                shadowOf(page).getNextStartedActivity()).setup().get();
        TeamHistoryFragment weeks = TeamEditFragmentTest.find(history.getSupportFragmentManager().getFragments(),
                TeamHistoryFragment.class);
        ListView list = weeks.getListView();
        waitFor(() -> weeks.getListAdapter().getCount() == 3);
        // Scrolls so the last loaded week is visible, so the drag below starts at the list's end.
        list.setSelection(2);
        waitFor(() -> list.getLastVisiblePosition() == 2);

        // a finger drags the list up at its last week: the next weeks load below a footer, which it taps
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 280, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, 60, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 100, 50, 0));
        // The drag adds one footer while the next weeks load.
        assertEquals(1, list.getFooterViewsCount());
        // Position 3 is the footer below the three loaded weeks; tapping it must start no
        // activity.
        list.performItemClick(null, 3, 3);
        assertNull(shadowOf(history).getNextStartedActivity());
        // The load the drag started still completes, bringing the list to five weeks.
        waitFor(() -> weeks.getListAdapter().getCount() == 5);
    }
}
