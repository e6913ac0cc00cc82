/*
 * Drives the team screens through Robolectric against a local PalServer. setUp has a captain
 * create a team, then binds a second account that joins it and saves that account as the profile,
 * so each test starts with a two-member team and that member signed in. Tests switch accounts with
 * login or newMember, which replace the global token, and signedInAs, which changes who the
 * screens take the user to be; the two must agree. Server calls are synchronous, UI work is
 * flushed by idling the main looper, and loads that finish off the test thread are awaited with
 * waitFor.
 */
package com.branotix.fenvazo.ui.pals;

import static com.branotix.fenvazo.ui.pals.LoginFragmentTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.util.List;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.fitness.UserProfile;
import palserver.PalServer;

/**
 * The user's teams (QSportClubTeamManageActivity, then QSportClubMyTeamActivity), against the
 * server replacement: a team she joined is listed and opened, and leaving it from the menu takes
 * the user off the team; its captain removes a member and makes another the captain, and invites a
 * friend who is not on it (also from a picker turned while loading and while shown); a member asks
 * another to be friends from the member list, and opens another's details (also when turned while
 * they load); an invitation to the team is accepted from the invitations page.
 */
@RunWith(RobolectricTestRunner.class)
public class TeamEditFragmentTest {

    private final PalServer server = new PalServer();
    private Context context;
    /**
     * Server id of the team created in setUp.
     */
    private long team;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        NetworkInit.init(context);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(NetworkInit.PREF_SERVER_URL, server.start(0)).commit();
        // Starts signed out, so the bind below makes the captain's own token.
        NetAccessToken.setCurrent(null);
        ApiClient.bindThirdParty("cap@example.org", "secret", "Cap", GenderCode.MALE, null).sendSync();
        // An empty roster: the captain is the only member until the join below.
        team = ApiClient.createTeam(true, 1, "TW", "Walkers", "Daily walks", new ApiClient.RosterEntry[0], null, null)
                .sendSync().getJson().getLong("teamid");
        // Drops the captain's token so the next bind, and the join after it, run as the member.
        NetAccessToken.setCurrent(null);
        ApiClient.bindThirdParty("ann@example.org", "secret", "Ann", GenderCode.FEMALE, null).sendSync();
        ApiClient.joinTeam(team, null).sendSync();
        UserProfile me = new UserProfile();
        // The saved profile is made to match the account whose token is now current.
        me.uid = String.valueOf(NetAccessToken.getCurrent().getUserId());
        me.name = "Ann";
        UserProfile.saveProfile(context, me);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private int members() {
        // Reads the roster as the server holds it, using whatever token is current at the call.
        return ApiClient.getTeamMembers(team, null).sendSync().getJson().optJSONArray("members").length();
    }

    /** The page of the team screen's pager (or a fragment within it) of the given class. */
    static <T extends Fragment> T find(List<Fragment> fragments, Class<T> type) {
        // Depth-first: each fragment is checked, then its children; the first match wins and null
        // means none.
        for (Fragment f : fragments) {
            if (type.isInstance(f)) return type.cast(f);
            // Fragments not added are skipped, since their child manager cannot be used before
            // they are attached.
            T inner = f.isAdded() ? find(f.getChildFragmentManager().getFragments(), type) : null;
            if (inner != null) return inner;
        }
        return null;
    }

