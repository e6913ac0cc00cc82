/*
 * Tests that PalsHelper's step and workout sync tasks push data to a local PalServer and record
 * their progress in UserProfile.Anchor. Each test starts the server, stores the URL that start
 * returns as NetworkInit's server preference, and clears the token so signIn creates a fresh
 * account whose id goes into the saved profile. The tasks finish off the test thread, so every
 * check first polls with waitFor until an anchor moves, then reads the uploads back through
 * ApiClient.
 */
package com.branotix.fenvazo.ui.pals;

import static com.branotix.fenvazo.ui.pals.LoginFragmentTest.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.preference.PreferenceManager;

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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.fitness.UserProfile;
import com.branotix.fenvazo.ui.history.WorkoutDetailsActivityTest;
import palserver.PalServer;

/**
 * The background uploads MainActivity starts for a signed-in user: the last two weeks' daily totals,
 * and the workouts since the kept anchor, go to the server replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class PalsHelperTest {

    /**
     * JUnit builds a new instance for each test, so each test gets its own server and no data
     * carries over.
     */
    private final PalServer server = new PalServer();
    private Context context;
    /**
     * Server-side id of the account signIn creates, used to query what the tasks uploaded.
     */
    private long uid;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        NetworkInit.init(context);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(NetworkInit.PREF_SERVER_URL, server.start(0)).commit();
        // Drops any token left by an earlier test, so signIn binds a new account.
        NetAccessToken.setCurrent(null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void signIn() {
        // The bind leaves its token current, so the next line can read the new user's id.
        ApiClient.bindThirdParty("ann@example.org", "secret", "Ann", GenderCode.FEMALE, null).sendSync();
        uid = NetAccessToken.getCurrent().getUserId();
        UserProfile me = new UserProfile();
        me.uid = String.valueOf(uid);
        UserProfile.saveProfile(context, me);
    }

    @Test
    public void dailyTotalsAreUploadedInTheBackground() throws Exception {
        signIn();

        PalsHelper.syncStepsTask(context);
        // Anchor slot 0 belongs to the daily totals; it stays 0 until the task has uploaded them.
        waitFor(() -> UserProfile.Anchor.load(context, 0).anchor > 0);
        JSONArray days = ApiClient.loadSteps(uid, 0, 20, null).sendSync().getJson().getJSONArray("data");
        // Fourteen rows: one for each day of the last two weeks.
        assertEquals(14, days.length());
        // A day runs from begin to begin + 86399 seconds (24 * 3600 - 1), so end is the day's last
        // second.
        assertEquals(86399, days.getJSONObject(0).getLong("end") - days.getJSONObject(0).getLong("begin"));
        // The kept anchor equals the begin of the first row the server returns.
        assertEquals(days.getJSONObject(0).getLong("begin"), UserProfile.Anchor.load(context, 0).anchor);
    }

    @Test
    public void workoutsAreUploadedInTheBackgroundFromTheAnchor() throws Exception {
        // Empties the workout store so only workouts saved in this test can be uploaded.
        WorkoutDetailsActivityTest.dropStore();
        signIn();
        // Two days back in epoch seconds (2 * 86400).
        long start = System.currentTimeMillis() / 1000 - 2 * 86400;
        WorkoutDetailsActivityTest.saveWorkout(context, start, 0);

        PalsHelper.syncActivityTask(context);
        // Anchor slot 3 tracks workouts; it reaches the saved start time once that workout is
        // sent.
        waitFor(() -> UserProfile.Anchor.load(context, 3).anchor == start);
        JSONObject run = ApiClient.loadWorkouts(uid, 0, 10, null).sendSync().getJson().getJSONArray("data").getJSONObject(0);
        assertEquals(5230, run.getLong("distance"));
        assertEquals(25030000, run.getJSONObject("location").getLong("lat"));

        // A second workout an hour later: the anchor moves to it and the server ends with two
        // workouts in all.
        WorkoutDetailsActivityTest.saveWorkout(context, start + 3600, 0);
        PalsHelper.syncActivityTask(context);
        waitFor(() -> UserProfile.Anchor.load(context, 3).anchor == start + 3600);
        assertEquals(2, ApiClient.loadWorkouts(uid, 0, 10, null).sendSync().getJson().getJSONArray("data").length());
    }
}
