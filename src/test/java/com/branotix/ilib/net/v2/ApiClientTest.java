/*
 * Robolectric tests of ApiClient against a PalServer instance whose start URL is written into the
 * default shared preferences before each test. Requests run synchronously through run, which reads
 * the reply the keep callback stored and returns its error code. Each test starts with no token.
 * signUp leaves the new account's session current, so later calls act as whichever account last
 * signed up or logged in. The server is stopped after each test.
 */
package com.branotix.ilib.net.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import com.branotix.ilib.net.v2.GenderTypes.GenderCode;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import palserver.PalServer;

/**
 * The client's rules that every friends and teams job rests on, against the server replacement:
 * the session token (kept at login, refused session cleared, no request without one), the reply
 * envelope (result codes as errors, 4 = more pages) and the calls' arguments.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    /**
     * JUnit makes a new test instance for each test, so each test gets its own server.
     */
    private final PalServer server = new PalServer();
    private ApiResponse last;

    /**
     * Only stores the reply in last, for run and the assertions to read.
     */
    private final ApiRequest.ResponseCallback keep = new ApiRequest.ResponseCallback() {
        @Override
        public void onResponse(ApiResponse response) {
            last = response;
        }
    };

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        NetworkInit.init(context);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(NetworkInit.PREF_SERVER_URL, server.start(0)).commit();
        // Clearing the token makes every test begin signed out.
        NetAccessToken.setCurrent(null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs the request on this thread; returns the reply's error code, 0 for none. */
    private int run(ApiRequest request) {
        // Cleared first, so a request that never calls back fails here instead of reading the
        // previous reply.
        last = null;
        request.sendSync();
        return last.getError() == null ? 0 : last.getError().code;
    }

    /** A new e-mail account, signed up while signed out. */
    private long signUp(String mail) throws Exception {
        NetAccessToken.setCurrent(null);
        // Signing up while signed out creates the account; the password is "pw-" plus the address,
        // which later logins repeat.
        assertEquals(0, run(ApiClient.bindThirdParty(mail, "pw-" + mail, mail, GenderCode.FEMALE, keep)));
        return last.getJson().getLong("uid");
    }

    @Test
    public void signUpLoginWrongPasswordAndSignOut() throws Exception {
        // With no token, getFriends returns no request at all.
        assertNull(ApiClient.getFriends(0, 20, keep));
        long uid = signUp("ann@example.org");
        assertTrue(NetAccessToken.getCurrent().isValid());
        assertEquals(uid, NetAccessToken.getCurrent().getUserId());
        NetAccessToken.reset();
        // The session's user id is still the same after reset.
        assertEquals(uid, NetAccessToken.getCurrent().getUserId());
        NetAccessToken.setCurrent(null);
        // Signing up an existing address gives 1. A wrong password gives 2 and leaves no token,
        // and an unknown address gives 3.
        assertEquals(1, run(ApiClient.bindThirdParty("ann@example.org", "x", "x", GenderCode.MALE, keep)));
        assertEquals(2, run(ApiClient.login("ann@example.org", "wrong", keep)));
        assertNull(NetAccessToken.getCurrent());
        assertEquals(3, run(ApiClient.login("bob@example.org", "pw", keep)));
        assertEquals(0, run(ApiClient.login("ann@example.org", "pw-ann@example.org", keep)));
        assertEquals(uid, last.getJson().getLong("uid"));

        assertEquals(0, run(ApiClient.forgotPassword("ann@example.org", keep)));
        assertEquals(3, run(ApiClient.forgotPassword("nobody@example.org", keep)));

        // a session the server no longer knows is refused with 6 and the token is cleared
        ApiRequest afterLogout = ApiClient.getFriends(0, 20, keep);
        assertEquals(0, run(ApiClient.logout(keep)));
        assertEquals(6, run(afterLogout));
        assertTrue(last.isUnauthorized());
        assertNull(NetAccessToken.getCurrent());
    }

    @Test
    public void friendRequestsPagesAndMessages() throws Exception {
        final List<String> pushed = new ArrayList<>();
        server.setPushListener((uid, from, data) -> pushed.add(uid + ":" + data));
        // The account signed up last is a, so a's session makes the friend requests.
        long b = signUp("b@example.org"), c = signUp("c@example.org"), d = signUp("d@example.org");
        long a = signUp("a@example.org");
        for (long friend : new long[]{b, c, d}) {
            assertEquals(0, run(ApiClient.requestFriend(friend, keep)));
        }
        // A second request to the same friend gives 2.
        assertEquals(2, run(ApiClient.requestFriend(b, keep)));
        for (String mail : new String[]{"b", "c", "d"}) {
            // Each friend logs in, finds a as the first unconfirmed request and accepts it.
            assertEquals(0, run(ApiClient.login(mail + "@example.org", "pw-" + mail + "@example.org", keep)));
            assertEquals(0, run(ApiClient.fetchFriendRequests(keep)));
            assertEquals(a, last.getJson().getJSONArray("unconfirm").getJSONObject(0).getLong("uid"));
            assertEquals(0, run(ApiClient.acceptFriend(a, keep)));
        }
        // Still signed in as d, accepting a again gives 21.
        assertEquals(21, run(ApiClient.acceptFriend(a, keep)));
        // Sent as d to a; the push listener records it.
        assertEquals(0, run(ApiClient.sendPushMessage(new long[]{a}, new org.json.JSONObject().put("message", "hi"), keep)));

        assertEquals(0, run(ApiClient.login("a@example.org", "pw-a@example.org", keep)));
        // Three friends in pages of two: from offset 0 the reply is code 4, more pages, with 2
        // entries; from offset 2 it is 0 with the last one.
        assertEquals(4, run(ApiClient.getFriends(0, 2, keep)));
        assertEquals(2, last.getJson().getJSONArray("data").length());
        assertEquals(0, run(ApiClient.getFriends(2, 2, keep)));
        assertEquals(1, last.getJson().getJSONArray("data").length());
        // Once d is removed, two friends remain.
        assertEquals(0, run(ApiClient.unfriend(d, keep)));
        assertEquals(0, run(ApiClient.getFriends(0, 20, keep)));
        assertEquals(2, last.getJson().getJSONArray("data").length());

        assertEquals(0, run(ApiClient.fetchMessages(d, 0, 0, 20, keep)));
        JSONArray chat = last.getJson().getJSONArray("data");
        assertEquals(1, chat.length());
        // The stored message is the sent JSON object as a string, so it is parsed again to reach
        // its "message" field.
        assertEquals("hi", new org.json.JSONObject(chat.getJSONObject(0).getString("message")).getString("message"));
        assertEquals(1, pushed.size());
        // The push record starts with the recipient's uid, a.
        assertTrue(pushed.get(0).startsWith(a + ":"));
    }

    @Test
    public void teamsJoinLeaveAndCoupon() throws Exception {
        long member = signUp("m@example.org");
        // The captain account signs up last, so it creates both teams.
        signUp("cap@example.org");
        assertEquals(0, run(ApiClient.createTeam(true, 1, "TW", "Walkers", "", new ApiClient.RosterEntry[0], null, keep)));
        long open = last.getJson().getLong("teamid");
        // The first argument is false here, and this team needs the coupon that the server is
        // given below.
        assertEquals(0, run(ApiClient.createTeam(false, 1, "TW", "Hidden", "", null, null, keep)));
        long hidden = last.getJson().getLong("teamid");
        server.setCoupon(hidden, "C0DE");

        assertEquals(0, run(ApiClient.login("m@example.org", "pw-m@example.org", keep)));
        assertEquals(0, run(ApiClient.searchTeams("walk", "", 0, 20, keep)));
        // The search for "walk" finds one team.
        assertEquals(1, last.getJson().getInt("total"));
        assertEquals(0, run(ApiClient.joinTeam(open, keep)));
        // A direct join of the coupon team gives 13; a wrong coupon gives 21 and the right one 0.
        assertEquals(13, run(ApiClient.joinTeam(hidden, keep)));
        assertEquals(21, run(ApiClient.joinTeamWithCoupon(hidden, "m", "WRONG", keep)));
        assertEquals(0, run(ApiClient.joinTeamWithCoupon(hidden, "m", "C0DE", keep)));
        // The member cannot change the captain and gets 20.
        assertEquals(20, run(ApiClient.changeCaptain(open, member, keep)));
        assertEquals(0, run(ApiClient.listClubTeams(0, 99999, keep)));
        // Listing the range 0 to 99999 returns both teams.
        assertEquals(2, last.getJson().getJSONArray("data").length());
        assertEquals(0, run(ApiClient.leaveTeam(open, keep)));
        // An unknown team id gives 19.
        assertEquals(19, run(ApiClient.getTeam(999999, keep)));
    }
}