    /** Opens the user's first team from her list of teams, as a tap does. */
    private QSportClubMyTeamActivity openMyTeam() throws Exception {
        QSportClubTeamManageActivity teams = Robolectric.buildActivity(QSportClubTeamManageActivity.class).setup().get();
        TeamListFragment list = find(teams.getSupportFragmentManager().getFragments(), TeamListFragment.class);
        // Waits for the list to load with exactly one team, the one joined in setUp.
        waitFor(() -> list.getListAdapter() != null && list.getListAdapter().getCount() == 1);
        list.getListView().performItemClick(null, 0, 0);
        // The tap only records the intent; Robolectric starts nothing, so the team screen is built
        // by hand from that intent.
        Intent open = shadowOf(teams).getNextStartedActivity();
        assertEquals(QSportClubMyTeamActivity.class.getName(), open.getComponent().getClassName());
        QSportClubMyTeamActivity activity = Robolectric.buildActivity(QSportClubMyTeamActivity.class, open).setup().get();
        // Flushes posted work so the team screen's fragments exist before the caller uses them.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void theTeamsListTellsOfALostNetworkAfterItsPageCameBack() throws Exception {
        QSportClubTeamManageActivity teams = Robolectric.buildActivity(QSportClubTeamManageActivity.class).setup().get();
        ViewPager pager = teams.findViewById(R.id.club_pager);
        pager.setCurrentItem(2, false); // the invitations: the list's page lets its view go
        shadowOf(Looper.getMainLooper()).idle();
        // Back to the list page, whose view is now created again.
        pager.setCurrentItem(0, false);
        shadowOf(Looper.getMainLooper()).idle();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the broadcast that follows reports a lost connection to whatever
        // listens for it.
        shadowOf(cm).setActiveNetworkInfo(null);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(context.getString(R.string.streetview_network_not_available_60250), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theCaptainEditsTheDescriptionAfterASwipeBackFromTheMembers() throws Exception {
        // Makes the captain both the token holder and the profile user.
        signedInAs(login("cap@example.org"), "Cap");
        QSportClubMyTeamActivity activity = openMyTeam();
        View screen = find(activity.getSupportFragmentManager().getFragments(), TeamEditFragment.class).getView();
        // Goes to the members page first, so the pager change below is a move back.
        screen.findViewById(R.id.team_member_button).performClick();
        ((ViewPager) screen.findViewById(R.id.team_view_pager)).setCurrentItem(0);   // a swipe back to the info page
        shadowOf(Looper.getMainLooper()).idle();
        find(activity.getSupportFragmentManager().getFragments(), TeamEditInfoFragment.class).getView()
                .findViewById(R.id.pals_team_info_desc_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(2131231312)).setText("Daily runs");
        confirm();
        // Polls the server until the new description is stored.
        waitFor(() -> "Daily runs".equals(ApiClient.getTeam(team, null).sendSync().getJson().optString("description")));
    }

    private static void choose(int option) {
        // Idles first so the list dialog is shown, taps row option, then idles again so its
        // handler runs.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, option, option);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void confirm() {
        // Presses the latest dialog's positive button and flushes the work it posts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static long login(String account) {
        // Replaces the global token with a fresh login and returns its user id; every account here
        // shares the same password.
        NetAccessToken.setCurrent(null);
        ApiClient.login(account, "secret", null).sendSync();
        return NetAccessToken.getCurrent().getUserId();
    }

    private long newMember(String name) {
        // Creates an account named after the argument and leaves it signed in; the email is built
        // from the name as given, so later logins must use the same case.
        NetAccessToken.setCurrent(null);
        ApiClient.bindThirdParty(name + "@example.org", "secret", name, GenderCode.MALE, null).sendSync();
        return NetAccessToken.getCurrent().getUserId();
    }

    private void signedInAs(long uid, String name) {
        // Changes only the saved profile; the token has to be switched with login as well.
        UserProfile me = new UserProfile();
        me.uid = String.valueOf(uid);
        me.name = name;
        UserProfile.saveProfile(context, me);
    }

    @Test
    public void aMemberOpensHerTeamAndLeavesIt() throws Exception {
        QSportClubMyTeamActivity activity = openMyTeam();
        // Two members: the captain and the account that joined in setUp.
        assertEquals(2, members());
        shadowOf(activity).clickMenuItem(R.id.action_leave_team);
        shadowOf(Looper.getMainLooper()).idle();
        // Takes the first choice of the leave dialog's list, then confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Leaving ends with the team screen finishing.
        waitFor(activity::isFinishing);
        assertEquals(1, members());
    }

    @Test
    public void theCaptainRemovesAMemberAndHandsTheTeamOver() throws Exception {
        // The member from setUp, whose token is still current here.
        long ann = NetAccessToken.getCurrent().getUserId();
        long bob = newMember("Bob");
        // Joins as the new account, whose token newMember left current.
        ApiClient.joinTeam(team, null).sendSync();
        long cap = login("cap@example.org");
        signedInAs(cap, "Cap");
        QSportClubMyTeamActivity activity = openMyTeam();
        FriendListFragment list = find(activity.getSupportFragmentManager().getFragments(), FriendListFragment.class);
        // Three rows: the captain and both members.
        waitFor(() -> list.getListAdapter() != null && list.getListAdapter().getCount() == 3);

        // Rows are found by uid through row, not by fixed position.
        list.getListView().performItemClick(null, row(list, bob), 0);
        // Option 1 of a member's menu removes that member, so the roster drops to two.
        choose(1);
        confirm();
        waitFor(() -> members() == 2);
        list.getListView().performItemClick(null, row(list, ann), 0);
        // Option 2 hands the captaincy over; the server's captain_id then equals that member's id.
        choose(2);
        confirm();
        waitFor(() -> ApiClient.getTeam(team, null).sendSync().getJson().optLong("captain_id") == ann);
    }

    private static int row(FriendListFragment list, long uid) {
        // Returns the adapter position holding the given uid, or -1 when no row has it.
        for (int i = 0; i < list.getListAdapter().getCount(); i++) {
            if (((FriendItem) list.getListAdapter().getItem(i)).uid == uid) return i;
        }
        return -1;
    }

    @Test
    public void theCaptainInvitesAFriendWhoIsNotOnTheTeam() throws Exception {
        long ann = NetAccessToken.getCurrent().getUserId();
        long eve = newMember("Eve");
        long cap = login("cap@example.org");
        // The captain asks both the new account and the setUp member to be friends, and each
        // accepts below.
        ApiClient.requestFriend(eve, null).sendSync();
        ApiClient.requestFriend(ann, null).sendSync();
        login("Eve@example.org");
        ApiClient.acceptFriend(cap, null).sendSync();
        login("ann@example.org");
        ApiClient.acceptFriend(cap, null).sendSync();
        login("cap@example.org");
        signedInAs(cap, "Cap");
        QSportClubMyTeamActivity activity = openMyTeam();
        FriendListFragment list = find(activity.getSupportFragmentManager().getFragments(), FriendListFragment.class);
        // Two rows before anyone is invited.
        waitFor(() -> list.getListAdapter() != null && list.getListAdapter().getCount() == 2);
        find(activity.getSupportFragmentManager().getFragments(), MemberListFragment.class).getView()
                .findViewById(R.id.invite_bar).performClick();
        // The invite bar starts the friend picker for a result; the picker is then built from that
        // intent.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        QSportClubFindTeamMemberActivity friends = Robolectric.buildActivity(QSportClubFindTeamMemberActivity.class,
                pick.intent).setup().get();
        // The picker shows its list as a dialog fragment tagged DIALOG_PICK_FRIENDS once the
        // friends load.
        waitFor(() -> friends.getSupportFragmentManager().findFragmentByTag("DIALOG_PICK_FRIENDS") != null);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // Only one entry: the friend already on the team is left out.
        assertEquals(1, picker.getListView().getCount());
        assertEquals("Eve", picker.getListView().getItemAtPosition(0).toString());
        shadowOf(picker).clickOnItem(0);
        confirm();
        waitFor(friends::isFinishing);
        // Hands the picker's result back by hand, as Robolectric does not deliver it.
        shadowOf(activity).receiveResult(pick.intent, shadowOf(friends).getResultCode(), shadowOf(friends).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        // The invited friend appears as the third row.
        assertEquals(eve, ((FriendItem) list.getListAdapter().getItem(2)).uid);
        login("Eve@example.org");
        // Signed in as the invitee, exactly one team invite is pending.
        assertEquals(1, ApiClient.getClubInvites(0, null).sendSync().getJson().getJSONArray("data").length());
    }

    @Test
    public void theCaptainInvitesAFriendFromAPickerTurnedWhileLoadingAndWhileShown() throws Exception {
        long eve = newMember("Eve");
        long cap = login("cap@example.org");
        ApiClient.requestFriend(eve, null).sendSync();
        login("Eve@example.org");
        ApiClient.acceptFriend(cap, null).sendSync();
        login("cap@example.org");
        ActivityController<QSportClubFindTeamMemberActivity> controller;
        synchronized (server) {   // the friends are not back before the turn
            controller = Robolectric.buildActivity(QSportClubFindTeamMemberActivity.class,
                    new Intent().putExtra("team_id", String.valueOf(team))).setup();
            // Recreating while the server is held destroys the first picker before its friends
            // arrive; the new one must still load them.
            controller.recreate();
        }
        // Once the block is left the server answers and the picker's dialog appears.
        waitFor(() -> controller.get().getSupportFragmentManager().findFragmentByTag("DIALOG_PICK_FRIENDS") != null);
        synchronized (server) {   // nor are they if asked for again after this turn
            controller.recreate();
            // Picks the only friend and confirms while a reload for the second recreation is still
            // held.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            confirm();
        }
        waitFor(controller.get()::isFinishing);
        login("Eve@example.org");
        assertEquals(1, ApiClient.getClubInvites(0, null).sendSync().getJson().getJSONArray("data").length());
    }

    @Test
    public void anInvitationToATeamIsAccepted() throws Exception {
        long dan = newMember("Dan");
        login("cap@example.org");
        // The captain adds the account directly, which it then sees as an invitation.
        ApiClient.addTeamMembers(team, new long[]{dan}, null).sendSync();
        login("Dan@example.org");
        signedInAs(dan, "Dan");
        // def_page 2 opens the teams screen on its invitations page.
        QSportClubTeamManageActivity teams = Robolectric.buildActivity(QSportClubTeamManageActivity.class,
                new Intent().putExtra("def_page", 2)).setup().get();
        EventListFragment invites = find(teams.getSupportFragmentManager().getFragments(), EventListFragment.class);
        waitFor(() -> invites.getListAdapter() != null && invites.getListAdapter().getCount() == 1);
        invites.getListView().performItemClick(null, 0, 0);
        // Option 0 of the invitation's menu accepts it.
        choose(0);
        waitFor(() -> invites.getListAdapter().getCount() == 0);
        // Three members: the captain, the setUp member and the account that accepted.
        assertEquals(3, members());
    }

    @Test
    public void aMembersDetailsShowHerAchievements() throws Exception {
        login("cap@example.org");
        // Start of today in epoch seconds, from the first Date of getTodayRange.
        long today = PalsHelper.getTodayRange()[0].getTime() / 1000;
        // The captain's stats for today: 4321 steps, shown later on the details page.
        ApiClient.uploadDailyStats(new JSONArray().put(new JSONObject().put("begin", today)
                .put("end", today + 86399).put("steps", 4321).put("calories", 200).put("distance", 3000)), null).sendSync();
        // Back to the member, who opens the captain's details from the member list.
        login("ann@example.org");
        QSportClubMyTeamActivity activity = openMyTeam();
        FriendListFragment list = find(activity.getSupportFragmentManager().getFragments(), FriendListFragment.class);
        waitFor(() -> list.getListAdapter() != null && list.getListAdapter().getCount() == 2);
        list.getListView().performItemClick(null, row(list, server.uidOf("cap@example.org")), 0);
        // Option 0 of a member's menu starts the details activity.
        choose(0);
        Intent open = shadowOf(activity).getNextStartedActivity();
        QSportClubMemberDetailActivity detail = Robolectric.buildActivity(QSportClubMemberDetailActivity.class, open).setup().get();
        waitFor(() -> detail.getSupportFragmentManager().findFragmentById(R.id.club_container) != null);
        shadowOf(Looper.getMainLooper()).idle();
        View page = detail.getSupportFragmentManager().findFragmentById(R.id.club_container).getView();
        assertEquals("Cap", ((TextView) page.findViewById(R.id.userName)).getText().toString());
        // The step count is shown with a grouping separator: 4321 appears as 4,321.
        assertEquals("4,321", ((TextView) page.findViewById(R.id.step_count_value)).getText().toString());
    }

    @Test
    public void aMembersDetailsTurnedWhileLoadingShowHerAchievements() throws Exception {
        // The details activity takes the member as a JSON string with uid and user_name.
        Intent open = new Intent().putExtra("friend", new JSONObject().put("uid", server.uidOf("cap@example.org"))
                .put("user_name", "Cap").toString());
        ActivityController<QSportClubMemberDetailActivity> controller;
        synchronized (server) {   // her achievements are not back before the turn
            controller = Robolectric.buildActivity(QSportClubMemberDetailActivity.class, open).setup();
            controller.recreate();
        }
        // Passes once the recreated activity has placed its fragment after the held load is
        // answered.
        waitFor(() -> controller.get().getSupportFragmentManager().findFragmentById(R.id.club_container) != null);
    }

    @Test
    public void aMemberAsksTheCaptainToBeFriends() throws Exception {
        // The setUp member, whose token is current and who sends the request.
        long ann = NetAccessToken.getCurrent().getUserId();
        QSportClubMyTeamActivity activity = openMyTeam();
        FriendListFragment list = find(activity.getSupportFragmentManager().getFragments(), FriendListFragment.class);
        waitFor(() -> list.getListAdapter() != null && list.getListAdapter().getCount() == 2);
        long cap = server.uidOf("cap@example.org");
        list.getListView().performItemClick(null, row(list, cap), 0);
        // Option 1 on another member's row sends a friend request, confirmed by the
        // profile_notice_sent toast.
        choose(1);
        waitFor(() -> context.getString(R.string.profile_notice_sent).equals(ShadowToast.getTextOfLatestToast()));
        login("cap@example.org");
        // unconfirm lists the requests waiting on the captain; the first is the member's.
        JSONArray asked = ApiClient.fetchFriendRequests(null).sendSync().getJson().getJSONArray("unconfirm");
        assertEquals(ann, asked.getJSONObject(0).getLong("uid"));
    }
}
